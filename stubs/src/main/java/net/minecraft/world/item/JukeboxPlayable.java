// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

/** Records that a jukebox plays. */
public class JukeboxPlayable {
    /** Puts one of the stack into an empty jukebox at pos. */
    public static net.minecraft.world.InteractionResult tryInsertIntoJukebox(net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, ItemStack stack, net.minecraft.world.entity.player.Player player) {
        if (level.getBlockEntity(pos) instanceof net.minecraft.world.level.block.entity.JukeboxBlockEntity jukebox
                && jukebox.getTheItem().isEmpty() && !stack.isEmpty()) {
            jukebox.setItem(0, stack.split(1));
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        return net.minecraft.world.InteractionResult.PASS;
    }
}
