// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** The height range blocks may stand in. */
public interface LevelHeightAccessor {
    int getMinY();

    /** A height range from {@code minY}, {@code height} blocks tall. */
    static LevelHeightAccessor create(int minY, int height) {
        return new LevelHeightAccessor() {
            @Override
            public int getMinY() {
                return minY;
            }

            @Override
            public int getHeight() {
                return height;
            }
        };
    }

    int getHeight();

    default int getMaxY() { return getMinY() + getHeight() - 1; }

    default int getMinBuildHeight() { return getMinY(); }

    default int getMinSectionY() { return getMinY() >> 4; }

    default int getMaxSectionY() { return getMaxY() >> 4; }

    default int getSectionIndexFromSectionY(int sectionY) { return sectionY - getMinSectionY(); }

    default boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }

    default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }

}
