package host;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for NeoForge's mixin launch: a java agent that starts the real Mixin and MixinExtras, adds each
 * config named under [[mixins]] in the META-INF/neoforge.mods.toml files on the class path, and hands each
 * game or mod class to the mixin transformer as it loads. A mixin that does not apply ends the run.
 */
public final class MixinAgent {
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/", "com/llamalad7/", "com/google/", "org/joml/", "org/slf4j/", "com/electronwill/",
            "org/junit/", "org/opentest4j/", "org/apiguardian/", "org/apache/", "host/"};

    private MixinAgent() {
    }

    public static void premain(String arguments, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        // The side is always the client, even for a --server run, whereas NeoForge takes the side
        // from the dist it launches.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Enumeration<URL> manifests = ClassLoader.getSystemClassLoader().getResources("META-INF/neoforge.mods.toml");
        while (manifests.hasMoreElements()) {
            try (InputStreamReader reader = new InputStreamReader(manifests.nextElement().openStream(),
                    StandardCharsets.UTF_8)) {
                Config toml = new TomlParser().parse(reader);
                List<UnmodifiableConfig> mixins = toml.getOrElse("mixins", List.of());
                for (UnmodifiableConfig mixin : mixins) {
                    Mixins.addConfiguration(mixin.get("config"));
                }
            }
        }
        // Moves through INIT to DEFAULT at once by reflection, before any game class loads,
        // whereas NeoForge's launcher reaches these phases as its launch proceeds.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = MixinService.transformer();
        MixinExtrasBootstrap.init();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                                    byte[] bytes) {
                if (loader == null || name == null || redefined != null || skipped(name)) return null;
                try {
                    return transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
                } catch (Throwable failure) {
                    System.err.println("[mixin agent] " + name + " could not be transformed; stopping the run");
                    failure.printStackTrace();
                    Runtime.getRuntime().halt(1);
                    return null;
                }
            }
        });
    }

    private static boolean skipped(String name) {
        for (String prefix : SKIPPED) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }
}
