package com.brainlayers.client.pegboard;

import com.brainlayers.content.pegboard.BeadPalette;
import com.brainlayers.content.pegboard.PegboardData;
import com.ccb.cube.client.ThreeDLayerRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.fml.ModList;

/**
 * Stand-in for brainlayers' bead rendering: one quad a face, and the item renderers of bead artwork and pattern
 * paper, which draw through {@link BeadArtworkGeometry}; a 3D artwork goes to ppbule's renderer when ppbule is
 * loaded.
 */
public final class BeadRendering {
    /** Half the thickness of a bead layer. */
    public static final float DEPTH = 0.5F / 16.0F;

    private BeadRendering() {
    }

    public static void artworkFace(PoseStack pose, VertexConsumer out, BeadArtworkGeometry.Face face, int rgb,
                                   float left, float bottom, float right, float top) {
        PoseStack.Pose last = pose.last();
        float[][] corners = switch (face) {
            case FRONT -> new float[][] {{left, bottom, DEPTH}, {right, bottom, DEPTH}, {right, top, DEPTH}, {left, top, DEPTH}};
            case BACK -> new float[][] {{right, bottom, -DEPTH}, {left, bottom, -DEPTH}, {left, top, -DEPTH}, {right, top, -DEPTH}};
            case TOP -> new float[][] {{left, top, DEPTH}, {right, top, DEPTH}, {right, top, -DEPTH}, {left, top, -DEPTH}};
            case BOTTOM -> new float[][] {{left, bottom, -DEPTH}, {right, bottom, -DEPTH}, {right, bottom, DEPTH}, {left, bottom, DEPTH}};
            case LEFT -> new float[][] {{left, bottom, -DEPTH}, {left, bottom, DEPTH}, {left, top, DEPTH}, {left, top, -DEPTH}};
            case RIGHT -> new float[][] {{right, bottom, DEPTH}, {right, bottom, -DEPTH}, {right, top, -DEPTH}, {right, top, DEPTH}};
        };
        float[] normal = switch (face) {
            case FRONT -> new float[] {0, 0, 1};
            case BACK -> new float[] {0, 0, -1};
            case TOP -> new float[] {0, 1, 0};
            case BOTTOM -> new float[] {0, -1, 0};
            case LEFT -> new float[] {-1, 0, 0};
            case RIGHT -> new float[] {1, 0, 0};
        };
        for (float[] corner : corners) {
            out.addVertex(last, corner[0], corner[1], corner[2])
                    .setColor(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, 0xFF)
                    .setUv(0.0F, 0.0F)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(LightTexture.FULL_BRIGHT)
                    .setNormal(last, normal[0], normal[1], normal[2]);
        }
    }

    private static BeadArtworkGeometry.FaceConsumer faces(PoseStack pose, MultiBufferSource buffers) {
        VertexConsumer out = buffers.getBuffer(RenderType.debugQuads());
        return (face, color, left, bottom, right, top) ->
                artworkFace(pose, out, face, BeadPalette.rgb(color), left, bottom, right, top);
    }

    private static CompoundTag data(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? new CompoundTag() : data.copyTag();
    }

    /** Bead artwork: Width and Height (or Size) and the board's pixels. */
    public static class Artwork extends BlockEntityWithoutLevelRenderer {
        @Override
        public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                                 MultiBufferSource buffers, int light, int overlay) {
            CompoundTag tag = data(stack);
            if (ModList.get().isLoaded("ppbule") && tag.contains("ppbule:3d", Tag.TAG_COMPOUND)) {
                ThreeDLayerRenderer.renderItem(stack, context, pose, buffers, light);
                return;
            }
            int width = tag.contains("Width") ? tag.getInt("Width") : tag.getInt("Size");
            int height = tag.contains("Height") ? tag.getInt("Height") : tag.getInt("Size");
            BeadArtworkGeometry.visit(width, height, PegboardData.pixels(tag), faces(pose, buffers));
        }
    }

    /** Pattern paper: a square reference pattern (Size, Pixels) and the beads already placed on it (Placed). */
    public static class PatternPaper extends BlockEntityWithoutLevelRenderer {
        @Override
        public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                                 MultiBufferSource buffers, int light, int overlay) {
            CompoundTag tag = data(stack);
            int size = tag.getInt("Size");
            int[] placed = tag.contains("Placed") ? tag.getIntArray("Placed") : new int[size * size];
            BeadArtworkGeometry.visit(size, PegboardData.pixels(tag), placed, faces(pose, buffers));
        }
    }
}
