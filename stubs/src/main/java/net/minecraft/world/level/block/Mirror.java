// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

/** A mirroring of a structure: none, left to right (across z), or front to back (across x). */
public enum Mirror implements StringRepresentable {
    NONE("none"), LEFT_RIGHT("left_right"), FRONT_BACK("front_back");

    private final String id;

    Mirror(String id) { this.id = id; }

    @Override
    public String getSerializedName() { return id; }

    /** Where a facing points after mirroring. */
    public Direction mirror(Direction facing) {
        if (this == FRONT_BACK && facing.getAxis() == Direction.Axis.X
                || this == LEFT_RIGHT && facing.getAxis() == Direction.Axis.Z) {
            return facing.getOpposite();
        }
        return facing;
    }

    /** A 16-step rotation value mirrored. */
    public int mirror(int rotation, int steps) {
        int half = steps / 2;
        int at = rotation > half ? rotation - steps : rotation;
        return switch (this) {
            case LEFT_RIGHT -> (half - at + steps) % steps;
            case FRONT_BACK -> (steps - at) % steps;
            default -> rotation;
        };
    }
}
