// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.monster;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.Level;

/** A neutral monster: calm until a player stares at it, then angry. */
public class EnderMan extends Monster implements NeutralMob {
    private boolean beingStaredAt;

    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }

    public void setBeingStaredAt() {
        this.beingStaredAt = true;
    }

    @Override
    public boolean isAngry() {
        return beingStaredAt;
    }

    @Override
    @Nullable
    public UUID getPersistentAngerTarget() {
        return null;
    }

    @Override
    public void stopBeingAngry() {
        beingStaredAt = false;
        setTarget(null);
    }
}
