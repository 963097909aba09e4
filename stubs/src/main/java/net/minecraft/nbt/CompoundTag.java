package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Minecraft's CompoundTag, holding ints, floats, byte and int arrays, lists and compounds.
 * As in Minecraft, an absent key or one of another type reads as 0 or empty, and numbers read as any number type.
 */
public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public boolean contains(String key, int type) {
        // Type 99, which Minecraft takes as any number type, matches nothing here, since the
        // stored type must be equal.
        return typeOf(values.get(key)) == type;
    }

    public int getInt(String key) {
        // A stored float is cut toward zero here, -1.5 giving -1, where Minecraft's FloatTag
        // floors it to -2.
        return values.get(key) instanceof Number number ? number.intValue() : 0;
    }

    public float getFloat(String key) {
        return values.get(key) instanceof Number number ? number.floatValue() : 0.0F;
    }

    public byte[] getByteArray(String key) {
        return values.get(key) instanceof byte[] bytes ? bytes : new byte[0];
    }

    public int[] getIntArray(String key) {
        return values.get(key) instanceof int[] ints ? ints : new int[0];
    }

    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public ListTag getList(String key, int type) {
        return values.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == type)
                ? list : new ListTag();
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    public void putByteArray(String key, byte[] value) {
        values.put(key, value);
    }

    public void putIntArray(String key, int[] value) {
        values.put(key, value);
    }

    public void put(String key, Tag value) {
        values.put(key, value);
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((key, value) -> copy.values.put(key, switch (value) {
            case byte[] bytes -> bytes.clone();
            case int[] ints -> ints.clone();
            case CompoundTag tag -> tag.copy();
            case ListTag list -> list.copy();
            default -> value;
        }));
        return copy;
    }

    private static byte typeOf(Object value) {
        return switch (value) {
            case Integer ignored -> TAG_INT;
            case Float ignored -> TAG_FLOAT;
            case byte[] ignored -> TAG_BYTE_ARRAY;
            case int[] ignored -> TAG_INT_ARRAY;
            case Tag tag -> tag.getId();
            case null, default -> 0;
        };
    }
}
