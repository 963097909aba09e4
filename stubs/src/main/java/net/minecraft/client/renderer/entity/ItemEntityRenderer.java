package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Stand-in for Minecraft's ItemEntityRenderer: a drop drawn as 1 to 5 copies by its count. */
public class ItemEntityRenderer {
    private final ItemRenderer itemRenderer;
    private final RandomSource random = RandomSource.create();

    public ItemEntityRenderer(ItemRenderer itemRenderer) {
        this.itemRenderer = itemRenderer;
    }

    public void render(ItemEntity entity, float yaw, float partialTicks, PoseStack pose, MultiBufferSource buffers,
                       int light) {
        pose.pushPose();
        ItemStack stack = entity.getItem();
        // Minecraft seeds with the item's id plus its damage; here the count seeds it, so drops of
        // different counts scatter their copies differently.
        random.setSeed(stack.isEmpty() ? 187 : stack.getCount());
        BakedModel model = itemRenderer.getModel(stack);
        boolean gui3d = model.isGui3d();
        // Minecraft lifts the drop by a bob that swings with its age plus a quarter of the ground
        // scale and spins it about y; here the lift is a fixed 0.1 with no spin.
        pose.translate(0.0F, 0.1F, 0.0F);
        renderMultipleFromCount(itemRenderer, pose, buffers, light, stack, model, gui3d, random);
        pose.popPose();
    }

    public static void renderMultipleFromCount(ItemRenderer itemRenderer, PoseStack pose, MultiBufferSource buffers,
                                               int light, ItemStack stack, BakedModel model, boolean gui3d,
                                               RandomSource random) {
        int copies = getRenderedAmount(stack.getCount());
        float sz = model.getTransforms().ground.scale.z();
        if (!gui3d) pose.translate(0.0F, 0.0F, -0.046875F * (copies - 1) * sz);
        for (int i = 0; i < copies; i++) {
            pose.pushPose();
            if (i > 0) {
                float spread = gui3d ? 0.15F : 0.075F;
                pose.translate((random.nextFloat() * 2.0F - 1.0F) * spread, (random.nextFloat() * 2.0F - 1.0F) * spread,
                        gui3d ? (random.nextFloat() * 2.0F - 1.0F) * spread : 0.0F);
            }
            itemRenderer.render(stack, ItemDisplayContext.GROUND, false, pose, buffers, light,
                    OverlayTexture.NO_OVERLAY, model);
            pose.popPose();
            if (!gui3d) pose.translate(0.0F, 0.0F, 0.09375F * sz);
        }
    }

    static int getRenderedAmount(int count) {
        if (count <= 1) return 1;
        if (count <= 16) return 2;
        if (count <= 32) return 3;
        if (count <= 48) return 4;
        return 5;
    }
}
