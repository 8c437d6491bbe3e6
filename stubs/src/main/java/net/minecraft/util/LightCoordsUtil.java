// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.LightLayer;

/** Packs block and sky light (0..15 each) into one int, as the renderer takes them. */
public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    public static int pack(int block, int sky) { return block << 4 | sky << 20; }
    public static int block(int packed) { return packed >>> 4 & 0xF; }
    public static int sky(int packed) { return packed >>> 20 & 0xF; }
    public static int getLightCoords(LevelReader level, BlockPos pos) {
        return pack(level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos));
    }
}
