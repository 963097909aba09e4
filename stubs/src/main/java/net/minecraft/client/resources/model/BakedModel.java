package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.model.ItemTransforms;

/** Stand-in for Minecraft's BakedModel: only its display transforms and whether it is drawn in 3D. */
public interface BakedModel {
    ItemTransforms getTransforms();

    boolean isGui3d();
}
