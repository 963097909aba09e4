/*
 * Counts hand-rendering events and timings whenever the DEBUG_HAND_RENDER config is on, and writes
 * them to the log as one summary line. Each recorder returns at once while the config is off.
 * Recorders that call flush log and reset once five seconds have passed since windowStart and at
 * least one outer call has been counted. nativeRead, display, texturedPending, textureCache and
 * textureUpload never flush, so their counts wait for the next flushing call. refresh runs only
 * from outer, so a change to the config takes effect at the next outer call.
 */
package com.jallavan.bpp.client;

import com.jallavan.bpp.Bpp;

/** Opt-in client statistics for hand rendering, logged every five seconds. */
public final class HandRenderDiagnostics {

    /**
     * Five seconds in nanoseconds.
     */
    private static final long WINDOW_NS = 5_000_000_000L;

    /**
     * Set by reset, and compared against the current time in flush.
     */
    private static long windowStart;

    /**
     * Config state last seen by refresh, used to detect when it changes.
     */
    private static boolean active;

    /**
     * The int fields count events. The long fields sum layers, faces, vertices, bytes or
     * nanoseconds, and the Max fields keep the slowest single draw in the window.
     */
    private static int outerArtwork;
    private static int outerCube;
    private static int innerCube;
    private static int nativePending;
    private static int nativeReady;
    private static int lowPending;
    private static int lowReady;
    private static int nativeReadHits;
    private static int nativeReadMisses;
    private static int displayHits;
    private static int displayMisses;
    private static int nativeDraws;
    private static int lowDraws;
    private static long nativeLayers;
    private static long nativeDrawNs;
    private static long nativeMaxNs;
    private static long lowLayers;
    private static long lowFaces;
    private static long lowDrawNs;
    private static long lowMaxNs;
    private static int texturedPending;
    private static int texturedDraws;
    private static int textureCacheHits;
    private static int textureCacheMisses;
    private static long texturedVertices;
    private static long texturedDrawNs;
    private static long texturedMaxNs;
    private static long textureUploadBytes;
    private static long textureUploadNs;

    private HandRenderDiagnostics() {}

    public static boolean enabled() {
        return BppClientConfig.DEBUG_HAND_RENDER.get();
    }

    /**
     * Resets only when the config value changes, so counts from before a toggle never leak into a
     * summary. The enable message is logged once per switch from off to on.
     */
    public static void refresh() {
        boolean next = enabled();
        if (next == active) return;
        reset();
        active = next;
        if (next) {
            Bpp.LOGGER.info("BPB_HAND_DIAG enabled; hand summaries every 5 seconds");
        }
    }

    /**
     * refresh runs before counting, so the first event after enabling lands in a fresh window.
     */
    public static void outer(boolean cube) {
        if (!enabled()) return;
        refresh();
        outerArtwork++;
        if (cube) outerCube++;
        flush();
    }

    public static void innerCube() {
        if (enabled()) {
            innerCube++;
            flush();
        }
    }

    public static void nativePending() {
        if (enabled()) {
            nativePending++;
            flush();
        }
    }

    public static void nativeReady() {
        if (enabled()) {
            nativeReady++;
            flush();
        }
    }

    public static void lowPending() {
        if (enabled()) {
            lowPending++;
            flush();
        }
    }

    public static void lowReady() {
        if (enabled()) {
            lowReady++;
            flush();
        }
    }

    public static void nativeRead(boolean hit) {
        if (!enabled()) return;
        if (hit) nativeReadHits++;
        else nativeReadMisses++;
    }

    public static void display(boolean hit) {
        if (!enabled()) return;
        if (hit) displayHits++;
        else displayMisses++;
    }

    public static void nativeDraw(long nanos, int layers) {
        if (!enabled()) return;
        nativeDraws++;
        nativeLayers += layers;
        nativeDrawNs += nanos;
        // Largest single duration since the last reset.
        nativeMaxNs = Math.max(nativeMaxNs, nanos);
        flush();
    }

