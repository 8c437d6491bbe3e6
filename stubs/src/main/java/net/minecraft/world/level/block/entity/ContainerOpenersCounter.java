// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Counts who has a container block open: the first opener opens it, the last to leave closes it.
 * While it is open, the block rechecks every 5 ticks that its openers are still there.
 */
public abstract class ContainerOpenersCounter {
    private static final int CHECK_TICK_DELAY = 5;
    private int openCount;
    private double maxInteractionRange;

    protected abstract void onOpen(Level level, BlockPos pos, BlockState state);

    protected abstract void onClose(Level level, BlockPos pos, BlockState state);

    protected abstract void openerCountChanged(Level level, BlockPos pos, BlockState state, int oldCount, int newCount);

    /** Whether the player's open menu is this container. */
    protected abstract boolean isOwnContainer(Player player);

    public void incrementOpeners(LivingEntity user, Level level, BlockPos pos, BlockState state, double interactionRange) {
        int before = openCount++;
        if (before == 0) {
            onOpen(level, pos, state);
            scheduleRecheck(level, pos, state);
        }
        openerCountChanged(level, pos, state, before, openCount);
        maxInteractionRange = Math.max(interactionRange, maxInteractionRange);
    }

    public void decrementOpeners(LivingEntity user, Level level, BlockPos pos, BlockState state) {
        if (openCount == 0) return;
        int before = openCount--;
        if (openCount == 0) {
            onClose(level, pos, state);
            maxInteractionRange = 0.0;
        }
        openerCountChanged(level, pos, state, before, openCount);
    }

    /** The players near enough whose open menu is this container. */
    public List<Player> getPlayersWithContainerOpen(Level level, BlockPos pos) {
        double range = Math.max(maxInteractionRange, 4.0) + 4.0;
        AABB box = new AABB(pos).inflate(range);
        return level.getEntitiesOfClass(Player.class, box, this::isOwnContainer);
    }

    public void recheckOpeners(Level level, BlockPos pos, BlockState state) {
        int count = getPlayersWithContainerOpen(level, pos).size();
        int before = openCount;
        if (before != count) {
            boolean open = count != 0;
            boolean wasOpen = before != 0;
            if (open && !wasOpen) onOpen(level, pos, state);
            else if (!open) onClose(level, pos, state);
            openCount = count;
        }
        openerCountChanged(level, pos, state, before, count);
        if (count > 0) scheduleRecheck(level, pos, state);
    }

    public int getOpenerCount() {
        return openCount;
    }

    private static void scheduleRecheck(Level level, BlockPos pos, BlockState state) {
        level.scheduleTick(pos, state.getBlock(), CHECK_TICK_DELAY);
    }
}
