/*
 * Pushes ITEM_16 around the pattern paper item's renderByItem unless an item quality is already
 * active, and pops it at return. The head hook keeps pushQuality's result in an instance field,
 * which the return hook passes back to popQuality.
 */
package com.jallavan.bpp.mixin;

import com.jallavan.bpp.client.ArtworkMeshes;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** 未处于物品画质作用域时，图纸物品渲染期间使用 16 px 画质。 */
@Mixin(targets = "com.brainlayers.client.pegboard.BeadRendering$PatternPaper", remap = false)
public abstract class PatternPaperRenderMixin {
    /**
     * Value returned by pushQuality at the head; null means this call did not push.
     */
    @Unique private ArtworkMeshes.RenderQuality bpp$previous;

    @Inject(method = "renderByItem", at = @At("HEAD"))
    private void bpp$begin(ItemStack stack, ItemDisplayContext displayContext,
                           PoseStack poseStack,
                           MultiBufferSource buffers, int packedLight,
                           int packedOverlay, CallbackInfo ci) {
        // An outer item quality is kept as is, and null marks that no pop is owed.
        if (ArtworkMeshes.hasItemQuality()) {
            bpp$previous = null;
        } else {
            bpp$previous = ArtworkMeshes.pushQuality(ArtworkMeshes.RenderQuality.ITEM_16);
        }
    }

    @Inject(method = "renderByItem", at = @At("RETURN"))
    private void bpp$end(ItemStack stack, ItemDisplayContext displayContext,
                         PoseStack poseStack,
                         MultiBufferSource buffers, int packedLight,
                         int packedOverlay, CallbackInfo ci) {
        // Pops only when this call's head pushed, so an enclosing scope stays open.
        if (bpp$previous != null) ArtworkMeshes.popQuality(bpp$previous);
    }
}
