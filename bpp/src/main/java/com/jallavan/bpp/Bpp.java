/*
 * Mod entry point that does its setup only on the physical client: it registers the client config
 * spec and the config screen, and adds a listener to the mod event bus that registers the cache
 * reload listener.
 */
package com.jallavan.bpp;

import com.jallavan.bpp.client.BppClientConfig;
import com.jallavan.bpp.client.BppConfigScreen;
import com.jallavan.bpp.client.ClientCacheLifecycle;
import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

/**
 * 只在客户端注册：配置文件、配置界面和缓存重载监听。
 */
@Mod(Bpp.MODID)
public class Bpp {

    public static final String MODID = "bpb";
    public static final Logger LOGGER = LogUtils.getLogger();

    public Bpp(ModContainer container) {
        // Everything registered here is client-side, so on a dedicated server the constructor does
        // nothing.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            container.registerConfig(ModConfig.Type.CLIENT, BppClientConfig.SPEC);
            BppConfigScreen.register(container);
            container.getEventBus().addListener(ClientCacheLifecycle::registerReloadListener);
        }
    }
}
