package com.ccb.cube.bead;

import com.brainlayers.content.pegboard.BeadArtworkPattern;
import com.ccb.cube.item.BlueprintCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Stand-in for ppbule's ThreeDArtwork: decodes all layers of "ppbule:3d" each time it is asked. */
public final class ThreeDArtwork {
    public static final String KEY = "ppbule:3d";

    private ThreeDArtwork() {
    }

    public static List<ArtworkLayer> read(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        List<ArtworkLayer> layers = new ArrayList<>();
        if (data == null) return layers;
        CompoundTag artwork = data.copyTag().getCompound(KEY);
        ListTag list = artwork.getList("Layers", Tag.TAG_COMPOUND);
        int bits = artwork.getInt("Version") >= 2 ? 14 : 9;
        for (int index = 0; index < list.size(); index++) {
            CompoundTag layer = list.getCompound(index);
            int width = layer.getInt("W");
            int height = layer.getInt("H");
            if (!BeadArtworkPattern.valid(width, height)) continue;
            int[] pixels = BlueprintCodec.unpack(layer.getByteArray("Pixels"), width * height, bits);
            if (pixels.length != width * height) continue;
            layers.add(new ArtworkLayer(width, height, pixels, layer.getInt("X"), layer.getInt("Y"), layer.getInt("Z"),
                    layer.getInt("RX"), layer.getInt("RY"), layer.getInt("RZ")));
        }
        return layers;
    }
}
