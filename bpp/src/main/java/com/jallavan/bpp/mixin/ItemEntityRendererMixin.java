/*
 * Wraps the call that draws a dropped item's copies inside ItemEntityRenderer.render and picks one
 * of three paths. 3D artwork that CubeDropBudget says to flatten goes to CubeFlatDropRenderer.
 * Other artwork takes the original call inside a DROP_FLAT quality scope. Every other stack takes
 * the original call untouched.
 */
package com.jallavan.bpp.mixin;

import com.jallavan.bpp.client.ArtworkData;
import com.jallavan.bpp.client.ArtworkMeshes;
import com.jallavan.bpp.client.CubeDropBudget;
import com.jallavan.bpp.client.CubeFlatDropRenderer;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * 掉落物：图层过多的 3D 图稿改画朝向相机的扁平图（按数量画多份）；其余图稿在 DROP_FLAT 物品作用域内原路渲染。
 */
@Mixin(value = ItemEntityRenderer.class, remap = false)
public abstract class ItemEntityRendererMixin {

    @WrapOperation(
            method = "render(Lnet/minecraft/world/entity/item/ItemEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/entity/ItemEntityRenderer;renderMultipleFromCount(Lnet/minecraft/client/renderer/entity/ItemRenderer;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/item/ItemStack;Lnet/minecraft/client/resources/model/BakedModel;ZLnet/minecraft/util/RandomSource;)V"))
    private void bpp$renderDrop(ItemRenderer itemRenderer, PoseStack poseStack, MultiBufferSource buffers,
                                int light, ItemStack stack, BakedModel model, boolean gui3d, RandomSource random,
                                Operation<Void> original, @Local(argsOnly = true) ItemEntity entity) {
        // This check runs before the artwork test, so a flattened cube never reaches the original
        // call. renderCopies gets the same arguments, random included, that the original would
        // have used.
        if (ArtworkData.isCube(stack) && CubeDropBudget.shouldFlatten(entity)) {
            CubeFlatDropRenderer.renderCopies(stack, poseStack, buffers, light, model, gui3d, random);
            return;
        }
        // A plain stack takes the original call with no quality scope opened.
        if (!ArtworkData.isArtwork(stack)) {
            original.call(itemRenderer, poseStack, buffers, light, stack, model, gui3d, random);
            return;
        }
        // The try/finally pairs begin with end even if the original call throws. Without it,
        // DROP_FLAT would stay active for every later item render.
        ArtworkMeshes.beginItemQuality(ArtworkMeshes.RenderQuality.DROP_FLAT);
        try {
            original.call(itemRenderer, poseStack, buffers, light, stack, model, gui3d, random);
        } finally {
            ArtworkMeshes.endItemQuality();
        }
    }
}
