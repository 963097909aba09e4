/*
 * Replaces ThreeDArtwork.read at its head according to ArtworkMeshes' current quality.
 * CUBE_HAND_NATIVE serves layers already prepared in CubeHandNativeCache, WORLD_ORIGINAL and
 * HANDHELD_FULL run the original read, and every other value, null included, returns
 * CubeLayers.read instead.
 */
package com.jallavan.bpp.mixin;

import com.ccb.cube.bead.ArtworkLayer;
import com.ccb.cube.bead.ThreeDArtwork;
import com.jallavan.bpp.client.ArtworkMeshes;
import com.jallavan.bpp.client.CubeHandNativeCache;
import com.jallavan.bpp.client.CubeLayers;
import com.jallavan.bpp.client.HandRenderDiagnostics;

import java.util.List;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * CUBE_HAND_NATIVE 时返回手持原生缓存中已就绪的图层；WORLD_ORIGINAL 与 HANDHELD_FULL 保留原读取；
 * 其余画质改由 {@link CubeLayers} 读取。
 */
@Mixin(value = ThreeDArtwork.class, remap = false)
public abstract class CubeArtworkMixin {

    @Inject(method = "read", at = @At("HEAD"), cancellable = true)
    private static void bpp$read(ItemStack stack, CallbackInfoReturnable<List<ArtworkLayer>> cir) {
        ArtworkMeshes.RenderQuality quality = ArtworkMeshes.currentQuality();
        if (quality == ArtworkMeshes.RenderQuality.CUBE_HAND_NATIVE) {
            List<ArtworkLayer> state = CubeHandNativeCache.ready(stack);
            if (HandRenderDiagnostics.enabled()) {
                HandRenderDiagnostics.nativeRead(state != null && !state.isEmpty());
            }
            // A null or empty cached list is not returned, so the original read runs rather than
            // yielding an empty cube.
            if (state != null && !state.isEmpty()) {
                cir.setReturnValue(state);
            }
            // Return here in both cases so the native quality never falls through to CubeLayers.
            return;
        }
        if (quality == ArtworkMeshes.RenderQuality.WORLD_ORIGINAL
                || quality == ArtworkMeshes.RenderQuality.HANDHELD_FULL) {
            return;
        }
        // Setting a return value cancels the original read, so only CubeLayers' layers are used.
        cir.setReturnValue(CubeLayers.read(stack));
    }
}
