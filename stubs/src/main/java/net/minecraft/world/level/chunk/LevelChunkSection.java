// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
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

    public boolean hasOnlyAir() {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int y = 0; y < 16; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++)
                    if (!level.getBlockState(at.set(minX + x, minY + y, minZ + z)).isAir()) return false;
        return true;
    }

    public PalettedContainer<BlockState> getStates() {
        Map<BlockState, Integer> counts = new HashMap<>();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int y = 0; y < 16; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++)
                    counts.merge(level.getBlockState(at.set(minX + x, minY + y, minZ + z)), 1, Integer::sum);
        return new PalettedContainer<>(counts);
    }
}
