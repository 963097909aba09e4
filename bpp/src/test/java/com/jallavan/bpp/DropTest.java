/*
 * Checks dropped 3D artwork. A drop that reaches DROP_STACK_LAYERS on its own, or whose nearby
 * drops together pass DROP_SCENE_LAYERS, is drawn flat toward the camera once per copy. Other
 * artwork drops draw each layer as a 16-cell mesh.
 */
package com.jallavan.bpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jallavan.bpp.client.BppClientConfig;

import host.Frame;
import host.Host;

import java.util.List;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Overloaded 3D drops drawn flat towards the camera; other artwork drops in the DROP_FLAT scope. */
class DropTest {
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = TestArt.client();
    }

    @BeforeEach
    void noLimits() {
        // Raises both limits before each test, so only the limit that a test lowers can flatten
        // anything.
        BppClientConfig.DROP_STACK_LAYERS.set(256);
        BppClientConfig.DROP_SCENE_LAYERS.set(8_192);
        host.frame(() -> { });
    }

    /**
     * A frame counts as flat when it has quads and every vertex normal lies within 0.999 of the z
     * axis.
     */
    private static boolean flat(Frame frame) {
        return frame.quads() > 0 && frame.buffers().values().stream().flatMap(List::stream)
                .allMatch(vertex -> Math.abs(vertex.normalZ()) > 0.999F);
    }

    private static Frame drop(ItemEntity drop) throws Exception {
        return TestArt.until(host, () -> host.drawDrop(drop), frame -> flat(frame));
    }

    private static ItemStack twoLayers(int count) {
        ItemStack art = TestArt.threeD(2, 16, (x, y) -> x < 8 ? 1 : 6);
        art.setCount(count);
        return art;
    }

    @Test
    void aDropWhoseOwnLayersReachTheLimitIsDrawnFlatOncePerCopy() throws Exception {
        BppClientConfig.DROP_STACK_LAYERS.set(2);
        host.frame(() -> { });
        // Two layers reach a stack limit of 2 on their own.
        Frame single = drop(host.drop(twoLayers(1), 0, 0, 1));
        Frame stack = drop(host.drop(twoLayers(20), 0, 0, 1));
        assertTrue(flat(single), single.summary());
        assertEquals(4, single.quads(), "two rectangles, front and back");
        // 20 items give three flat copies of 4 quads each, 12 in all.
        assertEquals(3 * 4, stack.quads(), "20 items: three copies");
    }

    @Test
    void dropsNearTheCameraAreFlattenedTogetherPastTheSceneLimit() throws Exception {
        BppClientConfig.DROP_SCENE_LAYERS.set(5);
        BppClientConfig.DROP_SCAN_RADIUS.set(16);
        host.frame(() -> { });
        // The camera sits at (1000, 0, 0), and the two drops 100 blocks away lie outside the
        // 16-block radius. alone therefore counts only near's 2 layers, under the limit of 5.
        host.minecraft.gameRenderer.getMainCamera().setPosition(new Vec3(1000, 0, 0));
        ItemEntity near = host.drop(twoLayers(1), 1000, 0, 2);
        host.drop(twoLayers(1), 1100, 0, 0);
        host.drop(twoLayers(1), 1000, 100, 0);
        Frame alone = TestArt.settle(host, () -> host.drawDrop(near));
        // Two drops 3 blocks away bring the layers within the radius to 2 + 2 + 2 = 6, past 5.
        host.drop(twoLayers(1), 1003, 0, 0);
        host.drop(twoLayers(1), 1000, 3, 0);
        Frame crowded = drop(near);
        assertTrue(!flat(alone) && flat(crowded), alone.summary() + " / " + crowded.summary());
    }

    @Test
    void otherArtworkDropsDrawTheirLayersAsSixteenCellMeshes() throws Exception {
        // The 32 by 32 layers are in 2 by 2 blocks, so at 16 cells each block becomes one cell and
        // the code becomes 1 + (x + y) % 4.
        ItemStack art = TestArt.threeD(3, 32, (x, y) -> 1 + (x / 2 + y / 2) % 4);
        ItemEntity drop = host.drop(art, 0, 0, 1);
        Frame frame = TestArt.settle(host, () -> host.drawDrop(drop));
        assertEquals(3 * TestArt.beadFaces(16, 16, (x, y) -> 1 + (x + y) % 4), frame.quads(), "each layer at 16 cells");
    }
}
