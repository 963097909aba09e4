/*
 * Keeps up to 256 ThreeDDisplay objects keyed by CustomData instance and evicts the least recently
 * used one on overflow. A shared counter stamps each entry on every put and get.
 */
package com.jallavan.bpp.client;

import com.ccb.cube.bead.ThreeDDisplay;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.item.component.CustomData;

public final class CubeDisplayCache {
    /**
     * Identity keys mean two equal but distinct CustomData instances are separate entries.
     */
    private static final IdentityHashMap<CustomData, Entry> CACHE = new IdentityHashMap<>();
    private static long sequence;

    private CubeDisplayCache() {
    }

    public static boolean contains(CustomData data) {
        return CACHE.containsKey(data);
    }

    /**
     * A miss and a stored null display both return null; contains tells them apart.
     */
    public static ThreeDDisplay get(CustomData data) {
        Entry entry = CACHE.get(data);
        if (entry == null) return null;
        entry.used = ++sequence;
        return entry.display;
    }

    public static void put(CustomData data, ThreeDDisplay display) {
        Entry entry = new Entry(display);
        entry.used = ++sequence;
        CACHE.put(data, entry);
        // Eviction happens after insertion, so the map briefly holds 257 entries. A linear scan
        // then removes the lowest stamp, which can be the entry just added only if it were older,
        // which it never is.
        if (CACHE.size() <= 256) return;
        CustomData oldest = null;
        long used = Long.MAX_VALUE;
        for (Map.Entry<CustomData, Entry> pair : CACHE.entrySet()) {
            if (pair.getValue().used < used) {
                used = pair.getValue().used;
                oldest = pair.getKey();
            }
        }
        if (oldest != null) CACHE.remove(oldest);
    }

    public static void clear() {
        CACHE.clear();
        // Resetting the counter is harmless because no stamped entries remain.
        sequence = 0;
    }

    private static final class Entry {
        final ThreeDDisplay display;
        long used;

        Entry(ThreeDDisplay display) {
            this.display = display;
        }
    }
}
