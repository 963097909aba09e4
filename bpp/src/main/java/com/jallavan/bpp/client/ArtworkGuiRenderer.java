/*
 * Draws artwork items in the inventory as a flat image of colored rectangles when the
 * flat-inventory option is on. 3D artworks use their front image and all others use the 2D
 * pattern, both at the configured resolution. A false return leaves the item to the normal
 * renderer.
 */
package com.jallavan.bpp.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemStack;

/** 物品栏里把像素图画成扁平像素矩形；3D 立绘取正面图像。 */
public final class ArtworkGuiRenderer {

    private ArtworkGuiRenderer() {
    }

    /** 已接管渲染？ */
    public static boolean render(ItemStack stack, PoseStack pose, MultiBufferSource buffers) {
        if (!BppClientConfig.INVENTORY_FLAT.get() || !ArtworkData.isArtwork(stack)) {
            return false;
        }
        int res = BppClientConfig.INVENTORY_RESOLUTION.get();
        FlatArtworkRenderer.Image image = ArtworkData.isCube(stack)
                ? CubeFrontImages.get(stack, true, res)
                : FlatArtworkRenderer.twoD(stack, res);
        if (image == null || image.rectangles().isEmpty()) {
            return false;
        }
        // The push and pop bracket the translation, so the caller's pose is unchanged afterwards.
        pose.pushPose();
        /* 原点从物品中心移到角上，并略微向前 */
        pose.translate(-0.5F, -0.5F, 0.1F);
        FlatArtworkRenderer.draw(image, pose, buffers);
        pose.popPose();
        return true;
    }
}
