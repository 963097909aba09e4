/*
 * Writes a client config file with every setting and starts a host on it, then reads each value
 * back through BppClientConfig. One out-of-range value is expected to give its default. A second
 * test loads the English language file and checks that every config value's translation key is in
 * it, and every name of the two quality enums.
 */
package com.jallavan.bpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallavan.bpp.client.BppClientConfig;

import host.Host;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.TranslatableEnum;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every setting read from bpb-client.toml, an out-of-range value falling back; every label in English. */
class SettingsTest {

    @Test
    void everySettingIsReadFromTheClientConfigFile(@TempDir Path gameDir) throws Exception {
        // The file is written before the host starts, so the start finds these values instead of
        // defaults.
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/bpb-client.toml"), """
                [handheld3d]
                quality = "BALANCED"
                customFaceBudget = 5000
                [itemFrame]
                quality = "DETAIL"
                customFaceBudget = 4000
                [inventory]
                flatIcons = false
                resolution = 99
                [drops]
                flatOverloadedDrops = false
                resolution = 8
                singleStackLayers = 3
                sceneLayers = 40
                scanRadiusBlocks = 20
                [cache]
                meshMiB = 5
                flatMiB = 2
                textureMiB = 17
                [debug]
                handRenderDiagnostics = true
                """);
        Host.start(Dist.CLIENT, true, gameDir);

        assertEquals(BppClientConfig.HandQuality.BALANCED, BppClientConfig.HAND_QUALITY.get());
        assertEquals(5000, BppClientConfig.CUSTOM_HAND_FACES.get());
        assertEquals(BppClientConfig.FrameQuality.DETAIL, BppClientConfig.FRAME_QUALITY.get());
        // Even with a custom budget of 4,000 in the file, DETAIL is expected to give its own
        // budget of 96,000.
        assertEquals(96_000, BppClientConfig.frameFaceBudget());
        assertEquals(4000, BppClientConfig.CUSTOM_FRAME_FACES.get());
        assertFalse(BppClientConfig.INVENTORY_FLAT.get());
        // 99 lies outside the allowed range, so the default of 16 is read instead.
        assertEquals(16, BppClientConfig.INVENTORY_RESOLUTION.get(), "out of range: the default");
        assertFalse(BppClientConfig.DROP_FLAT.get());
        assertEquals(8, BppClientConfig.DROP_RESOLUTION.get());
        assertEquals(3, BppClientConfig.DROP_STACK_LAYERS.get());
        assertEquals(40, BppClientConfig.DROP_SCENE_LAYERS.get());
        assertEquals(20, BppClientConfig.DROP_SCAN_RADIUS.get());
        // Sizes are given in MiB and returned in bytes: 5 << 20 is 5,242,880.
        assertEquals(5L << 20, BppClientConfig.meshCacheBytes());
        assertEquals(2L << 20, BppClientConfig.flatCacheBytes());
        assertEquals(17L << 20, BppClientConfig.textureCacheBytes());
        assertTrue(BppClientConfig.DEBUG_HAND_RENDER.get());
    }

    @Test
    void everyTranslationKeyHasAnEnglishLabel() throws Exception {
        JsonObject lang;
        // The language file is read from the test classpath as UTF-8 JSON.
        try (var in = new InputStreamReader(getClass().getResourceAsStream("/assets/bpb/lang/en_us.json"),
                StandardCharsets.UTF_8)) {
            lang = JsonParser.parseReader(in).getAsJsonObject();
        }
        // Goes through every value in the spec, so a new setting without a key or an English label
        // fails here.
        for (ModConfigSpec.ConfigValue<?> value : BppClientConfig.SPEC.getValues()) {
            // The value's path is the failure message, which names the setting that lacks a key.
            assertNotNull(value.getTranslationKey(), value.getPath().toString());
            assertTrue(lang.has(value.getTranslationKey()), value.getTranslationKey());
        }
        for (Class<?> type : new Class<?>[] {BppClientConfig.HandQuality.class, BppClientConfig.FrameQuality.class}) {
            for (Object constant : type.getEnumConstants()) {
                // The string from getTranslatedName is treated as the key to look up.
                String key = ((TranslatableEnum) constant).getTranslatedName().getString();
                assertTrue(lang.has(key), key);
            }
        }
    }
}
