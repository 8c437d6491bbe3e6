// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.animal.wolf;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Anger and head tilt are never set here, so both stay off, unlike Minecraft's wolf.
 */
public class Wolf extends TamableAnimal implements NeutralMob {
    public Wolf(EntityType<? extends Wolf> type, Level level) {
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

    private boolean interested;

    /** Tilting its head at food a player holds. */
    public boolean isInterested() {
        return interested;
    }

    /** What it eats and is bred with: meat. */
    @Override
    public boolean isFood(ItemStack stack) {
        // Minecraft's wolf also eats the other cooked meats.
        return stack.is(Items.BEEF) || stack.is(Items.COOKED_BEEF) || stack.is(Items.CHICKEN)
                || stack.is(Items.PORKCHOP) || stack.is(Items.MUTTON) || stack.is(Items.RABBIT)
                || stack.is(Items.ROTTEN_FLESH);
    }
}
