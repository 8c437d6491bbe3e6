// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.event;

import net.minecraft.core.Direction;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Where the game calls into NeoForge's events. */
public class EventHooks {
    /** Finishes a mob's spawn as the game does (its equipment, its variant...). */
    public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
            EntitySpawnReason reason, SpawnGroupData spawnData) {
        return mob.finalizeSpawn(level, difficulty, reason, spawnData);
    }

    /**
     * An entity placed a block (already in the level at the snapshot's spot); posts the place
     * event and tells whether it was cancelled.
     */
    public static boolean onBlockPlace(Entity entity, BlockSnapshot blockSnapshot, Direction direction) {
        var level = blockSnapshot.getLevel();
        var placed = level.getBlockState(blockSnapshot.getPos());
        var against = level.getBlockState(blockSnapshot.getPos().relative(direction.getOpposite()));
        return NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(blockSnapshot, placed, against, entity)).isCanceled();
    }
}
