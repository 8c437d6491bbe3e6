/*
 * Server-side logic for a pan flute that plays five-note songs to call and teach tamed allays. A
 * song is checked against the player's allay roster to find its owner. `ask` previews who would
 * come, `play` calls them and starts the flute cooldown, and `teach` stores a song on a nearby
 * allay. Echo playback is scheduled in the static `ECHOES` list and driven by `onServerTick`,
 * which runs only when an instance of the class is registered on the event bus. The payload
 * records and `registerPayloads` carry the round trip: a client `Song` gets back an `Ask` or an
 * `Answer`, and a later `Call` confirms through `play`.
 */
package com.renronix.allayfolks.item;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.client.FlutePlayerPose;
import com.renronix.allayfolks.client.screen.PanFluteScreen;
import com.renronix.allayfolks.colony.AllayRoster;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.event.AllayCalls;
import com.renronix.allayfolks.registry.ModItems;
import com.renronix.allayfolks.registry.ModSounds;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Pan flute songs: five-note songs that call tamed allays, teaching a song
 * to an allay, the allay playing its song back, and the flute's payloads.
 */
public final class PanFluteSongs {
    /**
     * Number of pipes, so valid notes are 0 to 4; `isSong` and the `Note` handler reject anything
     * outside that range.
     */
    public static final int PIPES = 5;

    /** Notes in a song. */
    public static final int SONG_LENGTH = 5;

    /** Semitone step of each pipe; a step of 12 plays at normal pitch. */
    private static final int[] STEPS = {5, 9, 12, 17, 21};

    /** Ticks from an echo's start until its first note. */
    private static final int ECHO_DELAY = 12;

    /** Ticks between notes. */
    private static final int ECHO_EVERY = 6;

    /** How close the allay must stand to learn a song. */
    static final double TEACH_REACH = 8.0;

    /** One colour per pipe. */
    public static final int[] COLOURS =
            {0xD64444, 0xE89230, 0xE2CC40, 0x5CB254, 0x4E8CDE};

    public static final int ARRIVED_WAIT = 20;

    /** Sound pitch for one pipe; out-of-range notes are clamped. */
    public static float pitchOf(int note) {
        // Clamps the note into 0..4, then turns the step into a pitch as 2^((step-12)/12). For
        // example, note 0 gives step 5 and about 0.667, note 2 gives 1.0, and note 4 gives step 21
        // and about 1.682.
        return (float) Math.pow(2.0, (STEPS[Math.max(0, Math.min(4, note))] - 12) / 12.0);
    }

    /** A song is five notes, each a pipe. */
    public static boolean isSong(int[] notes) {
        // An empty or too-long array fails here, before any note is read.
        if (notes.length != SONG_LENGTH) return false;
        // Each note must be a pipe index from 0 to PIPES-1.
        for (var n : notes) if (n < 0 || n >= PIPES) return false;
        return true;
    }

    /** Whether the player holds a pan flute in either hand. */
    public static boolean isHolding(ServerPlayer player) {
        return player.getMainHandItem().is(ModItems.PAN_FLUTE.get())
                || player.getOffhandItem().is(ModItems.PAN_FLUTE.get());
    }

    /**
     * The player's allay whose roster entry holds this song, or null.
     */
    @Nullable
    public static UUID whoseSong(ServerPlayer player, int[] notes) {
        // The roster is fetched from the server on each call; a player's allays are listed there
        // whether or not they are loaded.
        var roster = AllayRoster.get(player.level().getServer());
        // Returns the first matching entry in roster order, so if two entries held the same song,
        // the later one is never found.
        for (var id : roster.idsOf(player.getUUID())) {
            var info = roster.infoOf(id);
            if (info != null
                    && Arrays.equals(info.getIntArray("Song").orElse(new int[0]), notes)) {
                return id;
            }
        }
        return null;
    }

    /**
     * `ok` marks success, `text` is the message (empty for a silent refusal), `close` tells the
     * screen to shut, and `ask` is set only by a successful `ask`.
     */
    public record Result(boolean ok, Component text, boolean close,
                         @Nullable Ask ask) {
        public Result(boolean ok, Component text, boolean close) {
            this(ok, text, close, null);
        }
    }

