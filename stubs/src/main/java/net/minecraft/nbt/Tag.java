package net.minecraft.nbt;

/** Stand-in for Minecraft's NBT Tag: the type ids that the callers name. */
public interface Tag {
    int TAG_INT = 3;
    int TAG_FLOAT = 5;
    int TAG_BYTE_ARRAY = 7;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;
    int TAG_INT_ARRAY = 11;

    byte getId();
}
