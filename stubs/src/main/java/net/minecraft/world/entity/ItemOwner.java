// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Whoever holds or shows an item: where it is and which way it faces. */
public interface ItemOwner {
    Level level();

    Vec3 position();

    float getVisualRotationYInDegrees();

    @Nullable
    default LivingEntity asLivingEntity() {
        return this instanceof LivingEntity living ? living : null;
    }
}
