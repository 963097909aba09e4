package com.brainlayers.client.pegboard;

import com.brainlayers.content.pegboard.BeadArtworkPattern;
import com.brainlayers.content.pegboard.BeadPalette;

/**
 * Stand-in for brainlayers' BeadArtworkGeometry: the faces of an artwork, bead by bead (front, back, and each
 * side that borders an empty cell or the edge), in a unit square centred on the longer side, row 0 on top.
 */
public final class BeadArtworkGeometry {
    public enum Face {
        FRONT, BACK, TOP, BOTTOM, LEFT, RIGHT
    }

    @FunctionalInterface
    public interface FaceConsumer {
        void accept(Face face, int color, float left, float bottom, float right, float top);
    }

    private BeadArtworkGeometry() {
    }

    public static void visit(int width, int height, int[] colours, FaceConsumer consumer) {
        faces(width, height, colours, null, consumer);
    }

    /** A pattern's reference beads, leaving out those already placed. */
    public static void visit(int size, int[] reference, int[] placed, FaceConsumer consumer) {
        faces(size, size, reference, placed, consumer);
    }

    private static void faces(int width, int height, int[] colours, int[] placed, FaceConsumer consumer) {
        if (!BeadArtworkPattern.valid(width, height) || colours == null || colours.length != width * height
                || placed != null && placed.length != colours.length) return;
        float unit = 1.0F / Math.max(width, height);
        float offsetX = (1.0F - width * unit) * 0.5F;
        float offsetY = (1.0F - height * unit) * 0.5F;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = bead(width, height, colours, placed, x, y);
                if (color < 0) continue;
                float left = offsetX + x * unit;
                float bottom = offsetY + (height - y - 1) * unit;
                float right = left + unit;
                float top = bottom + unit;
                consumer.accept(Face.FRONT, color, left, bottom, right, top);
                consumer.accept(Face.BACK, color, left, bottom, right, top);
                if (bead(width, height, colours, placed, x, y - 1) < 0) consumer.accept(Face.TOP, color, left, bottom, right, top);
                if (bead(width, height, colours, placed, x, y + 1) < 0) consumer.accept(Face.BOTTOM, color, left, bottom, right, top);
                if (bead(width, height, colours, placed, x - 1, y) < 0) consumer.accept(Face.LEFT, color, left, bottom, right, top);
                if (bead(width, height, colours, placed, x + 1, y) < 0) consumer.accept(Face.RIGHT, color, left, bottom, right, top);
            }
        }
    }

    /** The palette index of the bead at (x, y), or -1 where there is none. */
    private static int bead(int width, int height, int[] colours, int[] placed, int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) return -1;
        int index = y * width + x;
        if (placed != null && placed[index] != 0) return -1;
        return BeadPalette.valid(colours[index] - 1) ? colours[index] - 1 : -1;
    }
}
