/*
 * Starts a host in a fresh temporary game directory for each test, once as a client and once as a
 * dedicated server. It then inspects what the mod registered: its client config and file, its
 * config screen factory, its reload listeners, and a handler that reacts during a frame. On the
 * server none of these may appear.
 */
package com.jallavan.bpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jallavan.bpp.client.BppClientConfig;

import host.Host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the mod registers on a client, and that it registers nothing on a dedicated server. */
class ModStartTest {

    @Test
    void clientRegistersConfigScreenReloadListenerAndGameBusHandlers(@TempDir Path gameDir) throws Exception {
        Host host = Host.start(Dist.CLIENT, true, gameDir);
        // The mod is expected to be the host's first container.
        ModContainer bpb = host.mods.getFirst();
        assertEquals(Bpp.MODID, bpb.getModId());
        ModConfig config = bpb.getConfigs().getFirst();
        assertEquals(ModConfig.Type.CLIENT, config.getType());
        assertSame(BppClientConfig.SPEC, config.getSpec());
        // Starting the client must write the config file into the game directory.
        assertTrue(Files.exists(gameDir.resolve("config/bpb-client.toml")));
        IConfigScreenFactory factory = bpb.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        // A fresh Screen serves as the parent screen the factory needs.
        assertInstanceOf(ConfigurationScreen.class, factory.createScreen(bpb, new Screen()));
        // Exactly one reload listener is expected.
        assertEquals(1, host.reloadListeners.size());

        /* ClientCacheLifecycle's tick handler is on the game bus: it turns diagnostics on. */
        BppClientConfig.DEBUG_HAND_RENDER.set(true);
        // System.err is swapped for a buffer so that the diagnostic line can be read back. The
        // finally block restores it even when the frame throws, so later output is not lost.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // The frame draws nothing, so the logged line can only come from a handler reacting to
            // the debug setting.
            host.frame(() -> { });
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("BPB_HAND_DIAG enabled"), log.toString());
    }

    @Test
    void dedicatedServerRegistersNothing(@TempDir Path gameDir) throws Exception {
        // Same start as the client test but on the dedicated server side, in a separate temporary
        // directory.
        Host host = Host.start(Dist.DEDICATED_SERVER, true, gameDir);
        ModContainer bpb = host.mods.getFirst();
        assertTrue(bpb.getConfigs().isEmpty());
        assertTrue(bpb.getCustomExtension(IConfigScreenFactory.class).isEmpty());
        assertTrue(host.reloadListeners.isEmpty());
        // No config file may be written on the server.
        assertFalse(Files.exists(gameDir.resolve("config/bpb-client.toml")));
    }
}
