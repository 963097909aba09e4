package host;

import com.brainlayers.client.pegboard.BeadRendering;
import com.brainlayers.content.pegboard.PegboardContent;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.ItemFrameRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The host's part, as NeoForge and the Minecraft client play it: finds and constructs the @Mod class with its
 * ModContainer, registers @EventBusSubscriber classes on the game bus, loads the registered configs from
 * &lt;game dir&gt;/config, posts RegisterClientReloadListenersEvent, and then draws frames.
 */
public final class Host {
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    public final Minecraft minecraft = new Minecraft();
    public final Level level = new Level();
    public final EventBus gameBus = new EventBus();
    public final List<ModContainer> mods = new ArrayList<>();
    public final List<ResourceManagerReloadListener> reloadListeners = new ArrayList<>();
    public final ItemRenderer itemRenderer = new ItemRenderer(Map.of(
            PegboardContent.ARTWORK.get(), new BeadRendering.Artwork(),
            PegboardContent.PATTERN_PAPER.get(), new BeadRendering.PatternPaper()));
    public final ItemInHandRenderer handRenderer = new ItemInHandRenderer(itemRenderer);
    public final ItemEntityRenderer dropRenderer = new ItemEntityRenderer(itemRenderer);
    public final ItemFrameRenderer frameRenderer = new ItemFrameRenderer(itemRenderer);
    public final LivingEntity player = new LivingEntity(level);

    private Host() {
        minecraft.level = level;
    }

    /** Starts the host: the dist, the loaded mod ids (brainlayers, and ppbule when asked), the mods and configs. */
    public static Host start(Dist dist, boolean ppbule, Path gameDir) throws Exception {
        FMLEnvironment.dist = dist;
        Set<String> loaded = new HashSet<>(Set.of("minecraft", "neoforge", "brainlayers", "bpb"));
        if (ppbule) loaded.add("ppbule");
        ModList.of(loaded);
        Host host = new Host();
        for (String name : scan(MOD)) {
            Class<?> type = Class.forName(name);
            ModContainer container = new ModContainer(
                    type.getAnnotation(net.neoforged.fml.common.Mod.class).value(), new EventBus());
            // NeoForge accepts a constructor taking any of IEventBus, ModContainer and Dist in any
            // order, or none; here only a public one taking exactly a ModContainer is found, and
            // any other throws NoSuchMethodException.
            Constructor<?> constructor = type.getConstructor(ModContainer.class);
            constructor.newInstance(container);
            host.mods.add(container);
        }
        for (String name : scan(SUBSCRIBER)) {
            Class<?> type = Class.forName(name);
            // NeoForge also reads the annotation's modid and bus, putting MOD-bus subscribers on
            // the mod's own bus; here every class whose dists match goes on the game bus.
            if (Arrays.asList(type.getAnnotation(EventBusSubscriber.class).value()).contains(dist)) {
                host.gameBus.register(type);
            }
        }
        for (ModContainer container : host.mods) {
            // NeoForge loads each config at a time set by its type, server configs only when a
            // world loads and from that world's serverconfig folder; here every registered config
            // is loaded at start from config/.
            for (ModConfig config : container.getConfigs()) {
                config.getSpec().load(gameDir.resolve("config").resolve(config.getFileName()));
            }
            // NeoForge fires this only on the client; here it goes to every mod's bus whatever the
            // dist.
            container.getEventBus().post(new RegisterClientReloadListenersEvent(host.reloadListeners));
        }
        return host;
    }

    /** One frame: RenderFrameEvent.Pre, the queued render calls, the draws, then a client tick. */
    public void frame(Runnable draws) {
        gameBus.post(new RenderFrameEvent.Pre());
        RenderSystem.replayQueue();
        draws.run();
        // Here one tick follows each frame, after the draws; the game ticks before drawing, at 20
        // ticks a second whatever the frame rate, and also posts ClientTickEvent.Pre and
        // RenderFrameEvent.Post.
        gameBus.post(new ClientTickEvent.Post());
        level.tick();
    }

    public void reloadResources() {
        var manager = minecraft.reloadResources();
        for (ResourceManagerReloadListener listener : reloadListeners) listener.onResourceManagerReload(manager);
    }

    public Frame drawHand(ItemStack stack, ItemDisplayContext context) {
        Frame frame = new Frame();
        handRenderer.renderItem(player, stack, context, false, new PoseStack(), frame, LightTexture.FULL_BRIGHT);
        return frame;
    }

    /** An inventory slot at (0, 0): 16 px, y down, as the GUI draws items. */
    public Frame drawGui(ItemStack stack) {
        Frame frame = new Frame();
        PoseStack pose = new PoseStack();
        pose.translate(8.0F, 8.0F, 150.0F);
        pose.scale(16.0F, -16.0F, 16.0F);
        itemRenderer.render(stack, ItemDisplayContext.GUI, false, pose, frame, LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY, itemRenderer.getModel(stack));
        return frame;
    }

    public Frame drawDrop(ItemEntity drop) {
        Frame frame = new Frame();
        dropRenderer.render(drop, 0.0F, 0.0F, new PoseStack(), frame, LightTexture.FULL_BRIGHT);
        return frame;
    }

    public Frame drawFrame(ItemFrame itemFrame) {
        Frame frame = new Frame();
        frameRenderer.render(itemFrame, 0.0F, 0.0F, new PoseStack(), frame, LightTexture.FULL_BRIGHT);
        return frame;
    }

    public ItemEntity drop(ItemStack stack, double x, double y, double z) {
        ItemEntity drop = new ItemEntity(level, x, y, z, stack);
        level.addEntity(drop);
        return drop;
    }

    public ItemFrame itemFrame(ItemStack stack) {
        ItemFrame itemFrame = new ItemFrame(level);
        itemFrame.setItem(stack);
        level.addEntity(itemFrame);
        return itemFrame;
    }

    /** Classes of the mods on the class path (the roots holding META-INF/neoforge.mods.toml) with an annotation. */
    private static List<String> scan(String annotation) throws IOException {
        List<String> found = new ArrayList<>();
        Enumeration<URL> manifests = ClassLoader.getSystemClassLoader().getResources("META-INF/neoforge.mods.toml");
        while (manifests.hasMoreElements()) {
            URL manifest = manifests.nextElement();
            if (manifest.getProtocol().equals("jar")) {
                String jar = manifest.getPath().substring("file:".length(), manifest.getPath().indexOf("!/"));
                try (JarFile file = new JarFile(Paths.get(java.net.URI.create("file:" + jar)).toFile())) {
                    for (JarEntry entry : file.stream().toList()) {
                        if (!entry.getName().endsWith(".class")) continue;
                        try (InputStream in = file.getInputStream(entry)) {
                            if (annotated(in.readAllBytes(), annotation)) found.add(className(entry.getName()));
                        }
                    }
                }
            } else {
                Path root = Paths.get(java.net.URI.create(manifest.toString())).getParent().getParent();
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                        if (annotated(Files.readAllBytes(file), annotation)) {
                            found.add(className(root.relativize(file).toString().replace('\\', '/')));
                        }
                    }
                }
            }
        }
        return found;
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    private static boolean annotated(byte[] bytes, String annotation) {
        boolean[] found = new boolean[1];
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (descriptor.equals(annotation)) found[0] = true;
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return found[0];
    }
}
