// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A 16-block cube of a chunk: a view of the level's blocks there. */
public class LevelChunkSection {
    private final Level level;
    private final int minX;
    private final int minY;
    private final int minZ;

    LevelChunkSection(Level level, int minX, int minY, int minZ) {
        this.level = level;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
    }

    /** The block at a place inside the section, each coordinate 0 to 15. */
    public BlockState getBlockState(int x, int y, int z) {
        return level.getBlockState(new BlockPos(minX + x, minY + y, minZ + z));
    }

    private boolean inside(BlockPos pos) {
        return pos.getX() >= minX && pos.getX() < minX + 16 && pos.getY() >= minY && pos.getY() < minY + 16
                && pos.getZ() >= minZ && pos.getZ() < minZ + 16;
    }

    public boolean hasOnlyAir() {
        for (BlockPos pos : level.blocksSet().keySet()) if (inside(pos)) return false;
        return true;
    }

    public PalettedContainer<BlockState> getStates() {
        Map<BlockState, Integer> counts = new HashMap<>();
        int set = 0;
        for (Map.Entry<BlockPos, BlockState> entry : level.blocksSet().entrySet()) {
            if (!inside(entry.getKey())) continue;
            counts.merge(entry.getValue(), 1, Integer::sum);
            set++;
        }
        if (set < 4096) counts.merge(Blocks.AIR.defaultBlockState(), 4096 - set, Integer::sum);
        return new PalettedContainer<>(counts);
    }
}
