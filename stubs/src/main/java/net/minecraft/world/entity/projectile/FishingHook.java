// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        super(type, level);
    }

    /** Reels the hook in; returns the damage done to the rod (0 when nothing was caught). */
    public int retrieve(ItemStack rod) {
        discard();
        return 0;
    }
}
