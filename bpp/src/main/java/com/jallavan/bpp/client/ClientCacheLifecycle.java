/*
 * Clears every client-side artwork cache when the level object, the resource manager or any
 * tracked config value changes, and on resource reloads. The tick handler compares these three
 * against the values it saw on the previous tick and stores the new ones after clearing. Caches
 * tied to the "ppbule" mod are touched only when that mod is loaded. That check runs once and is
 * then kept. registerReloadListener has no @SubscribeEvent, so it acts only when it is handed an
 * event explicitly.
 */
package com.jallavan.bpp.client;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

@EventBusSubscriber(modid = "bpb", value = Dist.CLIENT)
public final class ClientCacheLifecycle {
    private static Level previous;
    private static ResourceManager previousResources;
    /**
     * Starting from Long.MIN_VALUE means the first tick's stamp almost surely differs, so caches
     * are cleared once at start.
     */
    private static long previousConfig = Long.MIN_VALUE;
    /**
     * Null means the mod list has not been queried yet.
     */
    private static Boolean cubeLoaded;

    private ClientCacheLifecycle() {
    }

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Pre event) {
        if (hasCube()) CubeHandTexturedRenderer.beginFrame();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Diagnostics refresh on every tick, whether or not anything changed.
        HandRenderDiagnostics.refresh();
        if (hasCube()) CubeHandTexturedRenderer.tick();
        Level level = Minecraft.getInstance().level;
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        long config = configStamp();
        // The level and resource manager are compared by reference, so any new instance triggers a
        // clear, as does leaving a world and dropping the level to null.
        if (level != previous || resources != previousResources || config != previousConfig) {
            clearAll();
            previous = level;
            previousResources = resources;
            previousConfig = config;
        }
    }

    public static void registerReloadListener(RegisterClientReloadListenersEvent event) {
        // Each resource reload empties the caches immediately instead of waiting for the next
        // tick's comparison.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> clearAll());
    }

    private static void clearAll() {
        ArtworkData.clear();
        ArtworkMeshes.clear();
        FlatArtworkRenderer.clear();
        if (hasCube()) {
            CubeLayers.clear();
            CubeDropBudget.clear();
            CubeFlatDropRenderer.clear();
            CubeHandRenderer.clear();
            CubeHandNativeCache.clear();
            CubeHandTexturedRenderer.clear();
            CubeDisplayCache.clear();
        }
    }

    private static boolean hasCube() {
        // The loaded mod set does not change while the game runs, so the first answer is reused.
        if (cubeLoaded == null) cubeLoaded = ModList.get().isLoaded("ppbule");
        return cubeLoaded;
    }

    /**
     * Folds every setting except DEBUG_HAND_RENDER into one base-31 polynomial, so toggling
     * diagnostics never clears caches. Overflow just wraps, since the value is only compared for
     * equality. For example, BALANCED (ordinal 2) followed by 32,000 gives 2 * 31 + 32000 = 32062
     * before the next value is folded in.
     */
    private static long configStamp() {
        long value = BppClientConfig.HAND_QUALITY.get().ordinal();
        value = value * 31L + BppClientConfig.CUSTOM_HAND_FACES.get();
        value = value * 31L + BppClientConfig.FRAME_QUALITY.get().ordinal();
        value = value * 31L + BppClientConfig.CUSTOM_FRAME_FACES.get();
        value = value * 31L + (BppClientConfig.INVENTORY_FLAT.get() ? 1 : 0);
        value = value * 31L + BppClientConfig.INVENTORY_RESOLUTION.get();
        value = value * 31L + (BppClientConfig.DROP_FLAT.get() ? 1 : 0);
        value = value * 31L + BppClientConfig.DROP_RESOLUTION.get();
        value = value * 31L + BppClientConfig.DROP_STACK_LAYERS.get();
        value = value * 31L + BppClientConfig.DROP_SCENE_LAYERS.get();
        value = value * 31L + BppClientConfig.DROP_SCAN_RADIUS.get();
        value = value * 31L + BppClientConfig.MESH_CACHE_MIB.get();
        value = value * 31L + BppClientConfig.FLAT_CACHE_MIB.get();
        return value * 31L + BppClientConfig.TEXTURE_CACHE_MIB.get();
    }
}
