/*
 * Checks how 2D artwork is drawn and the mesh rules behind it. In hand it appears as the full
 * merged mesh once that is built. In a GUI slot without flat icons it appears at 16 cells.
 * ArtworkMeshes.visit at a given quality is measured per face kind against the stub bead-by-bead
 * geometry. The helper visit pushes a quality, retries until the mesh is READY and pops the
 * quality again. The last test checks that an item scope unwinds quality pushes.
 */
package com.jallavan.bpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brainlayers.client.pegboard.BeadArtworkGeometry;
import com.jallavan.bpp.client.ArtworkMeshes;
import com.jallavan.bpp.client.ArtworkMeshes.RenderQuality;
import com.jallavan.bpp.client.BppClientConfig;

import host.Frame;
import host.Host;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.IntBinaryOperator;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 2D artwork in hand at full resolution, elsewhere at 16 cells; the mesh rules they rest on. */
class TwoDArtworkTest {
    /**
     * A pixel is empty where (x + y) % 7 is 0, otherwise colour 1 to 3 in 5 × 4 blocks. For
     * example (0, 0) is empty, (1, 0) is 1 and (5, 0) is 2.
     */
    private static final IntBinaryOperator HOLES = (x, y) -> (x + y) % 7 == 0 ? 0 : 1 + (x / 5 + y / 4) % 3;
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = TestArt.client();
    }

    @Test
    void handDrawsTheFullMergedMeshOnceBuiltOffThread() throws Exception {
        ItemStack art = TestArt.twoD(20, 20, HOLES);
        // The first hand draw must give nothing while the build is still pending.
        Frame first = TestArt.frame(host, () -> host.drawHand(art, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND));
        assertEquals(0, first.quads(), "nothing until the off-thread build is in");
        // A different hand context is polled for the same stack, and the test expects it to show
        // the built mesh.
        Frame done = TestArt.until(host, () -> host.drawHand(art, ItemDisplayContext.THIRD_PERSON_LEFT_HAND),
                frame -> frame.quads() > 0);
        assertEquals(TestArt.expected(20, 20, HOLES), TestArt.itemGrid(done, 20));
        // Merging neighbouring faces must give fewer quads than one face per bead side.
        assertTrue(done.quads() < TestArt.beadFaces(20, 20, HOLES), done.summary());
    }

    @Test
    void inventoryWithoutFlatIconsDrawsAtMostSixteenCellsWithinTheFrame() throws Exception {
        BppClientConfig.INVENTORY_FLAT.set(false);
        // Colours come in 2 × 2 blocks, so taking one pixel per cell of a 32-wide artwork shows
        // blocks(2x, 2y).
        IntBinaryOperator blocks = (x, y) -> 1 + (x / 2 * 3 + y / 2) % 5;
        ItemStack art = TestArt.twoD(32, 32, blocks);
        /* A frame of its own: the build budget restarts with the next 60 Hz window. */
        Thread.sleep(17);
        Frame gui = TestArt.frame(host, () -> host.drawGui(art));
        // A single frame is enough: the 16-cell level is expected without waiting for any build.
        assertEquals(TestArt.expected(16, 16, (x, y) -> blocks.applyAsInt(2 * x, 2 * y)), gui.slotGrid(16));
    }

    @Test
    void sixteenCellLevelTakesTheFirstBeadOfEachCell() throws Exception {
        // A pixel holds a bead where (7x + 3y) % 4 is 0, coloured 2 to 4 by x % 3, so many cells
        // hold several beads or none.
        IntBinaryOperator sparse = (x, y) -> (x * 7 + y * 3) % 4 == 0 ? 2 + x % 3 : 0;
        int[] pixels = pixels(40, 40, sparse);
        Map<BeadArtworkGeometry.Face, Integer> faces = visit(RenderQuality.ITEM_16, 40, 40, pixels);
        // For a 40-pixel side, visit works out 3 pixels per cell and 14 cells across, so the
        // reference grid here is 14 × 14.
        int[] cells = new int[14 * 14];
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 40; x++) {
                int cell = y / 3 * 14 + x / 3;
                // Only an empty cell is filled, so each cell keeps its first bead in row order
                // within its 3 × 3 block. The last column and row cover a single pixel (39).
                if (cells[cell] == 0) cells[cell] = pixels[y * 40 + x];
            }
        }
        // The reduced 14 × 14 grid is measured through the stub geometry as the reference.
        Map<BeadArtworkGeometry.Face, Integer> expected = original(14, 14, cells);
        assertEquals(expected.get(BeadArtworkGeometry.Face.FRONT), faces.get(BeadArtworkGeometry.Face.FRONT));
        assertEquals(expected.get(BeadArtworkGeometry.Face.TOP), faces.get(BeadArtworkGeometry.Face.TOP));
        assertEquals(expected.get(BeadArtworkGeometry.Face.LEFT), faces.get(BeadArtworkGeometry.Face.LEFT));
    }

    @Test
    void mergedMeshCoversExactlyTheFacesOfTheBeads() throws Exception {
        int[] pixels = pixels(16, 12, HOLES);
        // At 16 × 12 the level works out 1 pixel per cell and 16 across, so nothing is reduced and
        // every face area and side length must match exactly.
        assertEquals(original(16, 12, pixels), visit(RenderQuality.ITEM_16, 16, 12, pixels));
    }

    @Test
    void itemScopeUnwindsEveryPushMadeInside() {
        // pushQuality returns the quality it replaced, which popQuality(outer) restores later.
        RenderQuality outer = ArtworkMeshes.pushQuality(RenderQuality.HANDHELD_FULL);
        ArtworkMeshes.beginItemQuality(RenderQuality.DROP_FLAT);
        assertTrue(ArtworkMeshes.hasItemScope());
        ArtworkMeshes.pushQuality(RenderQuality.ITEM_16);
        ArtworkMeshes.pushQuality(RenderQuality.CUBE_HAND_NATIVE);
        // Ending the scope drops both pushes made inside it, not just the last one.
        ArtworkMeshes.endItemQuality();
        assertEquals(RenderQuality.HANDHELD_FULL, ArtworkMeshes.currentQuality());
        ArtworkMeshes.popQuality(outer);
        // With the outer push popped, the quality is WORLD_ORIGINAL, the level when nothing is
        // pushed.
        assertEquals(RenderQuality.WORLD_ORIGINAL, ArtworkMeshes.currentQuality());
        ArtworkMeshes.endItemQuality();
        // An end with no open scope still leaves WORLD_ORIGINAL.
        assertEquals(RenderQuality.WORLD_ORIGINAL, ArtworkMeshes.currentQuality(), "an unmatched end resets");
    }

    /**
     * Fills row by row, so pixel (x, y) is at index y × width + x.
     */
    private static int[] pixels(int width, int height, IntBinaryOperator code) {
        int[] pixels = new int[width * height];
        for (int index = 0; index < pixels.length; index++) pixels[index] = code.applyAsInt(index % width, index / width);
        return pixels;
    }

    /** Per face kind, the area (front, back) or length (sides) of the faces, in cells. */
    private static Map<BeadArtworkGeometry.Face, Integer> measure(int side, BeadArtworkGeometry.Face face, float left,
                                                                  float bottom, float right, float top,
                                                                  Map<BeadArtworkGeometry.Face, Integer> into) {
        // Coordinates lie in the unit square, so multiplying by cells per side gives cell counts.
        // Rounding absorbs float error, so a face 0.0625 wide at side 16 counts as 1.
        int width = Math.round((right - left) * side);
        int height = Math.round((top - bottom) * side);
        // Sides count only their length because every side has the same depth.
        int amount = switch (face) {
            case FRONT, BACK -> width * height;
            case TOP, BOTTOM -> width;
            case LEFT, RIGHT -> height;
        };
        // Sums over all faces of the same kind.
        into.merge(face, amount, Integer::sum);
        return into;
    }

    private static Map<BeadArtworkGeometry.Face, Integer> original(int width, int height, int[] pixels) {
        Map<BeadArtworkGeometry.Face, Integer> faces = new EnumMap<>(BeadArtworkGeometry.Face.class);
        // The stub geometry scales by the longer side, so that side is used to turn coordinates
        // back into cells.
        int side = Math.max(width, height);
        BeadArtworkGeometry.visit(width, height, pixels,
                (face, color, left, bottom, right, top) -> measure(side, face, left, bottom, right, top, faces));
        return faces;
    }

    private static Map<BeadArtworkGeometry.Face, Integer> visit(RenderQuality quality, int width, int height,
                                                                int[] pixels) throws InterruptedException {
        RenderQuality previous = ArtworkMeshes.pushQuality(quality);
        try {
            for (int attempt = 0; attempt < 100; attempt++) {
                // A new map each attempt, so faces from an attempt that did not end READY are
                // dropped.
                Map<BeadArtworkGeometry.Face, Integer> faces = new EnumMap<>(BeadArtworkGeometry.Face.class);
                // Pixels per cell is the longer side divided by 16, rounded up, and across is the
                // cells needed for that. For 40 this gives 3 and 14, for 20 it gives 2 and 10, and
                // for 16 it gives 1 and 16.
                int cells = (Math.max(width, height) + 15) / 16;
                int across = (Math.max(width, height) + cells - 1) / cells;
                if (ArtworkMeshes.visit(width, height, pixels, (face, color, left, bottom, right, top) ->
                        measure(across, face, left, bottom, right, top, faces)) == ArtworkMeshes.VisitState.READY) {
                    return faces;
                }
                // Waits about one 60 Hz frame so the next attempt falls in a new window, where the
                // build budget restarts.
                Thread.sleep(17);
            }
            throw new AssertionError("no mesh within the frame budget of 100 frames");
        } finally {
            // Restored in finally so a failed or thrown attempt does not leave this quality pushed
            // for later tests.
            ArtworkMeshes.popQuality(previous);
        }
    }
}
