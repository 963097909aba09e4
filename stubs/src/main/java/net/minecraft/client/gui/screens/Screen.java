package net.minecraft.client.gui.screens;

/** Stand-in for Minecraft's Screen (host UI, not rebuilt). */
public class Screen {
}
