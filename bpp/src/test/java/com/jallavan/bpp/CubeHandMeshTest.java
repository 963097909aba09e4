/*
 * Checks 3D artwork drawn in hand as meshes. The first frame shows a 16 px front preview, later
 * frames show merged per-layer meshes, and HAND_QUALITY sets how many faces the mesh may use.
 */
package com.jallavan.bpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jallavan.bpp.client.BppClientConfig;
import com.jallavan.bpp.client.BppClientConfig.HandQuality;

import host.Frame;
import host.Host;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 3D artwork in hand as face-budgeted meshes, refined step by step. */
class CubeHandMeshTest {
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = TestArt.client();
    }

    /**
     * Sets the hand quality, then draws in the left-hand first-person context until TestArt.settle
     * returns a frame.
     */
    private static Frame settle(ItemStack art, HandQuality quality) throws Exception {
        BppClientConfig.HAND_QUALITY.set(quality);
        return TestArt.settle(host, () -> host.drawHand(art, ItemDisplayContext.FIRST_PERSON_LEFT_HAND));
    }

    @Test
    void balancedDrawsTheMergedLayersAfterThePreview() throws Exception {
        BppClientConfig.HAND_QUALITY.set(HandQuality.BALANCED);
        // Two 8 by 8 layers, with columns 0 to 3 coded 5 and columns 4 to 7 coded 9.
        ItemStack art = TestArt.threeD(2, 8, (x, y) -> x < 4 ? 5 : 9);
        Frame first = TestArt.frame(host, () -> {
            host.drawHand(TestArt.BUSY, ItemDisplayContext.FIRST_PERSON_LEFT_HAND);
            return host.drawHand(art, ItemDisplayContext.FIRST_PERSON_LEFT_HAND);
        });
        // Polls frames until the count reaches 2 × 36 = 72 quads.
        Frame done = TestArt.until(host, () -> host.drawHand(art, ItemDisplayContext.FIRST_PERSON_LEFT_HAND),
                frame -> frame.quads() == 2 * (4 + 16 + 16));
        assertEquals("debug_quads 4 quads", first.summary(), "the 16 px front preview: two rectangles, two sides");
        /* Per layer: two rectangles front and back, 8 + 8 top and bottom cells, 8 + 8 side cells. */
        assertEquals(2 * (4 + 16 + 16), done.quads());
        // The meshes use no texture, so the texture manager stays empty.
        assertEquals(0, host.minecraft.getTextureManager().size());
    }

    @Test
    void theFaceBudgetCapsTheResolution() throws Exception {
        // No two neighbouring cells share a code, since a step in x adds 5 and a step in y adds 3,
        // modulo 7. Nothing merges, so the face count follows the resolution.
        ItemStack art = TestArt.threeD(1, 64, (x, y) -> 1 + (x * 5 + y * 3) % 7);
        BppClientConfig.CUSTOM_HAND_FACES.set(1_024);
        int capped = settle(art, HandQuality.CUSTOM).quads();
        int detail = settle(art, HandQuality.DETAIL).quads();
        assertTrue(capped > 0 && capped <= 1_024, "custom: " + capped);
        assertTrue(detail > 1_024 && detail <= 96_000, "detail: " + detail);
    }
}
