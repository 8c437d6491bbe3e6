// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.animal.sheep;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Sheared state and wool colour, white by default, are plain fields.
 */
public class Sheep extends Animal implements net.minecraft.world.entity.Shearable {
    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    private boolean sheared;

    @Override
    public boolean readyForShearing() {
        return isAlive() && !isSheared() && !isBaby();
    }

    /** Crops the wool: one to three of its colour drop. */
    @Override
    public void shear(net.minecraft.server.level.ServerLevel level, net.minecraft.sounds.SoundSource source,
            net.minecraft.world.item.ItemStack shears) {
        // Ignores source and plays no sound, unlike Minecraft, which plays the shearing sound
        // there.
        setSheared(true);
        int count = 1 + getRandom().nextInt(3);
        for (int i = 0; i < count; i++) {
            spawnAtLocation(level, new net.minecraft.world.item.ItemStack(
                    net.minecraft.world.item.Items.WOOL.pick(getColor()), 1), 1.0F);
        }
    }

    public boolean isSheared() {
        return sheared;
    }

    public void setSheared(boolean sheared) {
        this.sheared = sheared;
    }

    private net.minecraft.world.item.DyeColor color = net.minecraft.world.item.DyeColor.WHITE;

    public net.minecraft.world.item.DyeColor getColor() {
        return color;
    }

    public void setColor(net.minecraft.world.item.DyeColor color) {
        this.color = color;
    }

    /** What it eats and is bred with: wheat. */
    @Override
    public boolean isFood(ItemStack stack) {
        return stack.is(Items.WHEAT);
    }
}
