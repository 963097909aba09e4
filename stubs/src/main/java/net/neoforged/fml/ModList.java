package net.neoforged.fml;

import java.util.Set;

/** Stand-in for NeoForge's ModList: the ids of the loaded mods, set by the host. */
public final class ModList {
    private static ModList instance = new ModList(Set.of());
    private final Set<String> loaded;

    private ModList(Set<String> loaded) {
        this.loaded = Set.copyOf(loaded);
    }

    public static ModList get() {
        return instance;
    }

    public static ModList of(Set<String> loaded) {
        instance = new ModList(loaded);
        return instance;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }
}
