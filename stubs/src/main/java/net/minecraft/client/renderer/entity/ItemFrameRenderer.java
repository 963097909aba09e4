package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Stand-in for Minecraft's ItemFrameRenderer: draws the framed item, half size, in the FIXED context. */
public class ItemFrameRenderer {
    private final ItemRenderer itemRenderer;

    public ItemFrameRenderer(ItemRenderer itemRenderer) {
        this.itemRenderer = itemRenderer;
    }

    public void render(ItemFrame frame, float yaw, float partialTicks, PoseStack pose, MultiBufferSource buffers,
                       int light) {
        ItemStack stack = frame.getItem();
        if (stack.isEmpty()) return;
        pose.pushPose();
        // Minecraft also turns the pose to the frame's facing and by the frame's rotation, 45
        // degrees a step; neither is applied here.
        pose.translate(0.0F, 0.0F, 0.4375F);
        pose.scale(0.5F, 0.5F, 0.5F);
        itemRenderer.render(stack, ItemDisplayContext.FIXED, false, pose, buffers, light, OverlayTexture.NO_OVERLAY,
                itemRenderer.getModel(stack));
        pose.popPose();
    }
}
