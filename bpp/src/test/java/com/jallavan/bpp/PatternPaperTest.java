/*
 * Draws pattern paper in a GUI slot and checks the 16 × 16 cell grid it shows. Cells that mix two
 * colours, or that hold a bead already marked as placed, must be empty. The drawing must also use
 * fewer quads than the bead-by-bead geometry gives for the whole pattern.
 */
package com.jallavan.bpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Frame;
import host.Host;
import host.Start;

import java.util.function.IntBinaryOperator;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Pattern paper drawn through the reference visit at 16 cells: placed beads and mixed cells left out. */
class PatternPaperTest {
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = TestArt.client();
    }

    @Test
    void referenceMeshLeavesOutPlacedBeadsAndMixedCells() throws Exception {
        /* 32 x 32 in 2 x 2 cells: one cell mixes two colours, one has a bead already placed. */
        IntBinaryOperator pattern = (x, y) -> x == 5 && y == 4 ? 7 : 1 + (x / 2 + y / 2) % 3;
        // Every 2 × 2 cell has one colour from 1 to 3, except pixel (5, 4), which is 7 and makes
        // cell (2, 2) mixed.
        ItemStack paper = Start.patternPaper(TestArt.twoD(32, 32, pattern));
        // copyTag gives a copy, so the changed tag has to be stored back on the stack.
        CompoundTag tag = paper.get(DataComponents.CUSTOM_DATA).copyTag();
        int[] placed = new int[32 * 32];
        // Index 20 × 32 + 10 is pixel x 10, y 20, which lies in cell (5, 10).
        placed[20 * 32 + 10] = 1;
        tag.putIntArray("Placed", placed);
        paper.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

        Frame gui = TestArt.until(host, () -> host.drawGui(paper), frame -> frame.quads() > 0);
        // Cell (2, 2) is empty because it is mixed and cell (5, 10) because it is placed. Every
        // other cell shows its top-left pixel (2x, 2y).
        assertEquals(TestArt.expected(16, 16, (x, y) -> x == 2 && y == 2 || x == 5 && y == 10
                ? 0 : pattern.applyAsInt(2 * x, 2 * y)), gui.slotGrid(16));
        // The reduced mesh must need fewer quads than one face per bead side over the full 32 × 32
        // pattern.
        assertTrue(gui.quads() < TestArt.beadFaces(32, 32, pattern), gui.summary());
    }
}
