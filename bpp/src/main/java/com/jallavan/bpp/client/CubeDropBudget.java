/*
 * Decides whether a dropped item carrying cube artwork should be drawn flat. It does so when its
 * own layer count reaches DROP_STACK_LAYERS, or when the layers of all drops near the camera reach
 * DROP_SCENE_LAYERS. The scene scan runs at most once per game tick per level, and its result is
 * shared by every call in that tick. Per-stack layer counts are cached by CustomData identity.
 */
package com.jallavan.bpp.client;

import java.util.IdentityHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CubeDropBudget {
    private static final IdentityHashMap<CustomData, Integer> LAYER_COUNTS = new IdentityHashMap<>();
    private static Level level;
    private static long gameTime = Long.MIN_VALUE;
    private static boolean sceneOverBudget;

    private CubeDropBudget() {
    }

    public static boolean shouldFlatten(ItemEntity entity) {
        if (!BppClientConfig.DROP_FLAT.get()) return false;
        ItemStack stack = entity.getItem();
        int ownLayers = layers(stack);
        // A zero count marks a stack that is not artwork, so it is never flattened and no scan is
        // done.
        if (ownLayers == 0) return false;
        refresh(entity.level());
        // The per-stack test wins on its own, so with the default of 64 a single 64-layer drop is
        // flat even in an empty scene.
        return ownLayers >= BppClientConfig.DROP_STACK_LAYERS.get() || sceneOverBudget;
    }

    public static void clear() {
        LAYER_COUNTS.clear();
        level = null;
        gameTime = Long.MIN_VALUE;
        sceneOverBudget = false;
    }

    private static void refresh(Level current) {
        long now = current.getGameTime();
        // A repeated call within the same tick and level reuses sceneOverBudget.
        if (level == current && gameTime == now) return;
        level = current;
        gameTime = now;
        sceneOverBudget = false;

        Minecraft minecraft = Minecraft.getInstance();
        Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
        // A cube of 2 × radius blocks per side, centred on the camera; the default 64 gives 128
        // blocks.
        AABB area = new AABB(camera, camera).inflate(BppClientConfig.DROP_SCAN_RADIUS.get());
        int total = 0;
        for (ItemEntity item : current.getEntitiesOfClass(ItemEntity.class, area)) {
            int layers = layers(item.getItem());
            if (layers == 0) continue;
            // Weights each drop by its drawn copies, so a stack of 20 items with 40 layers adds 40
            // × 3 = 120.
            total += layers * renderedCopies(item.getItem().getCount());
            // The scan stops at the first drop that reaches the budget, since the answer cannot
            // change after that.
            if (total >= BppClientConfig.DROP_SCENE_LAYERS.get()) {
                sceneOverBudget = true;
                return;
            }
        }
    }

    private static int layers(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return 0;
        Integer cached = LAYER_COUNTS.get(data);
        if (cached != null) return cached;
        int count = CubeLayers.layerCount(stack);
        // At 512 entries the whole map is dropped rather than evicting single keys.
        if (LAYER_COUNTS.size() >= 512) LAYER_COUNTS.clear();
        LAYER_COUNTS.put(data, count);
        return count;
    }

    /**
     * Uses the same tiers as CubeFlatDropRenderer.renderCopies: 1, 2 to 16, 17 to 32, 33 to 48,
     * then 5 copies.
     */
    private static int renderedCopies(int count) {
        if (count <= 1) return 1;
        if (count <= 16) return 2;
        if (count <= 32) return 3;
        if (count <= 48) return 4;
        return 5;
    }
}
