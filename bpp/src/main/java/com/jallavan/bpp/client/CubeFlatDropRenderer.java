/*
 * Draws dropped cube artwork as a flat image that faces the camera, at DROP_RESOLUTION. For larger
 * stacks it draws several copies with small random offsets. render handles one image, and
 * renderCopies positions the copies and calls render for each one.
 */
package com.jallavan.bpp.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public final class CubeFlatDropRenderer {
    private CubeFlatDropRenderer() {
    }

    public static void render(ItemStack stack, PoseStack pose, MultiBufferSource buffers) {
        FlatArtworkRenderer.Image image = CubeFrontImages.get(
            stack, false, BppClientConfig.DROP_RESOLUTION.get());
        // With no image available, nothing is drawn for this stack.
        if (image == null) return;
        // Turn the quad towards the camera and centre it on the origin.
        pose.pushPose();
        pose.mulPose(Minecraft.getInstance().gameRenderer.getMainCamera().rotation());
        pose.translate(-0.5F, -0.5F, 0.0F);
        FlatArtworkRenderer.draw(image, pose, buffers);
        pose.popPose();
    }

    public static void renderCopies(
        ItemStack stack, PoseStack pose, MultiBufferSource buffers, int light,
        BakedModel model, boolean gui3d, RandomSource random
    ) {
        int count = stack.getCount();
        // These tiers must match CubeDropBudget.renderedCopies, so the scene budget counts what is
        // actually drawn.
        int copies = count <= 1 ? 1 : count <= 16 ? 2 : count <= 32 ? 3 : count <= 48 ? 4 : 5;
        ItemTransform ground = model.getTransforms().ground;
        float sx = ground.scale.x();
        float sy = ground.scale.y();
        float sz = ground.scale.z();
        // Flat models step forward 0.09375 × sz per copy, and the z shift of half that step times
        // (copies − 1) centres the stack in depth. For example, 3 copies with sz = 1 start at
        // −0.09375 and end at +0.09375.
        if (!gui3d) {
            pose.translate(
                -0.25F * (copies - 1) * sx,
                -0.25F * (copies - 1) * sy,
                -0.046875F * (copies - 1) * sz);
        }
        for (int i = 0; i < copies; i++) {
            pose.pushPose();
            // The first copy stays at the base position. The others jitter by up to ±0.15 on every
            // axis for 3D models, or by ±0.075 in x and y only for flat ones.
            if (i > 0) {
                if (gui3d) {
                    pose.translate(
                        (random.nextFloat() * 2.0F - 1.0F) * 0.15F,
                        (random.nextFloat() * 2.0F - 1.0F) * 0.15F,
                        (random.nextFloat() * 2.0F - 1.0F) * 0.15F);
                } else {
                    pose.translate(
                        (random.nextFloat() * 2.0F - 1.0F) * 0.075F,
                        (random.nextFloat() * 2.0F - 1.0F) * 0.075F,
                        0.0F);
                }
            }
            render(stack, pose, buffers);
            pose.popPose();
            // The depth step is applied after popPose, so it accumulates across copies while the
            // jitter does not.
            if (!gui3d) pose.translate(0.0F, 0.0F, 0.09375F * sz);
        }
    }

    public static void clear() {
        // The cached front images are the only state this renderer owns.
        CubeFrontImages.clear();
    }
}
