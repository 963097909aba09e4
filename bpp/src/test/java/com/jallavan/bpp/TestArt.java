package com.jallavan.bpp;

import com.brainlayers.client.pegboard.BeadArtworkGeometry;

import host.Frame;
import host.Host;
import host.Start;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntBinaryOperator;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;

/** Artwork written as a user writes it, read by the start, and frames run by the host until they settle. */
final class TestArt {
    /** An artwork whose off-thread builds take a while: asked for first, it holds the builders. */
    static final ItemStack BUSY = threeD(96, 128, (x, y) -> 1 + (x * 3 + y * 7) % 11);

    private TestArt() {
    }

    static Host client() throws Exception {
        return Host.start(Dist.CLIENT, true, Files.createTempDirectory("bpb"));
    }

    /**
     * Each code is followed by a space, trailing one included. For example, width 3 with code 1
     * gives "1 1 1 ".
     */
    static List<String> grid(int width, int height, IntBinaryOperator code) {
        List<String> rows = new ArrayList<>();
        for (int y = 0; y < height; y++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < width; x++) row.append(code.applyAsInt(x, y)).append(' ');
            rows.add(row.toString());
        }
        return rows;
    }

    static ItemStack twoD(int width, int height, IntBinaryOperator code) {
        return Start.artwork(grid(width, height, code));
    }

    /** Layers one pixel apart in depth, each side x side. */
    static ItemStack threeD(int layers, int side, IntBinaryOperator code) {
        List<String> lines = new ArrayList<>();
        for (int layer = 0; layer < layers; layer++) {
            // The third number is the layer's depth, so layer n lies n pixels behind layer 0.
            lines.add("layer 0 0 " + layer + " 0 0 0");
            lines.addAll(grid(side, side, code));
        }
        return Start.artwork(lines);
    }

    /** What the grid shows where each bead is drawn: its code, '.' for none. */
    static List<String> expected(int width, int height, IntBinaryOperator code) {
        List<String> rows = new ArrayList<>();
        for (int y = 0; y < height; y++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < width; x++) {
                int bead = code.applyAsInt(x, y);
                // Codes 10 to 35 show as 'a' to 'z'. Character.forDigit gives '\0' for codes
                // outside 0 to 35.
                row.append(bead == 0 ? '.' : Character.forDigit(bead, 36));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /** The front faces of a frame drawn at the item origin, sampled over the item's unit square. */
    static List<String> itemGrid(Frame frame, int size) {
        // Sampling starts at (-0.5, 0.5) and steps 1/size right and 1/size down, so row 0 is the
        // top. At size 16 the step is 0.0625.
        return frame.grid(size, -0.5F, 0.5F, 1.0F / size, -1.0F / size);
    }

    /** Faces that brainlayers' bead-by-bead geometry gives for a grid. */
    static int beadFaces(int width, int height, IntBinaryOperator code) {
        int[] pixels = new int[width * height];
        for (int index = 0; index < pixels.length; index++) {
            pixels[index] = code.applyAsInt(index % width, index / width);
        }
        int[] faces = new int[1];
        BeadArtworkGeometry.visit(width, height, pixels, (face, color, left, bottom, right, top) -> faces[0]++);
        return faces[0];
    }

    static Frame frame(Host host, Supplier<Frame> draw) {
        // An array, because the lambda may only capture an effectively final local.
        Frame[] drawn = new Frame[1];
        host.frame(() -> drawn[0] = draw.get());
        return drawn[0];
    }

    /** Frames at about 60 a second until twenty in a row draw the same. */
    static Frame settle(Host host, Supplier<Frame> draw) throws InterruptedException {
        Frame last = null;
        String previous = null;
        int same = 0;
        // At most 600 frames, about ten seconds. Any change resets the run of matches to 0.
        for (int frame = 0; frame < 600 && same < 20; frame++) {
            last = frame(host, draw);
            // The texture count is part of the summary, so a texture still being added keeps the
            // frames unsettled.
            String summary = last.summary() + itemGrid(last, 16) + host.minecraft.getTextureManager().size();
            same = summary.equals(previous) ? same + 1 : 0;
            previous = summary;
            Thread.sleep(16);
        }
        return last;
    }

    /** Frames at about 60 a second until one draws what is asked (600 at most). */
    static Frame until(Host host, Supplier<Frame> draw, Predicate<Frame> done) throws InterruptedException {
        Frame last = frame(host, draw);
        // The last frame is returned even if it never satisfied done; the caller's assertion then
        // fails on it.
        for (int frame = 1; frame < 600 && !done.test(last); frame++) {
            Thread.sleep(16);
            last = frame(host, draw);
        }
        return last;
    }
}
