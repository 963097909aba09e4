/*
 * Starts its own client host with false as the second argument, under which isCube reports false
 * for a 3D artwork. It then checks that a world change leaves CubeDisplayCache untouched.
 */
package com.jallavan.bpp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jallavan.bpp.client.ArtworkData;
import com.jallavan.bpp.client.CubeDisplayCache;

import host.Host;
import host.Start;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

/** Without ppbule a 3D artwork counts as 2D and the 3D caches are left alone. */
class CacheLifecycleWithoutPpbuleTest {

    @Test
    void theThreeDCachesAreOnlyClearedWherePpbuleIsLoaded() throws Exception {
        Host host = Host.start(Dist.CLIENT, false, Files.createTempDirectory("bpb"));
        ItemStack art = Start.artwork(List.of("layer 0 0 0 0 0 0", "4 4"));
        assertFalse(ArtworkData.isCube(art));
        // The entry is stored directly instead of being read. Only its presence under the
        // CUSTOM_DATA key is checked after the world change and frame.
        CubeDisplayCache.put(art.get(DataComponents.CUSTOM_DATA), null);
        host.minecraft.level = new Level();
        host.frame(() -> { });
        assertTrue(CubeDisplayCache.contains(art.get(DataComponents.CUSTOM_DATA)));
    }
}
