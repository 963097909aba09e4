/*
 * Decodes a cube item's full layer list on a background daemon thread for in-hand rendering,
 * caching one entry per custom data identity. request starts a decode the first time it sees a key
 * and returns the layers once ready. The list is null while the decode is pending and empty if
 * decoding failed. ready only reads the cache and never starts a decode. Entries are evicted by
 * count and estimated byte size, least recently used first, and the key just requested is never
 * evicted.
 */
package com.jallavan.bpp.client;

import com.ccb.cube.bead.ArtworkLayer;
import com.jallavan.bpp.Bpp;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class CubeHandNativeCache {
    private static final ExecutorService BUILDER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "bpb-cube-native-layers");
        thread.setDaemon(true);
        return thread;
    });
    private static final IdentityHashMap<CustomData, Entry> CACHE = new IdentityHashMap<>();
    private static long sequence;

    private CubeHandNativeCache() {
    }

    /**
     * Returns an empty list when the stack has no custom data, and null while the decode is still
     * running.
     */
    public static List<ArtworkLayer> request(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return List.of();
        }
        Entry entry = CACHE.get(data);
        if (entry == null) {
            entry = new Entry();
            // The worker writes only the volatile fields bytes and ready, so the rendering thread
            // sees them without locking.
            Entry target = entry;
            target.future = BUILDER.submit(() -> {
                long start = HandRenderDiagnostics.enabled() ? System.nanoTime() : 0L;
                try {
                    List<ArtworkLayer> decoded = List.copyOf(CubeLayers.decodeComplete(data));
                    long bytes = 0;
                    for (ArtworkLayer layer : decoded) {
                        // Estimate is 4 bytes per pixel plus 64 per layer; a 16x16 layer counts
                        // 256*4+64 = 1088.
                        bytes += layer.pixels().length * 4L + 64L;
                    }
                    // bytes is written before ready, so once ready is seen the size estimate is
                    // already in place.
                    target.bytes = bytes;
                    target.ready = decoded;
                    if (start != 0L && HandRenderDiagnostics.enabled()) {
                        Bpp.LOGGER.info("BPB_HAND_DIAG native decode ready layers={} elapsedMs={}", decoded.size(), (System.nanoTime() - start) / 1_000_000.0);
                    }
                } catch (RuntimeException exception) {
                    // A failed decode stores an empty list so callers stop waiting; its bytes stay
                    // 0.
                    target.ready = List.of();
                    if (start != 0L && HandRenderDiagnostics.enabled()) {
                        Bpp.LOGGER.warn("BPB_HAND_DIAG native decode failed elapsedMs={}", (System.nanoTime() - start) / 1_000_000.0, exception);
                    }
                }
            });
            CACHE.put(data, entry);
        }
        entry.used = ++sequence;
        // The entry just requested is excluded from eviction, so it survives even when it alone
        // exceeds the byte limit.
        evict(data);
        return entry.ready;
    }

    /**
     * Returns null when there is no custom data, no entry, or the decode is still pending.
     */
    public static List<ArtworkLayer> ready(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        Entry entry = data == null ? null : CACHE.get(data);
        return entry == null ? null : entry.ready;
    }

    public static void clear() {
        for (Entry entry : CACHE.values()) {
            entry.future.cancel(true);
        }
        CACHE.clear();
        sequence = 0;
    }

    private static void evict(CustomData current) {
        // Pending entries count 0 bytes until their decode finishes.
        while (CACHE.size() > 64 || bytes() > BppClientConfig.meshCacheBytes()) {
            CustomData oldest = null;
            long used = Long.MAX_VALUE;
            for (Map.Entry<CustomData, Entry> pair : CACHE.entrySet()) {
                if (pair.getKey() != current && pair.getValue().used < used) {
                    oldest = pair.getKey();
                    used = pair.getValue().used;
                }
            }
            if (oldest == null) {
                return;
            }
            // Cancelling with interrupt stops a queued or running decode for the evicted key.
            CACHE.remove(oldest).future.cancel(true);
        }
    }

    private static long bytes() {
        long total = 0;
        for (Entry entry : CACHE.values()) {
            total += entry.bytes;
        }
        return total;
    }

    private static final class Entry {
        volatile List<ArtworkLayer> ready;
        volatile long bytes;
        Future<?> future;
        long used;
    }
}
