package com.ccb.cube.client;

/** Stand-in for ppbule's ArtworkLighting: brightness from packed light, the brighter of block and sky. */
public final class ArtworkLighting {
    private ArtworkLighting() {
    }

    public static float factor(int packedLight) {
        int block = packedLight >> 4 & 15;
        int sky = packedLight >> 20 & 15;
        return 0.25F + 0.75F * Math.max(block, sky) / 15.0F;
    }
}
