package net.minecraft.server.packs.resources;

/** Stand-in for Minecraft's ResourceManagerReloadListener: told of each resource reload. */
@FunctionalInterface
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
