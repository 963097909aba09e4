package com.mojang.blaze3d.platform;

/** Stand-in for Minecraft's NativeImage: an RGBA image held in an int array (ABGR ints, as in Minecraft). */
public final class NativeImage implements AutoCloseable {
    private final int width;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels[y * width + x] = abgr;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
