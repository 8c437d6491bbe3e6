// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;

/** The game's data fixer (one with no upgrades here). */
public final class DataFixers {
    private static final DataFixer FIXER = new DataFixer() { };

    private DataFixers() {
    }

    public static DataFixer getDataFixer() { return FIXER; }
}
