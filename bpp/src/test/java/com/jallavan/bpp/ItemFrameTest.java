/*
 * Checks how a bead artwork hung in an item frame is drawn under each frame quality setting,
 * sampling the drawn front faces as a grid of colour codes or counting quads. All tests share one
 * client host started once. Each test sets the quality or face budget before drawing, so every
 * frame drawn afterwards uses it. The helpers then run frames until the picture stops changing or
 * until quads appear.
 */
package com.jallavan.bpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jallavan.bpp.client.BppClientConfig;
import com.jallavan.bpp.client.BppClientConfig.FrameQuality;

import host.Frame;
import host.Host;

import java.util.List;
import java.util.function.IntBinaryOperator;

import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Artwork in an item frame, mirrored, at itemFrame.quality. */
class ItemFrameTest {
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = TestArt.client();
    }

    /**
     * Quality is set before the first frame so that every frame TestArt.settle runs uses it. The
     * result is the last frame drawn, either after twenty identical frames in a row or after 600
     * frames.
     */
    private static Frame settle(ItemFrame frame, FrameQuality quality) throws Exception {
        BppClientConfig.FRAME_QUALITY.set(quality);
        return TestArt.settle(host, () -> host.drawFrame(frame));
    }

    @Test
    void fullQualityDrawsTheMirroredFullMeshOnceBuilt() throws Exception {
        // Columns 0 to 2 are colour 2, column 19 is empty, and the rest alternate 4 and 5 by row
        // parity, so a mirrored drawing is easy to tell apart. For example (0, 7) gives 2, (19, 7)
        // gives 0 and (5, 3) gives 5.
        IntBinaryOperator code = (x, y) -> x < 3 ? 2 : x == 19 ? 0 : 4 + y % 2;
        ItemFrame frame = host.itemFrame(TestArt.twoD(20, 20, code));
        BppClientConfig.FRAME_QUALITY.set(FrameQuality.FULL);
        host.frame(() -> { });
        // The first draw after switching to FULL must give zero quads, because the full mesh is
        // not ready yet.
        assertEquals(0, TestArt.frame(host, () -> host.drawFrame(frame)).quads(), "built off the render thread");
        // Polls for at most 600 frames and returns the first frame with any quads, or the last one
        // tried.
        Frame done = TestArt.until(host, () -> host.drawFrame(frame), drawn -> drawn.quads() > 0);
        /* Half size in the frame; the artwork's first column drawn on the right. */
        List<String> grid = done.grid(20, -0.75F, 0.25F, 0.5F / 20, -0.5F / 20);
        // The grid starts at x = -0.75 and y = 0.25 and steps 0.025 for 20 samples, which covers a
        // half-size square. Grid column x must show artwork column 19 - x, so column 0 is '.' and
        // columns 17 to 19 are 2.
        assertEquals(TestArt.expected(20, 20, (x, y) -> code.applyAsInt(19 - x, y)), grid);
    }

    @Test
    void limitedQualitiesKeepTheFinestLevelWithinTheFaceBudget() throws Exception {
        // Codes 1 to 7 shift with both x and y, so neighbouring beads rarely share a colour and a
        // full mesh would need far more faces than any limited level allows.
        ItemFrame frame = host.itemFrame(TestArt.twoD(64, 64, (x, y) -> 1 + (x * 5 + y * 3) % 7));
        BppClientConfig.CUSTOM_FRAME_FACES.set(1_024);
        int custom = settle(frame, FrameQuality.CUSTOM).quads();
        int performance = settle(frame, FrameQuality.PERFORMANCE).quads();
        int item16 = settle(frame, FrameQuality.ITEM_16).quads();
        assertTrue(custom > 0 && custom <= 1_024, "custom " + custom);
        // PERFORMANCE is expected to exceed the 1,024 custom budget while staying at most 12,000
        // quads.
        assertTrue(performance > 1_024 && performance <= 12_000, "performance " + performance);
        // At 16 cells each cell is at most six faces, so 6 × 16 × 16 = 1,536 is the ceiling.
        assertTrue(item16 > 0 && item16 <= 6 * 16 * 16, "16 cells " + item16);
    }

    @Test
    void aLimitedLevelLeavesTheHandItsFullMesh() throws Exception {
        IntBinaryOperator code = (x, y) -> 1 + (x * 3 + y * 5) % 6;
        ItemStack art = TestArt.twoD(48, 48, code);
        ItemFrame frame = host.itemFrame(art);
        BppClientConfig.CUSTOM_FRAME_FACES.set(1_024);
        // Confirms that the frame really is at a limited level before the hand is checked.
        assertTrue(settle(frame, FrameQuality.CUSTOM).quads() <= 1_024);
        // Frame and hand are drawn in the same frame, so a limited frame mesh for this stack is
        // present when the hand draws it.
        Frame hand = TestArt.settle(host, () -> {
            host.drawFrame(frame);
            return host.drawHand(art, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND);
        });
        // The hand must still show all 48 × 48 beads, not the frame's reduced level.
        assertEquals(TestArt.expected(48, 48, code), TestArt.itemGrid(hand, 48));
    }
}
