// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/**
 * Keeps tame, sitting and owner state in plain fields, but setTame ignores its second argument,
 * unlike Minecraft, which applies taming side effects when it is true.
 */
public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private boolean tame;
    private boolean orderedToSit;
    private boolean inSittingPose;
    @Nullable
    private EntityReference<LivingEntity> owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /** Tamed by the player, who becomes its owner. */
    public void tame(net.minecraft.world.entity.player.Player player) {
        setTame(true, true);
        setOwnerReference(EntityReference.of(player));
    }

    public boolean isTame() {
        return tame;
    }

    public void setTame(boolean tame, boolean applyTameSideEffects) {
        this.tame = tame;
    }

    @Override
    @Nullable
    public EntityReference<LivingEntity> getOwnerReference() {
        return owner;
    }

    public void setOwnerReference(@Nullable EntityReference<LivingEntity> owner) {
        this.owner = owner;
    }

    public boolean isOrderedToSit() {
        return orderedToSit;
    }

    public void setOrderedToSit(boolean orderedToSit) {
        this.orderedToSit = orderedToSit;
    }

    public boolean isInSittingPose() {
        return inSittingPose;
    }

    public void setInSittingPose(boolean sitting) {
        this.inSittingPose = sitting;
    }
}
