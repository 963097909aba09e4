package net.minecraft.server.packs.resources;

/** Stand-in for Minecraft's ResourceManager: only its identity matters here. */
public interface ResourceManager {
}
