/*
 * Wraps ItemRenderer.render's call to BlockEntityWithoutLevelRenderer.renderByItem so handheld
 * Cube artwork is drawn by a route chosen from the HAND_QUALITY config. TEXTURED_FULL goes to
 * CubeHandTexturedRenderer, CUBE_ORIGINAL requests native layers from CubeHandNativeCache, and any
 * other setting goes to CubeHandRenderer; each custom renderer falls back to the original call
 * when it returns false. For native layers the wrapped call runs inside a pushed quality, which
 * CubeArtworkMixin reads to serve the cached layers. Non-hand contexts and non-Cube stacks pass
 * straight through.
 */
package com.jallavan.bpp.mixin;

import com.ccb.cube.bead.ArtworkLayer;
import com.jallavan.bpp.client.ArtworkData;
import com.jallavan.bpp.client.ArtworkMeshes;
import com.jallavan.bpp.client.BppClientConfig;
import com.jallavan.bpp.client.CubeFrontImages;
import com.jallavan.bpp.client.CubeHandNativeCache;
import com.jallavan.bpp.client.CubeHandRenderer;
import com.jallavan.bpp.client.CubeHandTexturedRenderer;
import com.jallavan.bpp.client.FlatArtworkRenderer;
import com.jallavan.bpp.client.HandRenderDiagnostics;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * 手持（第一/第三人称）Cube 图稿按 HAND_QUALITY 配置选择渲染方式：纹理完整、扁板或原生图层；
 * 原生图层尚未就绪时先画 16 px 正面预览。其余情况继续原路渲染。
 */
@Mixin(value = ItemRenderer.class, remap = false)
public abstract class CubeHandItemRendererMixin {

    @WrapOperation(
            method = "render(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IILnet/minecraft/client/resources/model/BakedModel;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/BlockEntityWithoutLevelRenderer;renderByItem(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V"))
    private void bpp$renderCubeHand(BlockEntityWithoutLevelRenderer renderer, ItemStack stack,
                                    ItemDisplayContext context, PoseStack poseStack,
                                    MultiBufferSource buffers, int light, int overlay,
                                    Operation<Void> original) {
        // Anything but a hand context or a Cube stack keeps the original call with unchanged
        // arguments.
        if (!handheld(context) || !ArtworkData.isCube(stack)) {
            original.call(renderer, stack, context, poseStack, buffers, light, overlay);
            return;
        }
        if (HandRenderDiagnostics.enabled()) HandRenderDiagnostics.innerCube();
        // Read on every render call, so a config change applies to the next render.
        BppClientConfig.HandQuality quality = BppClientConfig.HAND_QUALITY.get();
        if (quality == BppClientConfig.HandQuality.TEXTURED_FULL) {
            // A false result falls back to the original renderByItem.
            if (!CubeHandTexturedRenderer.render(stack, context, poseStack, buffers, light)) {
                original.call(renderer, stack, context, poseStack, buffers, light, overlay);
            }
            return;
        }
        // Every remaining setting other than CUBE_ORIGINAL uses CubeHandRenderer with the same
        // fallback.
        if (quality != BppClientConfig.HandQuality.CUBE_ORIGINAL) {
            if (!CubeHandRenderer.render(stack, context, poseStack, buffers, light)) {
                original.call(renderer, stack, context, poseStack, buffers, light, overlay);
            }
            return;
        }

        // A null result is treated as pending; any list, empty or not, goes on to the wrapped call
        // below.
        List<ArtworkLayer> state = CubeHandNativeCache.request(stack);
        if (state == null) {
            if (HandRenderDiagnostics.enabled()) HandRenderDiagnostics.nativePending();
            // While pending, a 16 px front image is drawn instead of the cube; with no image
            // nothing is drawn for this call.
            FlatArtworkRenderer.Image placeholder = CubeFrontImages.get(stack, false, 16);
            if (placeholder != null) {
                poseStack.pushPose();
                try {
                    // Translating by 0.06 and scaling x and y by 0.88 maps 0..1 to 0.06..0.94, so
                    // a unit-sized image sits centred with a 0.06 margin, moved to z 0.5.
                    poseStack.translate(0.06, 0.06, 0.5);
                    poseStack.scale(0.88F, 0.88F, 1.0F);
                    FlatArtworkRenderer.draw(placeholder, poseStack, buffers);
                } finally {
                    // popPose in finally keeps the pose stack balanced even if drawing throws.
                    poseStack.popPose();
                }
            }
            return;
        }

        if (HandRenderDiagnostics.enabled()) HandRenderDiagnostics.nativeReady();
        // An empty list pushes WORLD_ORIGINAL, so CubeArtworkMixin lets the original read run; a
        // non-empty list pushes CUBE_HAND_NATIVE, so that read returns the cached layers.
        ArtworkMeshes.RenderQuality previous = ArtworkMeshes.pushQuality(
                state.isEmpty() ? ArtworkMeshes.RenderQuality.WORLD_ORIGINAL
                        : ArtworkMeshes.RenderQuality.CUBE_HAND_NATIVE);
        try {
            original.call(renderer, stack, context, poseStack, buffers, light, overlay);
        } finally {
            // Restores the previous quality even on exception, so this scope never leaks into
            // later renders.
            ArtworkMeshes.popQuality(previous);
        }
    }

    /**
     * True for the four hand contexts: first and third person, left and right.
     */
    private static boolean handheld(ItemDisplayContext context) {
        return context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    }
}
