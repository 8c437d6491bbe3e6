// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

/** What plays a jukebox's song; stopping it tells listeners the music ended. */
public class JukeboxSongPlayer {
    private final Runnable onSongChanged;
    private final BlockPos blockPos;

    public JukeboxSongPlayer(Runnable onSongChanged, BlockPos blockPos) {
        this.onSongChanged = onSongChanged;
        this.blockPos = blockPos;
    }

    public void stop(LevelAccessor level, @Nullable BlockState state) {
        if (level != null) level.gameEvent(null, GameEvent.JUKEBOX_STOP_PLAY, blockPos);
        onSongChanged.run();
    }
}
