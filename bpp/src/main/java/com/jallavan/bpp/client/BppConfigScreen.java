/*
 * Registers NeoForge's built-in ConfigurationScreen as this mod container's config screen factory,
 * so the client settings are edited through NeoForge's generic screen.
 */
package com.jallavan.bpp.client;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** 用 NeoForge 自带的配置界面编辑客户端配置。 */
public final class BppConfigScreen {

    private BppConfigScreen() {
    }

    public static void register(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }
}
