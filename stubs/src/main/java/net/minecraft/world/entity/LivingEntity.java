package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's LivingEntity: the holder of a hand item. */
public class LivingEntity extends Entity {
    public LivingEntity(Level level) {
        super(level);
    }
}
