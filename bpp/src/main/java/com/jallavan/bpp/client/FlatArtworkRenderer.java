/*
 * Resamples a flat artwork item's pixel grid to a square of the requested size, merges
 * same-colored cells into rectangles in 0..1 UV space, and draws each rectangle as a front and a
 * back face. twoD reads the width and height, takes the pixels from PegboardData, sends them
 * through sample and then image, and caches the result by CustomData identity and target size.
 * Cell values sit one above the palette index, which is why each check subtracts 1.
 */
package com.jallavan.bpp.client;

import com.brainlayers.client.pegboard.BeadArtworkGeometry;
import com.brainlayers.client.pegboard.BeadRendering;
import com.brainlayers.content.pegboard.BeadArtworkPattern;
import com.brainlayers.content.pegboard.BeadPalette;
import com.brainlayers.content.pegboard.PegboardData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class FlatArtworkRenderer {

    /**
     * bytes estimates memory at 4 bytes per pixel plus 24 per rectangle. Example: a 16 by 16 grid
     * with 10 rectangles gives 1024 + 240 = 1264.
     */
    public record Image(int size, int[] pixels, List<Rect> rectangles) {
        public long bytes() {
            return pixels.length * 4L + rectangles.size() * 24L;
        }
    }

    /** Normalized UV space, independent of grid size or render size. */
    public record Rect(int color, float left, float bottom, float right, float top) {}

    /**
     * Holds one size per CustomData, so asking for a different target rebuilds the image and
     * replaces the entry.
     */
    private record TwoDEntry(int size, Image image) {}

    /**
     * Cleared wholesale once it reaches 256 entries.
     */
    private static final IdentityHashMap<CustomData, TwoDEntry> TWO_D = new IdentityHashMap<>();

    private FlatArtworkRenderer() {}

    public static Image twoD(ItemStack artwork, int target) {
        CustomData data = artwork.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        TwoDEntry cached = TWO_D.get(data);
        if (cached != null && cached.size == target) return cached.image;

        CompoundTag tag = data.copyTag();
        // Width and Height each fall back to Size when absent.
        int width = tag.contains("Width")
                ? tag.getInt("Width") : tag.getInt("Size");
        int height = tag.contains("Height")
                ? tag.getInt("Height") : tag.getInt("Size");
        if (!BeadArtworkPattern.valid(width, height)) return null;
        int[] source = PegboardData.pixels(tag);
        if (source.length != width * height) return null;
        Image image = image(target, sample(source, width, height, target));
        if (TWO_D.size() >= 256) TWO_D.clear();
        TWO_D.put(data, new TwoDEntry(target, image));
        return image;
    }

    /** Builds a greedy quad list from a square grid. */
    public static Image image(int size, int[] pixels) {
        if (pixels == null || pixels.length != size * size) return null;
        boolean[] used = new boolean[pixels.length];
        List<Rect> rects = new ArrayList<>();
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int index = y * size + x;
                int color = pixels[index];
                // Cells already covered by a rectangle, and values whose palette index is not
                // valid, start no rectangle.
                if (used[index] || !BeadPalette.valid(color - 1)) continue;
                int width = 1;
                // Extends right along the row while cells are unused and the same color.
                while (x + width < size && !used[index + width]
                        && pixels[index + width] == color) width++;
                int height = 1;
                // Adds the next row only if every cell across the current width matches. The
                // labeled break stops at the first mismatch, so rectangles stay full.
                grow: while (y + height < size) {
                    for (int px = 0; px < width; px++)
                        if (used[(y + height) * size + x + px]
                                || pixels[(y + height) * size + x + px] != color)
                            break grow;
                    height++;
                }
                for (int py = 0; py < height; py++)
                    for (int px = 0; px < width; px++)
                        used[(y + py) * size + x + px] = true;
                // Grid row 0 maps to the top of UV space. Example: size 4, x 1, y 0, width 2,
                // height 1 gives left 0.25, bottom 0.75, right 0.75 and top 1.
                rects.add(new Rect(color - 1, x / (float)size,
                        1f - (y + height) / (float)size,
                        (x + width) / (float)size, 1f - y / (float)size));
            }
        }
        return new Image(size, pixels, List.copyOf(rects));
    }

    /**
     * Centers the source in a square of side max(width, height) and maps it onto target by target
     * cells. The first pass writes each valid source cell into the output cell that holds its
     * center, so details survive downsampling. The second pass samples the source at each output
     * cell's center and overwrites. Example: width 4, height 2, target 8: source (0,0) lands at
     * output (1,3), and output (1,3) samples source (0,0).
     */
    public static int[] sample(int[] source, int width, int height, int target) {
        int[] out = new int[target * target];
        int widest = Math.max(width, height);
        // Degenerate sizes or a short source give an all-zero output.
        if (widest <= 0 || source.length < width * height) return out;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = source[y * width + x];
                if (!BeadPalette.valid(color - 1)) continue;
                int startX = (2 * x + widest - width + 1) * target / (2 * widest);
                int startY = (2 * y + widest - height + 1) * target / (2 * widest);
                // Clamped to the last row and column.
                out[Math.min(target - 1, startY) * target
                        + Math.min(target - 1, startX)] = color;
            }
        }
        for (int y = 0; y < target; y++) {
            for (int x = 0; x < target; x++) {
                int sourceX = (2 * x + 1) * widest / (2 * target)
                        - (widest - width) / 2;
                int sourceY = (2 * y + 1) * widest / (2 * target)
                        - (widest - height) / 2;
                // Output cells in the margins around a non-square source are left as they are.
                if (sourceX < 0 || sourceX >= width
                        || sourceY < 0 || sourceY >= height) continue;
                int color = source[sourceY * width + sourceX];
                // An invalid source cell does not erase a color written by the first pass.
                if (BeadPalette.valid(color - 1)) out[y * target + x] = color;
            }
        }
        return out;
    }

    public static void draw(Image image, PoseStack pose, MultiBufferSource buffers) {
        if (image == null) return;
        // Every rectangle goes into this one buffer as two faces, front and back.
        VertexConsumer out = buffers.getBuffer(RenderType.debugQuads());
        for (Rect rect : image.rectangles) {
            int rgb = BeadPalette.rgb(rect.color);
            BeadRendering.artworkFace(pose, out, BeadArtworkGeometry.Face.FRONT,
                    rgb, rect.left, rect.bottom, rect.right, rect.top);
            BeadRendering.artworkFace(pose, out, BeadArtworkGeometry.Face.BACK,
                    rgb, rect.left, rect.bottom, rect.right, rect.top);
        }
    }

    public static void clear() {
        TWO_D.clear();
    }
}
