package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Stand-in for Minecraft's Camera: a position and a rotation. */
public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 getPosition() {
        return position;
    }

    /**
     * Public here, where Minecraft's setPosition is protected.
     */
    public void setPosition(Vec3 position) {
        this.position = position;
    }

    public Quaternionf rotation() {
        return rotation;
    }
}
