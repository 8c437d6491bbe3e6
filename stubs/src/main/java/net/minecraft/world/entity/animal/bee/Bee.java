// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.animal.bee;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/**
 * Nothing here sets its anger timer, so it never angers; in Minecraft, hurting a bee angers it.
 */
public class Bee extends Animal implements NeutralMob {
    public Bee(EntityType<? extends Bee> type, Level level) {
        super(type, level);
    }

    private int angerTime;
    @Nullable
    private UUID angerTarget;

    @Override
    public boolean isAngry() {
        return angerTime > 0;
    }

    @Override
    @Nullable
    public UUID getPersistentAngerTarget() {
        return angerTarget;
    }

    @Override
    public void stopBeingAngry() {
        angerTime = 0;
        angerTarget = null;
        setTarget(null);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (angerTime > 0 && --angerTime == 0) stopBeingAngry();
    }

    /** What it eats and is bred with: flowers. */
    @Override
    public boolean isFood(net.minecraft.world.item.ItemStack stack) {
        return stack.is(net.minecraft.tags.ItemTags.FLOWERS);
    }
}
