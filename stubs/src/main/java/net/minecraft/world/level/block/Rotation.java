// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block;


import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

/** A turn about the vertical axis in quarter steps. */
public enum Rotation implements StringRepresentable {
    NONE("none"), CLOCKWISE_90("clockwise_90"), CLOCKWISE_180("180"), COUNTERCLOCKWISE_90("counterclockwise_90");

    private final String id;

    Rotation(String id) { this.id = id; }

    @Override
    public String getSerializedName() { return id; }

    /** This turn followed by another. */
    public Rotation getRotated(Rotation other) {
        return values()[(ordinal() + other.ordinal()) % 4];
    }

    /** Where a facing points after the turn; up and down stay. */
    public Direction rotate(Direction facing) {
        if (facing.getAxis() == Direction.Axis.Y) return facing;
        return switch (this) {
            case CLOCKWISE_90 -> facing.getClockWise();
            case CLOCKWISE_180 -> facing.getOpposite();
            case COUNTERCLOCKWISE_90 -> facing.getCounterClockWise();
            default -> facing;
        };
    }

    /** A 16-step rotation value turned. */
    public int rotate(int rotation, int steps) {
        return (rotation + ordinal() * steps / 4) % steps;
    }

    public static Rotation getRandom(RandomSource random) {
        return values()[random.nextInt(4)];
    }

}
