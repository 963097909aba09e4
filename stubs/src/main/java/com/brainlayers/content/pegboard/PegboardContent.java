package com.brainlayers.content.pegboard;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;

/** Stand-in for brainlayers' pegboard content: its bead artwork and pattern paper items. */
public final class PegboardContent {
    private static final Item ARTWORK_ITEM = new Item("brainlayers:bead_artwork");
    private static final Item PATTERN_PAPER_ITEM = new Item("brainlayers:pattern_paper");

    public static final Supplier<Item> ARTWORK = () -> ARTWORK_ITEM;
    public static final Supplier<Item> PATTERN_PAPER = () -> PATTERN_PAPER_ITEM;

    private PegboardContent() {
    }
}
