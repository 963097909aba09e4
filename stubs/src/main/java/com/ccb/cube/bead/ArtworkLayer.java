package com.ccb.cube.bead;

/** Stand-in for ppbule's ArtworkLayer: one layer of a 3D artwork, its offset in pixels and rotation in degrees. */
public record ArtworkLayer(int width, int height, int[] pixels, int offsetX, int offsetY, int offsetZ,
                           int rotX, int rotY, int rotZ) {
    public int maxSide() {
        return Math.max(width, height);
    }
}
