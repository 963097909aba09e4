/*
 * Reports each artwork stack reaching ItemInHandRenderer.renderItem to HandRenderDiagnostics,
 * along with whether it is 3D. The injection never cancels, so rendering itself is unchanged.
 */
package com.jallavan.bpp.mixin;

import com.jallavan.bpp.client.ArtworkData;
import com.jallavan.bpp.client.HandRenderDiagnostics;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** 诊断开启时在手持物品渲染入口统计图稿与 3D 图稿。 */
@Mixin(value = ItemInHandRenderer.class, remap = false)
public abstract class ItemInHandRendererMixin {

    /**
     * HEAD placement counts every call on entry, whichever path renderItem takes afterwards.
     */
    @Inject(method = "renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"))
    private void bpp$diagnostics(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext,
                                 boolean leftHand, PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                                 CallbackInfo ci) {
        // enabled() is tested first, so with diagnostics off no artwork check runs on each hand
        // render. HandDiagnosticsTest expects the artwork count to exceed the 3D count when both
        // kinds are held.
        if (HandRenderDiagnostics.enabled() && ArtworkData.isArtwork(stack)) {
            HandRenderDiagnostics.outer(ArtworkData.isCube(stack));
        }
    }
}
