/*
 * Checks inventory icons at an INVENTORY_RESOLUTION of 8. A 2D artwork is flat rectangles sampled
 * to 8 by 8. A 3D artwork shows its first layer until its composed front view is ready.
 */
package com.jallavan.bpp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jallavan.bpp.client.BppClientConfig;
import com.jallavan.bpp.client.CubeFrontImages;

import host.Frame;
import host.Host;
import host.Start;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntBinaryOperator;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Flat inventory icons at inventory.resolution; a 3D one shows its first layer until composed. */
class FlatIconTest {
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = TestArt.client();
        BppClientConfig.INVENTORY_RESOLUTION.set(8);
        host.frame(() -> { });
    }

    @Test
    void twoDIconIsFlatRectanglesAtTheInventoryResolution() {
        IntBinaryOperator blocks = (x, y) -> x / 2 == y / 2 ? 0 : 1 + (x / 4 + y / 2) % 3;
        Frame gui = TestArt.frame(host, () -> host.drawGui(TestArt.twoD(16, 16, blocks)));
        // At resolution 8 the 16 by 16 art is read at every other cell, so slot cell (x, y) shows
        // blocks(2x, 2y).
        assertEquals(TestArt.expected(8, 8, (x, y) -> blocks.applyAsInt(2 * x, 2 * y)), gui.slotGrid(8));
        for (Frame.Vertex vertex : gui.buffers().values().iterator().next()) {
            assertEquals(1.0F, Math.abs(vertex.normalZ()), 1e-5F, "front and back faces only");
        }
    }

    @Test
    void threeDIconShowsTheFirstLayerUntilTheFrontProjectionIsComposed() throws Exception {
        // Layer one is all 3. Layer two holds a 4 by 4 square of 5 at cells 2 to 5, with 0 around
        // it.
        List<String> lines = new ArrayList<>(List.of("layer 0 0 0 0 0 0"));
        lines.addAll(TestArt.grid(8, 8, (x, y) -> 3));
        lines.add("layer 0 0 1 0 0 0");
        lines.addAll(TestArt.grid(8, 8, (x, y) -> x > 1 && x < 6 && y > 1 && y < 6 ? 5 : 0));
        ItemStack art = Start.artwork(lines);

        // Requests a front image for TestArt.BUSY before the art is drawn. The next frame is
        // expected to show only the first layer.
        CubeFrontImages.get(TestArt.BUSY, true, 8);
        Frame preview = TestArt.frame(host, () -> host.drawGui(art));
        assertEquals(TestArt.expected(8, 8, (x, y) -> 3), preview.slotGrid(8));
        // Row 3 crosses the square, so a 5 there marks the composed image: 5 where the second
        // layer is set, 3 from the first layer elsewhere.
        Frame composed = TestArt.until(host, () -> host.drawGui(art), frame -> frame.slotGrid(8).get(3).contains("5"));
        assertEquals(TestArt.expected(8, 8, (x, y) -> x > 1 && x < 6 && y > 1 && y < 6 ? 5 : 3), composed.slotGrid(8));
    }
}
