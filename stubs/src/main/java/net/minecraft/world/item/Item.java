package net.minecraft.world.item;

/** Stand-in for Minecraft's Item: an item kind, known by its id. */
public class Item {
    private final String id;

    public Item(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
