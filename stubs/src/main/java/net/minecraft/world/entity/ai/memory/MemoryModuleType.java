// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.ai.memory;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.PositionTracker;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<WalkTarget> WALK_TARGET = new MemoryModuleType<>("walk_target");
    public static final MemoryModuleType<PositionTracker> LOOK_TARGET = new MemoryModuleType<>("look_target");
    public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = new MemoryModuleType<>("attack_target");
    public static final MemoryModuleType<UUID> LIKED_PLAYER = new MemoryModuleType<>("liked_player");

    private final String name;

    private MemoryModuleType(String name) {
        this.name = name;
    }

    /**
     * Gives the bare name here, unlike Minecraft, which gives the type's registry key with its
     * namespace.
     */
    @Override
    public String toString() {
        return name;
    }
}
