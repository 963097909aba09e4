/*
 * Checks CUBE_ORIGINAL hand rendering, where CubeHandNativeCache decodes the layers off the render
 * thread and ppbule's own renderer draws them. Also checks that the cache evicts whole artworks by
 * decoded size under MESH_CACHE_MIB.
 */
package com.jallavan.bpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jallavan.bpp.client.BppClientConfig;
import com.jallavan.bpp.client.CubeHandNativeCache;

import host.Frame;
import host.Host;

import java.util.function.IntBinaryOperator;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CUBE_ORIGINAL draws ppbule's own layers from the off-thread decode; the cache's eviction. */
class CubeHandNativeTest {
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = TestArt.client();
        // Set once for every test in the class, followed by one empty frame before any drawing.
        BppClientConfig.HAND_QUALITY.set(BppClientConfig.HandQuality.CUBE_ORIGINAL);
        host.frame(() -> { });
    }

    @Test
    void ppbulesRendererDrawsTheCachedLayersAfterThePreview() throws Exception {
        // A cell where x*y leaves 1 modulo 5 gets 0; other cells get 2 or 3 by the parity of x.
        // For example, (1,1) gives 0, (2,2) gives 2 and (3,1) gives 3.
        IntBinaryOperator code = (x, y) -> (x * y) % 5 == 1 ? 0 : 2 + x % 2;
        ItemStack art = TestArt.threeD(3, 6, code);
        Frame first = TestArt.frame(host, () -> {
            host.drawHand(TestArt.BUSY, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND);
            return host.drawHand(art, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND);
        });
        // Polls frames until ready returns non-null, then draws one more frame for the assertions.
        TestArt.until(host, () -> host.drawHand(art, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND),
                frame -> CubeHandNativeCache.ready(art) != null);
        Frame done = TestArt.frame(host, () -> host.drawHand(art, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND));
        assertEquals(TestArt.expected(6, 6, code), TestArt.itemGrid(first, 6), "the front preview");
        // Three layers, each drawn bead by bead with TestArt.beadFaces(6, 6, code) quads, and
        // ready holds all three.
        assertEquals(3 * TestArt.beadFaces(6, 6, code), done.quads(), "bead by bead, each layer");
        assertEquals(3, CubeHandNativeCache.ready(art).size());
    }

    @Test
    void decodedLayersAreEvictedByBytes() throws Exception {
        // Sets a 4 MiB limit. Each artwork below decodes 33 × 128 × 128 = 540,672 pixels, so the
        // two cannot both stay.
        BppClientConfig.MESH_CACHE_MIB.set(4);
        host.frame(() -> { });
        /* 33 layers of 128 x 128: over 2 MiB of decoded pixels each. */
        ItemStack first = TestArt.threeD(33, 128, (x, y) -> 1);
        ItemStack second = TestArt.threeD(33, 128, (x, y) -> 2);
        // request returns null until the decode is done, so each artwork is polled every 5 ms
        // until it is held. first is decoded first and unused afterwards, so it is the one
        // evicted.
        for (ItemStack art : new ItemStack[] {first, second}) {
            while (CubeHandNativeCache.request(art) == null) Thread.sleep(5);
        }
        assertNull(CubeHandNativeCache.ready(first), "the least recently used goes");
        assertNotNull(CubeHandNativeCache.ready(second));
    }
}
