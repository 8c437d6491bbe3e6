// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;

/**
 * Kinds of saved data that can be upgraded. With no upgrade rules (no published data fixer can be had here),
 * upgrading only stamps the current data version on a copy.
 */
public enum DataFixTypes {
    LEVEL, PLAYER, CHUNK, ENTITY_CHUNK, SAVED_DATA_COMMAND_STORAGE, STRUCTURE;

    public CompoundTag updateToCurrentVersion(DataFixer fixer, CompoundTag tag, int version) {
        return NbtUtils.addCurrentDataVersion(tag.copy());
    }
    public CompoundTag update(DataFixer fixer, CompoundTag tag, int from, int to) { return tag.copy(); }
}
