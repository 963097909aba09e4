package net.minecraft.client.renderer.block.model;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Stand-in for Minecraft's ItemTransform: a display context's rotation (degrees), translation and scale. */
public class ItemTransform {
    public static final ItemTransform NO_TRANSFORM =
            new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1, 1, 1));

    public final Vector3f rotation;
    public final Vector3f translation;
    public final Vector3f scale;

    public ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale) {
        this.rotation = rotation;
        this.translation = translation;
        this.scale = scale;
    }

    public void apply(boolean leftHand, PoseStack pose) {
        if (this == NO_TRANSFORM) return;
        float flip = leftHand ? -1.0F : 1.0F;
        pose.translate(flip * translation.x(), translation.y(), translation.z());
        pose.mulPose(new Quaternionf().rotationXYZ((float) Math.toRadians(rotation.x()),
                (float) Math.toRadians(flip * rotation.y()), (float) Math.toRadians(flip * rotation.z())));
        pose.scale(scale.x(), scale.y(), scale.z());
    }
}