    public static void lowDraw(long nanos, int faces, int layers) {
        if (!enabled()) return;
        lowDraws++;
        lowLayers += layers;
        lowFaces += faces;
        lowDrawNs += nanos;
        lowMaxNs = Math.max(lowMaxNs, nanos);
        flush();
    }

    public static void texturedPending() {
        if (enabled()) texturedPending++;
    }

    public static void textureCache(boolean hit) {
        if (!enabled()) return;
        if (hit) textureCacheHits++;
        else textureCacheMisses++;
    }

    public static void textureUpload(long bytes, long nanos) {
        if (!enabled()) return;
        textureUploadBytes += bytes;
        textureUploadNs += nanos;
    }

    public static void texturedDraw(int vertices, long nanos) {
        if (!enabled()) return;
        texturedDraws++;
        texturedVertices += vertices;
        texturedDrawNs += nanos;
        texturedMaxNs = Math.max(texturedMaxNs, nanos);
        flush();
    }

    /**
     * Example: with windowStart at 0, a call at 5.2e9 ns that finds outerArtwork at 3 logs and
     * resets. If outerArtwork is 0, the window is not reset, so the next summary covers a longer
     * span.
     */
    private static void flush() {
        if (!enabled()) return;
        long now = System.nanoTime();
        if (now - windowStart < WINDOW_NS) return;
        if (outerArtwork == 0) return;
        // Nanosecond totals are divided by 1,000,000 to give milliseconds as doubles, so 2,500,000
        // ns prints as 2.5.
        Bpp.LOGGER.info("BPB_HAND_DIAG quality={} outerArtwork={} outerCube={} innerCube={} "
                + "nativePending={} nativeReady={} lowPending={} lowReady={} "
                + "nativeReadHit={} nativeReadMiss={} displayHit={} displayMiss={} "
                + "nativeDraws={} nativeLayers={} nativeDrawMs={} nativeMaxMs={} "
                + "lowDraws={} lowLayers={} lowFaces={} lowDrawMs={} lowMaxMs={} "
                + "texturedPending={} texturedDraws={} texturedVertices={} "
                + "texturedDrawMs={} texturedMaxMs={} "
                + "textureCacheHit={} textureCacheMiss={} textureUploadBytes={} textureUploadMs={}",
                BppClientConfig.HAND_QUALITY.get(),
                outerArtwork, outerCube, innerCube, nativePending, nativeReady,
                lowPending, lowReady, nativeReadHits, nativeReadMisses,
                displayHits, displayMisses, nativeDraws, nativeLayers,
                nativeDrawNs / 1_000_000.0, nativeMaxNs / 1_000_000.0,
                lowDraws, lowLayers, lowFaces,
                lowDrawNs / 1_000_000.0, lowMaxNs / 1_000_000.0,
                texturedPending, texturedDraws, texturedVertices,
                texturedDrawNs / 1_000_000.0, texturedMaxNs / 1_000_000.0,
                textureCacheHits, textureCacheMisses, textureUploadBytes,
                textureUploadNs / 1_000_000.0);
        // Starts the next window at the current time.
        reset();
    }

    /**
     * Zeroes every counter and sets windowStart to the current time. It is used both after logging
     * and when the config is toggled.
     */
    private static void reset() {
        windowStart = System.nanoTime();
        outerArtwork = outerCube = innerCube = 0;
        nativePending = nativeReady = lowPending = lowReady = 0;
        nativeReadHits = nativeReadMisses = displayHits = displayMisses = 0;
        nativeDraws = 0;
        nativeLayers = nativeMaxNs = nativeDrawNs = 0;
        lowDraws = 0;
        lowLayers = lowFaces = lowMaxNs = lowDrawNs = 0;
        texturedPending = texturedDraws = textureCacheHits = textureCacheMisses = 0;
        textureUploadBytes = textureUploadNs = texturedMaxNs = texturedDrawNs = texturedVertices = 0;
    }
}
