// Stand-in for Minecraft: only what Allay Folks calls, and the jukebox playing its record.
package net.minecraft.world.level.block.entity;

/**
 * A jukebox's block entity: the one record it holds, played while it is in (the song is not timed:
 * it plays until the record comes out or the jukebox goes).
 */
public class JukeboxBlockEntity extends BlockEntity {
    public static final BlockEntityType<JukeboxBlockEntity> TYPE = new BlockEntityType<>(JukeboxBlockEntity::new);

    private net.minecraft.world.item.ItemStack record = net.minecraft.world.item.ItemStack.EMPTY;
    private final net.minecraft.world.item.JukeboxSongPlayer songPlayer =
            new net.minecraft.world.item.JukeboxSongPlayer(this::setChanged, getBlockPos());

    public JukeboxBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super(TYPE, pos, state);
    }

    /** The jukebox has one slot, 0: a record put in starts playing, taking it out stops the song. */
    public void setItem(int slot, net.minecraft.world.item.ItemStack stack) {
        if (slot == 0) {
            record = stack;
            setChanged();
            if (level == null) return;
            if (!record.isEmpty()) songPlayer.play(level);
            else if (songPlayer.isPlaying()) songPlayer.stop(level, getBlockState());
        }
    }

    public net.minecraft.world.item.JukeboxSongPlayer getSongPlayer() {
        return songPlayer;
    }

    public net.minecraft.world.item.ItemStack getTheItem() {
        return record;
    }

    /** The record comes out on top of the jukebox and the song stops. */
    public void popOutTheItem() {
        net.minecraft.world.item.ItemStack out = record;
        setItem(0, net.minecraft.world.item.ItemStack.EMPTY);
        if (level != null && !out.isEmpty()) net.minecraft.world.level.block.Block.popResource(level, getBlockPos().above(), out);
    }

    /** Each server tick of the jukebox: the song plays on. */
    public void serverTick(net.minecraft.world.level.Level level) {
        songPlayer.tick(level);
    }

    /** A jukebox that goes lets its record out. */
    @Override
    public void preRemoveSideEffects(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        popOutTheItem();
    }
}
