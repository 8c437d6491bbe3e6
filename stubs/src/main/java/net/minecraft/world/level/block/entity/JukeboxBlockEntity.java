// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block.entity;

/** A jukebox's block entity: the one record it holds. */
public class JukeboxBlockEntity extends BlockEntity {
    private net.minecraft.world.item.ItemStack record = net.minecraft.world.item.ItemStack.EMPTY;
    private final net.minecraft.world.item.JukeboxSongPlayer songPlayer =
            new net.minecraft.world.item.JukeboxSongPlayer(this::setChanged, getBlockPos());

    public JukeboxBlockEntity(BlockEntityType<?> type, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state) {
        super(type, pos, state);
    }

    /** The jukebox has one slot, 0. */
    public void setItem(int slot, net.minecraft.world.item.ItemStack stack) {
        if (slot == 0) {
            record = stack;
            setChanged();
        }
    }

    public net.minecraft.world.item.JukeboxSongPlayer getSongPlayer() {
        return songPlayer;
    }

    public net.minecraft.world.item.ItemStack getTheItem() {
        return record;
    }
}
