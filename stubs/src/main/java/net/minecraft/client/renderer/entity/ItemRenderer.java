package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Stand-in for Minecraft's ItemRenderer: applies the model's transform for the context, moves the origin to
 * the item's corner and hands items with a custom renderer to it (the only items drawn here).
 */
public class ItemRenderer {
    private static final BakedModel ENTITY_MODEL = new BakedModel() {
        private final ItemTransforms transforms = new ItemTransforms(ItemTransform.NO_TRANSFORM,
                ItemTransform.NO_TRANSFORM,
                new ItemTransform(new Vector3f(), new Vector3f(0, 0.125F, 0), new Vector3f(0.5F, 0.5F, 0.5F)),
                ItemTransform.NO_TRANSFORM);

        @Override
        public ItemTransforms getTransforms() {
            return transforms;
        }

        @Override
        public boolean isGui3d() {
            return true;
        }
    };

    private final Map<Item, BlockEntityWithoutLevelRenderer> customRenderers;

    public ItemRenderer(Map<Item, BlockEntityWithoutLevelRenderer> customRenderers) {
        this.customRenderers = customRenderers;
    }

    /**
     * Every stack gets one shared model here, gui3d with only a ground transform; Minecraft looks
     * up each item's own baked model.
     */
    public BakedModel getModel(ItemStack stack) {
        return ENTITY_MODEL;
    }

    public void render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay, BakedModel model) {
        if (stack.isEmpty()) return;
        pose.pushPose();
        model.getTransforms().getTransform(context).apply(leftHand, pose);
        pose.translate(-0.5F, -0.5F, -0.5F);
        // Minecraft hands over to a custom renderer only when the model asks for one and otherwise
        // draws the model's quads; here an item with no entry in the map draws nothing.
        BlockEntityWithoutLevelRenderer renderer = customRenderers.get(stack.getItem());
        if (renderer != null) {
            renderer.renderByItem(stack, context, pose, buffers, light, overlay);
        }
        pose.popPose();
    }
}
