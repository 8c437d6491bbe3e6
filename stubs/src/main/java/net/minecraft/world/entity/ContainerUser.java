// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity;

/** Someone who opens containers: a living entity. */
public interface ContainerUser {
    LivingEntity getLivingEntity();

    default double getContainerInteractionRange() {
        return 4.0;
    }
}
