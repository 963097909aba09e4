package com.ccb.cube.bead;

/** Stand-in for ppbule's GlowBeads: the last 16 palette entries glow; others take the light. */
public final class GlowBeads {
    private static final int FIRST_GLOWING = 240;

    private GlowBeads() {
    }

    public static boolean isGlowing(int beadId) {
        return beadId >= FIRST_GLOWING;
    }

    /** Halfway to white. */
    public static int glowTint(int rgb) {
        return scale(rgb, 0.5F, 127);
    }

    public static int applyLight(int rgb, float factor) {
        return scale(rgb, factor, 0);
    }

    private static int scale(int rgb, float factor, int lift) {
        int red = Math.min(255, Math.round((rgb >> 16 & 0xFF) * factor) + lift);
        int green = Math.min(255, Math.round((rgb >> 8 & 0xFF) * factor) + lift);
        int blue = Math.min(255, Math.round((rgb & 0xFF) * factor) + lift);
        return red << 16 | green << 8 | blue;
    }
}
