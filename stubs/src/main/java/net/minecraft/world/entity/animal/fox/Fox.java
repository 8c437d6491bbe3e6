// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.animal.fox;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Faceplanted and pouncing stay false here, having no setters; Minecraft's fox sets them when
 * hunting.
 */
public class Fox extends Animal {
    public Fox(EntityType<? extends Fox> type, Level level) {
        super(type, level);
    }

    private boolean sitting;
    private boolean faceplanted;
    private boolean pouncing;

    public boolean isSitting() {
        return sitting;
    }

    public void setSitting(boolean sitting) {
        this.sitting = sitting;
    }

    public boolean isFaceplanted() {
        return faceplanted;
    }

    public boolean isPouncing() {
        return pouncing;
    }

    /** What it eats and is bred with: berries. */
    @Override
    public boolean isFood(ItemStack stack) {
        return stack.is(Items.SWEET_BERRIES) || stack.is(Items.GLOW_BERRIES);
    }
}
