/*
 * Brackets each item frame render with ArtworkMeshes.beginItemFrame and endItemFrame, so artwork
 * drawn during that call uses the item-frame quality.
 */
package com.jallavan.bpp.mixin;

import com.jallavan.bpp.client.ArtworkMeshes;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemFrameRenderer;
import net.minecraft.world.entity.decoration.ItemFrame;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** 物品展示框渲染期间打开展示框作用域，让图稿按 itemFrame 画质绘制。 */
@Mixin(value = ItemFrameRenderer.class, remap = false)
public abstract class ItemFrameRendererMixin {

    /**
     * HEAD runs before the frame draws its item, so the scope is already open when the item's
     * artwork meshes are chosen.
     */
    @Inject(method = "render(Lnet/minecraft/world/entity/decoration/ItemFrame;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"))
    private void bpp$begin(ItemFrame frame, float entityYaw, float partialTicks, PoseStack poseStack,
                           MultiBufferSource buffers, int packedLight, CallbackInfo ci) {
        ArtworkMeshes.beginItemFrame();
    }

    /**
     * RETURN injections run at each normal return of render and close the scope that bpp$begin
     * opened. The two must stay paired, or item renders after the frame would still see the frame
     * scope.
     */
    @Inject(method = "render(Lnet/minecraft/world/entity/decoration/ItemFrame;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("RETURN"))
    private void bpp$end(ItemFrame frame, float entityYaw, float partialTicks, PoseStack poseStack,
                         MultiBufferSource buffers, int packedLight, CallbackInfo ci) {
        ArtworkMeshes.endItemFrame();
    }
}
