/*
 * Turns DEBUG_HAND_RENDER on and draws a flat and a 3D artwork in hand each frame for just over
 * five seconds while capturing System.err. It then checks the counts in the first logged summary.
 */
package com.jallavan.bpp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jallavan.bpp.client.BppClientConfig;

import host.Host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** With diagnostics on, hand renders of artwork are counted and summarised every five seconds. */
class HandDiagnosticsTest {

    @Test
    void aSummaryIsLoggedEveryFiveSecondsOfHandRenders() throws Exception {
        Host host = TestArt.client();
        BppClientConfig.DEBUG_HAND_RENDER.set(true);
        ItemStack flat = TestArt.twoD(2, 2, (x, y) -> 1);
        ItemStack cube = TestArt.threeD(1, 2, (x, y) -> 2);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // 5.3 seconds, so one five-second summary falls inside the loop.
            long end = System.nanoTime() + 5_300_000_000L;
            while (System.nanoTime() < end) {
                host.frame(() -> {
                    host.drawHand(flat, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND);
                    host.drawHand(cube, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND);
                });
                Thread.sleep(16);
            }
        } finally {
            // Restores the real System.err in finally, so later output goes there even if a frame
            // throws.
            System.setErr(err);
        }
        String summary = log.toString().lines().filter(line -> line.contains("BPB_HAND_DIAG quality=")).findFirst()
                .orElseThrow(() -> new AssertionError("no summary in:\n" + log));
        assertTrue(summary.matches(".*outerArtwork=(\\d+) outerCube=(\\d+) .*"), summary);
        String[] counts = summary.replaceAll(".*outerArtwork=(\\d+) outerCube=(\\d+) .*", "$1 $2").split(" ");
        // Both stacks are artwork but only one is 3D, so outerArtwork must exceed a non-zero
        // outerCube.
        assertTrue(Integer.parseInt(counts[0]) > Integer.parseInt(counts[1]) && !counts[1].equals("0"), summary);
    }
}
