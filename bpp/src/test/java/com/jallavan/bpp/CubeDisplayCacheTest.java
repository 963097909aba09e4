/*
 * Checks the cache behind ThreeDDisplay.read. It keeps one result per distinct CUSTOM_DATA, reuses
 * it on repeat reads, and holds at most 256 entries, evicting the least recently used first.
 */
package com.jallavan.bpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ccb.cube.bead.ThreeDDisplay;
import com.jallavan.bpp.client.CubeDisplayCache;

import host.Start;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ThreeDDisplay.read results kept per CUSTOM_DATA, 256 at most, the least recently used going first. */
class CubeDisplayCacheTest {

    @BeforeAll
    static void start() throws Exception {
        TestArt.client();
    }

    /**
     * turn goes into the display line; the first test shows 30 coming back as itemRY. Distinct
     * turns give distinct CUSTOM_DATA keys.
     */
    private static ItemStack artwork(int turn) {
        return Start.artwork(List.of("display 0 0 0 0 " + turn + " 0 1", "layer 0 0 0 0 0 0", "1 2"));
    }

    @Test
    void displayIsReadOncePerCustomData() {
        ItemStack art = artwork(30);
        ThreeDDisplay display = ThreeDDisplay.read(art);
        assertEquals(30.0F, display.itemRY());
        assertSame(display, ThreeDDisplay.read(art));
        assertNotSame(display, ThreeDDisplay.read(artwork(30)), "other data, another entry");
    }

    @Test
    void theLeastRecentlyUsedEntryIsEvictedPast256() {
        List<ItemStack> stacks = new ArrayList<>();
        for (int turn = 0; turn < 257; turn++) stacks.add(artwork(turn));
        // Fills the cache to exactly 256 entries, stacks 0 to 255 in order.
        for (ItemStack stack : stacks.subList(0, 256)) ThreeDDisplay.read(stack);
        // Reading stack 0 again makes it the most recent. Reading the 257th stack then evicts
        // stacks.get(1), now the oldest, not stacks.get(0).
        ThreeDDisplay.read(stacks.getFirst());
        ThreeDDisplay.read(stacks.getLast());
        assertTrue(CubeDisplayCache.contains(stacks.getFirst().get(DataComponents.CUSTOM_DATA)));
        assertFalse(CubeDisplayCache.contains(stacks.get(1).get(DataComponents.CUSTOM_DATA)));
    }
}
