/*
 * Times ThreeDLayerRenderer.renderLayers when diagnostics are enabled and the current quality is
 * CUBE_HAND_NATIVE or HANDHELD_FULL. The head hook stores System.nanoTime in a thread-local, and
 * the return hook reads it, clears it and reports the elapsed nanoseconds with the layer count.
 */
package com.jallavan.bpp.mixin;

import com.ccb.cube.bead.ArtworkLayer;
import com.ccb.cube.client.ThreeDLayerRenderer;
import com.jallavan.bpp.client.ArtworkMeshes;
import com.jallavan.bpp.client.HandRenderDiagnostics;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** 诊断开启时统计手持画质下原生图层绘制的耗时与图层数。 */
@Mixin(value = ThreeDLayerRenderer.class, remap = false)
public abstract class CubeNativeDrawDiagnosticsMixin {
    /**
     * Per-thread start time; absent when the head hook chose not to time this call.
     */
    @Unique private static final ThreadLocal<Long> bpp$start = new ThreadLocal<>();

    @Inject(method = "renderLayers", at = @At("HEAD"))
    private static void bpp$begin(PoseStack poseStack, MultiBufferSource buffers, List<ArtworkLayer> layers,
                                  int packedLight, ThreeDLayerRenderer.RgbMapper rgbMapper, CallbackInfo ci) {
        if (!HandRenderDiagnostics.enabled()) return;
        ArtworkMeshes.RenderQuality quality = ArtworkMeshes.currentQuality();
        if (quality == ArtworkMeshes.RenderQuality.CUBE_HAND_NATIVE
                || quality == ArtworkMeshes.RenderQuality.HANDHELD_FULL) {
            // Set only for the two hand qualities; other qualities leave it empty, so the return
            // hook reports nothing.
            bpp$start.set(System.nanoTime());
        }
    }

    @Inject(method = "renderLayers", at = @At("RETURN"))
    private static void bpp$end(PoseStack poseStack, MultiBufferSource buffers, List<ArtworkLayer> layers,
                                int packedLight, ThreeDLayerRenderer.RgbMapper rgbMapper, CallbackInfo ci) {
        Long start = bpp$start.get();
        // Nothing recorded means this call was not being timed.
        if (start == null) return;
        // Removed before reporting so a stale start cannot be paired with a later untimed call.
        bpp$start.remove();
        if (HandRenderDiagnostics.enabled()) {
            // Example: a start at 1,000,000 ns and a return at 1,250,000 ns reports 250,000 ns; a
            // null layers list counts as 0 layers.
            HandRenderDiagnostics.nativeDraw(System.nanoTime() - start, layers == null ? 0 : layers.size());
        }
    }
}
