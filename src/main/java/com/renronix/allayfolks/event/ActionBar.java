package com.renronix.allayfolks.event;

import com.renronix.allayfolks.AllayFolks;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server side keeps one tracked line per player in SHOWING. The public static client fields hold
 * what the client shows.
 */
public class ActionBar {

    /** Default hold for a plain line — ~5s. */
    private static final int DEFAULT_TICKS = 100;
    /** Default hold for a countdown — 30s. */
    public static final int COUNTDOWN_TICKS = 600;
    /** How often the no-box fallback re-sends a plain overlay line. */
    private static final int RESEND_TICKS = 40;

    /**
     * One entry per player UUID. Any new send replaces the earlier line, countdowns included.
     */
    private static final Map<UUID, Showing> SHOWING = new HashMap<>();

    /** The notice currently on screen. Client-only state. */
    @Nullable public static Notice clientNotice;
    /** Client clock instant the current display started. A refresh of the same line keeps it. */
    public static long clientShownAt;

    /** Client clock instant the current notice is dismissed, armed on receipt. */
    public static long clientUntil;

    /** Reading time: READ_BASE_MS + READ_PER_CHAR_MS × length, capped at READ_MOST_MS. */
    private static final long READ_BASE_MS = 2000L;
    private static final long READ_PER_CHAR_MS = 65L;
    private static final long READ_MOST_MS = 15000L;

