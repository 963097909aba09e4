package com.brainlayers.content.pegboard;

/** Stand-in for brainlayers' BeadArtworkPattern: artwork sides run from 1 to 128 beads. */
public final class BeadArtworkPattern {
    public static final int MAX_SIDE = 128;

    private BeadArtworkPattern() {
    }

    public static boolean valid(int width, int height) {
        return width >= 1 && height >= 1 && width <= MAX_SIDE && height <= MAX_SIDE;
    }
}
