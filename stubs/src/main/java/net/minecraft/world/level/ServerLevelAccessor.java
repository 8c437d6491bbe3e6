// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

/** A world on the server side. */
public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();

    /** Adds the entity and, after it, each of its passengers. */
    default void addFreshEntityWithPassengers(net.minecraft.world.entity.Entity entity) {
        getLevel().addFreshEntity(entity);
        for (net.minecraft.world.entity.Entity passenger : entity.getPassengers()) addFreshEntityWithPassengers(passenger);
    }

    default net.minecraft.world.DifficultyInstance getCurrentDifficultyAt(net.minecraft.core.BlockPos pos) {
        return getLevel().getCurrentDifficultyAt(pos);
    }
}