    /**
     * Look up the allay a song belongs to without calling it, so the screen
     * can show who would come before the player confirms with `play`.
     */
    public static Result ask(ServerPlayer player, int[] notes) {
        // A malformed song or an empty hand is refused silently, with empty text, and the screen
        // stays open.
        if (!isSong(notes) || !isHolding(player)) {
            return new Result(false, Component.empty(), false);
        }
        // Checks the same cooldown that `play` sets, using a fresh stack of the flute item.
        if (player.getCooldowns().isOnCooldown(
                new ItemStack(ModItems.PAN_FLUTE.get()))) {
            return new Result(false,
                    Component.translatable("message.allayfolks.pan_flute.resting"), false);
        }
        var id = whoseSong(player, notes);
        if (id == null) {
            return new Result(false,
                    Component.translatable("message.allayfolks.pan_flute.no_song"), false);
        }
        // A non-null reason from `AllayCalls.whyNot` stops the preview, and that reason is shown
        // to the player.
        var whyNot = AllayCalls.whyNot(player, id);
        if (whyNot != null) {
            return new Result(false, whyNot, false);
        }
        // `whoseSong` just found a non-null entry for this id, so `info` here is that same entry.
        var info = AllayRoster.get(player.level().getServer()).infoOf(id);
        // A null going-home line becomes an empty component, because the `Ask` codec needs a
        // value.
        var leaving = AllayCalls.goingHome(player, id);
        // The notes are boxed into a list for the codec; a missing "Type" becomes "" and a missing
        // "Look" becomes an empty compound.
        return new Result(true, Component.empty(), false,
                new Ask(java.util.List.of(java.util.Arrays.stream(notes)
                        .boxed().toArray(Integer[]::new)),
                        id, AllayCalls.nameOf(player, info),
                        info.getStringOr("Type", ""), info.getCompoundOrEmpty("Look"),
                        leaving != null ? leaving : Component.empty()));
    }

    /** Call the allay the song belongs to and put the flute on cooldown. */
    public static Result play(ServerPlayer player, int[] notes) {
        // Repeats the song, holding, cooldown and ownership checks of `ask`, because a `Call` can
        // arrive without a prior `Ask`.
        if (!isSong(notes) || !isHolding(player)) {
            return new Result(false, Component.empty(), false);
        }
        if (player.getCooldowns().isOnCooldown(
                new ItemStack(ModItems.PAN_FLUTE.get()))) {
            return new Result(false,
                    Component.translatable("message.allayfolks.pan_flute.resting"), false);
        }
        var id = whoseSong(player, notes);
        if (id == null) {
            return new Result(false,
                    Component.translatable("message.allayfolks.pan_flute.no_song"), false);
        }
        // `AllayCalls.call` runs first, as the argument, and its return value becomes the cooldown
        // length in ticks; success closes the screen.
        player.getCooldowns().addCooldown(
                new ItemStack(ModItems.PAN_FLUTE.get()),
                AllayCalls.call(player, id));
        return new Result(true, Component.empty(), true);
    }

    /**
     * Teach a song to an owned allay standing near the player.
     */
    public static Result teach(ServerPlayer player, AbstractModAllay allay,
                               int[] notes) {
        // Plain teaching, without adding the allay to the songbook.
        return teach(player, allay, notes, false);
    }

