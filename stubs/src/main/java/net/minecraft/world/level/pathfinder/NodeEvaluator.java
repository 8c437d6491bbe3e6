// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.pathfinder;

/** Judges the places a path may go through. */
public abstract class NodeEvaluator {
    protected boolean canPassDoors;
    protected boolean canOpenDoors;
    protected boolean canFloat;

    public void setCanPassDoors(boolean canPassDoors) {
        this.canPassDoors = canPassDoors;
    }

    public void setCanOpenDoors(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }

    public abstract PathType getPathType(PathfindingContext context, int x, int y, int z);
}
