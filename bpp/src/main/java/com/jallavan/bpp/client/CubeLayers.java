/*
 * Reads the "ppbule:3d" compound from an artwork item's custom data and turns each valid entry of
 * its "Layers" list into an ArtworkLayer, looking at no more than the first 256 entries.
 * decodeComplete returns every valid layer at once, and decodeFirst stops at the first layer with
 * a non-zero pixel. read decodes the same layers a few at a time, under a time budget for each 60
 * Hz frame. read keeps its progress in a cache keyed by CustomData identity, and all its calls
 * share the static window and deadline, so every item drawn in one frame draws on the same 1.5 ms.
 * clear empties that cache. In every path a Version of 2 or more selects 14-bit pixels, and
 * anything lower selects 9-bit pixels.
 */
package com.jallavan.bpp.client;

import com.brainlayers.content.pegboard.BeadArtworkPattern;
import com.brainlayers.content.pegboard.PegboardContent;
import com.ccb.cube.bead.ArtworkLayer;
import com.ccb.cube.item.BlueprintCodec;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Decodes the 3D layers of artwork items, with a time-budgeted cached path for rendering. */
public final class CubeLayers {

    /**
     * Keyed by the identity of the CustomData instance, not by its content. The same instance
     * picks up its partly decoded entry, but an equal instance starts over.
     */
    private static final IdentityHashMap<CustomData, Entry> CACHE = new IdentityHashMap<>();

    /**
     * Once this size is reached the whole map is cleared instead of one entry being evicted, so
     * every item in progress restarts its decode.
     */
    private static final int MAX_ENTRIES = 64;

    /** Render-time decode budget per 60 Hz frame. */
    private static final long DECODE_NANOS = 1_500_000L;

    /**
     * Number of the 16,666,667 ns frame slot that deadline belongs to.
     */
    private static long window;

    /**
     * Shared by all read calls in the current slot, so the budget is a total per frame and not per
     * item.
     */
    private static long deadline;

    private CubeLayers() {}

    public static void clear() {
        CACHE.clear();
    }

    /**
     * Counts raw list entries without validating or decoding them, so the result can exceed what
     * decodeComplete returns, which skips bad layers and stops at 256.
     */
    public static int layerCount(ItemStack cube) {
        if (cube.isEmpty() || !cube.is(PegboardContent.ARTWORK.get())) return 0;
        CustomData data = cube.get(DataComponents.CUSTOM_DATA);
        if (data == null) return 0;
        CompoundTag tag = data.copyTag();
        if (!tag.contains("ppbule:3d", Tag.TAG_COMPOUND)) return 0;
        CompoundTag object = tag.getCompound("ppbule:3d");
        return object.getList("Layers", Tag.TAG_COMPOUND).size();
    }

    /**
     * Decodes the complete bounded layer set. The live preview uses
     * {@link #read} so it can spend only its remaining frame budget.
     */
    public static List<ArtworkLayer> decodeComplete(CustomData data) {
        if (data == null) return List.of();
        CompoundTag tag = data.copyTag();
        if (!tag.contains("ppbule:3d", Tag.TAG_COMPOUND)) return List.of();
        CompoundTag object = tag.getCompound("ppbule:3d");
        ListTag tags = object.getList("Layers", Tag.TAG_COMPOUND);
        // A missing Version reads as 0 and so selects 9 bits.
        int bits = object.getInt("Version") >= 2 ? 14 : 9;
        List<ArtworkLayer> decoded = new ArrayList<>(Math.min(tags.size(), 256));
        for (int index = 0; index < tags.size()
                && index < 256; index++) {
            CompoundTag source = tags.getCompound(index);
            int width = source.getInt("W");
            int height = source.getInt("H");
            // A layer with an invalid size is skipped without ending the loop, so later layers are
            // still decoded.
            if (!BeadArtworkPattern.valid(width, height)) continue;
            int[] pixels = BlueprintCodec.unpack(
                    source.getByteArray("Pixels"), width * height, bits);
            // An unpacked array whose length is not width times height is dropped rather than
            // handed to ArtworkLayer.
            if (pixels.length != width * height) continue;
            decoded.add(new ArtworkLayer(width, height, pixels,
                    source.getInt("X"), source.getInt("Y"), source.getInt("Z"),
                    source.getInt("RX"), source.getInt("RY"), source.getInt("RZ")));
        }
        return decoded;
    }

