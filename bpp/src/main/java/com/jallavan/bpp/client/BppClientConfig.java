/*
 * Builds the client config spec once, in a static initializer, grouping the values into handheld,
 * item-frame, inventory, drop, cache and debug sections. Each section is pushed before its values
 * and popped after, so keys such as "quality" and "customFaceBudget" can repeat across sections.
 * SPEC is built only after every value is defined. Other code reads the public handles through
 * get(), and the helper methods turn the enum choices into face caps, byte counts and a render
 * quality.
 */
package com.jallavan.bpp.client;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.TranslatableEnum;

public final class BppClientConfig {
    public enum HandQuality implements TranslatableEnum {
        TEXTURED_FULL,
        PERFORMANCE,
        BALANCED,
        DETAIL,
        CUBE_ORIGINAL,
        CUSTOM;

        @Override
        public Component getTranslatedName() {
            // Locale.ROOT keeps the key independent of the player's locale, so CUBE_ORIGINAL
            // always yields "bpb.config.handQuality.cube_original".
            return Component.translatable("bpb.config.handQuality." + name().toLowerCase(Locale.ROOT));
        }
    }

    public enum FrameQuality implements TranslatableEnum {
        /**
         * ITEM_16 is a frame-only choice: it maps to its own render quality and, like FULL, to an
         * unlimited face budget.
         */
        FULL, PERFORMANCE, BALANCED, DETAIL, CUSTOM, ITEM_16;

        @Override
        public Component getTranslatedName() {
            return Component.translatable("bpb.config.frameQuality." + name().toLowerCase(Locale.ROOT));
        }
    }

    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.EnumValue<HandQuality> HAND_QUALITY;
    public static final ModConfigSpec.IntValue CUSTOM_HAND_FACES;
    public static final ModConfigSpec.EnumValue<FrameQuality> FRAME_QUALITY;
    public static final ModConfigSpec.IntValue CUSTOM_FRAME_FACES;

    public static final ModConfigSpec.BooleanValue INVENTORY_FLAT;
    public static final ModConfigSpec.IntValue INVENTORY_RESOLUTION;

    public static final ModConfigSpec.BooleanValue DROP_FLAT;
    public static final ModConfigSpec.IntValue DROP_RESOLUTION;
    public static final ModConfigSpec.IntValue DROP_STACK_LAYERS;
    public static final ModConfigSpec.IntValue DROP_SCENE_LAYERS;
    public static final ModConfigSpec.IntValue DROP_SCAN_RADIUS;

    public static final ModConfigSpec.IntValue MESH_CACHE_MIB;
    public static final ModConfigSpec.IntValue FLAT_CACHE_MIB;
    public static final ModConfigSpec.IntValue TEXTURE_CACHE_MIB;

    public static final ModConfigSpec.BooleanValue DEBUG_HAND_RENDER;

