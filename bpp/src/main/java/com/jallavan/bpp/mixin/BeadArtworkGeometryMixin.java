/*
 * Intercepts both static visit overloads of BeadArtworkGeometry at their head. While ArtworkMeshes
 * reports an item quality, the same arguments go to the matching ArtworkMeshes method and the
 * original body is cancelled; otherwise the original runs untouched. The quality comes from the
 * push/pop scopes that the item-render mixins open around renderByItem.
 */
package com.jallavan.bpp.mixin;

import com.brainlayers.client.pegboard.BeadArtworkGeometry;
import com.jallavan.bpp.client.ArtworkMeshes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 处于物品画质作用域时，用 {@link ArtworkMeshes} 的网格替换原几何遍历；否则保持原行为。
 */
@Mixin(value = BeadArtworkGeometry.class, remap = false)
public abstract class BeadArtworkGeometryMixin {

    @Inject(
            method = "visit(II[ILcom/brainlayers/client/pegboard/BeadArtworkGeometry$FaceConsumer;)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void bpp$visit(int width, int height, int[] colours, BeadArtworkGeometry.FaceConsumer consumer,
                                  CallbackInfo ci) {
        // No item quality active: return without cancelling, so the original geometry walk runs.
        if (!ArtworkMeshes.hasItemQuality()) {
            return;
        }
        ArtworkMeshes.visit(width, height, colours, consumer);
        // Cancel after delegating so faces reach the consumer only once, from the replacement
        // meshes.
        ci.cancel();
    }

    /**
     * The reference overload takes a size plus reference and placed colour arrays and is routed to
     * visitReference under the same condition.
     */
    @Inject(
            method = "visit(I[I[ILcom/brainlayers/client/pegboard/BeadArtworkGeometry$FaceConsumer;)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void bpp$visitReference(int size, int[] reference, int[] placed,
                                           BeadArtworkGeometry.FaceConsumer consumer, CallbackInfo ci) {
        if (!ArtworkMeshes.hasItemQuality()) {
            return;
        }
        ArtworkMeshes.visitReference(size, reference, placed, consumer);
        ci.cancel();
    }
}
