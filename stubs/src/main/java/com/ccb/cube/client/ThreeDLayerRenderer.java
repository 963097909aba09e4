package com.ccb.cube.client;

import com.brainlayers.client.pegboard.BeadArtworkGeometry;
import com.brainlayers.client.pegboard.BeadRendering;
import com.brainlayers.content.pegboard.BeadPalette;
import com.ccb.cube.bead.ArtworkLayer;
import com.ccb.cube.bead.GlowBeads;
import com.ccb.cube.bead.ThreeDArtwork;
import com.ccb.cube.bead.ThreeDDisplay;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

/** Stand-in for ppbule's layer renderer: each layer placed by its offset and rotation, drawn bead by bead. */
public final class ThreeDLayerRenderer {
    @FunctionalInterface
    public interface RgbMapper {
        int rgb(int beadId);
    }

    private ThreeDLayerRenderer() {
    }

    /** The artwork item: its display transform in first person, then its layers. */
    public static void renderItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                                  MultiBufferSource buffers, int light) {
        ThreeDDisplay display = ThreeDDisplay.read(stack);
        List<ArtworkLayer> layers = ThreeDArtwork.read(stack);
        if (layers == null || layers.isEmpty()) return;
        float exposure = ArtworkLighting.factor(light);
        pose.pushPose();
        if (context.firstPerson() && display != null && !display.isItemIdentity()) {
            pose.translate(display.itemX(), display.itemY(), display.itemZ());
            pose.mulPose(rotation(display.itemRX(), display.itemRY(), display.itemRZ()));
            pose.scale(display.itemScale(), display.itemScale(), display.itemScale());
        }
        renderLayers(pose, buffers, layers, light, beadId -> GlowBeads.isGlowing(beadId)
                ? GlowBeads.glowTint(BeadPalette.rgb(beadId)) : GlowBeads.applyLight(BeadPalette.rgb(beadId), exposure));
        pose.popPose();
    }

    public static void renderLayers(PoseStack pose, MultiBufferSource buffers, List<ArtworkLayer> layers, int light,
                                    RgbMapper mapper) {
        if (layers == null || layers.isEmpty()) return;
        VertexConsumer out = buffers.getBuffer(RenderType.debugQuads());
        int reference = layers.getFirst().maxSide();
        for (ArtworkLayer layer : layers) {
            float ratio = layer.maxSide() / (float) reference;
            pose.pushPose();
            pose.translate(layer.offsetX() / 16.0F, layer.offsetY() / 16.0F, layer.offsetZ() / 16.0F);
            pose.translate(0.5F - ratio * 0.5F, 0.5F - ratio * 0.5F, 0.0F);
            pose.mulPose(rotation(layer.rotX(), layer.rotY(), layer.rotZ()));
            pose.scale(ratio, ratio, 1.0F);
            BeadArtworkGeometry.visit(layer.width(), layer.height(), layer.pixels(),
                    (face, color, left, bottom, right, top) ->
                            BeadRendering.artworkFace(pose, out, face, mapper.rgb(color), left, bottom, right, top));
            pose.popPose();
        }
    }

    private static Quaternionf rotation(float x, float y, float z) {
        return new Quaternionf().rotationXYZ((float) Math.toRadians(x), (float) Math.toRadians(y),
                (float) Math.toRadians(z));
    }
}
