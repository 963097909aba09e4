package net.minecraft.network.chat;

/** Stand-in for Minecraft's chat Component: a translatable key (no language is loaded, so it reads as the key). */
public final class Component {
    private final String key;

    private Component(String key) {
        this.key = key;
    }

    public static Component translatable(String key) {
        return new Component(key);
    }

    public String getString() {
        return key;
    }
}
