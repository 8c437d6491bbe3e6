package com.renronix.allayfolks.entity;

import com.renronix.allayfolks.item.PanFluteNote;
import com.renronix.allayfolks.item.PanFluteSongs;
import com.renronix.allayfolks.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Idle pan flute playing: now and then, while free and with a Player in earshot, the
 * Allay plays a short trill, or sometimes its own song.
 */
final class AllayFluteIdle {
    /** Ticks of the idle trill at which a pipe is blown. */
    static final int[] BLOWS = {15, 23, 46, 51, 56, 66};
    /** Whether each blow is a squeak. */
    private static final boolean[] SQUEAKS = {false, true, false, false, false, true};

    /** Length of the idle trill. */
    static final int IDLE_TICKS = 108;
    /** Length of the Allay's own song. */
    static final int SONG_TICKS = 56;
    /** Ticks before the first chance to play, plus a random part up to as many again. */
    private static final int FIRST = 3600;
    /** Pause after starting to play, plus a random spread. */
    private static final int AGAIN = 7200;
    /**
     * The pause after a play is 7200 to 14399 ticks. It is counted only while not playing, because
     * tick returns early during a play.
     */
    private static final int SPREAD = 7200;
    /** One-in chance per second of playing once the pause is over. */
    private static final int ODDS = 30;
    /** How near a Player must be for the Allay to play. */
    static final double HEARD = 12.0;
    /** Volume of the played notes. */
    static final float VOLUME = 0.3F;
    /** One-in chance that an idle play is the Allay's own song. */
    private static final int OWN_SONG = 3;

    private final AbstractModAllay allay;
    /** Ticks until the Allay may play; -1 until the first pause is set. */
    private int cooldown = -1;
    /** Ticks played so far, or -1 when not playing. */
    private int playing = -1;
    /** Length of the current play. */
    private int length;
    /** Whether the current play is the Allay's own song. */
    private boolean ownSong;

    AllayFluteIdle(AbstractModAllay allay) {
        this.allay = allay;
    }

    /**
     * Whether a play is running; playing is -1 between plays.
     */
    boolean isPlaying() {
        return playing >= 0;
    }

    /**
     * Ticks the current play, or counts down the pause and then now and then starts playing.
     */
    void tick() {
        if (playing >= 0) {
            tickPlaying();
            return;
        }
        if (cooldown < 0) {
            // Set lazily on the first tick, to 3600 to 7199 ticks.
            cooldown = FIRST + allay.getRandom().nextInt(FIRST);
        }
        if (cooldown > 0) {
            cooldown--;
            return;
        }
        // One try a second.
        if (allay.tickCount % 20 == 0 && allay.getRandom().nextInt(ODDS) == 0) {
            // With one try a second at one in 30, a play starts about 30 seconds after the pause
            // ends, on average. The own song is picked one time in 3, only if the Allay has one.
            start(allay.getSong().length > 0 && allay.getRandom().nextInt(OWN_SONG) == 0);
        }
    }

    /**
     * Whether the Allay is free to play and a Player is near enough to hear it.
     */
    boolean canPlay() {
        AbstractModAllay allay = this.allay;
        // A squared speed under 0.0025 means moving less than 0.05 blocks per tick.
        return AllayCuriosity.isFree(allay) && !allay.isBusyWithDeathGuide() && !allay.isThanking() && !allay.hasItemInHand()
                && allay.getJobLoad().isEmpty() && (!allay.hasJob() || allay.isJobPaused()) && !allay.isDeadOrDying()
                && !allay.isPlayingArmAction() && !allay.isHandingOver() && allay.getDeltaMovement().lengthSqr() < 0.0025
                && !allay.isInWater()
                && allay.level().getNearestPlayer(allay, HEARD) != null;
    }

    /** Starts playing now if it can (see {@link #canPlay}) - the idle trill, or its own song. */
    boolean start(boolean ownSong) {
        // The cooldown resets only on a successful start, so failed tries keep retrying each
        // second.
        if (playing >= 0 || !canPlay() || ownSong && allay.getSong().length == 0) {
            return false;
        }
        cooldown = AGAIN + allay.getRandom().nextInt(SPREAD);
        playing = 0;
        this.ownSong = ownSong;
        if (ownSong) {
            length = SONG_TICKS;
            PanFluteSongs.echo(allay, VOLUME);
        } else {
            length = IDLE_TICKS;
            allay.triggerAnim("flute", "flute_idle");
        }
        return true;
    }

    /**
     * One tick of playing: holds still and blows the trill's pipes on their ticks, or stops
     * when the Allay is no longer free to play.
     */
    private void tickPlaying() {
        AbstractModAllay allay = this.allay;
        // Looser than canPlay: a Player walking out of earshot, water, or drifting doesn't stop a
        // play already running.
        if (!AllayCuriosity.isFree(allay) || allay.hasItemInHand() || allay.isDeadOrDying() || allay.isPlayingArmAction()
                || allay.hasJob() && !allay.isJobPaused()) {
            // Interrupted: stop the animation and the song.
            allay.stopTriggeredAnim("flute", null);
            if (ownSong) {
                PanFluteSongs.stopEcho(allay);
            }
            playing = -1;
            return;
        }
        allay.getNavigation().stop();
        // The own song's notes come from PanFluteSongs.echo. Only the trill blows pipes here, and
        // only on the server.
        if (!ownSong && allay.level() instanceof ServerLevel level) {
            for (int i = 0; i < BLOWS.length; i++) {
                // Matched against the tick before the increment, so blows land on ticks 15 to 66
                // of the 108.
                if (BLOWS[i] == playing) {
                    blow(level, SQUEAKS[i]);
                }
            }
        }
        if (++playing >= length) {
            playing = -1;
        }
    }

    /**
     * Blows a random pipe slightly off pitch, or a high squeak; a pipe note also shows a note.
     */
    private void blow(ServerLevel level, boolean squeak) {
        RandomSource random = allay.getRandom();
        // One of five pipes, 0 to 4.
        int pipe = random.nextInt(5);
        float pitch = squeak
                ? 1.85F + random.nextFloat() * 0.15F
                : PanFluteSongs.pitchOf(pipe) * (random.nextBoolean() ? 0.93f : 1.07f) + (random.nextFloat() - 0.5f) * 0.03f;
        level.playSound(null, allay.getX(), allay.getY(), allay.getZ(), ModSounds.PAN_FLUTE_NOTE.get(),
                SoundSource.NEUTRAL, squeak ? VOLUME * 1.2f : VOLUME, pitch);
        if (!squeak) {
            PanFluteNote.fromAllay(level, allay, pipe);
        }
    }

}
