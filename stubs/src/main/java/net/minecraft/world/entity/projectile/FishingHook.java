// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        super(type, level);
    }

    /** A hook cast by the player from its eyes, with the rod's luck and lure levels; it becomes the player's hook. */
    public FishingHook(net.minecraft.world.entity.player.Player player, Level level, int luck, int lureSpeed) {
        this(net.minecraft.world.entity.EntityTypes.FISHING_BOBBER, level);
        this.luck = luck;
        this.lureSpeed = lureSpeed;
        setOwner(player);
        snapTo(player.getX(), player.getEyeY(), player.getZ(), player.getYRot(), player.getXRot());
        player.fishing = this;
    }

    private int luck;
    private int lureSpeed;

    /** Reels the hook in; returns the damage done to the rod (0 when nothing was caught). */
    public int retrieve(ItemStack rod) {
        discard();
        return 0;
    }
}