    /** Decode only until the first solid layer. */
    public static ArtworkLayer decodeFirst(CustomData data) {
        if (data == null) return null;
        CompoundTag tag = data.copyTag();
        if (!tag.contains("ppbule:3d", Tag.TAG_COMPOUND)) return null;
        CompoundTag object = tag.getCompound("ppbule:3d");
        ListTag tags = object.getList("Layers", Tag.TAG_COMPOUND);
        int bits = object.getInt("Version") >= 2 ? 14 : 9;
        for (int index = 0; index < tags.size()
                && index < 256; index++) {
            CompoundTag source = tags.getCompound(index);
            int width = source.getInt("W");
            int height = source.getInt("H");
            if (!BeadArtworkPattern.valid(width, height)) continue;
            int[] pixels = BlueprintCodec.unpack(
                    source.getByteArray("Pixels"), width * height, bits);
            if (pixels.length != width * height) continue;
            // A layer counts as solid when any pixel is non-zero. All-zero layers are passed over,
            // and the method returns null if no solid layer exists.
            for (int pixel : pixels)
                if (pixel != 0)
                    return new ArtworkLayer(width, height, pixels,
                            source.getInt("X"), source.getInt("Y"), source.getInt("Z"),
                            source.getInt("RX"), source.getInt("RY"), source.getInt("RZ"));
        }
        return null;
    }

    /**
     * Returns the cached entry's own list, which later calls keep appending to, or null while that
     * list is still empty. Null therefore means both "not decoded yet" and "no valid layers".
     */
    public static List<ArtworkLayer> read(ItemStack cube) {
        if (cube.isEmpty() || !cube.is(PegboardContent.ARTWORK.get())) return null;
        CustomData data = cube.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;

        long start = System.nanoTime();
        // Example: a start of 50,000,000 ns falls in slot 2. The first call in that slot sets the
        // deadline to 51,500,000, and every later call in the slot reuses it.
        long nextWindow = start / 16_666_667L;
        if (nextWindow != window) {
            window = nextWindow;
            deadline = start + DECODE_NANOS;
        }

        Entry entry = CACHE.get(data);
        if (entry == null) {
            // With the budget spent, no entry is created or cached, so the item is tried again in
            // a later frame.
            if (start >= deadline) return null;
            CompoundTag tag = data.copyTag();
            // Data without the compound is never cached, so each call reads the tag again and
            // returns null.
            if (!tag.contains("ppbule:3d", Tag.TAG_COMPOUND)) return null;
            CompoundTag object = tag.getCompound("ppbule:3d");
            entry = new Entry(object.getList("Layers", Tag.TAG_COMPOUND),
                    object.getInt("Version") >= 2 ? 14 : 9);
            if (CACHE.size() >= MAX_ENTRIES) CACHE.clear();
            CACHE.put(data, entry);
        }

        // Time is checked only before each layer, so one large layer can run past the deadline.
        // The 256 cap matches the other decode paths.
        while (entry.next < entry.tags.size()
                && entry.next < 256
                && System.nanoTime() < deadline) {
            // next advances before the layer is validated, so a skipped layer is never revisited.
            CompoundTag source = entry.tags.getCompound(entry.next++);
            int width = source.getInt("W");
            int height = source.getInt("H");
            if (!BeadArtworkPattern.valid(width, height)) continue;
            int[] pixels = BlueprintCodec.unpack(
                    source.getByteArray("Pixels"), width * height, entry.bits);
            if (pixels.length != width * height) continue;
            entry.layers.add(new ArtworkLayer(width, height, pixels,
                    source.getInt("X"), source.getInt("Y"), source.getInt("Z"),
                    source.getInt("RX"), source.getInt("RY"), source.getInt("RZ")));
        }
        return entry.layers.isEmpty() ? null : entry.layers;
    }

    /**
     * Progress of one incremental decode: the raw layer list, the pixel bit width, the layers
     * decoded so far, and the index of the next raw entry.
     */
    private static final class Entry {
        final ListTag tags;
        final int bits;
        final List<ArtworkLayer> layers = new ArrayList<>();
        int next;

        Entry(ListTag tags, int bits) {
            this.tags = tags;
            this.bits = bits;
        }
    }
}
