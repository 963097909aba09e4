package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's TextureManager: registered textures by location, each new one a new location. */
public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    public ResourceLocation register(String name, DynamicTexture texture) {
        int count = counters.merge(name, 1, Integer::sum);
        ResourceLocation location = ResourceLocation.withDefaultNamespace("dynamic/" + name + "_" + count);
        textures.put(location, texture);
        return location;
    }

    public void release(ResourceLocation location) {
        DynamicTexture texture = textures.remove(location);
        if (texture != null) texture.close();
    }

    /** How many textures are held. */
    public int size() {
        return textures.size();
    }
}