    /** Plays a sound to this player only, at the player's own position. */
    public static void notifySound(ServerPlayer player, SoundEvent sound, SoundSource category, float volume, float pitch) {
        // The random seed picks the sound variant; the sound is sent only through this player's
        // connection.
        player.connection.send(new ClientboundSoundPacket(
                BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), category,
                player.getX(), player.getY(), player.getZ(),
                volume, pitch, player.getRandom().nextLong()));
    }

    // ── Entry points ──────────────────────────────────────────────────────────

    /** A plain status line. Any earlier line — countdown included — is replaced. */
    public static void show(Player player, Component message) {
        // A shownSeconds of -1 marks a plain line, which the tick handler never re-renders as a
        // countdown.
        send(player, seconds -> message, DEFAULT_TICKS, -1, Anchor.NONE);
    }

    /** A plain status line anchored to an entity. A null entity gives the plain line. */
    public static void show(Player player, Component message, @Nullable Entity about) {
        send(player, seconds -> message, DEFAULT_TICKS, -1, Anchor.of(about));
    }

    /** Same, held for a caller-chosen span. */
    public static void show(Player player, Component message, @Nullable Entity about, int ticks) {
        send(player, seconds -> message, ticks, -1, Anchor.of(about));
    }

    /** A plain status line anchored to a world position rather than an entity. */
    public static void show(Player player, Component message, BlockPos at) {
        send(player, seconds -> message, DEFAULT_TICKS, -1, Anchor.of(at));
    }

    /** A countdown line: `message` maps whole seconds-left to the text. Re-displayed each
     *  time the seconds-left value changes. */
    public static void countdown(Player player, IntFunction<Component> message, int totalTicks, @Nullable Entity about) {
        // The first render uses whole seconds: 600 ticks shows 30.
        send(player, message, totalTicks, secondsLeft(totalTicks), Anchor.of(about));
    }

    // ── Speech — allay speech anchored to the speaker ──────────────────────────

    /** An allay says `speech`, anchored to the allay. */
    public static void say(Player player, Entity allay, Component speech) {
        send(player, seconds -> speech, DEFAULT_TICKS, -1, Anchor.speech(allay));
    }

    /** Same, held for a caller-chosen span. */
    public static void say(Player player, Entity allay, Component speech, int ticks) {
        send(player, seconds -> speech, ticks, -1, Anchor.speech(allay));
    }

    /** Ghost speech anchored to a world position instead of an entity. */
    public static void ghostSay(Player player, Component speech, Vec3 at) {
        // Ghost speech has no entity (-1) and a world spot, with both the speech and ghost flags
        // set.
        send(player, seconds -> speech, DEFAULT_TICKS, -1, new Anchor(-1, Optional.of(at), true, true));
    }

    /** True while a line of yours is still on screen. */
    public static boolean isShowing(Player player) {
        // This tracks the server-side hold only. The client may keep the line up longer for
        // reading time.
        return SHOWING.containsKey(player.getUUID());
    }

    /** A speech countdown — see countdown(). */
    public static void sayCountdown(Player player, Entity allay, IntFunction<Component> speech, int totalTicks) {
        send(player, speech, totalTicks, secondsLeft(totalTicks), Anchor.speech(allay));
    }

    /** Sends the message to chat and shows it as a plain line. */
    public static void tell(Player player, Component message) {
        // Goes to chat and also to the status line.
        player.sendSystemMessage(message);
        show(player, message);
    }

    // ── Impl ──────────────────────────────────────────────────────────────────

    private static void send(Player player, IntFunction<Component> message, int totalTicks, int shownSeconds, Anchor anchor) {
        // Plain lines pass -1, which is clamped to 0 before being handed to the message function.
        Component current = message.apply(Math.max(shownSeconds, 0));
        display(player, current, totalTicks, anchor);
        if (player instanceof ServerPlayer sp) {
            long now = sp.level().getGameTime();
            // Only server players are tracked. lastSent starts at now, so the first fallback
            // resend comes RESEND_TICKS later.
            SHOWING.put(player.getUUID(), new Showing(message, now + totalTicks, now, shownSeconds, anchor));
        }
    }

    private static void display(Player player, Component message, int ticks, Anchor anchor) {
        if (hasBox(player)) {
            // Client has our channel: send the notice payload with its anchor.
            PacketDistributor.sendToPlayer((ServerPlayer) player, new Notice(
                    message, ticks, anchor.entity(), anchor.spot(), anchor.speech(), anchor.ghost()));
        } else {
            // No channel: fall back to the vanilla overlay message.
            player.sendOverlayMessage(message);
        }
    }

    /** True when the player is a connected server player whose client has the Notice channel. */
    private static boolean hasBox(Player player) {
        // Also false for a player with no connection, which then gets the vanilla overlay
        // fallback.
        return player instanceof ServerPlayer sp
                && sp.connection != null && sp.connection.hasChannel(Notice.TYPE);
    }

    private static int secondsLeft(long ticks) {
        // Floors to whole seconds: 39 ticks gives 1 and 19 gives 0.
        return (int) Math.max(0, ticks / 20);
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        Showing shown = SHOWING.get(sp.getUUID());
        if (shown == null) return;
        long now = sp.level().getGameTime();
        // The entry is dropped at the end of its hold. The client dismisses on its own timer.
        if (now >= shown.until()) {
            SHOWING.remove(sp.getUUID());
            return;
        }
        if (shown.shownSeconds() >= 0) {
            // Countdown: resend only when the seconds change.
            int secs = secondsLeft(shown.until() - now);
            if (secs != shown.shownSeconds()) {
                // The new notice carries only the ticks remaining, so the client timer is re-armed
                // to the real end.
                display(sp, shown.message().apply(secs), (int) (shown.until() - now), shown.anchor());
                SHOWING.put(sp.getUUID(), new Showing(shown.message(), shown.until(), now, secs, shown.anchor()));
            }
        } else if (!hasBox(sp) && now - shown.lastSent() >= RESEND_TICKS) {
            // No-box fallback only: re-send so the overlay line stays up for the whole hold.
            sp.sendOverlayMessage(shown.message().apply(0));
            // Updates lastSent so the next fallback resend is RESEND_TICKS after this one.
            SHOWING.put(sp.getUUID(), new Showing(shown.message(), shown.until(), now, -1, shown.anchor()));
        }
    }

    /** Forget a player's line when they log out. */
    @SubscribeEvent
    public void onLogOut(PlayerEvent.PlayerLoggedOutEvent event) {
        SHOWING.remove(event.getEntity().getUUID());
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The channel version string; client and server must register the same one to share the
        // Notice channel.
        event.registrar("1")
                .playToClient(Notice.TYPE, Notice.CODEC, ActionBar::onNotice);
    }

    /** A line the server is showing: message fn, end tick, last send tick, seconds shown (-1 if not a countdown), anchor. */
    private record Showing(IntFunction<Component> message, long until, long lastSent, int shownSeconds, Anchor anchor) {}

    /** Where a Notice's box anchors: an entity id (-1 for none), an optional world spot,
     *  and whether it is speech and ghost speech. */
    private record Anchor(int entity, Optional<Vec3> spot, boolean speech, boolean ghost) {
        static final Anchor NONE = new Anchor(-1, Optional.empty(), false, false);
        static Anchor of(@Nullable Entity entity) {
            return entity == null ? NONE : new Anchor(entity.getId(), Optional.empty(), false, false);
        }
        /** Block center, raised 0.9. */
        static Anchor of(BlockPos pos) {
            // atCenterOf adds 0.5 on each axis, so block (0,64,0) anchors at (0.5, 65.4, 0.5).
            return new Anchor(-1, Optional.of(Vec3.atCenterOf(pos).add(0, 0.9, 0)), false, false);
        }
        /** Entity speech: the speaker by id. */
        static Anchor speech(Entity entity) {
            return new Anchor(entity.getId(), Optional.empty(), true, false);
        }
    }

    public record Notice(Component message, int ticks, int entity, Optional<Vec3> spot, boolean speech, boolean ghost)
            implements CustomPacketPayload {
        public static final Type<Notice> TYPE = new Type<>(AllayFolks.id("notice"));
        private static final StreamCodec<ByteBuf, Vec3> VEC3 = StreamCodec.composite(
                ByteBufCodecs.DOUBLE, Vec3::x,
                ByteBufCodecs.DOUBLE, Vec3::y,
                ByteBufCodecs.DOUBLE, Vec3::z,
                Vec3::new);
        /**
         * Field order here is the wire layout on both sides. The entity uses plain INT because -1
         * marks no entity.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Notice> CODEC = StreamCodec.composite(
                ComponentSerialization.STREAM_CODEC, Notice::message,
                ByteBufCodecs.VAR_INT, Notice::ticks,
                ByteBufCodecs.INT, Notice::entity,
                ByteBufCodecs.optional(VEC3), Notice::spot,
                ByteBufCodecs.BOOL, Notice::speech,
                ByteBufCodecs.BOOL, Notice::ghost,
                Notice::new);

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client receipt: arm the dismiss timer from the client clock. */
    private static void onNotice(Notice payload, IPayloadContext context) {
        // Runs on the client main thread, which is the only writer of the client statics.
        context.enqueueWork(() -> {
            long now = Util.getMillis();
            // A line counts as a refresh only if the current notice has not yet expired and its
            // text matches ignoring digits.
            boolean sameLine = clientNotice != null && now < clientUntil
                    && sameKind(clientNotice.message(), payload.message());
            // A refresh of the same line keeps its start; a changed line starts fresh.
            if (!sameLine) clientShownAt = now;
            // Ticks convert at 50 ms each: 100 ticks is 5000 ms. A fresh 40-character line reads
            // 2000 + 65 × 40 = 4600 ms, so it holds 5000 ms.
            clientNotice = payload;
            // A fresh line gets at least its reading time; a refresh holds only for its ticks.
            clientUntil = now + (sameLine
                    ? payload.ticks() * 50L
                    : Math.max(payload.ticks() * 50L, readingMillis(payload.message())));
        });
    }

    /** The client-clock reading window for a line (ms). */
    public static long readingMillisFor(Component message) {
        return readingMillis(message);
    }

    static long readingMillis(Component message) {
        // Capped at 15s. A 200-character line would need 2000 + 13000 = 15000 ms and hits the cap
        // exactly.
        return Math.min(READ_MOST_MS,
                READ_BASE_MS + READ_PER_CHAR_MS * message.getString().length());
    }

    /** Same line ignoring digits: the same line counting down. */
    private static boolean sameKind(Component a, Component b) {
        // Digits are stripped, so "5s left" and "4s left" match, as do any two lines that differ
        // only in digits.
        return a.getString().replaceAll("[0-9]", "").equals(b.getString().replaceAll("[0-9]", ""));
    }
}
