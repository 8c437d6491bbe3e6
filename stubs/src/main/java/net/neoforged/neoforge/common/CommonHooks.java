// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Where the game calls into NeoForge's events. */
public class CommonHooks {
    /** A player right-clicks a block: posts the event and gives it back (cancelled or not). */
    public static PlayerInteractEvent.RightClickBlock onRightClickBlock(Player player, InteractionHand hand, BlockPos pos,
            BlockHitResult hitVec) {
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hitVec,
                hitVec.getDirection(), player.level(), player.getItemInHand(hand)));
    }
}
