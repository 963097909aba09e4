package net.minecraft.resources;

/** Stand-in for Minecraft's ResourceLocation: namespace and path. */
public record ResourceLocation(String namespace, String path) {
    /**
     * Neither this nor the record's constructor checks the characters of namespace or path;
     * Minecraft's throws on invalid ones.
     */
    public static ResourceLocation withDefaultNamespace(String path) {
        return new ResourceLocation("minecraft", path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
