package com.brainlayers.content.pegboard;

import net.minecraft.nbt.CompoundTag;

/** Stand-in for brainlayers' PegboardData: a board's bead codes, row by row, under "Pixels". */
public final class PegboardData {
    private PegboardData() {
    }

    public static int[] pixels(CompoundTag tag) {
        return tag.getIntArray("Pixels").clone();
    }
}
