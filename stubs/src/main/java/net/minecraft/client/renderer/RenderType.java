package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's RenderType: a name and, for textured types, the texture. */
public record RenderType(String name, ResourceLocation texture) {
    private static final RenderType DEBUG_QUADS = new RenderType("debug_quads", null);

    public static RenderType debugQuads() {
        return DEBUG_QUADS;
    }

    /**
     * A new record per call, where Minecraft caches one per texture.
     */
    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull", texture);
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
