package net.neoforged.neoforge.common;

import net.minecraft.network.chat.Component;

/** Stand-in for NeoForge's TranslatableEnum: an enum value's label in config screens. */
public interface TranslatableEnum {
    Component getTranslatedName();
}
