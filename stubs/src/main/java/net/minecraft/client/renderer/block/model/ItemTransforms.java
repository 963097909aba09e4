package net.minecraft.client.renderer.block.model;

import net.minecraft.world.item.ItemDisplayContext;

/** Stand-in for Minecraft's ItemTransforms: one transform per display context. */
public class ItemTransforms {
    public final ItemTransform hand;
    public final ItemTransform gui;
    public final ItemTransform ground;
    public final ItemTransform fixed;

    public ItemTransforms(ItemTransform hand, ItemTransform gui, ItemTransform ground, ItemTransform fixed) {
        this.hand = hand;
        this.gui = gui;
        this.ground = ground;
        this.fixed = fixed;
    }

    public ItemTransform getTransform(ItemDisplayContext context) {
        return switch (context) {
            // Minecraft keeps a separate transform for each of these four contexts and one for the
            // head; here the hands share one and other contexts get none.
            case THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND -> hand;
            case GUI -> gui;
            case GROUND -> ground;
            case FIXED -> fixed;
            default -> ItemTransform.NO_TRANSFORM;
        };
    }
}
