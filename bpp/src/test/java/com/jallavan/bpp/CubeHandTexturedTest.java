/*
 * Checks the TEXTURED_FULL hand path, where 3D layers are drawn as textured planes on shared
 * pages. The first frame shows the front preview; pages are then uploaded one per frame. After the
 * quality changes, their textures are released a fixed number of frames later. A stack whose
 * layers decode to nothing falls back to ppbule's renderer.
 */
package com.jallavan.bpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brainlayers.content.pegboard.PegboardContent;
import com.jallavan.bpp.client.BppClientConfig;
import com.jallavan.bpp.client.CubeDisplayCache;
import com.jallavan.bpp.client.CubeHandNativeCache;

import host.Frame;
import host.Host;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** 3D artwork in hand as textured planes; the per-frame upload budget and the delayed texture release. */
class CubeHandTexturedTest {
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = TestArt.client();
    }

    /**
     * Restores TEXTURED_FULL before each test, since one test switches to BALANCED, and runs an
     * empty frame before drawing.
     */
    @BeforeEach
    void textured() {
        BppClientConfig.HAND_QUALITY.set(BppClientConfig.HandQuality.TEXTURED_FULL);
        host.frame(() -> { });
    }

    private Frame hand(ItemStack art) {
        return host.drawHand(art, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND);
    }

    @Test
    void texturedPlanesReplaceTheFrontPreviewOnceUploaded() throws Exception {
        ItemStack art = TestArt.threeD(2, 8, (x, y) -> x == 0 || y == 7 ? 0 : 1 + (x + y) % 4);
        // TestArt.BUSY is drawn first in the same frame. The art's output in that frame is then
        // expected to be the preview only.
        Frame first = TestArt.frame(host, () -> {
            hand(TestArt.BUSY);
            return hand(art);
        });
        // The textured planes use entity_cutout_no_cull, so none appear yet; the preview is in
        // debug_quads.
        assertEquals(0, first.quads("entity_cutout_no_cull"));
        assertTrue(first.quads("debug_quads") > 0, "the 16 px front preview");

        Frame done = TestArt.until(host, () -> hand(art), frame -> frame.quads("entity_cutout_no_cull") > 0);
        assertEquals(4, done.quads("entity_cutout_no_cull"), "front and back of two layers on one page");
        assertEquals(1, host.minecraft.getTextureManager().size());
        assertTrue(done.quads("debug_quads") > 0, "side faces");
    }

    @Test
    void pagesUploadWithinTheBudgetOfEachFrameAndAreFreedTwoTicksAfterAClear() throws Exception {
        /* 48 layers: three pages, each with a normal and a glowing texture (2 MiB a page, the whole budget). */
        ItemStack art = TestArt.threeD(48, 2, (x, y) -> x == 0 ? 3 : 245);
        // before is the texture count ahead of this test, so held records only this artwork's
        // textures, frame by frame.
        int before = host.minecraft.getTextureManager().size();
        List<Integer> held = new ArrayList<>();
        Frame frame;
        int frames = 0;
        // Each pass draws one frame and records the textures held. It stops once textured planes
        // appear, or after 600 frames.
        do {
            frame = TestArt.frame(host, () -> hand(art));
            held.add(host.minecraft.getTextureManager().size() - before);
            Thread.sleep(16);
        } while (frame.quads("entity_cutout_no_cull") == 0 && ++frames < 600);
        // Frames before the first upload may record 0. From the first frame that holds 2, each
        // frame adds one page of two textures, giving 2, 4, 6 for three pages.
        assertEquals(List.of(2, 4, 6), held.subList(held.indexOf(2), held.size()), held.toString());

        // After the switch, two frames still hold all 6 textures, and the third returns the count
        // to where it started.
        BppClientConfig.HAND_QUALITY.set(BppClientConfig.HandQuality.BALANCED);
        host.frame(() -> { });
        host.frame(() -> { });
        assertEquals(before + 6, host.minecraft.getTextureManager().size(), "still held one tick after the clear");
        host.frame(() -> { });
        assertEquals(before, host.minecraft.getTextureManager().size());
    }

    @Test
    void anArtworkThatDecodesToNoLayersFallsBackToPpbulesRenderer() throws Exception {
        // Builds by hand a single 2 by 2 layer whose Pixels hold one byte, which decodes to no
        // layers.
        CompoundTag layer = new CompoundTag();
        layer.putInt("W", 2);
        layer.putInt("H", 2);
        layer.putByteArray("Pixels", new byte[1]);
        ListTag layers = new ListTag();
        layers.add(layer);
        CompoundTag artwork = new CompoundTag();
        artwork.put("Layers", layers);
        CompoundTag root = new CompoundTag();
        root.put("ppbule:3d", artwork);
        ItemStack art = new ItemStack(PegboardContent.ARTWORK.get(), 1);
        art.set(DataComponents.CUSTOM_DATA, CustomData.of(root));

        // ready turns non-null once the decode finishes, even with no layers. The next draw goes
        // to ppbule's renderer, which reads the display into CubeDisplayCache.
        TestArt.until(host, () -> hand(art), frame -> CubeHandNativeCache.ready(art) != null);
        TestArt.frame(host, () -> hand(art));
        assertTrue(CubeDisplayCache.contains(art.get(DataComponents.CUSTOM_DATA)), "ppbule's renderer read it");
    }
}
