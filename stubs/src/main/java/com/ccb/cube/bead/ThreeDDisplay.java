package com.ccb.cube.bead;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Stand-in for ppbule's ThreeDDisplay: the item transform stored under "ppbule:3d" / Display. */
public record ThreeDDisplay(float itemX, float itemY, float itemZ, float itemRX, float itemRY, float itemRZ,
                            float itemScale) {
    public static final ThreeDDisplay IDENTITY = new ThreeDDisplay(0, 0, 0, 0, 0, 0, 1);

    public static ThreeDDisplay read(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return IDENTITY;
        CompoundTag artwork = data.copyTag().getCompound(ThreeDArtwork.KEY);
        if (!artwork.contains("Display")) return IDENTITY;
        CompoundTag display = artwork.getCompound("Display");
        return new ThreeDDisplay(display.getFloat("ItemX"), display.getFloat("ItemY"), display.getFloat("ItemZ"),
                display.getFloat("ItemRX"), display.getFloat("ItemRY"), display.getFloat("ItemRZ"),
                display.contains("ItemScale") ? display.getFloat("ItemScale") : 1.0F);
    }

    public boolean isItemIdentity() {
        return equals(IDENTITY);
    }
}
