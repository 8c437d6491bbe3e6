// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.core;

/** 16-block section coordinates and their packing into a long. */
public class SectionPos extends Vec3i {
    /**
     * The inherited offset gives a plain Vec3i here, whereas the game's SectionPos overrides
     * offset to give a SectionPos.
     */
    public SectionPos(int x, int y, int z) { super(x, y, z); }

    public static SectionPos of(BlockPos p) {
        return new SectionPos(blockToSectionCoord(p.getX()), blockToSectionCoord(p.getY()), blockToSectionCoord(p.getZ()));
    }
    public static int blockToSectionCoord(int v) { return v >> 4; }
    public static int posToSectionCoord(double v) { return (int) Math.floor(v) >> 4; }
    public static int sectionToBlockCoord(int v) { return v << 4; }
    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }
    public static long asLong(BlockPos p) {
        return asLong(blockToSectionCoord(p.getX()), blockToSectionCoord(p.getY()), blockToSectionCoord(p.getZ()));
    }
    public static int x(long packed) { return (int) (packed >> 42); }
    public static int y(long packed) { return (int) (packed << 44 >> 44); }
    public static int z(long packed) { return (int) (packed << 22 >> 42); }
    public long asLong() { return asLong(getX(), getY(), getZ()); }
    public int minBlockX() { return sectionToBlockCoord(getX()); }
    public int minBlockY() { return sectionToBlockCoord(getY()); }
    public int minBlockZ() { return sectionToBlockCoord(getZ()); }
    public BlockPos origin() { return new BlockPos(minBlockX(), minBlockY(), minBlockZ()); }
    public BlockPos center() { return origin().offset(8, 8, 8); }
}
