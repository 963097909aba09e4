package net.minecraft.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;

/** Stand-in for the Minecraft client: its level, camera, resources and textures; made on the render thread. */
public class Minecraft {
    private static Minecraft instance;

    public Level level;
    public final GameRenderer gameRenderer = new GameRenderer();
    private ResourceManager resourceManager = new ResourceManager() {
    };
    private final TextureManager textureManager = new TextureManager();

    public Minecraft() {
        RenderSystem.initRenderThread();
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** A resource reload: a new resource manager. */
    public ResourceManager reloadResources() {
        resourceManager = new ResourceManager() {
        };
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }
}
