package net.minecraft.core.component;

/** Stand-in for Minecraft's DataComponentType: a typed key for an item stack's components. */
public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
