package com.brainlayers.content.pegboard;

/** Stand-in for brainlayers' BeadPalette: 256 bead colours, laid out as 3-3-2 bit RGB by palette index. */
public final class BeadPalette {
    public static final int SIZE = 256;

    private BeadPalette() {
    }

    public static boolean valid(int index) {
        return index >= 0 && index < SIZE;
    }

    public static int rgb(int index) {
        int red = (index >> 5 & 7) * 255 / 7;
        int green = (index >> 2 & 7) * 255 / 7;
        int blue = (index & 3) * 255 / 3;
        return red << 16 | green << 8 | blue;
    }
}
