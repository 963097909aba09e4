package net.minecraft.client.renderer;

/** Stand-in for Minecraft's LightTexture: packed block and sky light. */
public final class LightTexture {
    public static final int FULL_BRIGHT = pack(15, 15);

    private LightTexture() {
    }

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }
}
