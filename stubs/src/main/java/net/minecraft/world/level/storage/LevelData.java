// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** What a world keeps about itself. */
public interface LevelData {
    RespawnData getRespawnData();

    /** Where players come back to life when they have no bed. */
    record RespawnData(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
    }
}
