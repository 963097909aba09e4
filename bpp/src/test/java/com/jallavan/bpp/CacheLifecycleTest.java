/*
 * Checks that a cached ThreeDDisplay entry is dropped after a world change, after a resource
 * reload and after a change to either of two settings, and that it is kept when nothing changes.
 * Each case fills the cache, runs a frame, applies the change and runs one more frame before
 * looking.
 */
package com.jallavan.bpp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ccb.cube.bead.ThreeDDisplay;
import com.jallavan.bpp.client.BppClientConfig;
import com.jallavan.bpp.client.CubeDisplayCache;

import host.Host;
import host.Start;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Caches cleared on a world change, a resource reload and a change of any setting. */
class CacheLifecycleTest {
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = TestArt.client();
        host.frame(() -> { });
    }

    /**
     * Returns true only if the entry was cached before the change and gone one frame after it. The
     * frame after change.run() is where the clear must show.
     */
    private static boolean clearedAfter(Runnable change) {
        ItemStack art = Start.artwork(List.of("layer 0 0 0 0 0 0", "4 4"));
        ThreeDDisplay.read(art);
        host.frame(() -> { });
        boolean kept = CubeDisplayCache.contains(art.get(DataComponents.CUSTOM_DATA));
        change.run();
        host.frame(() -> { });
        return kept && !CubeDisplayCache.contains(art.get(DataComponents.CUSTOM_DATA));
    }

    @Test
    void worldChangeResourceReloadAndSettingChangesClearTheCaches() {
        assertTrue(clearedAfter(() -> host.minecraft.level = new Level()), "world change");
        assertTrue(clearedAfter(host::reloadResources), "resource reload");
        assertTrue(clearedAfter(() -> BppClientConfig.DROP_SCAN_RADIUS.set(17)), "drops setting");
        assertTrue(clearedAfter(() -> BppClientConfig.FRAME_QUALITY.set(BppClientConfig.FrameQuality.ITEM_16)),
                "item frame setting");
        // A no-op change leaves the entry in place, so the second condition fails and the helper
        // returns false.
        assertFalse(clearedAfter(() -> { }), "nothing changed");
    }
}
