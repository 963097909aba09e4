/*
 * Caches flattened front-view bead images for cube items, keyed by the identity of each stack's
 * custom data, in separate maps for GUI and dropped-item rendering. On a miss or a size change,
 * get samples a quick preview from the first decoded layer and queues a full composition on a
 * single daemon thread. Later calls swap in the finished image once its future is done. Both maps
 * share one recency counter and are trimmed together by entry count and total image bytes,
 * dropping the least recently used. get, clear and evict change the maps without locking, and only
 * compose runs on the worker thread.
 */
package com.jallavan.bpp.client;

import com.brainlayers.content.pegboard.BeadPalette;
import com.ccb.cube.bead.ArtworkLayer;

import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class CubeFrontImages {
    /**
     * Cap on the combined size of both maps, not on each one.
     */
    private static final int MAX_ENTRIES = 64;
    /**
     * A single worker runs compositions one at a time in submission order, and its daemon thread
     * does not keep the JVM alive.
     */
    private static final ExecutorService BUILDER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "bpb-cube-front");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Keys are compared by reference, so a new CustomData object with equal contents misses and is
     * rebuilt.
     */
    private static final IdentityHashMap<CustomData, Entry> GUI = new IdentityHashMap<>();
    private static final IdentityHashMap<CustomData, Entry> DROP = new IdentityHashMap<>();
    /**
     * Recency stamp shared by both maps; a lower value means the entry was used longer ago.
     */
    private static long sequence;

    private CubeFrontImages() {
    }

    /**
     * Returns the best image available so far: the preview until the full composition succeeds,
     * then the composition. It returns null when the stack has no custom data, or when there is no
     * preview and no usable finished result.
     */
    public static FlatArtworkRenderer.Image get(ItemStack stack, boolean gui, int size) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return null;
        }
        IdentityHashMap<CustomData, Entry> cache = gui ? GUI : DROP;
        Entry entry = cache.get(data);
        // A different requested size makes the cached image unusable, so any pending build is
        // cancelled and the entry is replaced.
        if (entry == null || entry.size != size) {
            if (entry != null && entry.future != null) {
                entry.future.cancel(true);
            }
            // With no decodable first layer the preview is null, and get returns null until the
            // background composition finishes.
            ArtworkLayer first = CubeLayers.decodeFirst(data);
            FlatArtworkRenderer.Image preview = first == null ? null : FlatArtworkRenderer.image(size,
                    FlatArtworkRenderer.sample(first.pixels(), first.width(), first.height(), size));
            entry = new Entry(size, preview, BUILDER.submit(() -> compose(data, gui, size)));
            cache.put(data, entry);
        }
        entry.used = ++sequence;
        // Polls without blocking, since get() returns at once after isDone. A failed or cancelled
        // build throws and is ignored, and a null or empty result also keeps the preview. The
        // future is then cleared so it is not checked again.
        if (entry.future != null && entry.future.isDone()) {
            try {
                FlatArtworkRenderer.Image complete = entry.future.get();
                if (complete != null && !complete.rectangles().isEmpty()) {
                    entry.image = complete;
                }
            } catch (Exception ignored) {
            }
            entry.future = null;
        }
        // The current entry now has the newest stamp, so evict removes it only when it is the last
        // entry left; even then this call still returns its image.
        evict();
        return entry.image;
    }

    /**
     * cancel(true) interrupts a composition already running on the worker as well as dropping
     * queued ones.
     */
    public static void clear() {
        for (Entry entry : GUI.values()) {
            if (entry.future != null) {
                entry.future.cancel(true);
            }
        }
        for (Entry entry : DROP.values()) {
            if (entry.future != null) {
                entry.future.cancel(true);
            }
        }
        GUI.clear();
        DROP.clear();
        sequence = 0;
    }

    private static void evict() {
        // bytes() is recomputed on every pass, so each removal rescans both maps.
        while (GUI.size() + DROP.size() > MAX_ENTRIES || bytes() > BppClientConfig.flatCacheBytes()) {
            IdentityHashMap<CustomData, Entry> oldestCache = null;
            CustomData oldestKey = null;
            long oldest = Long.MAX_VALUE;
            for (IdentityHashMap<CustomData, Entry> cache : List.of(GUI, DROP)) {
                for (Map.Entry<CustomData, Entry> pair : cache.entrySet()) {
                    if (pair.getValue().used < oldest) {
                        oldest = pair.getValue().used;
                        oldestKey = pair.getKey();
                        oldestCache = cache;
                    }
                }
            }
            // Reached only when both maps are empty, which ends the loop even if the byte limit
            // can never be met.
            if (oldestCache == null) {
                return;
            }
            Entry removed = oldestCache.remove(oldestKey);
            if (removed.future != null) {
                removed.future.cancel(true);
            }
        }
    }

    /**
     * Counts only images already held (previews or finished results); pending builds add nothing.
     */
    private static long bytes() {
        long total = 0;
        for (Entry entry : GUI.values()) {
            if (entry.image != null) {
                total += entry.image.bytes();
            }
        }
        for (Entry entry : DROP.values()) {
            if (entry.image != null) {
                total += entry.image.bytes();
            }
        }
        return total;
    }

    /**
     * Runs on the worker thread and touches only its arguments, not the cache maps.
     */
    private static FlatArtworkRenderer.Image compose(CustomData data, boolean gui, int size) {
        List<ArtworkLayer> layers = CubeLayers.decodeComplete(data);
        if (layers.isEmpty()) {
            return null;
        }
        // Taken before sorting, so all sizes are relative to the first layer as decoded, not to
        // the lowest-Z layer.
        int referenceSide = layers.getFirst().maxSide();
        // Ascending Z means later layers overwrite earlier ones in the unrotated projection and
        // win depth ties in the rotated one.
        layers.sort(Comparator.comparingInt(ArtworkLayer::offsetZ));
        return gui ? projectRotated(data, layers, size, referenceSide) : projectUnrotated(layers, size, referenceSide);
    }

    /**
     * Places each layer in units where the reference side is 1 and 16 offset units equal 1,
     * centres layers smaller than the reference, and negates Y so a positive offsetY moves up. The
     * union of the layers is then fitted into a centred square. Example: one 16x16 layer with
     * reference 16, zero offsets and size 32 gives span 1 and left 0, so source column 3 lands at
     * floor((3.5/16)*32) = 7.
     */
    private static FlatArtworkRenderer.Image projectUnrotated(List<ArtworkLayer> layers, int size, int referenceSide) {
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (ArtworkLayer layer : layers) {
            double x = layer.offsetX() / 16.0 + (1.0 - layer.width() / (double) referenceSide) * 0.5;
            double y = -layer.offsetY() / 16.0 + (1.0 - layer.height() / (double) referenceSide) * 0.5;
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x + layer.width() / (double) referenceSide);
            maxY = Math.max(maxY, y + layer.height() / (double) referenceSide);
        }
        // A span of at least 1 keeps art smaller than the reference from being enlarged, and using
        // the larger extent keeps the aspect ratio.
        double span = Math.max(1, Math.max(maxX - minX, maxY - minY));
        double left = minX - (span - (maxX - minX)) * 0.5;
        double top = minY - (span - (maxY - minY)) * 0.5;
        int[] output = new int[size * size];
        for (ArtworkLayer layer : layers) {
            int[] source = layer.pixels();
            double x = layer.offsetX() / 16.0 + (1.0 - layer.width() / (double) referenceSide) * 0.5;
            double y = -layer.offsetY() / 16.0 + (1.0 - layer.height() / (double) referenceSide) * 0.5;
            for (int py = 0; py < layer.height(); py++) {
                for (int px = 0; px < layer.width(); px++) {
                    int code = source[py * layer.width() + px];
                    // Codes are palette index plus one; 0 and other invalid codes are skipped and
                    // leave the output at 0.
                    if (BeadPalette.valid(code - 1)) {
                        // Maps the centre of each source pixel, so a pixel falls into exactly one
                        // output cell.
                        int ox = (int) Math.floor(((x + (px + 0.5) / referenceSide - left) * size) / span);
                        int oy = (int) Math.floor(((y + (py + 0.5) / referenceSide - top) * size) / span);
                        if (ox >= 0 && ox < size && oy >= 0 && oy < size) {
                            output[oy * size + ox] = code;
                        }
                    }
                }
            }
        }
        return FlatArtworkRenderer.image(size, output);
    }

    /**
     * Builds a matrix per layer that maps the unit square into display space, fits the projected
     * corners into a square, then maps every output pixel back into every layer and keeps the hit
     * with the greatest z.
     */
    private static FlatArtworkRenderer.Image projectRotated(CustomData data, List<ArtworkLayer> layers, int size, int referenceSide) {
        Matrix4f display = displayTransform(data);
        Matrix4f[] matrices = new Matrix4f[layers.size()];
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        Vector3f point = new Vector3f();
        for (int i = 0; i < layers.size(); i++) {
            ArtworkLayer layer = layers.get(i);
            // Each quad is square, sized by the layer's longest side, so a non-square pixel grid
            // is stretched to fill it when sampled.
            float width = (float) layer.maxSide() / referenceSide;
            float height = width;
            // Read right to left on a point: centre the unit square on the origin, scale, rotate
            // about that centre, shift to the centred slot, apply the layer offset, then the item
            // display transform.
            Matrix4f matrix = new Matrix4f(display)
                    .translate(layer.offsetX() / 16.0F, layer.offsetY() / 16.0F, layer.offsetZ() / 16.0F)
                    .translate(0.5F - width * 0.5F, 0.5F - height * 0.5F, 0.0F)
                    .rotateXYZ(
                            (float) Math.toRadians(layer.rotX()),
                            (float) Math.toRadians(layer.rotY()),
                            (float) Math.toRadians(layer.rotZ()))
                    .scale(width, height, 1.0F)
                    .translate(-0.5F, -0.5F, 0.0F);
            matrices[i] = matrix;
            // Only the four corners at z = 0 are projected; depth does not affect the bounds.
            for (int cy = 0; cy <= 1; cy++) {
                for (int cx = 0; cx <= 1; cx++) {
                    matrix.transformPosition(cx, cy, 0.0F, point);
                    minX = Math.min(minX, point.x);
                    minY = Math.min(minY, point.y);
                    maxX = Math.max(maxX, point.x);
                    maxY = Math.max(maxY, point.y);
                }
            }
        }
        // The tiny minimum avoids dividing by zero when all corners collapse to one point.
        float span = Math.max(0.0001F, Math.max(maxX - minX, maxY - minY));
        float left = minX - (span - (maxX - minX)) * 0.5F;
        float bottom = minY - (span - (maxY - minY)) * 0.5F;
        int[] output = new int[size * size];
        float[] depth = new float[output.length];
        Arrays.fill(depth, Float.NEGATIVE_INFINITY);

        // Map every output pixel back into each layer's unit square and keep the nearest hit.
        for (int i = 0; i < layers.size(); i++) {
            ArtworkLayer layer = layers.get(i);
            Matrix4f matrix = matrices[i];
            int[] source = layer.pixels();
            Vector3f origin = matrix.transformPosition(0.0F, 0.0F, 0.0F, new Vector3f());
            Vector3f xAxis = matrix.transformPosition(1.0F, 0.0F, 0.0F, new Vector3f()).sub(origin);
            Vector3f yAxis = matrix.transformPosition(0.0F, 1.0F, 0.0F, new Vector3f()).sub(origin);
            // Determinant of the projected 2D axes; near zero means the layer is seen edge-on and
            // covers no area, so it is skipped.
            float determinant = xAxis.x * yAxis.y - xAxis.y * yAxis.x;
            if (Math.abs(determinant) < 1.0e-7F) {
                continue;
            }
            for (int py = 0; py < size; py++) {
                for (int px = 0; px < size; px++) {
                    float worldX = left + (px + 0.5F) * span / size;
                    // Rows are flipped because output row 0 is at the top while world Y points up.
                    float worldY = bottom + (size - py - 0.5F) * span / size;
                    float dx = worldX - origin.x;
                    float dy = worldY - origin.y;
                    // Solves origin + u*xAxis + v*yAxis = (worldX, worldY) by Cramer's rule.
                    float u = (dx * yAxis.y - dy * yAxis.x) / determinant;
                    float v = (dy * xAxis.x - dx * xAxis.y) / determinant;
                    if (u < 0.0F || u >= 1.0F || v < 0.0F || v >= 1.0F) {
                        continue;
                    }
                    int x = Math.min(layer.width() - 1, (int) (u * layer.width()));
                    // v is flipped because source row 0 is the top of the layer; the min clamps
                    // guard against rounding at the upper edge.
                    int y = Math.min(layer.height() - 1, (int) ((1.0F - v) * layer.height()));
                    int code = source[y * layer.width() + x];
                    if (BeadPalette.valid(code - 1)) {
                        float z = origin.z + u * xAxis.z + v * yAxis.z;
                        int index = py * size + px;
                        // Using >= lets the later, higher-Z layer win exact ties.
                        if (z >= depth[index]) {
                            depth[index] = z;
                            output[index] = code;
                        }
                    }
                }
            }
        }
        return FlatArtworkRenderer.image(size, output);
    }

    /**
     * Reads an optional Display compound. Without it the identity matrix is used; a missing
     * ItemScale means 1, and other missing keys read as 0.
     */
    private static Matrix4f displayTransform(CustomData data) {
        CompoundTag root = data.copyTag();
        CompoundTag threeD = root.getCompound("ppbule:3d");
        if (!threeD.contains("Display", CompoundTag.TAG_COMPOUND)) {
            return new Matrix4f();
        }
        CompoundTag display = threeD.getCompound("Display");
        float scale = display.contains("ItemScale") ? display.getFloat("ItemScale") : 1.0F;
        return new Matrix4f()
                .translation(display.getFloat("ItemX"), display.getFloat("ItemY"), display.getFloat("ItemZ"))
                .rotateXYZ(
                        (float) Math.toRadians(display.getFloat("ItemRX")),
                        (float) Math.toRadians(display.getFloat("ItemRY")),
                        (float) Math.toRadians(display.getFloat("ItemRZ")))
                .scale(scale);
    }

    /**
     * Holds the preview until a successful composition replaces it. The future is null once it has
     * been consumed, and size is checked against each request.
     */
    private static final class Entry {
        final int size;
        FlatArtworkRenderer.Image image;
        Future<FlatArtworkRenderer.Image> future;
        long used;

        Entry(int size, FlatArtworkRenderer.Image image, Future<FlatArtworkRenderer.Image> future) {
            this.size = size;
            this.image = image;
            this.future = future;
        }
    }
}
