// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.dimension;

/** What a dimension is like: whether a ceiling closes it, and how far a block in it reaches in the overworld. */
public record DimensionType(boolean hasCeiling, boolean hasSkyLight, double coordinateScale) {
    public static final DimensionType OVERWORLD_LIKE = new DimensionType(false, true, 1.0);
    public static final DimensionType NETHER_LIKE = new DimensionType(true, false, 8.0);

    /** The factor that turns a position in one dimension into the matching one in the other. */
    public static double getTeleportationScale(DimensionType from, DimensionType to) {
        return from.coordinateScale() / to.coordinateScale();
    }
}