    static {
        // Every final handle must be assigned in this block before SPEC is built from the builder.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.push("handheld3d");
        HAND_QUALITY = b
            .comment("Textured full detail, capped geometry, or Cube original renderer")
            .translation("bpb.config.handQuality")
            .defineEnum("quality", HandQuality.TEXTURED_FULL);
        // The default of 32,000 equals the fixed BALANCED cap, and the allowed range is 1,024 to
        // 262,144 faces.
        CUSTOM_HAND_FACES = b
            .comment("Whole-artwork face cap used in Custom mode")
            .translation("bpb.config.customHandFaces")
            .defineInRange("customFaceBudget", 32_000, 1_024, 262_144);
        b.pop();

        b.push("itemFrame");
        FRAME_QUALITY = b
            .comment("Detail used for artwork displayed in item frames")
            .translation("bpb.config.frameQuality")
            .defineEnum("quality", FrameQuality.FULL);
        CUSTOM_FRAME_FACES = b
            .comment("Whole-artwork face cap used in item-frame Custom mode")
            .translation("bpb.config.customFrameFaces")
            .defineInRange("customFaceBudget", 32_000, 1_024, 262_144);
        b.pop();

        b.push("inventory");
        INVENTORY_FLAT = b.translation("bpb.config.inventoryFlat").define("flatIcons", true);
        INVENTORY_RESOLUTION = b.translation("bpb.config.inventoryResolution")
            .defineInRange("resolution", 16, 8, 32);
        b.pop();

        b.push("drops");
        DROP_FLAT = b.translation("bpb.config.dropFlat").define("flatOverloadedDrops", true);
        DROP_RESOLUTION = b.translation("bpb.config.dropResolution")
            .defineInRange("resolution", 16, 8, 32);
        DROP_STACK_LAYERS = b.translation("bpb.config.dropStackLayers")
            .defineInRange("singleStackLayers", 64, 1, 256);
        DROP_SCENE_LAYERS = b.translation("bpb.config.dropSceneLayers")
            .defineInRange("sceneLayers", 256, 1, 8_192);
        DROP_SCAN_RADIUS = b.translation("bpb.config.dropScanRadius")
            .defineInRange("scanRadiusBlocks", 64, 16, 128);
        b.pop();

        b.push("cache");
        MESH_CACHE_MIB = b.translation("bpb.config.meshCache").defineInRange("meshMiB", 24, 4, 256);
        FLAT_CACHE_MIB = b.translation("bpb.config.flatCache").defineInRange("flatMiB", 8, 1, 64);
        TEXTURE_CACHE_MIB = b.translation("bpb.config.textureCache").defineInRange("textureMiB", 64, 16, 256);
        b.pop();

        b.push("debug");
        DEBUG_HAND_RENDER = b.comment("Log five-second hand-render summaries and cache/build diagnostics")
            .translation("bpb.config.debugHandRender")
            .define("handRenderDiagnostics", false);
        b.pop();

        SPEC = b.build();
    }

    private BppClientConfig() {
    }

    /**
     * Integer.MAX_VALUE means no face cap, which TEXTURED_FULL and CUBE_ORIGINAL get; only CUSTOM
     * reads the configured number. The switch covers every enum constant, so a new constant must
     * get a case here.
     */
    public static int handFaceBudget() {
        return switch (HAND_QUALITY.get()) {
            case TEXTURED_FULL, CUBE_ORIGINAL -> Integer.MAX_VALUE;
            case PERFORMANCE -> 12_000;
            case BALANCED -> 32_000;
            case DETAIL -> 96_000;
            case CUSTOM -> CUSTOM_HAND_FACES.get();
        };
    }

    public static long meshCacheBytes() {
        // The long literals make the multiplication run in long arithmetic, so the default 24 MiB
        // gives 25,165,824 bytes.
        return MESH_CACHE_MIB.get() * 1024L * 1024L;
    }

    public static long flatCacheBytes() {
        return FLAT_CACHE_MIB.get() * 1024L * 1024L;
    }

    public static long textureCacheBytes() {
        return TEXTURE_CACHE_MIB.get() * 1024L * 1024L;
    }

    /**
     * The four capped modes share FRAME_LIMITED and differ only through frameFaceBudget.
     */
    public static ArtworkMeshes.RenderQuality itemFrameRenderQuality() {
        return switch (FRAME_QUALITY.get()) {
            case FULL -> ArtworkMeshes.RenderQuality.FRAME_FULL;
            case PERFORMANCE, BALANCED, DETAIL, CUSTOM -> ArtworkMeshes.RenderQuality.FRAME_LIMITED;
            case ITEM_16 -> ArtworkMeshes.RenderQuality.ITEM_16;
        };
    }

    /**
     * Mirrors handFaceBudget with the frame enum and the frame custom value.
     */
    public static int frameFaceBudget() {
        return switch (FRAME_QUALITY.get()) {
            case FULL, ITEM_16 -> Integer.MAX_VALUE;
            case PERFORMANCE -> 12_000;
            case BALANCED -> 32_000;
            case DETAIL -> 96_000;
            case CUSTOM -> CUSTOM_FRAME_FACES.get();
        };
    }
}
