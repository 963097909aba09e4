/*
 * Cancels vanilla item rendering for a GUI-context stack when ArtworkGuiRenderer reports that it
 * has drawn that stack itself.
 */
package com.jallavan.bpp.mixin;

import com.jallavan.bpp.client.ArtworkGuiRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** 物品栏（GUI）里由 {@link ArtworkGuiRenderer} 接管图稿时跳过原渲染。 */
@Mixin(value = ItemRenderer.class, remap = false)
public abstract class ArtworkGuiRenderMixin {

    /**
     * Runs at the head of ItemRenderer.render, before any vanilla drawing, so cancelling here
     * skips the whole original render, baked model included.
     */
    @Inject(method = "render(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IILnet/minecraft/client/resources/model/BakedModel;)V",
            at = @At("HEAD"), cancellable = true)
    private void bpp$flatIcon(ItemStack stack, ItemDisplayContext displayContext, boolean leftHand,
                              PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay,
                              BakedModel model, CallbackInfo ci) {
        // The context check comes first, so ArtworkGuiRenderer.render is only called for GUI
        // draws. A false result leaves ci alone and the stack renders normally. Cancelling only on
        // true keeps the icon from being drawn twice.
        if (displayContext == ItemDisplayContext.GUI && ArtworkGuiRenderer.render(stack, poseStack, buffers)) {
            ci.cancel();
        }
    }
}
