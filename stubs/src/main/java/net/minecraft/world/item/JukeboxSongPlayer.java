// Stand-in for Minecraft: only what Allay Folks calls, and the song's play events.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

/**
 * What plays a jukebox's song: starting it, and each second while it plays, tells listeners the
 * jukebox plays; stopping it tells them the music ended.
 */
public class JukeboxSongPlayer {
    /** Ticks between two play events while the song plays. */
    private static final int PLAY_EVENT_TICKS = 20;

    private final Runnable onSongChanged;
    private final BlockPos blockPos;
    private boolean playing;
    private long ticksSinceSongStarted;

    public JukeboxSongPlayer(Runnable onSongChanged, BlockPos blockPos) {
        this.onSongChanged = onSongChanged;
        this.blockPos = blockPos;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void play(LevelAccessor level) {
        playing = true;
        ticksSinceSongStarted = 0;
        level.gameEvent(null, GameEvent.JUKEBOX_PLAY, blockPos);
        onSongChanged.run();
    }

    public void tick(LevelAccessor level) {
        if (playing && ++ticksSinceSongStarted % PLAY_EVENT_TICKS == 0) level.gameEvent(null, GameEvent.JUKEBOX_PLAY, blockPos);
    }

    public void stop(LevelAccessor level, @Nullable BlockState state) {
        playing = false;
        if (level != null) level.gameEvent(null, GameEvent.JUKEBOX_STOP_PLAY, blockPos);
        onSongChanged.run();
    }
}
