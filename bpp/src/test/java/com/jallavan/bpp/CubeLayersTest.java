/*
 * Checks CubeLayers, which ThreeDArtwork.read goes through while an item quality is pushed. It
 * covers decoding spread over frames and kept once complete, the code width chosen by Version, and
 * which layers are skipped.
 */
package com.jallavan.bpp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ccb.cube.bead.ArtworkLayer;
import com.ccb.cube.bead.ThreeDArtwork;
import com.ccb.cube.item.BlueprintCodec;
import com.jallavan.bpp.client.ArtworkMeshes;
import com.jallavan.bpp.client.ArtworkMeshes.RenderQuality;
import com.jallavan.bpp.client.CubeLayers;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ThreeDArtwork.read in the item qualities goes through CubeLayers; its decoding rules. */
class CubeLayersTest {

    @BeforeAll
    static void start() throws Exception {
        TestArt.client();
    }

    @Test
    void itemQualityReadsDecodeWithinTheFrameBudgetAndKeepTheLayers() throws Exception {
        ItemStack art = TestArt.threeD(96, 128, (x, y) -> 1 + (x + y) % 9);
        // pushQuality returns the quality it replaced, and popQuality restores it in finally even
        // if an assertion fails.
        RenderQuality previous = ArtworkMeshes.pushQuality(RenderQuality.ITEM_16);
        try {
            // The 17 ms sleeps space the reads about one 60 Hz frame apart.
            Thread.sleep(17);
            List<ArtworkLayer> first = ThreeDArtwork.read(art);
            // 96 layers of 128 × 128 is 1,572,864 pixels, so a read this early may return null or
            // fewer than 96 layers.
            assertTrue(first == null || first.size() < 96, "1.5 ms does not decode 96 layers of 128 x 128");
            List<ArtworkLayer> layers = first;
            // Up to 600 more spaced reads, stopping once all 96 layers are present.
            for (int frame = 0; frame < 600 && (layers == null || layers.size() < 96); frame++) {
                Thread.sleep(17);
                layers = ThreeDArtwork.read(art);
            }
            assertEquals(96, layers.size());
            assertSame(layers, ThreeDArtwork.read(art), "kept, not decoded again");
        } finally {
            ArtworkMeshes.popQuality(previous);
        }
    }

    @Test
    void versionOneCodesTakeNineBitsAndLaterVersionsFourteen() {
        // 511 is the largest 9-bit code and 16383 the largest 14-bit code. 9000 needs more than 9
        // bits, so it only survives at 14.
        int[] small = {1, 511, 0, 7};
        int[] large = {9000, 0, 16383, 2};
        // Version 1 packed at 9 bits and version 2 packed at 14 both decode back to their codes,
        // so the width follows Version.
        assertArrayEquals(small, CubeLayers.decodeComplete(artwork(1, small, 9)).getFirst().pixels());
        assertArrayEquals(large, CubeLayers.decodeComplete(artwork(2, large, 14)).getFirst().pixels());
    }

    @Test
    void invalidAndTruncatedLayersAreSkipped() {
        CompoundTag root = new CompoundTag();
        CompoundTag artwork = new CompoundTag();
        ListTag layers = new ListTag();
        // A layer of width 0 is skipped as invalid.
        layers.add(layer(0, 2, new byte[4]));
        // At version 2, 4 cells need 4 × 14 = 56 bits but 3 bytes hold only 24, so this truncated
        // layer is skipped.
        layers.add(layer(2, 2, new byte[3]));
        // decodeComplete keeps this all-zero layer, making 2 with the next one. decodeFirst passes
        // over it to the first layer with a non-zero code.
        layers.add(layer(2, 2, BlueprintCodec.pack(new int[4], 14)));
        layers.add(layer(2, 2, BlueprintCodec.pack(new int[] {0, 0, 3, 0}, 14)));
        artwork.putInt("Version", 2);
        artwork.put("Layers", layers);
        root.put("ppbule:3d", artwork);
        CustomData data = CustomData.of(root);
        assertEquals(2, CubeLayers.decodeComplete(data).size());
        assertArrayEquals(new int[] {0, 0, 3, 0}, CubeLayers.decodeFirst(data).pixels(), "the first solid layer");
    }

    private static CompoundTag layer(int width, int height, byte[] pixels) {
        CompoundTag layer = new CompoundTag();
        layer.putInt("W", width);
        layer.putInt("H", height);
        layer.putByteArray("Pixels", pixels);
        return layer;
    }

    /**
     * Builds one 2 by 2 layer packed at the given bit width, under the given Version, in the
     * ppbule:3d layout the decoder reads.
     */
    private static CustomData artwork(int version, int[] codes, int bits) {
        CompoundTag artwork = new CompoundTag();
        ListTag layers = new ListTag();
        layers.add(layer(2, 2, BlueprintCodec.pack(codes, bits)));
        artwork.putInt("Version", version);
        artwork.put("Layers", layers);
        CompoundTag root = new CompoundTag();
        root.put("ppbule:3d", artwork);
        return CustomData.of(root);
    }
}
