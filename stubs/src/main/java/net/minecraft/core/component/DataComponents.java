package net.minecraft.core.component;

import net.minecraft.world.item.component.CustomData;

/** Stand-in for Minecraft's DataComponents: only CUSTOM_DATA. */
public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("custom_data");

    private DataComponents() {
    }
}
