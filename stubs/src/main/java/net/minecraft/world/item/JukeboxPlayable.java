// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

/** Records that a jukebox plays: the music discs (the {@code c:music_discs} item tag). */
public class JukeboxPlayable {
    private static final net.minecraft.tags.TagKey<Item> MUSIC_DISCS =
            net.minecraft.tags.ItemTags.create(net.minecraft.resources.Identifier.fromNamespaceAndPath("c", "music_discs"));

    /** Puts one of the stack, when it is a music disc, into an empty jukebox at pos. */
    public static net.minecraft.world.InteractionResult tryInsertIntoJukebox(net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, ItemStack stack, net.minecraft.world.entity.player.Player player) {
        if (level.getBlockEntity(pos) instanceof net.minecraft.world.level.block.entity.JukeboxBlockEntity jukebox
                && jukebox.getTheItem().isEmpty() && stack.is(MUSIC_DISCS)) {
            jukebox.setItem(0, stack.split(1));
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        return net.minecraft.world.InteractionResult.PASS;
    }
}