    /**
     * `link`: also link the allay in the player's songbook.
     */
    public static Result teach(ServerPlayer player, AbstractModAllay allay,
                               int[] notes, boolean link) {
        // Silent refusal, as in `ask`.
        if (!isSong(notes) || !isHolding(player)) {
            return new Result(false, Component.empty(), false);
        }
        // Refusals about the allay itself close the screen, since picking other notes would not
        // help.
        if (!allay.isTame() || !allay.isOwnedBy(player)) {
            return new Result(false,
                    Component.translatable("message.allayfolks.pan_flute.not_yours"), true);
        }
        // Compares squared distances, so the limit is 64 (8 squared); an allay in another level is
        // always too far.
        if (allay.level() != player.level()
                || allay.distanceToSqr(player) > TEACH_REACH * TEACH_REACH) {
            return new Result(false,
                    Component.translatable("message.allayfolks.pan_flute.too_far",
                            allay.getDisplayName()), true);
        }
        // A song held by another of the player's allays is refused and the holder is named;
        // re-teaching an allay its own song goes ahead.
        var holder = whoseSong(player, notes);
        if (holder != null && !holder.equals(allay.getUUID())) {
            var info = AllayRoster.get(player.level().getServer()).infoOf(holder);
            return new Result(false,
                    Component.translatable("message.allayfolks.pan_flute.taken",
                            AllayCalls.nameOf(player, info)), false);
        }
        // The song is set on the entity before the roster is updated, so later `whoseSong` lookups
        // find it through the roster.
        allay.setSong(notes);
        allay.updateRoster((ServerLevel) allay.level(), "world");
        ActionBar.say(player, allay,
                Component.translatable("speech.allayfolks.song_learned"));
        // Uses the default volume with no hold, so the animation starts at once and the first note
        // follows ECHO_DELAY ticks later.
        echo(allay);  // the allay plays the new song back
        // Teaching has already succeeded; a failed link only adds its reason to the "taught"
        // message instead of replacing it.
        if (link) {
            var whyNot = PanFluteSongbook.link(player, allay);
            if (whyNot != null) {
                return new Result(true,
                        Component.translatable("message.allayfolks.pan_flute.taught",
                                allay.getDisplayName())
                                .append(" ").append(whyNot), true);
            }
            return new Result(true,
                    Component.translatable("message.allayfolks.pan_flute.taught_book",
                            allay.getDisplayName()), true);
        }
        return new Result(true,
                Component.translatable("message.allayfolks.pan_flute.taught",
                        allay.getDisplayName()), true);
    }

    /**
     * One scheduled playback of an allay's song. The level is kept so the tick handler can look
     * the allay up by UUID, and `shown` records whether the flute animation has been triggered.
     */
    private static final class Echo {
        final ServerLevel level;
        final java.util.UUID allay;
        final int[] notes;
        /** Server tick of the first note. */
        final int start;
        final float volume;
        boolean shown;
        Echo(ServerLevel level, java.util.UUID allay, int[] notes, int start, float volume) {
            this.level = level; this.allay = allay; this.notes = notes; this.start = start; this.volume = volume;
        }
    }

    /**
     * Shared between the echo methods and `onServerTick`; entries are removed there through the
     * iterator once the song ends or the allay is gone.
     */
    private static final List<Echo> ECHOES = new ArrayList<>();

    /**
     * Play the allay's song back from the allay itself. Any echo already
     * running for it is stopped first, so two songs don't overlap.
     */
    public static void echo(AbstractModAllay allay) {
        echo(allay, 0.9F);
    }

    /** The same, at the given volume. */
    public static void echo(AbstractModAllay allay, float volume) {
        echo(allay, volume, 0);
    }

    /**
     * With `holdFor` of 10 at server tick 1000, start is 1022: the animation fires at 1010, notes
     * sound at 1022, 1028, 1034, 1040 and 1046, and the entry is dropped at 1052.
     */
    public static void echo(AbstractModAllay allay, float volume, int holdFor) {
        var notes = allay.getSong();
        // An allay with no song, or one on the client side, plays nothing.
        if (notes.length == 0 || !(allay.level() instanceof ServerLevel level)) return;
        // Keeps at most one echo per allay.
        stopEcho(allay);
        // `holdFor`: extra ticks to wait before the song starts.
        var e = new Echo(level, allay.getUUID(), notes,
                level.getServer().getTickCount() + holdFor + ECHO_DELAY, volume);
        ECHOES.add(e);
        // With no hold, the animation starts now, which is already ECHO_DELAY ticks before the
        // first note, as the tick handler would time it.
        if (holdFor <= 0) {
            e.shown = true;
            allay.triggerAnim("flute", "flute_song");
        }
    }

    /** Stop the allay's echo, if any. */
    public static void stopEcho(AbstractModAllay allay) {
        // Removes every entry for this allay's UUID, including one still waiting out its hold.
        ECHOES.removeIf(e -> e.allay.equals(allay.getUUID()));
    }

    /** Whether the allay's song is currently playing. */
    public static boolean isEchoing(AbstractModAllay allay) {
        // True from scheduling until the tick handler drops the entry, including any hold time
        // before the first note.
        return ECHOES.stream().anyMatch(e -> e.allay.equals(allay.getUUID()));
    }

