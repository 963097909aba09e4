package com.ccb.cube.item;

/** Stand-in for ppbule's BlueprintCodec: bead codes packed at a fixed bit width, lowest bits first. */
public final class BlueprintCodec {
    private BlueprintCodec() {
    }

    public static byte[] pack(int[] codes, int bits) {
        byte[] packed = new byte[(codes.length * bits + 7) / 8];
        for (int index = 0; index < codes.length; index++) {
            for (int bit = 0; bit < bits; bit++) {
                if ((codes[index] >> bit & 1) != 0) {
                    int at = index * bits + bit;
                    packed[at >> 3] |= (byte) (1 << (at & 7));
                }
            }
        }
        return packed;
    }

    /** Up to {@code count} codes: fewer when the data runs out. */
    public static int[] unpack(byte[] packed, int count, int bits) {
        int[] codes = new int[Math.min(count, packed.length * 8 / bits)];
        for (int index = 0; index < codes.length; index++) {
            for (int bit = 0; bit < bits; bit++) {
                int at = index * bits + bit;
                if ((packed[at >> 3] >> (at & 7) & 1) != 0) codes[index] |= 1 << bit;
            }
        }
        return codes;
    }
}
