// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level;

/** How much light each face direction of a block gets in a level (shading by side). */
public class CardinalLighting {
    /** The overworld's shading: full from above, half from below, 0.8 north and south, 0.6 east and west. */
    public float byFace(net.minecraft.core.Direction side) {
        return switch (side) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            case WEST, EAST -> 0.6F;
        };
    }
}
