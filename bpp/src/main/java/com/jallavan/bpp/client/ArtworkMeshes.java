/*
 * Turns bead-artwork pixel grids into lists of merged rectangular faces and feeds them to a face
 * consumer, caching the results by content. visit first finds or snapshots the content, by array
 * identity and then by a content hash with an exact compare. It then picks which mesh to build or
 * draw from the calling thread's current RenderQuality: a capped coarse mesh for item tiers, the
 * finest level of detail within the face budget for limited frames, or a full-resolution mesh
 * built on a background thread. On-thread builds share one time budget per 1/60 s window, and an
 * estimated byte total drives least-recently-used eviction. The push/pop and begin/end methods
 * keep that per-thread quality in nesting order.
 */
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

/** Content-keyed cache of merged bead-artwork meshes at several cell sizes. */
public final class ArtworkMeshes {

    private static final int MAX_FRAME_FACES = 50_000;

    /** Per-frame time budget for building meshes on the render thread. */
    private static final long MAX_BUILD_NS = 1_500_000L;

    /** Mesh tier requested by the current renderer on this thread. */
    public enum RenderQuality {
        /**
         * ITEM_16 and DROP_FLAT select the item-slot mesh, FRAME_LIMITED the level-of-detail
         * search, and HANDHELD_FULL and FRAME_FULL the background full-resolution mesh.
         * WORLD_ORIGINAL and CUBE_HAND_NATIVE build nothing in visit and draw whatever level
         * activeLod was last set to.
         */
        WORLD_ORIGINAL, ITEM_16, HANDHELD_FULL, FRAME_FULL, FRAME_LIMITED, DROP_FLAT, CUBE_HAND_NATIVE
    }

    public enum VisitState {
        /**
         * READY means faces were sent to the sink. BUILDING means there is no usable mesh yet for
         * this tier (time budget spent, job pending or over its face cap). DEFERRED means the
         * dimensions or arrays were rejected.
         */
        READY, BUILDING, DEFERRED
    }

    /**
     * Index 3 caps the item-slot mesh; level-of-detail builds use the configured frame face budget
     * as their cap instead.
     */
    private static final int[] FACE_LIMITS = {8192, 2048, 384, 4096};
    /**
     * Cell edge in pixels for each level of detail: level 0 is one bead per cell, and level 3
     * merges 16 by 16 blocks.
     */
    private static final int[] CELL_SIZES = {1, 2, 8, 16};
    /** Slot of the item tiers' mesh of at most 16 cells a side, kept apart from the levels of detail. */
    private static final int ITEM_SLOT = CELL_SIZES.length;

    /**
     * Stack depth and quality captured when an item scope opened, so endItemQuality can unwind to
     * exactly that point.
     */
    private record QualityScope(int depth, RenderQuality previous) {
    }

    /**
     * One merged rectangle of one side; color is the palette index (bead value minus one), and the
     * bounds are in the 0..1 space produced by add.
     */
    private record Face(BeadArtworkGeometry.Face kind, int color, float left, float bottom, float right,
                        float top) {
    }

    private record Mesh(List<Face> faces) {
    }

    /**
     * Entry for one content snapshot. meshes and tooLarge are indexed by level, with ITEM_SLOT as
     * the extra last slot. tooLarge marks a slot whose build passed its face cap, so that slot is
     * not built again for this entry.
     */
    private static final class Cached {
        final int width, height;
        /**
         * Snapshot with placed cells already zeroed; find compares against it.
         */
        final int[] pixels;
        final boolean reference;
        final Mesh[] meshes = new Mesh[CELL_SIZES.length + 1];
        final boolean[] tooLarge = new boolean[CELL_SIZES.length + 1];
        /**
         * Level drawn for non-item, non-full tiers; -1 when none has been chosen.
         */
        int activeLod = -1;
        /** Level whose build last ran out of the frame's time; -1 when none. */
        int timedOutLod = -1;
        /** Off-thread build of the full-resolution mesh. */
        Future<Mesh> fullFuture;

        Cached(int width, int height, int[] pixels, boolean reference) {
            this.width = width;
            this.height = height;
            this.pixels = pixels;
            this.reference = reference;
        }
    }