    /**
     * Runs after each server tick and plays at most one note per echo per tick.
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Skips the tick count and iterator when nothing is scheduled.
        if (ECHOES.isEmpty()) return;
        var now = event.getServer().getTickCount();
        var it = ECHOES.iterator();
        while (it.hasNext()) {
            var e = it.next();
            // Negative while waiting; 0 is the first note.
            var age = now - e.start;
            // Start the animation `ECHO_DELAY` ticks before the first note.
            if (!e.shown && age >= -ECHO_DELAY) {
                e.shown = true;
                if (e.level.getEntity(e.allay) instanceof AbstractModAllay a) {
                    a.triggerAnim("flute", "flute_song");
                }
            }
            // Only ages 0, 6, 12 and so on sound a note; the ticks in between just wait.
            if (age < 0 || age % ECHO_EVERY != 0) continue;
            var index = age / ECHO_EVERY;
            var entity = e.level.getEntity(e.allay);
            // An entry is dropped one interval after its last note, or as soon as the allay cannot
            // be found in the stored level.
            if (index >= e.notes.length || entity == null) { it.remove(); continue; }
            // With a null player, the sound goes to everyone nearby.
            e.level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    ModSounds.PAN_FLUTE_NOTE.get(), SoundSource.NEUTRAL,
                    e.volume, pitchOf(e.notes[index]));
            // Pairs the sound with the note's particles at the allay.
            PanFluteNote.fromAllay(e.level, entity, e.notes[index]);
        }
    }

    /**
     * Opens the flute screen, optionally to teach the given allay. The
     * songbook page is sent along.
     */
    public static void open(ServerPlayer player, @Nullable AbstractModAllay teach) {
        // The allay is held before the packet goes out, so it stays put while the screen is open.
        if (teach != null) {
            teach.holdForFlute(player);
        }
        // -1 marks "no allay to teach"; the songbook page is built with `teach`, which may be
        // null.
        PacketDistributor.sendToPlayer(player,
                new Open(teach != null ? teach.getId() : -1,
                        teach != null ? teach.getDisplayName() : Component.empty(),
                        PanFluteSongbook.page(player, teach)));
    }

    // ---- Wire -----------------------------------------------------------

    /** Opens the flute screen: the allay to teach (-1 for none), its name and the songbook page. */
    public record Open(int allay, Component name, CompoundTag book) implements CustomPacketPayload {
        /**
         * Each payload type needs a distinct id so the registrar can route it.
         */
        public static final Type<Open> TYPE = new Type<>(
                AllayFolks.id("pan_flute_open"));
        /**
         * Uses the registry-aware buffer because component serialization needs registry access.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Open> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Open::allay,
                ComponentSerialization.TRUSTED_STREAM_CODEC, Open::name,
                ByteBufCodecs.COMPOUND_TAG, Open::book,
                Open::new);
        @Override public Type<Open> type() { return TYPE; }
    }

    /** One note played on the flute. */
    public record Note(int note) implements CustomPacketPayload {
        public static final Type<Note> TYPE = new Type<>(
                AllayFolks.id("pan_flute_note"));
        /**
         * A single varint; the range is checked by the server handler, not here.
         */
        public static final StreamCodec<ByteBuf, Note> CODEC = ByteBufCodecs.VAR_INT
                .map(Note::new, Note::note);
        @Override public Type<Note> type() { return TYPE; }
    }

    /** A note played by a player, sent to those who can see them. */
    public record NoteSeen(int player, int note) implements CustomPacketPayload {
        public static final Type<NoteSeen> TYPE = new Type<>(
                AllayFolks.id("pan_flute_note_seen"));
        public static final StreamCodec<ByteBuf, NoteSeen> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, NoteSeen::player,
                ByteBufCodecs.VAR_INT, NoteSeen::note,
                NoteSeen::new);
        @Override public Type<NoteSeen> type() { return TYPE; }
    }

