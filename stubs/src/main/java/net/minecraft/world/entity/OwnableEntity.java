// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;

/**
 * Finds its owner by resolving the owner reference in its level.
 */
public interface OwnableEntity {
    @Nullable
    EntityReference<LivingEntity> getOwnerReference();

    Level level();

    @Nullable
    default LivingEntity getOwner() {
        EntityReference<LivingEntity> ref = getOwnerReference();
        return ref == null ? null : ref.getEntity(level(), LivingEntity.class);
    }
}