    /**
     * Face cap for the background full-resolution build, which runs with no time limit.
     */
    private static final int MAX_FULL_FACES = 131_072;
    /**
     * A single daemon worker, so full-resolution jobs run one at a time and do not keep the JVM
     * alive.
     */
    private static final ExecutorService FULL_BUILDER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "bpb-full-mesh");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Access-ordered map from content fingerprint to the entries sharing it. Iteration starts at
     * the least recently looked-up bucket, which evict removes first, and the list holds entries
     * whose hashes collide.
     */
    private static final LinkedHashMap<Long, List<Cached>> CONTENT =
            new LinkedHashMap<>(64, 0.75F, true);
    /**
     * Shortcut from a caller's pixel array, by identity, to its entry. The whole map is cleared at
     * 256 entries and on any eviction.
     */
    private static final IdentityHashMap<int[], IdentityEntry> IDENTITIES = new IdentityHashMap<>();

    private record IdentityEntry(int[] placed, long hash, Cached cached) {
    }

    /**
     * Estimated cache size: 4 bytes per snapshot pixel plus 32 bytes (8 floats) per cached face.
     */
    private static long cacheBytes;
    /**
     * Index of the current 1/60 s window (nanoTime divided by 16,666,667). frameFaces and
     * buildDeadline are reset whenever it changes.
     */
    private static long window;
    private static int frameFaces;
    /**
     * All on-thread builds in one window share this deadline, set 1.5 ms after the first visit in
     * that window.
     */
    private static long buildDeadline;

    /**
     * Quality for the calling thread. The other quality fields are per thread too, while the
     * caches are static and shared.
     */
    private static final ThreadLocal<RenderQuality> QUALITY =
            ThreadLocal.withInitial(() -> RenderQuality.WORLD_ORIGINAL);
    private static final ThreadLocal<ArrayDeque<RenderQuality>> QUALITY_STACK =
            ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<ArrayDeque<QualityScope>> ITEM_SCOPES =
            ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<Integer> ITEM_FRAME_DEPTH = ThreadLocal.withInitial(() -> 0);

    private ArtworkMeshes() {
    }

    /**
     * Saves the current quality on the thread's stack before switching. The returned value is what
     * popQuality falls back to if the stack has already been emptied.
     */
    public static RenderQuality pushQuality(RenderQuality quality) {
        RenderQuality previous = QUALITY.get();
        QUALITY_STACK.get().push(previous);
        QUALITY.set(quality);
        return previous;
    }

    public static void popQuality(RenderQuality previous) {
        ArrayDeque<RenderQuality> stack = QUALITY_STACK.get();
        // An empty stack (for example after endItemQuality unwound it) restores the
        // caller-supplied value instead, and null becomes WORLD_ORIGINAL.
        RenderQuality restored = stack.isEmpty() ? previous : stack.pop();
        QUALITY.set(restored == null ? RenderQuality.WORLD_ORIGINAL : restored);
        // Removing the thread-local once empty leaves no deque attached to the thread.
        if (stack.isEmpty()) QUALITY_STACK.remove();
    }

    public static RenderQuality currentQuality() {
        return QUALITY.get();
    }

    public static void beginItemFrame() {
        ITEM_FRAME_DEPTH.set(ITEM_FRAME_DEPTH.get() + 1);
    }

    public static void endItemFrame() {
        int depth = ITEM_FRAME_DEPTH.get() - 1;
        // Extra end calls do not drive the count negative; at zero or below the counter is
        // removed.
        if (depth <= 0) ITEM_FRAME_DEPTH.remove();
        else ITEM_FRAME_DEPTH.set(depth);
    }

    public static boolean isItemFrameScope() {
        return ITEM_FRAME_DEPTH.get() > 0;
    }

    /** Opens an item scope; {@link #endItemQuality} unwinds every push made inside it. */
    public static void beginItemQuality(RenderQuality quality) {
        ArrayDeque<RenderQuality> stack = QUALITY_STACK.get();
        // depth is the stack size before this push, e.g. 2. Two pushes inside the scope raise it
        // to 5, and endItemQuality pops back down to 2.
        ITEM_SCOPES.get().push(new QualityScope(stack.size(), QUALITY.get()));
        stack.push(QUALITY.get());
        QUALITY.set(quality);
    }

    public static void endItemQuality() {
        ArrayDeque<QualityScope> scopes = ITEM_SCOPES.get();
        QualityScope scope = scopes.isEmpty() ? null : scopes.pop();
        // With no open scope, the thread is reset to WORLD_ORIGINAL and its quality stack is
        // discarded.
        if (scope == null) {
            QUALITY.set(RenderQuality.WORLD_ORIGINAL);
            QUALITY_STACK.remove();
            return;
        }
        ArrayDeque<RenderQuality> stack = QUALITY_STACK.get();
        // Discards any pushQuality calls left unpopped inside the scope.
        while (stack.size() > scope.depth) {
            stack.pop();
        }
        QUALITY.set(scope.previous);
        if (stack.isEmpty()) QUALITY_STACK.remove();
        if (scopes.isEmpty()) ITEM_SCOPES.remove();
    }

    public static boolean hasItemQuality() {
        RenderQuality quality = QUALITY.get();
        // WORLD_ORIGINAL and CUBE_HAND_NATIVE are the values that do not count as item tiers.
        return quality == RenderQuality.ITEM_16 || quality == RenderQuality.HANDHELD_FULL
                || quality == RenderQuality.FRAME_FULL || quality == RenderQuality.FRAME_LIMITED
                || quality == RenderQuality.DROP_FLAT;
    }

    public static boolean hasItemScope() {
        return !ITEM_SCOPES.get().isEmpty();
    }

    public static void clear() {
        // Queued or running full-resolution jobs are cancelled with interruption before their
        // entries are dropped.
        for (List<Cached> bucket : CONTENT.values()) {
            for (Cached entry : bucket) {
                if (entry.fullFuture != null) entry.fullFuture.cancel(true);
            }
        }
        CONTENT.clear();
        IDENTITIES.clear();
        cacheBytes = 0L;
        frameFaces = 0;
        // These removes reset only the calling thread's quality state; other threads keep theirs.
        QUALITY_STACK.remove();
        QUALITY.remove();
        ITEM_SCOPES.remove();
        ITEM_FRAME_DEPTH.remove();
    }

    public static VisitState visit(int width, int height, int[] pixels,
                                   BeadArtworkGeometry.FaceConsumer sink) {
        return visit(width, height, pixels, null, false, sink);
    }

    /** Reference visit: cells where {@code placed} is set are left out of the geometry. */
    public static VisitState visitReference(int size, int[] reference, int[] placed,
                                            BeadArtworkGeometry.FaceConsumer sink) {
        // The reference grid is square, size by size, and placed must match its length or the
        // visit is deferred.
        return visit(size, size, reference, placed, true, sink);
    }

    private static VisitState visit(int width, int height, int[] pixels, int[] placed,
                                    boolean reference, BeadArtworkGeometry.FaceConsumer sink) {
        // Rejected input returns DEFERRED before the cache or the window counters are touched.
        if (!BeadArtworkPattern.valid(width, height) || pixels == null
                || pixels.length != width * height
                || placed != null && placed.length != pixels.length) {
            return VisitState.DEFERRED;
        }
        long now = System.nanoTime();
        // The first visit in a new window starts a fresh 1.5 ms build budget.
        long currentWindow = now / 16_666_667L;
        if (currentWindow != window) {
            window = currentWindow;
            frameFaces = 0;
            buildDeadline = now + MAX_BUILD_NS;
        }

        /* Steady state compares array identity only; content hashing is insertion work. */
        IdentityEntry identity = IDENTITIES.get(pixels);
        // A hit needs the same pixels and placed arrays by identity, plus matching size and
        // reference flag. Hits skip hashing and comparison, so new content is only seen through a
        // different array or after this map is cleared.
        Cached entry = identity != null && identity.placed == placed
                && identity.cached.width == width && identity.cached.height == height
                && identity.cached.reference == reference
                ? identity.cached : null;
        long hash = entry == null
                ? fingerprint(width, height, pixels, placed, reference)
                : identity.hash;
        // Content lookup also matches equal grids held in different arrays, letting them share one
        // entry.
        if (entry == null) entry = find(hash, width, height, pixels, placed, reference);
        if (entry == null) {
            // Past the deadline nothing is cached, so the hash is computed again on the next
            // visit.
            if (now >= buildDeadline) return VisitState.BUILDING;
            /* Placed cells count as empty in the cached snapshot. */
            int[] exposed = new int[pixels.length];
            for (int index = 0; index < exposed.length; index++) {
                // e.g. pixels {3,5,7} with placed {0,1,0} are stored as {3,0,7}, which is the same
                // masked content that fingerprint and find use.
                exposed[index] = placed != null && placed[index] != 0 ? 0 : pixels[index];
            }
            entry = new Cached(width, height, exposed, reference);
            CONTENT.computeIfAbsent(hash, ignored -> new ArrayList<>()).add(entry);
            cacheBytes += 4L * exposed.length;
        }
        if (IDENTITIES.size() >= 256) IDENTITIES.clear();
        IDENTITIES.put(pixels, new IdentityEntry(placed, hash, entry));

        // The tier flags come from the calling thread's quality, and at most one of them is true.
        boolean full = currentQuality() == RenderQuality.HANDHELD_FULL
                || currentQuality() == RenderQuality.FRAME_FULL;
        boolean frameLimited = currentQuality() == RenderQuality.FRAME_LIMITED;
        boolean fixed16 = currentQuality() == RenderQuality.ITEM_16
                || currentQuality() == RenderQuality.DROP_FLAT;
        if (fixed16) {
            /* Item tiers use a mesh of at most 16 cells per side, built within the frame budget. */
            if (entry.meshes[ITEM_SLOT] == null && !entry.tooLarge[ITEM_SLOT] && System.nanoTime() < buildDeadline) {
                // cells is the longest side divided by 16 and rounded up. A 100 by 60 grid gets
                // 7-pixel cells (15 by 9 cells), and 256 gets 16-pixel cells (16 by 16).
                int cells = Math.max(1, (Math.max(width, height) + 15) / 16);
                // A null result from a timeout leaves the slot empty for a later retry. One over
                // the cap sets tooLarge instead.
                Mesh admitted = build(entry, ITEM_SLOT, cells, buildDeadline, FACE_LIMITS[3]);
                if (admitted != null) {
                    entry.meshes[ITEM_SLOT] = admitted;
                    cacheBytes += (long) admitted.faces.size() * Float.BYTES * 8L;
                }
            }
        } else if (frameLimited) {
            int budget = BppClientConfig.frameFaceBudget();
            // A level that no longer fits, for example after the configured budget shrank, is
            // dropped so another can be chosen.
            if (entry.activeLod >= 0 && entry.meshes[entry.activeLod] != null
                    && entry.meshes[entry.activeLod].faces.size() > budget) {
                entry.activeLod = -1;
            }
            // Any active level coarser than 0 starts a new search on each visit, so finer levels
            // are tried again as time allows.
            if (entry.activeLod < 0 || entry.meshes[entry.activeLod] == null || entry.activeLod > 0) {
                /* A level that ran out of the frame's time is passed over once, so that a coarser one is drawn
                   while the finer levels are tried again. */
                int skipped = entry.timedOutLod;
                entry.timedOutLod = -1;
                // Finest first: the first existing mesh within budget wins. Otherwise the level is
                // built, unless it is held back or known to be too large.
                for (int lod = 0; lod < CELL_SIZES.length; lod++) {
                    if (entry.meshes[lod] != null && entry.meshes[lod].faces.size() <= budget) {
                        entry.activeLod = lod;
                        break;
                    }
                    // lod > skipped also holds back levels finer than the skipped one. If level 1
                    // timed out, this visit builds from level 2, and the next visit starts again
                    // at level 0.
                    if (!entry.tooLarge[lod] && lod > skipped) {
                        // Out of time: stop without recording a timeout and keep the current
                        // active level.
                        if (System.nanoTime() >= buildDeadline) break;
                        Mesh candidate = build(entry, lod, CELL_SIZES[lod], buildDeadline, budget);
                        if (candidate != null) {
                            entry.meshes[lod] = candidate;
                            entry.activeLod = lod;
                            cacheBytes += candidate.faces.size() * 32L;
                            break;
                        }
                        // Null without tooLarge means the deadline hit mid-build. If tooLarge was
                        // set, the loop moves on to the next coarser level.
                        if (!entry.tooLarge[lod]) {
                            entry.timedOutLod = lod;
                            break;
                        }
                    }
                }
            }
        } else if (full) {
            /* The full-resolution mesh is built off-thread and picked up once done. */
            Mesh exact = entry.meshes[0];
            Future<Mesh> future = entry.fullFuture;
            // Full tiers draw only level 0, so visits return BUILDING until the job's mesh is
            // stored here.
            if (exact == null) {
                if (future == null) {
                    Cached target = entry;
                    // The worker builds level 0 with no deadline and the MAX_FULL_FACES cap, and
                    // may set tooLarge[0] itself. The result is stored only when a later visit
                    // polls the finished future.
                    entry.fullFuture = FULL_BUILDER.submit(() ->
                            build(target, 0, Long.MAX_VALUE, MAX_FULL_FACES));
                } else if (future.isDone()) {
                    try {
                        exact = future.get();
                        if (exact != null) {
                            entry.meshes[0] = exact;
                            cacheBytes += (long) exact.faces.size() * Float.BYTES * 8L;
                            entry.activeLod = 0;
                        } else {
                            // A null result means the face cap was passed.
                            entry.tooLarge[0] = true;
                        }
                    } catch (Exception exception) {
                        /* A failed job may be retried. */
                        entry.fullFuture = null;
                    }
                }
            }
        }
        Mesh mesh = fixed16 ? entry.meshes[ITEM_SLOT] : full ? entry.meshes[0]
                : entry.activeLod >= 0 ? entry.meshes[entry.activeLod] : null;
        // Eviction runs on every visit, but it never removes the entry just used.
        evict(entry);
        if (mesh == null) return VisitState.BUILDING;
        for (Face face : mesh.faces) {
            sink.accept(face.kind, face.color, face.left, face.bottom, face.right, face.top);
        }
        // Only level-of-detail draws add to frameFaces.
        if (!full && !fixed16) {
            frameFaces += mesh.faces.size();
        }
        return VisitState.READY;
    }

    /**
     * Resolves fingerprint collisions by comparing size, reference flag and masked content against
     * each snapshot in the bucket.
     */
    private static Cached find(long hash, int width, int height, int[] pixels, int[] placed,
                               boolean reference) {
        List<Cached> bucket = CONTENT.get(hash);
        if (bucket == null) return null;
        for (Cached entry : bucket) {
            if (entry.width != width || entry.height != height || entry.reference != reference) {
                continue;
            }
            boolean equal = true;
            for (int index = 0; index < pixels.length; index++) {
                int effective = placed != null && placed[index] != 0 ? 0 : pixels[index];
                if (entry.pixels[index] != effective) {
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
        // FNV-1a style 64-bit hash over whole int values. It is seeded with the size and the
        // reference flag, so the same pixels in another shape or mode usually hash differently.
        long value = 0xcbf29ce484222325L ^ width * 131L ^ height
                ^ (reference ? 1L << 32 : 0L);
        for (int index = 0; index < pixels.length; index++) {
            int effective = placed != null && placed[index] != 0 ? 0 : pixels[index];
            value = (value ^ effective) * 1099511628211L;
        }
        return value;
    }

    private static void evict(Cached protectedEntry) {
        Iterator<Map.Entry<Long, List<Cached>>> iterator = CONTENT.entrySet().iterator();
        // Walks from the least recently looked-up bucket. Visits served from IDENTITIES do not
        // move a bucket, so the order follows content lookups and insertions only.
        while (cacheBytes > BppClientConfig.meshCacheBytes() && iterator.hasNext()) {
            Map.Entry<Long, List<Cached>> bucket = iterator.next();
            bucket.getValue().removeIf(candidate -> {
                // The entry being drawn is kept, and removal stops as soon as the total is back
                // within the limit.
                if (candidate == protectedEntry
                        || cacheBytes <= BppClientConfig.meshCacheBytes()) return false;
                cacheBytes -= 4L * candidate.pixels.length;
                for (Mesh mesh : candidate.meshes) {
                    if (mesh != null) {
                        cacheBytes -= (long) mesh.faces.size() * Float.BYTES * 8L;
                    }
                }
                // Any removal clears IDENTITIES, since it may still map an array to the removed
                // entry.
                IDENTITIES.clear();
                return true;
            });
            // If only the protected entry is left, the walk runs out of buckets with the total
            // still over the limit.
            if (bucket.getValue().isEmpty()) iterator.remove();
        }
    }

    /**
     * Level-of-detail overload that takes the cell size from CELL_SIZES; the item slot calls the
     * other overload with its own cell size.
     */
    private static Mesh build(Cached entry, int lod, long deadline, int maxFaces) {
        return build(entry, lod, CELL_SIZES[lod], deadline, maxFaces);
    }

    /**
     * Returns null on timeout, or when the face count passes maxFaces, which also sets
     * tooLarge[lod]. The deadline is checked every fourth row in the first two passes and every
     * fourth column in the last.
     */
    private static Mesh build(Cached entry, int lod, int cell, long deadline, int maxFaces) {
        // Rounded-up division: a 30-pixel side at cell size 8 gives 4 cells, and the last one
        // covers only 6 pixels.
        int columns = (entry.width + cell - 1) / cell;
        int rows = (entry.height + cell - 1) / cell;
        int[] target = new int[columns * rows];
        for (int cellY = 0; cellY < rows; cellY++) {
            for (int cellX = 0; cellX < columns; cellX++) {
                int color = 0;
                boolean mixed = false;
                /* Reference content keeps only cells of one valid color; otherwise the
                   first valid color in the cell wins. */
                for (int y = 0; y < cell && cellY * cell + y < entry.height; y++) {
                    for (int x = 0; x < cell && cellX * cell + x < entry.width; x++) {
                        int bead = entry.pixels[(cellY * cell + y) * entry.width + cellX * cell + x];
                        if (entry.reference) {
                            // e.g. the block 3,5,3,3 becomes 3 for normal content but 0 for
                            // reference content. Any block holding a bead that fails
                            // BeadPalette.valid also becomes 0 in reference content.
                            if (!BeadPalette.valid(bead - 1) || color != 0 && bead != color) {
                                mixed = true;
                            } else if (color == 0) {
                                color = bead;
                            }
                        } else if (color == 0 && BeadPalette.valid(bead - 1)) {
                            color = bead;
                        }
                    }
                }
                // 0 marks an empty cell in the downsampled grid.
                target[cellY * columns + cellX] = mixed ? 0 : color;
            }
            if ((cellY & 3) == 0 && System.nanoTime() >= deadline) return null;
        }

        List<Face> faces = new ArrayList<>();
        /* Front and back: greedy merge of equal-colored rectangles. */
        boolean[] covered = new boolean[target.length];
        for (int cellY = 0; cellY < rows; cellY++) {
            for (int cellX = 0; cellX < columns; cellX++) {
                int at = cellY * columns + cellX;
                int color = target[at];
                if (color == 0 || covered[at]) {
                    continue;
                }
                // Grow right along the row, then down while the whole span matches. A 3 by 2 block
                // of one color becomes a single rectangle, giving one FRONT and one BACK face.
                int runWidth = 1;
                while (cellX + runWidth < columns
                        && target[at + runWidth] == color
                        && !covered[at + runWidth]) {
                    runWidth++;
                }
                int runDepth = 1;
                outer:
                while (cellY + runDepth < rows) {
                    for (int offset = 0; offset < runWidth; offset++) {
                        int next = (cellY + runDepth) * columns + cellX + offset;
                        if (target[next] != color || covered[next]) {
                            break outer;
                        }
                    }
                    runDepth++;
                }
                for (int offset = 0; offset < runDepth; offset++) {
                    Arrays.fill(covered, (cellY + offset) * columns + cellX,
                            (cellY + offset) * columns + cellX + runWidth, true);
                }
                add(faces, BeadArtworkGeometry.Face.FRONT, color - 1, cellX, cellY,
                        cellX + runWidth, cellY + runDepth, columns, rows);
                add(faces, BeadArtworkGeometry.Face.BACK, color - 1, cellX, cellY,
                        cellX + runWidth, cellY + runDepth, columns, rows);
                // Over the cap: the level is marked too large so callers stop retrying it.
                if (faces.size() > maxFaces) {
                    entry.tooLarge[lod] = true;
                    return null;
                }
            }
            if ((cellY & 3) == 0 && System.nanoTime() >= deadline) return null;
        }

        /* Top and bottom: runs of same-colored cells whose neighbour above/below is empty. */
        for (int cellY = 0; cellY < rows; cellY++) {
            // direction 0 checks the row above (cellY - 1, drawn higher once add flips y) for TOP,
            // and 1 checks the row below for BOTTOM. The grid edge counts as empty.
            for (int direction = 0; direction < 2; direction++) {
                int cellX = 0;
                while (cellX < columns) {
                    int color = target[cellY * columns + cellX];
                    boolean exposed = color != 0 && (direction == 0
                            ? cellY == 0 || target[(cellY - 1) * columns + cellX] == 0
                            : cellY + 1 == rows || target[(cellY + 1) * columns + cellX] == 0);
                    if (!exposed) {
                        cellX++;
                        continue;
                    }
                    int run = 1;
                    // A run continues only while both color and exposure hold, so each face is one
                    // row tall and as wide as its run.
                    while (cellX + run < columns && target[cellY * columns + cellX + run] == color
                            && (direction == 0
                                    ? cellY == 0 || target[(cellY - 1) * columns + cellX + run] == 0
                                    : cellY + 1 == rows || target[(cellY + 1) * columns + cellX + run] == 0)) {
                        run++;
                    }
                    add(faces, direction == 0 ? BeadArtworkGeometry.Face.TOP : BeadArtworkGeometry.Face.BOTTOM,
                            color - 1, cellX, cellY, cellX + run, cellY + 1, columns, rows);
                    cellX += run;
                    if (faces.size() > maxFaces) {
                        entry.tooLarge[lod] = true;
                        return null;
                    }
                }
            }
        }

        /* Left and right: runs of same-colored cells whose side neighbour is empty. */
        for (int cellX = 0; cellX < columns; cellX++) {
            // direction 0 checks the left neighbour for LEFT and 1 the right neighbour for RIGHT,
            // with the grid edge counting as empty.
            for (int direction = 0; direction < 2; direction++) {
                int cellY = 0;
                while (cellY < rows) {
                    int color = target[cellY * columns + cellX];
                    boolean exposed = color != 0 && (direction == 0
                            ? cellX == 0 || target[cellY * columns + cellX - 1] == 0
                            : cellX + 1 == columns || target[cellY * columns + cellX + 1] == 0);
                    if (!exposed) {
                        cellY++;
                        continue;
                    }
                    int run = 1;
                    while (cellY + run < rows && target[(cellY + run) * columns + cellX] == color
                            && (direction == 0
                                    ? cellX == 0 || target[(cellY + run) * columns + cellX - 1] == 0
                                    : cellX + 1 == columns || target[(cellY + run) * columns + cellX + 1] == 0)) {
                        run++;
                    }
                    add(faces, direction == 0 ? BeadArtworkGeometry.Face.LEFT : BeadArtworkGeometry.Face.RIGHT,
                            color - 1, cellX, cellY, cellX + 1, cellY + run, columns, rows);
                    cellY += run;
                    if (faces.size() > maxFaces) {
                        entry.tooLarge[lod] = true;
                        return null;
                    }
                }
            }
            if ((cellX & 3) == 0 && System.nanoTime() >= deadline) return null;
        }
        return new Mesh(faces);
    }

    /** Adds a face in unit space, centred on the longer side, with y flipped so row 0 is on top. */
    private static void add(List<Face> out, BeadArtworkGeometry.Face kind, int color, int x0, int y0,
                            int x1, int y1, int width, int height) {
        // unit is one cell's size in the 0..1 square. For 4 by 2 cells, unit is 0.25, offsetX 0
        // and offsetY 0.25, so cell (0,0) spans x 0..0.25 and y 0.5..0.75.
        float unit = 1F / Math.max(width, height);
        float offsetX = (1F - width * unit) * 0.5F;
        float offsetY = (1F - height * unit) * 0.5F;
        out.add(new Face(kind, color, offsetX + x0 * unit, offsetY + (height - y1) * unit,
                offsetX + x1 * unit, offsetY + (height - y0) * unit));
    }
}