    /** A finished song: asked after when `allay` is negative, otherwise taught to that allay. */
    public record Song(int allay, java.util.List<Integer> notes, boolean link)
            implements CustomPacketPayload {
        public static final Type<Song> TYPE = new Type<>(
                AllayFolks.id("pan_flute_song"));
        /**
         * `list(SONG_LENGTH)` caps the decoded list at five entries; shorter lists decode and are
         * then rejected by `isSong`.
         */
        public static final StreamCodec<ByteBuf, Song> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Song::allay,
                ByteBufCodecs.VAR_INT.apply(
                        ByteBufCodecs.list(SONG_LENGTH)), Song::notes,
                ByteBufCodecs.BOOL, Song::link,
                Song::new);
        @Override public Type<Song> type() { return TYPE; }
    }

    /**
     * Link or unlink the `allay` entity in the player's songbook, and send
     * the page back.
     */
    public record Link(int allay, boolean on) implements CustomPacketPayload {
        public static final Type<Link> TYPE = new Type<>(
                AllayFolks.id("pan_flute_link"));
        /**
         * Carries an entity network id, not a UUID, so it works only for an allay loaded in the
         * player's level.
         */
        public static final StreamCodec<ByteBuf, Link> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Link::allay,
                ByteBufCodecs.BOOL, Link::on,
                Link::new);
        @Override public Type<Link> type() { return TYPE; }
    }

    /** Unlink an allay from the player's songbook by UUID. */
    public record Unlink(java.util.UUID id) implements CustomPacketPayload {
        public static final Type<Unlink> TYPE = new Type<>(
                AllayFolks.id("pan_flute_unlink"));
        /**
         * Takes a UUID, so it can unlink an allay that is not loaded.
         */
        public static final StreamCodec<ByteBuf, Unlink> CODEC = UUIDUtil.STREAM_CODEC
                .map(Unlink::new, Unlink::id);
        @Override public Type<Unlink> type() { return TYPE; }
    }

    /**
     * The songbook page and an optional message for the player.
     */
    public record Book(CompoundTag book, Component text) implements CustomPacketPayload {
        public static final Type<Book> TYPE = new Type<>(
                AllayFolks.id("pan_flute_book"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Book> CODEC = StreamCodec.composite(
                ByteBufCodecs.COMPOUND_TAG, Book::book,
                ComponentSerialization.TRUSTED_STREAM_CODEC, Book::text,
                Book::new);
        @Override public Type<Book> type() { return TYPE; }
    }

    /**
     * The allay a song would call: its name, entity type, look and any
     * going-home line, so the screen can show it before the call.
     */
    public record Ask(java.util.List<Integer> notes, java.util.UUID id,
                      Component name, String entity, CompoundTag look,
                      Component leaving)
            implements CustomPacketPayload {
        public static final Type<Ask> TYPE = new Type<>(
                AllayFolks.id("pan_flute_ask"));
        /**
         * The same five-entry cap as `Song`.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Ask> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT.apply(
                        ByteBufCodecs.list(SONG_LENGTH)), Ask::notes,
                UUIDUtil.STREAM_CODEC, Ask::id,
                ComponentSerialization.TRUSTED_STREAM_CODEC, Ask::name,
                ByteBufCodecs.STRING_UTF8, Ask::entity,
                ByteBufCodecs.COMPOUND_TAG, Ask::look,
                ComponentSerialization.TRUSTED_STREAM_CODEC, Ask::leaving,
                Ask::new);
        @Override public Type<Ask> type() { return TYPE; }
    }

    /**
     * The client's confirmation after an `Ask`, handled by `play`.
     */
    public record Call(java.util.List<Integer> notes) implements CustomPacketPayload {
        public static final Type<Call> TYPE = new Type<>(
                AllayFolks.id("pan_flute_call"));
        /**
         * Decodes a list of at most five varints, then wraps it in the record.
         */
        public static final StreamCodec<ByteBuf, Call> CODEC = ByteBufCodecs.VAR_INT
                .apply(ByteBufCodecs.list(SONG_LENGTH))
                .map(Call::new, Call::notes);
        @Override public Type<Call> type() { return TYPE; }
    }

    /**
     * A `Result` without its `ask` part, sent back to the screen.
     */
    public record Answer(boolean ok, Component text, boolean close) implements CustomPacketPayload {
        public static final Type<Answer> TYPE = new Type<>(
                AllayFolks.id("pan_flute_answer"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Answer> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, Answer::ok,
                ComponentSerialization.TRUSTED_STREAM_CODEC, Answer::text,
                ByteBufCodecs.BOOL, Answer::close,
                Answer::new);
        @Override public Type<Answer> type() { return TYPE; }
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Registers every payload under protocol version "1"; each handler moves its work to the
        // main thread with `enqueueWork`.
        var r = event.registrar("1");
        r.playToClient(Open.TYPE, Open.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> PanFluteScreen.open(p)));
        r.playToClient(Ask.TYPE, Ask.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> PanFluteScreen.asked(p)));
        r.playToClient(Book.TYPE, Book.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> PanFluteScreen.booked(p)));
        // An unknown id or a non-allay entity gets no reply. Otherwise the allay is linked
        // (possibly with a reason it failed) or unlinked by UUID, and the refreshed page is sent
        // back.
        r.playToServer(Link.TYPE, Link.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player
                    && player.level().getEntity(p.allay()) instanceof AbstractModAllay a) {
                Component whyNot = null;
                if (p.on()) {
                    whyNot = PanFluteSongbook.link(player, a);
                } else {
                    PanFluteSongbook.unlink(player, a.getUUID());
                }
                PacketDistributor.sendToPlayer(player,
                        new Book(PanFluteSongbook.page(player, a),
                                whyNot != null ? whyNot : Component.empty()));
            }
        }));
        // Unlinks by UUID, then sends the page built with no allay in focus.
        r.playToServer(Unlink.TYPE, Unlink.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                PanFluteSongbook.unlink(player, p.id());
                PacketDistributor.sendToPlayer(player,
                        new Book(PanFluteSongbook.page(player, null), Component.empty()));
            }
        }));
        r.playToClient(Answer.TYPE, Answer.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> PanFluteScreen.answered(p)));
        // The range check comes before `pitchOf`, so bad notes are dropped rather than clamped.
        r.playToServer(Note.TYPE, Note.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)
                    || !isHolding(player) || p.note() < 0 || p.note() >= PIPES) return;
            // Sound and particles use the same pipe through `pitchOf`.
            player.level().playSound(player, player.getX(), player.getEyeY(),
                    player.getZ(), ModSounds.PAN_FLUTE_NOTE.get(), SoundSource.PLAYERS,
                    1.5F, pitchOf(p.note()));
            PanFluteNote.fromFlute(player.level(), player, p.note());
            // Tells watchers and the player themselves which note was played, so clients can pose
            // the player.
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                    new NoteSeen(player.getId(), p.note()));
        }));
        r.playToClient(NoteSeen.TYPE, NoteSeen.CODEC,
                (p, ctx) -> ctx.enqueueWork(() ->
                        FlutePlayerPose.noted(p.player(), p.note())));
        // A negative allay means a preview: a successful `ask` replies with its `Ask` payload and
        // returns, while a failed one falls through to the `Answer`. Otherwise the song is taught.
        r.playToServer(Song.TYPE, Song.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            var notes = p.notes().stream().mapToInt(Integer::intValue).toArray();
            Result out;
            if (p.allay() < 0) {
                out = ask(player, notes);
                if (out.ask != null) {
                    PacketDistributor.sendToPlayer(player, out.ask);
                    return;
                }
            } else if (player.level().getEntity(p.allay()) instanceof AbstractModAllay a) {
                out = teach(player, a, notes, p.link());
            } else {
                // An entity id that does not resolve to an allay is treated like a foreign allay
                // and closes the screen.
                out = new Result(false,
                        Component.translatable("message.allayfolks.pan_flute.not_yours"), true);
            }
            PacketDistributor.sendToPlayer(player,
                    new Answer(out.ok, out.text, out.close));
            // When the screen closes, a non-empty message is repeated on the action bar so it is
            // still seen.
            if (out.close && !out.text.getString().isEmpty()) {
                ActionBar.show(player, out.text);
            }
        }));
        r.playToServer(Call.TYPE, Call.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            var notes = p.notes().stream().mapToInt(Integer::intValue).toArray();
            // The result of `play` is always sent back; on success its `close` flag shuts the
            // screen.
            var out = play(player, notes);
            PacketDistributor.sendToPlayer(player,
                    new Answer(out.ok, out.text, out.close));
        }));
    }
}
