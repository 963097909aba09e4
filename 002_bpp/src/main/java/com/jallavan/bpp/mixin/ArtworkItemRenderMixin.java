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

// Picks the render quality for artwork items based on where they are drawn,
// restoring the previous quality once rendering returns.
@Mixin(value = BeadRendering.Artwork.class, remap = false, priority = 2000)
public abstract class ArtworkItemRenderMixin {

    @Unique
    private ArtworkMeshes.RenderQuality bpp$previous;

    @Inject(method = "renderByItem", at = @At("HEAD"))
    private void bpp$begin(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay, CallbackInfo ci) {
        bpp$previous = null;
        if (ArtworkMeshes.hasItemScope() || ArtworkData.isCube(stack)) {
            return;
        }
        if (ArtworkMeshes.isItemFrameScope()) {
            if (ArtworkData.isArtwork(stack)) {
                pose.scale(-1.0F, 1.0F, 1.0F);
            }
            bpp$previous = ArtworkMeshes.pushQuality(BppClientConfig.itemFrameRenderQuality());
            return;
        }

        boolean handheld = context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        bpp$previous = ArtworkMeshes.pushQuality(
                handheld ? ArtworkMeshes.RenderQuality.HANDHELD_FULL : ArtworkMeshes.RenderQuality.ITEM_16);
    }

    @Inject(method = "renderByItem", at = @At("RETURN"))
    private void bpp$end(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay, CallbackInfo ci) {
        if (bpp$previous != null) {
            ArtworkMeshes.popQuality(bpp$previous);
        }
        bpp$previous = null;
    }
}
