/*
 * Answers two questions about item stacks: is this the pegboard artwork item, and does its custom
 * data hold a compound under the ppbule:3d key. The second answer is cached per CustomData object,
 * so later checks on the same component object skip copying the tag. clear() empties that cache.
 */
package com.jallavan.bpp.client;

import com.brainlayers.content.pegboard.PegboardContent;

import java.util.IdentityHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.fml.ModList;

/** 像素图物品判断：读 CustomData 里的 ppbule:3d，判立绘是否 3D（按 CustomData 恒等缓存）。 */
public final class ArtworkData {

    private static final String PPBULE_3D = "ppbule:3d";
    /**
     * Keyed by object identity, so an equal but separate CustomData instance gets its own entry.
     */
    private static final IdentityHashMap<CustomData, Boolean> CUBE = new IdentityHashMap<>();

    private ArtworkData() {
    }

    /** 像素图艺术板物品？ */
    public static boolean isArtwork(ItemStack stack) {
        return !stack.isEmpty() && stack.is(PegboardContent.ARTWORK.get());
    }

    /** 立绘是 3D 像素图？（只读组件键；没装 ppbule 就当 2D） */
    public static boolean isCube(ItemStack stack) {
        if (!isArtwork(stack)) return false;
        // Without that mod loaded the key is not read at all and every artwork counts as 2D.
        if (!ModList.get().isLoaded("ppbule")) return false;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return false;
        Boolean cached = CUBE.get(data);
        if (cached != null) {
            return cached;
        }
        boolean cube = data.copyTag().contains(PPBULE_3D, Tag.TAG_COMPOUND);
        // At 256 entries the whole cache is dropped rather than trimmed.
        if (CUBE.size() >= 256) {
            CUBE.clear();
        }
        CUBE.put(data, cube);
        return cube;
    }

    public static void clear() {
        CUBE.clear();
    }
}
