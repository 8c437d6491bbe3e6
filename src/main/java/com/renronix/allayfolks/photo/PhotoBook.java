/*
 * Handles the photo book's network traffic. A client sends ActPayload or RenamePayload, and the
 * server handler runs on the main thread, changes the shared Photos data for that player, then
 * answers with a BookPayload. That reply carries the player's freshly built photo list, newest
 * first, and a short result word such as "copied", "thrown", "renamed", "no_paper" or "gone". The
 * client passes the reply on to PhotoBookScreen.
 */
package com.renronix.allayfolks.photo;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.client.screen.PhotoBookScreen;
import com.renronix.allayfolks.item.PhotoItem;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Network traffic of the photo book: copying, throwing away and renaming photos on the
 * server, and sending the player's photo list to the book screen.
 */
public final class PhotoBook {
    private PhotoBook() {}

    /** One photo, as the screen needs to know it. */
    public record Entry(UUID id, long time, List<String> buildings, String name) {
        /**
         * The codec caps buildings at 16 entries and name at 128 characters. entries() applies the
         * same 16-entry limit, so encoding stays within it.
         */
        static final StreamCodec<ByteBuf, Entry> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Entry::id,
                ByteBufCodecs.VAR_LONG, Entry::time,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(16)), Entry::buildings,
                ByteBufCodecs.stringUtf8(128), Entry::name, Entry::new);
    }

    public record BookPayload(List<Entry> photos, String message) implements CustomPacketPayload {
        public static final Type<BookPayload> TYPE =
                new Type<>(AllayFolks.id("photo_book"));
        /**
         * Up to 512 photos fit in one book payload. The message is the result word, which is empty
         * when the book is only opened.
         */
        static final StreamCodec<ByteBuf, BookPayload> CODEC = StreamCodec.composite(
                Entry.CODEC.apply(ByteBufCodecs.list(512)), BookPayload::photos,
                ByteBufCodecs.STRING_UTF8, BookPayload::message,
                BookPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Copy one out, or throw one away — from the book's pages. */
    public record ActPayload(UUID photo, boolean copy) implements CustomPacketPayload {
        public static final Type<ActPayload> TYPE =
                new Type<>(AllayFolks.id("photo_book_act"));
        static final StreamCodec<ByteBuf, ActPayload> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, ActPayload::photo,
                ByteBufCodecs.BOOL, ActPayload::copy, ActPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Version "1" is the protocol version of these payloads. Both sides must register the same
        // value.
        PayloadRegistrar reg = event.registrar("1");

        // enqueueWork moves the handling onto the main server thread, because it touches the
        // inventory and saved photo data.
        reg.playToServer(ActPayload.TYPE, ActPayload.CODEC, (packet, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // The copy flag picks between copying and throwing away. Either result goes back
                // with a refreshed list.
                String result = packet.copy() ? copy(player, packet.photo())
                        : throwAway(player, packet.photo());
                send(player, result);
            }
        }));
        // Renaming does not check for the book; only ownership decides it.
        reg.playToServer(RenamePayload.TYPE, RenamePayload.CODEC, (packet, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                String result = rename(player, packet.photo(), packet.name());
                // Only the book screen needs a refreshed list.
                if (packet.fromBook()) {
                    send(player, result);
                }
            }
        }));
        // On the client, the screen receives the list on the client thread.
        reg.playToClient(BookPayload.TYPE, BookPayload.CODEC, (packet, ctx) ->
                ctx.enqueueWork(() -> PhotoBookScreen.received(packet)));
    }

    /** Send the photo list to the player with no message. */
    public static void open(ServerPlayer player) { send(player, ""); }

    /** Sends the player's photo list together with a result message. */
    private static void send(ServerPlayer player, String result) {
        // The list is rebuilt on every send, so it reflects the change just made.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new BookPayload(entries(player), result));
    }

    /** This player's photos, newest first. */
    public static List<Entry> entries(ServerPlayer player) {
        List<Photos.Photo> mine = Photos.get(player.level().getServer()).of(player.getUUID());
        List<Entry> out = new ArrayList<>();
        // Walking backwards reverses the stored order. For example, [a, b, c] becomes [c, b, a].
        for (int i = mine.size() - 1; i >= 0; i--) {
            Photos.Photo photo = mine.get(i);
            List<String> buildings = new ArrayList<>();
            // This matches the codec's list(16) limit.
            photo.buildings().stream().limit(16L).forEach(building -> buildings.add(building.toString()));
            out.add(new Entry(photo.id(), photo.time(), buildings, photo.name()));
        }
        return out;
    }

    private static boolean hasBook(ServerPlayer player) {
        return player.getInventory().hasAnyMatching(
                stack -> stack.is(com.renronix.allayfolks.registry.ModItems.PHOTO_BOOK.get()));
    }

    /** "copied", or why not: "no_paper" or "gone". */
    public static String copy(ServerPlayer player, UUID id) {
        Photos.Photo photo = Photos.get(player.level().getServer()).find(id);
        // A missing book, an unknown id or another player's photo all give "gone", so nothing is
        // copied and no paper is taken.
        if (!hasBook(player) || photo == null || !photo.owner().equals(player.getUUID()))
            return "gone";
        // Players with instabuild, as in creative mode, copy for free.
        if (!player.getAbilities().instabuild) {
            if (player.getInventory().countItem(Items.PAPER) <= 0) return "no_paper";
            // Removes a single sheet of paper, with the crafting grid passed in as well.
            player.getInventory().clearOrCountMatchingItems(
                    stack -> stack.is(Items.PAPER), false, 1,
                    player.inventoryMenu.getCraftSlots());
        }
        // The copy is a new item pointing at the same photo id; the stored photo is unchanged.
        ItemStack copy = PhotoItem.of(id);
        // If the inventory is full, the copy is dropped at the player instead of being lost.
        if (!player.getInventory().add(copy)) player.drop(copy, false, Prediction.SERVER_ONLY);
        // A null player means everyone near the position hears the sound, including the taker.
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, SoundSource.PLAYERS, 0.8f, 1.2f);
        return "copied";
    }

    /** Rename one of the player's pictures. */
    public static String rename(ServerPlayer player, UUID id, String name) {
        // A false result from Photos.rename is reported as "gone".
        return Photos.get(player.level().getServer())
                .rename(player.getUUID(), id, name) ? "renamed" : "gone";
    }

    /** Throws away one of the player's own photos; needs the book in the inventory. */
    public static String throwAway(ServerPlayer player, UUID id) {
        // Because && short-circuits, the stored photo is only thrown away while the player holds a
        // book.
        if (hasBook(player)
                && Photos.get(player.level().getServer()).throwAway(player.getUUID(), id)) {
            player.level().playSound(null, player.blockPosition(),
                    SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.8f, 0.8f);
            return "thrown";
        }
        return "gone";
    }

    /**
     * The name is capped at 256 characters here. fromBook decides whether the server sends the
     * list back.
     */
    public record RenamePayload(UUID photo, String name, boolean fromBook) implements CustomPacketPayload {
        public static final Type<RenamePayload> TYPE =
                new Type<>(AllayFolks.id("photo_rename"));
        static final StreamCodec<ByteBuf, RenamePayload> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, RenamePayload::photo,
                ByteBufCodecs.stringUtf8(256), RenamePayload::name,
                ByteBufCodecs.BOOL, RenamePayload::fromBook, RenamePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
