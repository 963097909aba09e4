package com.jallavan.bpp.client;

import com.brainlayers.client.pegboard.BeadArtworkGeometry;
import com.brainlayers.content.pegboard.BeadArtworkPattern;
import com.brainlayers.content.pegboard.BeadPalette;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class ArtworkMeshes {
    public enum RenderQuality {
        WORLD_ORIGINAL,
        ITEM_16,
        HANDHELD_FULL,
        FRAME_FULL,
        FRAME_LIMITED,
        DROP_FLAT,
        CUBE_HAND_NATIVE
    }

    public enum VisitState { READY, BUILDING, DEFERRED }

    private static final int[] CELL_SIZES = {1, 2, 8, 16};
    private static final int[] FACE_LIMITS = {8_192, 2_048, 384, 4_096};
    private static final int MAX_FULL_FACES = 131_072;
    private static final int MAX_FRAME_FACES = 50_000;
    private static final long MAX_BUILD_NS = 1_500_000L;
    private static final ExecutorService FULL_BUILDER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "bpb-full-mesh");
        thread.setDaemon(true);
        return thread;
    });
    private static final LinkedHashMap<Long, List<Cached>> CONTENT = new LinkedHashMap<>(64, .75f, true);
    private static final IdentityHashMap<int[], IdentityEntry> IDENTITIES = new IdentityHashMap<>();
    private static long cacheBytes;
    private static long window;
    private static int frameFaces;
    private static long buildDeadline;
    private static final ThreadLocal<RenderQuality> QUALITY = ThreadLocal.withInitial(() -> RenderQuality.WORLD_ORIGINAL);
    private static final ThreadLocal<ArrayDeque<RenderQuality>> QUALITY_STACK = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<ArrayDeque<QualityScope>> ITEM_SCOPES = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<Integer> ITEM_FRAME_DEPTH = ThreadLocal.withInitial(() -> 0);

    private ArtworkMeshes() {
    }

    public static RenderQuality pushQuality(RenderQuality quality) {
        RenderQuality previous = QUALITY.get();
        QUALITY_STACK.get().push(previous);
        QUALITY.set(quality);
        return previous;
    }

    public static void popQuality(RenderQuality previous) {
        ArrayDeque<RenderQuality> stack = QUALITY_STACK.get();
        RenderQuality restored = stack.isEmpty() ? previous : stack.pop();
        QUALITY.set(restored == null ? RenderQuality.WORLD_ORIGINAL : restored);
        if (stack.isEmpty()) QUALITY_STACK.remove();
    }

    public static RenderQuality currentQuality() { return QUALITY.get(); }

    public static void beginItemFrame() {
        ITEM_FRAME_DEPTH.set(ITEM_FRAME_DEPTH.get() + 1);
    }

    public static void endItemFrame() {
        int depth = ITEM_FRAME_DEPTH.get() - 1;
        if (depth <= 0) ITEM_FRAME_DEPTH.remove();
        else ITEM_FRAME_DEPTH.set(depth);
    }

    public static boolean isItemFrameScope() {
        return ITEM_FRAME_DEPTH.get() > 0;
    }

    public static void beginItemQuality(RenderQuality quality) {
        ArrayDeque<RenderQuality> stack = QUALITY_STACK.get();
        ITEM_SCOPES.get().push(new QualityScope(stack.size(), QUALITY.get()));
        stack.push(QUALITY.get());
        QUALITY.set(quality);
    }

    public static void endItemQuality() {
        ArrayDeque<QualityScope> scopes = ITEM_SCOPES.get();
        QualityScope scope = scopes.isEmpty() ? null : scopes.pop();
        if (scope == null) {
            QUALITY.set(RenderQuality.WORLD_ORIGINAL);
            QUALITY_STACK.remove();
            return;
        }
        ArrayDeque<RenderQuality> stack = QUALITY_STACK.get();
        while (stack.size() > scope.depth) stack.pop();
        QUALITY.set(scope.previous);
        if (stack.isEmpty()) QUALITY_STACK.remove();
        if (scopes.isEmpty()) ITEM_SCOPES.remove();
    }

    public static boolean hasItemQuality() {
        RenderQuality quality = QUALITY.get();
        return quality == RenderQuality.ITEM_16 || quality == RenderQuality.HANDHELD_FULL
                || quality == RenderQuality.FRAME_FULL || quality == RenderQuality.FRAME_LIMITED
                || quality == RenderQuality.DROP_FLAT;
    }

    public static boolean hasItemScope() {
        return !ITEM_SCOPES.get().isEmpty();
    }

    public static void clear() {
        for (List<Cached> bucket : CONTENT.values()) {
            for (Cached cached : bucket) {
                if (cached.fullFuture != null) cached.fullFuture.cancel(true);
            }
        }
        CONTENT.clear();
        IDENTITIES.clear();
        cacheBytes = 0;
        frameFaces = 0;
        QUALITY_STACK.remove();
        QUALITY.remove();
        ITEM_SCOPES.remove();
        ITEM_FRAME_DEPTH.remove();
    }

    public static VisitState visit(int width, int height, int[] pixels,
                                   BeadArtworkGeometry.FaceConsumer sink) {
        return visit(width, height, pixels, null, false, sink);
    }

    public static VisitState visitReference(int size, int[] reference, int[] placed,
                                            BeadArtworkGeometry.FaceConsumer sink) {
        return visit(size, size, reference, placed, true, sink);
    }

    private static VisitState visit(int width, int height, int[] pixels, int[] placed,
                                    boolean reference,
                                    BeadArtworkGeometry.FaceConsumer sink) {
        if (!BeadArtworkPattern.valid(width, height) || pixels == null
                || pixels.length != width * height || (placed != null && placed.length != pixels.length)) {
            return VisitState.DEFERRED;
        }
        long now = System.nanoTime();
        long currentWindow = now / 16_666_667L;
        if (currentWindow != window) {
            window = currentWindow;
            frameFaces = 0;
            buildDeadline = now + MAX_BUILD_NS;
        }

        IdentityEntry identity = IDENTITIES.get(pixels);
        Cached cached = identity != null && identity.placed == placed
                && identity.cached.width == width && identity.cached.height == height
                && identity.cached.reference == reference ? identity.cached : null;
        long hash = cached == null ? fingerprint(width, height, pixels, placed, reference) : identity.hash;
        if (cached == null) cached = find(hash, width, height, pixels, placed, reference);
        if (cached == null) {
            if (now >= buildDeadline) return VisitState.BUILDING;
            int[] snapshot = new int[pixels.length];
            for (int i = 0; i < snapshot.length; i++) {
                snapshot[i] = placed != null && placed[i] != 0 ? 0 : pixels[i];
            }
            cached = new Cached(width, height, snapshot, reference);
            CONTENT.computeIfAbsent(hash, key -> new ArrayList<>()).add(cached);
            cacheBytes += 4L * snapshot.length;
        }
        if (IDENTITIES.size() >= 256) IDENTITIES.clear();
        IDENTITIES.put(pixels, new IdentityEntry(placed, hash, cached));

        boolean full = QUALITY.get() == RenderQuality.HANDHELD_FULL
                || QUALITY.get() == RenderQuality.FRAME_FULL;
        boolean frameLimited = QUALITY.get() == RenderQuality.FRAME_LIMITED;
        boolean fixed16 = QUALITY.get() == RenderQuality.ITEM_16
                || QUALITY.get() == RenderQuality.DROP_FLAT;
        if (fixed16) {
            if (cached.meshes[3] == null && !cached.tooLarge[3] && System.nanoTime() < buildDeadline) {
                int cell = Math.max(1, (Math.max(width, height) + 15) / 16);
                Mesh mesh16 = build(cached, 3, cell, buildDeadline, FACE_LIMITS[3]);
                if (mesh16 != null) {
                    cached.meshes[3] = mesh16;
                    cacheBytes += mesh16.faces.size() * 32L;
                }
            }
        } else if (frameLimited) {
            int budget = BppClientConfig.frameFaceBudget();
            if (cached.activeLod >= 0 && cached.meshes[cached.activeLod] != null
                    && cached.meshes[cached.activeLod].faces.size() > budget) {
                cached.activeLod = -1;
            }
            if (cached.activeLod < 0 || cached.meshes[cached.activeLod] == null) {
                for (int lod = 0; lod < CELL_SIZES.length; lod++) {
                    if (cached.meshes[lod] != null && cached.meshes[lod].faces.size() <= budget) {
                        cached.activeLod = lod;
                        break;
                    }
                    if (!cached.tooLarge[lod]) {
                        if (System.nanoTime() >= buildDeadline) break;
                        Mesh candidate = build(cached, lod, CELL_SIZES[lod], buildDeadline, budget);
                        if (candidate != null) {
                            cached.meshes[lod] = candidate;
                            cached.activeLod = lod;
                            cacheBytes += candidate.faces.size() * 32L;
                            break;
                        }
                        if (!cached.tooLarge[lod]) break;
                    }
                }
            }
        } else if (full) {
            Mesh complete = cached.meshes[0];
            Future<Mesh> future = cached.fullFuture;
            if (complete == null && !cached.tooLarge[0]) {
                if (future == null) {
                    Cached target = cached;
                    cached.fullFuture = FULL_BUILDER.submit(() -> build(target, 0, Long.MAX_VALUE, MAX_FULL_FACES));
                } else if (future.isDone()) {
                    try {
                        complete = future.get();
                        if (complete != null) {
                            cached.meshes[0] = complete;
                            cacheBytes += complete.faces.size() * 32L;
                            cached.activeLod = 0;
                        } else {
                            cached.tooLarge[0] = true;
                        }
                    } catch (Exception ignored) {
                        cached.fullFuture = null;
                    }
                }
            }
        }

        Mesh mesh = fixed16 ? cached.meshes[3]
                : cached.activeLod >= 0 ? cached.meshes[cached.activeLod] : null;
        evict(cached);
        if (mesh == null) return VisitState.BUILDING;
        for (Face face : mesh.faces) sink.accept(face.kind, face.color, face.left, face.bottom, face.right, face.top);
        if (!full && !fixed16) frameFaces += mesh.faces.size();
        return VisitState.READY;
    }

    private static Cached find(long hash, int width, int height, int[] pixels, int[] placed,
                               boolean reference) {
        List<Cached> bucket = CONTENT.get(hash);
        if (bucket == null) return null;
        for (Cached entry : bucket) {
            if (entry.width != width || entry.height != height || entry.reference != reference) continue;
            boolean equal = true;
            for (int i = 0; i < pixels.length; i++) {
                if (entry.pixels[i] != (placed != null && placed[i] != 0 ? 0 : pixels[i])) {
                    equal = false;
                    break;
                }
            }
            if (equal) return entry;
        }
        return null;
    }

    private static long fingerprint(int width, int height, int[] pixels, int[] placed,
                                    boolean reference) {
        long hash = 0xcbf29ce484222325L ^ width * 131L ^ height ^ (reference ? 1L << 32 : 0L);
        for (int i = 0; i < pixels.length; i++) {
            hash = (hash ^ (placed != null && placed[i] != 0 ? 0 : pixels[i])) * 1099511628211L;
        }
        return hash;
    }

    private static void evict(Cached current) {
        Iterator<Map.Entry<Long, List<Cached>>> iterator = CONTENT.entrySet().iterator();
        while (cacheBytes > BppClientConfig.meshCacheBytes() && iterator.hasNext()) {
            Map.Entry<Long, List<Cached>> bucket = iterator.next();
            bucket.getValue().removeIf(entry -> {
                if (entry == current || cacheBytes <= BppClientConfig.meshCacheBytes()) return false;
                cacheBytes -= 4L * entry.pixels.length;
                for (Mesh mesh : entry.meshes) if (mesh != null) cacheBytes -= mesh.faces.size() * 32L;
                IDENTITIES.clear();
                return true;
            });
            if (bucket.getValue().isEmpty()) iterator.remove();
        }
    }

    private static Mesh build(Cached data, int lod, long deadline, int faceLimit) {
        return build(data, lod, CELL_SIZES[lod], deadline, faceLimit);
    }

    private static Mesh build(Cached data, int lod, int cell, long deadline, int faceLimit) {
        int w = (data.width + cell - 1) / cell, h = (data.height + cell - 1) / cell;
        int[] grid = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int found = 0;
                boolean mixed = false;
                for (int dy = 0; dy < cell && y * cell + dy < data.height; dy++) {
                    for (int dx = 0; dx < cell && x * cell + dx < data.width; dx++) {
                        int value = data.pixels[(y * cell + dy) * data.width + x * cell + dx];
                        if (data.reference) {
                            if (!BeadPalette.valid(value - 1) || (found != 0 && value != found)) mixed = true;
                            else if (found == 0) found = value;
                        } else if (found == 0 && BeadPalette.valid(value - 1)) {
                            found = value;
                        }
                    }
                }
                grid[y * w + x] = mixed ? 0 : found;
            }
            if ((y & 3) == 0 && System.nanoTime() >= deadline) return null;
        }
        List<Face> faces = new ArrayList<>();
        boolean[] used = new boolean[grid.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int at = y * w + x, color = grid[at];
                if (color == 0 || used[at]) continue;
                int run = 1, rows;
                while (x + run < w && grid[at + run] == color && !used[at + run]) run++;
                outer:
                for (rows = 1; y + rows < h; rows++) {
                    for (int dx = 0; dx < run; dx++) {
                        if (grid[(y + rows) * w + x + dx] != color || used[(y + rows) * w + x + dx]) break outer;
                    }
                }
                for (int dy = 0; dy < rows; dy++) Arrays.fill(used, (y + dy) * w + x, (y + dy) * w + x + run, true);
                add(faces, BeadArtworkGeometry.Face.FRONT, color - 1, x, y, x + run, y + rows, w, h);
                add(faces, BeadArtworkGeometry.Face.BACK, color - 1, x, y, x + run, y + rows, w, h);
                if (faces.size() > faceLimit) { data.tooLarge[lod] = true; return null; }
            }
            if ((y & 3) == 0 && System.nanoTime() >= deadline) return null;
        }
        for (int y = 0; y < h; y++) {
            for (int direction = 0; direction < 2; direction++) {
                for (int x = 0; x < w; ) {
                    int color = grid[y * w + x];
                    boolean exposed = color != 0 && (direction == 0
                            ? y == 0 || grid[(y - 1) * w + x] == 0
                            : y + 1 == h || grid[(y + 1) * w + x] == 0);
                    if (!exposed) { x++; continue; }
                    int run = 1;
                    while (x + run < w && grid[y * w + x + run] == color
                            && (direction == 0
                            ? y == 0 || grid[(y - 1) * w + x + run] == 0
                            : y + 1 == h || grid[(y + 1) * w + x + run] == 0)) run++;
                    add(faces, direction == 0 ? BeadArtworkGeometry.Face.TOP : BeadArtworkGeometry.Face.BOTTOM,
                            color - 1, x, y, x + run, y + 1, w, h);
                    x += run;
                    if (faces.size() > faceLimit) { data.tooLarge[lod] = true; return null; }
                }
            }
        }
        for (int x = 0; x < w; x++) {
            for (int direction = 0; direction < 2; direction++) {
                for (int y = 0; y < h; ) {
                    int color = grid[y * w + x];
                    boolean exposed = color != 0 && (direction == 0
                            ? x == 0 || grid[y * w + x - 1] == 0
                            : x + 1 == w || grid[y * w + x + 1] == 0);
                    if (!exposed) { y++; continue; }
                    int run = 1;
                    while (y + run < h && grid[(y + run) * w + x] == color
                            && (direction == 0
                            ? x == 0 || grid[(y + run) * w + x - 1] == 0
                            : x + 1 == w || grid[(y + run) * w + x + 1] == 0)) run++;
                    add(faces, direction == 0 ? BeadArtworkGeometry.Face.LEFT : BeadArtworkGeometry.Face.RIGHT,
                            color - 1, x, y, x + 1, y + run, w, h);
                    y += run;
                    if (faces.size() > faceLimit) { data.tooLarge[lod] = true; return null; }
                }
            }
            if ((x & 3) == 0 && System.nanoTime() >= deadline) return null;
        }
        return new Mesh(faces);
    }

    private static void add(List<Face> output, BeadArtworkGeometry.Face kind, int color,
                            int x0, int y0, int x1, int y1, int width, int height) {
        float unit = 1f / Math.max(width, height);
        float ox = (1 - width * unit) * .5f, oy = (1 - height * unit) * .5f;
        output.add(new Face(kind, color,
                ox + x0 * unit, oy + (height - y1) * unit,
                ox + x1 * unit, oy + (height - y0) * unit));
    }

    private record Face(BeadArtworkGeometry.Face kind, int color,
                        float left, float bottom, float right, float top) {}

    private record Mesh(List<Face> faces) {}

    private record QualityScope(int depth, RenderQuality previous) {}

    private static final class Cached {
        final int width;
        final int height;
        final int[] pixels;
        final boolean reference;
        final Mesh[] meshes = new Mesh[CELL_SIZES.length];
        final boolean[] tooLarge = new boolean[CELL_SIZES.length];
        int activeLod = -1;
        Future<Mesh> fullFuture;

        Cached(int width, int height, int[] pixels, boolean reference) {
            this.width = width;
            this.height = height;
            this.pixels = pixels;
            this.reference = reference;
        }
    }

    private record IdentityEntry(int[] placed, long hash, Cached cached) {}
}
