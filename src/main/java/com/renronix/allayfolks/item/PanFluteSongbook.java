package com.renronix.allayfolks.item;

import com.renronix.allayfolks.colony.AllayRoster;
import com.renronix.allayfolks.entity.AbstractModAllay;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The pan-flute's songbook, server side: the allays a player has linked,
 * stored as a player attachment that is kept on death. Its size comes from
 * the flute in hand ({@link PanFluteItem#songSlots}).
 */
public final class PanFluteSongbook {

    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "allayfolks");

    /**
     * The tag is saved under the field "value"; changing that key loses saved songbooks.
     */
    private static final DeferredHolder<AttachmentType<?>, AttachmentType<CompoundTag>> DATA =
            ATTACHMENT_TYPES.register("songbook", () -> AttachmentType
                    .builder(() -> new CompoundTag())
                    .serialize(CompoundTag.CODEC.fieldOf("value"))
                    .copyOnDeath()
                    .build());

    private PanFluteSongbook() {}

    /** Slots of the pan-flute in hand, main hand first; a basic flute's
     *  slots when none is held. */
    public static int slots(Player player) {
        // If both hands hold a flute, the main hand's slot count wins.
        for (ItemStack stack : new ItemStack[] {player.getMainHandItem(), player.getOffhandItem()}) {
            if (stack.getItem() instanceof PanFluteItem flute) return flute.songSlots();
        }
        return PanFluteItem.BASIC_SLOTS;
    }

    /**
     * The linked allays in order, dropping malformed and duplicate entries and
     * allays the roster doesn't know or that this player doesn't own. The
     * stored list is rewritten when anything was dropped.
     */
    public static List<UUID> linked(ServerPlayer player) {
        // A player with no stored list reads as having an empty one.
        ListTag list = player.getData(DATA).getListOrEmpty("Allays");
        AllayRoster roster = AllayRoster.get(player.level().getServer());
        List<UUID> live = new ArrayList<>();
        ListTag rebuilt = new ListTag();
        for (Tag entry : list) {
            UUID id = loadUUID(entry);
            // Drops entries that aren't four-int ids, repeats of an earlier entry, allays the
            // roster doesn't know, and allays whose roster owner isn't this player, including
            // those with no owner.
            if (id == null || live.contains(id) || roster.infoOf(id) == null
                    || !player.getUUID().equals(roster.ownerOf(id))) continue;
            live.add(id);
            rebuilt.add(new IntArrayTag(UUIDUtil.uuidToIntArray(id)));
        }
        // Entries are only ever left out, never added, so a size change means something was
        // dropped.
        if (rebuilt.size() != list.size()) player.getData(DATA).put("Allays", rebuilt);
        return live;
    }

    public static boolean isLinked(ServerPlayer player, UUID allay) {
        // This runs the full clean-up and may rewrite the stored list.
        return linked(player).contains(allay);
    }

    /**
     * Links an owned allay within 8 blocks that has a song. Null on success or
     * when already linked, otherwise the reason it failed.
     */
    @Nullable
    public static Component link(ServerPlayer player, AbstractModAllay allay) {
        if (!(allay.isTame() && allay.isOwnedBy(player))) {
            return Component.translatable("message.allayfolks.pan_flute.not_yours");
        }
        // 64 is 8 squared. An allay in another level is always too far.
        if (allay.level() != player.level() || allay.distanceToSqr(player) > 64) {
            return Component.translatable("message.allayfolks.pan_flute.book_too_far", allay.getDisplayName());
        }
        if (allay.getSong().length == 0) {
            return Component.translatable("message.allayfolks.pan_flute.book_no_song", allay.getDisplayName());
        }
        // Reading linked() first clears stale entries, so they free their slots before the full
        // check.
        List<UUID> now = linked(player);
        if (now.contains(allay.getUUID())) return null;
        // Uses >= because the list can hold more than the current slots, for example after
        // switching to a flute with fewer. Existing links are kept, but no new ones are added.
        if (now.size() >= slots(player)) {
            return Component.translatable("message.allayfolks.pan_flute.book_full");
        }
        // Read again because linked() may have just replaced the stored list. The new id goes at
        // the end, keeping the order.
        ListTag list = player.getData(DATA).getListOrEmpty("Allays");
        list.add(new IntArrayTag(UUIDUtil.uuidToIntArray(allay.getUUID())));
        player.getData(DATA).put("Allays", list);
        return null;
    }

    public static void unlink(ServerPlayer player, UUID allay) {
        ListTag list = player.getData(DATA).getListOrEmpty("Allays");
        // Removes every matching entry, duplicates included.
        list.removeIf(tag -> allay.equals(loadUUID(tag)));
        player.getData(DATA).put("Allays", list);
    }

    /**
     * The songbook page as NBT: slot count, used count and one entry per
     * linked allay (up to the slot count) with its id, name, type, look and
     * song from the roster.
     * @param teach the allay the page is opened for, or null
     */
    public static CompoundTag page(ServerPlayer player, @Nullable AbstractModAllay teach) {
        CompoundTag page = new CompoundTag();
        int slots = slots(player);
        List<UUID> linked = linked(player);
        page.putInt("Slots", slots);
        page.putInt("Used", linked.size());
        AllayRoster roster = AllayRoster.get(player.level().getServer());
        ListTag entries = new ListTag();
        // Entries stop at the slot count while Used reports the full list, so Used can exceed
        // Slots.
        for (int i = 0; i < linked.size() && i < slots; i++) {
            // Not null here, because linked() has just dropped allays the roster doesn't know.
            CompoundTag info = roster.infoOf(linked.get(i));
            CompoundTag entry = new CompoundTag();
            entry.store("Id", UUIDUtil.CODEC, linked.get(i));
            // Fields missing from the roster become empty values.
            entry.putString("Name", info.getStringOr("Name", ""));
            entry.putString("Type", info.getStringOr("Type", ""));
            entry.put("Look", info.getCompoundOrEmpty("Look"));
            entry.putIntArray("Song", info.getIntArray("Song").orElse(new int[0]));
            entries.add(entry);
        }
        page.put("Entries", entries);
        if (teach != null) {
            page.putBoolean("Linked", linked.contains(teach.getUUID()));
            // The teaching allay's own song is sent even when it is empty; HasSong tells the two
            // cases apart.
            page.putBoolean("HasSong", teach.getSong().length > 0);
            page.putIntArray("Song", teach.getSong());
        }
        return page;
    }

    /** Null, never a crash, on a tag that isn't a well-formed id. */
    @Nullable
    private static UUID loadUUID(Tag tag) {
        // A UUID is 128 bits, stored as exactly four ints.
        return tag instanceof IntArrayTag ints && ints.getAsIntArray().length == 4
                ? UUIDUtil.uuidFromIntArray(ints.getAsIntArray()) : null;
    }
}
