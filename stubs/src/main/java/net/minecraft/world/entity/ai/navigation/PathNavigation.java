// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

/** Leads a mob to a target in a straight line through its move control. */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable
    protected Path path;
    protected double speedModifier;
    protected NodeEvaluator nodeEvaluator;
    private boolean canOpenDoors;
    private boolean canFloat;
    private boolean canPassDoors;
    @Nullable
    private Entity following;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        createPathFinder(256);
    }

    protected abstract PathFinder createPathFinder(int maxVisitedNodes);

    public void setCanOpenDoors(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }

    public void setCanPassDoors(boolean canPassDoors) {
        this.canPassDoors = canPassDoors;
    }

    @Nullable
    public Path createPath(BlockPos target, int accuracy) {
        // Accuracy and terrain are ignored: the path is just the target block and is never null,
        // unlike Minecraft, which searches with its path finder and can find nothing.
        return new Path(target.immutable(), true);
    }

    @Nullable
    public Path createPath(double x, double y, double z, int accuracy) {
        return createPath(BlockPos.containing(x, y, z), accuracy);
    }

    @Nullable
    public Path createPath(Entity entity, int accuracy) {
        return createPath(entity.blockPosition(), accuracy);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        following = null;
        return moveTo(createPath(x, y, z, 1), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        boolean moved = moveTo(createPath(entity, 1), speed);
        following = entity;
        return moved;
    }

    public boolean moveTo(@Nullable Path path, double speed) {
        this.path = path;
        this.speedModifier = speed;
        return path != null;
    }

    @Nullable
    public Path getPath() {
        return path;
    }

    /**
     * Only a null path counts as done here, unlike Minecraft, which also counts a path whose nodes
     * are all walked.
     */
    public boolean isDone() {
        return path == null;
    }

    public boolean isInProgress() {
        return path != null;
    }

    public void stop() {
        path = null;
        following = null;
    }

    public void tick() {
        if (path == null) return;
        Vec3 target = following != null ? following.position() : Vec3.atBottomCenterOf(path.getTarget());
        if (mob.position().distanceToSqr(target) < 1.0) {
            stop();
            return;
        }
        mob.getMoveControl().setWantedPosition(target.x, target.y, target.z, speedModifier);
    }
}
