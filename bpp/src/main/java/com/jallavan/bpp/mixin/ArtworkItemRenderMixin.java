/*
 * Wraps the pegboard artwork item renderer's renderByItem so a render quality is pushed at its
 * head and popped at its return, and code that reads ArtworkMeshes' current quality during the
 * call sees that value. The head hook keeps pushQuality's result in an instance field, and the
 * return hook hands it back to popQuality only when a push happened. Item frames take their
 * quality from config, hand contexts get HANDHELD_FULL and all other contexts get ITEM_16.
 */
package com.jallavan.bpp.mixin;

import com.brainlayers.client.pegboard.BeadRendering;
import com.jallavan.bpp.client.ArtworkData;
import com.jallavan.bpp.client.ArtworkMeshes;
import com.jallavan.bpp.client.BppClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 手持（第一/第三人称）图稿使用完整画质，其余物品场景使用 16 px；
 * Cube 图稿或已处于物品画质作用域时不介入。
 */
@Mixin(value = BeadRendering.Artwork.class, remap = false, priority = 2000)
public abstract class ArtworkItemRenderMixin {

    /**
     * Holds what pushQuality returned at the head; null means no push happened and the return hook
     * must not pop.
     */
    @Unique private ArtworkMeshes.RenderQuality bpp$previous;

    @Inject(method = "renderByItem", at = @At("HEAD"))
    private void bpp$begin(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
                           MultiBufferSource buffers, int packedLight, int packedOverlay, CallbackInfo ci) {
        // Cleared first so that any early return below leaves nothing for bpp$end to pop.
        bpp$previous = null;
        // An already active item scope, or a Cube artwork stack, is left alone with no push at
        // all.
        if (ArtworkMeshes.hasItemScope() || ArtworkData.isCube(stack)) {
            return;
        }
        if (ArtworkMeshes.isItemFrameScope()) {
            if (ArtworkData.isArtwork(stack)) {
                // scale(-1, 1, 1) flips the x axis, mirroring artwork stacks shown in an item
                // frame before they are drawn.
                poseStack.scale(-1.0F, 1.0F, 1.0F);
            }
            // Frames use the configured frame quality; the return ends the hook so the hand/other
            // choice below is skipped.
            bpp$previous = ArtworkMeshes.pushQuality(BppClientConfig.itemFrameRenderQuality());
            return;
        }

        // Any of the four hand contexts, first or third person, left or right, selects full
        // quality; GUI, ground, fixed and the other contexts fall to ITEM_16.
        boolean firstPerson = displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        bpp$previous = ArtworkMeshes.pushQuality(firstPerson
                ? ArtworkMeshes.RenderQuality.HANDHELD_FULL
                : ArtworkMeshes.RenderQuality.ITEM_16);
    }

    @Inject(method = "renderByItem", at = @At("RETURN"))
    private void bpp$end(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
                         MultiBufferSource buffers, int packedLight, int packedOverlay, CallbackInfo ci) {
        // Pop only when this call's head pushed, so an outer scope is never closed from here.
        if (bpp$previous != null) {
            ArtworkMeshes.popQuality(bpp$previous);
        }
        // Reset so the next call starts with no pending pop.
        bpp$previous = null;
    }
}
