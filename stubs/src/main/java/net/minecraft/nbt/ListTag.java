package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's ListTag of compounds. */
public class ListTag implements Tag {
    private final List<CompoundTag> elements = new ArrayList<>();

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public byte getElementType() {
        // Always compound here, even for an empty list, where Minecraft gives the type of the
        // elements held, 0 when empty.
        return TAG_COMPOUND;
    }

    public int size() {
        return elements.size();
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    public boolean add(CompoundTag tag) {
        return elements.add(tag);
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < elements.size() ? elements.get(index) : new CompoundTag();
    }

    public ListTag copy() {
        ListTag copy = new ListTag();
        for (CompoundTag element : elements) copy.add(element.copy());
        return copy;
    }
}
