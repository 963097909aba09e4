/*
 * Memoises ThreeDDisplay.read for pegboard artwork stacks, keyed by the stack's CUSTOM_DATA
 * component. The head hook returns a cached display when the key is present; otherwise the
 * original read runs and the return hook stores its result under the same key. Stacks with equal
 * custom data share one entry, and a changed component misses and gets its own entry. When
 * diagnostics are on and a hand quality is active, reads are reported as hits or misses.
 */
package com.jallavan.bpp.mixin;

import com.brainlayers.content.pegboard.PegboardContent;
import com.ccb.cube.bead.ThreeDDisplay;
import com.jallavan.bpp.client.ArtworkMeshes;
import com.jallavan.bpp.client.CubeDisplayCache;
import com.jallavan.bpp.client.HandRenderDiagnostics;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 按 CUSTOM_DATA 缓存图稿的显示模型读取结果；CUSTOM_DATA 变化时自然换 key。
 */
@Mixin(value = ThreeDDisplay.class, remap = false)
public abstract class CubeDisplayMixin {

    @Inject(method = "read(Lnet/minecraft/world/item/ItemStack;)Lcom/ccb/cube/bead/ThreeDDisplay;",
            at = @At("HEAD"), cancellable = true)
    private static void bpp$cached(ItemStack stack, CallbackInfoReturnable<ThreeDDisplay> cir) {
        // Empty stacks and non-artwork items bypass the cache entirely.
        if (stack.isEmpty() || !stack.is(PegboardContent.ARTWORK.get())) return;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // A stack without CUSTOM_DATA has no key and always reads through to the original.
        if (data != null && CubeDisplayCache.contains(data)) {
            if (HandRenderDiagnostics.enabled() && bpp$handQuality()) HandRenderDiagnostics.display(true);
            // Setting the return value cancels the original read, so the cached display is used as
            // is.
            cir.setReturnValue(CubeDisplayCache.get(data));
        }
    }

    @Inject(method = "read(Lnet/minecraft/world/item/ItemStack;)Lcom/ccb/cube/bead/ThreeDDisplay;",
            at = @At("RETURN"))
    private static void bpp$store(ItemStack stack, CallbackInfoReturnable<ThreeDDisplay> cir) {
        if (stack.isEmpty() || !stack.is(PegboardContent.ARTWORK.get())) return;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null && !CubeDisplayCache.contains(data)) {
            // Stores the original's result only the first time this key is seen; an existing entry
            // is never replaced.
            CubeDisplayCache.put(data, cir.getReturnValue());
        }
        // Reports a miss for the hand-quality diagnostics, paired with the hit reported at the
        // head.
        if (data != null && HandRenderDiagnostics.enabled() && bpp$handQuality())
            HandRenderDiagnostics.display(false);
    }

    /**
     * True for the two qualities used for handheld rendering, HANDHELD_FULL and CUBE_HAND_NATIVE.
     */
    @Unique
    private static boolean bpp$handQuality() {
        ArtworkMeshes.RenderQuality quality = ArtworkMeshes.currentQuality();
        return quality == ArtworkMeshes.RenderQuality.HANDHELD_FULL
                || quality == ArtworkMeshes.RenderQuality.CUBE_HAND_NATIVE;
    }
}
