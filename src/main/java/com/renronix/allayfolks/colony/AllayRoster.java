package com.renronix.allayfolks.colony;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.event.CompanionRescue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side register of owned Allay Folks, whether they are loaded or not. It keeps what the
 * book needs (owner, name, variant, job, home, health, status), a per-allay event log and an
 * optional backup copy.
 */
public final class AllayRoster extends SavedData {
    private static final String NAME = "allayfolks_roster";
    /** Newest allay-event messages kept per allay; older lines fall off the end of the list. */
    public static final int MAX_MESSAGES = 20;

    /** How and where an allay currently is, as logged in the roster's "Place" field. */
    public static final String PLACE_WORLD = "world";
    public static final String PLACE_JAR = "jar";
    public static final String PLACE_INSIDE = "inside";
    public static final String PLACE_AWAY = "away";
    /** Place of a record whose allay is gone; such records are dropped on load. */
    private static final String PLACE_DEAD = "dead";

    /** One Allay Folk's roster record. */
    private static final class Entry {
        /** Owner UUID. */
        java.util.UUID owner;
        /** Name, variant, type, look, job, status, place, position, home, work chest and health. */
        CompoundTag info = new CompoundTag();
        /** The last {@value MAX_MESSAGES} allay-event lines, newest first, as {Time, Text}. */
        ListTag messages = new ListTag();
        /** Saved copy of this Allay Folk, if any. */
        @Nullable CompoundTag backup;
        /** Marked as favourite by the owner. */
        boolean favourite;
        /** Settings sent by the owner while the allay was not loaded; one compound per job tag. */
        @Nullable CompoundTag sentSettings;
    }

    /** Roster records by allay UUID. */
    private final Map<java.util.UUID, Entry> entries = new HashMap<>();
    /** UUIDs of replaced or gone allays, mapped to whether they leave their items when they turn up. */
    private final Map<java.util.UUID, Boolean> replaced = new HashMap<>();

    public static AllayRoster get(MinecraftServer server) {
        // Kept in the overworld's data storage, so one roster covers allays in every dimension.
        return server.overworld().getDataStorage()
                .computeIfAbsent(SavedTags.type(NAME, AllayRoster::new, AllayRoster::load,
                        AllayRoster::save));
    }

    /**
     * Older records may hold the job as a translated phrase wrapping the job word. Keep only the
     * bare job key when one can be found among the phrase's arguments; otherwise drop the job.
     */
    public static void fixOldJob(CompoundTag info, HolderLookup.Provider registries) {
        if (!info.contains("Job")) return;
        try {
            Component name = ComponentJson.fromJson(info.getStringOr("Job", ""), registries);
            // The job stays unchanged when it is not a translated phrase or is already a bare job
            // key.
            if (name == null || !(name.getContents() instanceof TranslatableContents job)
                    || job.getKey().startsWith("job.allayfolks.")) return;
            // Look among the phrase's arguments for the one that is a job.
            for (Object arg : job.getArgs()) {
                if (!(arg instanceof Component component)) continue;
                if ((component.getContents() instanceof TranslatableContents inner)
                        && inner.getKey().startsWith("job.allayfolks.")) {
                    // Only the job key is kept, and the phrase's other arguments are dropped.
                    info.putString("Job", ComponentJson.toJson(
                            Component.translatable(inner.getKey()), registries));
                    return;
                }
            }
            info.remove("Job"); // a translated phrase with no job in it
        } catch (Exception e) {
            info.remove("Job");
        }
    }

    public static AllayRoster load(CompoundTag tag, HolderLookup.Provider registries) {
        AllayRoster roster = new AllayRoster();
        for (Tag t : tag.getListOrEmpty("Allays")) {
            CompoundTag c = (CompoundTag) t;
            // Records without both UUIDs are skipped, so the orElse(null) reads below never store
            // a null key or owner. Other methods call entry.owner.equals without a null check.
            if (c.read("Id", UUIDUtil.CODEC).isEmpty()
                    || c.read("Owner", UUIDUtil.CODEC).isEmpty()) continue;
            // Dead records are not kept.
            if (PLACE_DEAD.equals(c.getCompoundOrEmpty("Info").getStringOr("Place", ""))) continue;
            Entry e = new Entry();
            e.owner = c.read("Owner", UUIDUtil.CODEC).orElse(null);
            e.info = c.getCompoundOrEmpty("Info");
            // Old job formats are rewritten on every load, and the fixed form is what gets saved
            // next.
            fixOldJob(e.info, registries);
            e.messages = c.getListOrEmpty("Messages");
            // An absent Backup reads as null, which backupOf reports as no backup.
            e.backup = c.getCompound("Backup").orElse(null);
            e.favourite = c.getBooleanOr("Favourite", false);
            e.sentSettings = c.getCompound("SentSettings").orElse(null);
            roster.entries.put(c.read("Id", UUIDUtil.CODEC).orElse(null), e);
        }
        for (Tag t : tag.getListOrEmpty("Replaced")) {
            CompoundTag c = (CompoundTag) t;
            roster.replaced.put(c.read("Id", UUIDUtil.CODEC).orElse(null),
                    c.getBooleanOr("LeavesItems", false));
        }
        return roster;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        entries.forEach((id, e) -> {
            CompoundTag c = new CompoundTag();
            c.store("Id", UUIDUtil.CODEC, id);
            c.store("Owner", UUIDUtil.CODEC, e.owner);
            c.put("Info", e.info);
            c.put("Messages", e.messages);
            if (e.backup != null) c.put("Backup", e.backup);
            // Only true values are stored; an absent field reads as false.
            if (e.favourite) c.putBoolean("Favourite", true);
            if (e.sentSettings != null) c.put("SentSettings", e.sentSettings);
            list.add(c);
        });
        tag.put("Allays", list);
        ListTag gone = new ListTag();
        replaced.forEach((id, leavesItems) -> {
            CompoundTag c = new CompoundTag();
            c.store("Id", UUIDUtil.CODEC, id);
            c.putBoolean("LeavesItems", leavesItems);
            gone.add(c);
        });
        tag.put("Replaced", gone);
        return tag;
    }

    /** Refresh an Allay Folk's record from its current state. */
    public void update(AbstractModAllay allay, String place) {
        // A replaced allay's record is not refreshed.
        if (replaced.containsKey(allay.getUUID())) return;
        java.util.UUID owner = allay.getOwnerId();
        // An allay with no owner loses its record, and its former owner's count is refreshed.
        if (owner == null) { remove(allay); return; }
        Entry existing = entries.get(allay.getUUID());
        // The previous owner is read before it is overwritten so that an owner change can be
        // detected. A new record has none, so only the new owner is told.
        java.util.UUID before = existing == null ? null : existing.owner;
        Entry e = existing;
        if (e == null) {
            e = new Entry();
            entries.put(allay.getUUID(), e);
        }
        e.owner = owner;
        e.info = info(allay, place);
        // The record is marked dirty on every update, even when nothing in it changed.
        setDirty();
        // When the owner changes, send the new count to both the old and the new owner.
        if (!owner.equals(before)) {
            if (before != null) sendCount(allay.level().getServer(), before);
            sendCount(allay.level().getServer(), owner);
        }
    }

    /** Store the backup copy; null clears it. */
    public void setBackup(java.util.UUID id, CompoundTag allay) {
        Entry entry = entries.get(id);
        if (entry == null) return;
        entry.backup = allay;
        setDirty();
    }

    /** Current backup copy, or null when the roster has none. */
    @Nullable
    public CompoundTag backupOf(java.util.UUID id) {
        Entry entry = entries.get(id);
        return entry == null ? null : entry.backup;
    }

    /**
     * Queue job settings under their job tag for the allay to take later, and merge them into the
     * backup copy if there is one.
     */
    public void sendSettings(java.util.UUID id, String jobTag, CompoundTag settings) {
        Entry entry = entries.get(id);
        if (entry == null) return;
        if (entry.sentSettings == null) entry.sentSettings = new CompoundTag();
        // A copy is queued, so later changes to the caller's tag do not reach it. A second send
        // for the same job tag replaces the first.
        entry.sentSettings.put(jobTag, settings.copy());
        if (entry.backup != null) {
            CompoundTag job = entry.backup.getCompoundOrEmpty(jobTag);
            // The backup's job compound is merged key by key: keys in the settings overwrite, and
            // other keys already there stay.
            for (String key : settings.keySet()) job.put(key, settings.get(key).copy());
            entry.backup.put(jobTag, job);
        }
        setDirty();
    }

    /** Returns and clears the pending job settings, or null when there are none. */
    @Nullable
    public CompoundTag takeSentSettings(java.util.UUID id) {
        Entry entry = entries.get(id);
        if (entry == null || entry.sentSettings == null) return null;
        CompoundTag sent = entry.sentSettings;
        // Taking clears the queue, so a second call returns null until settings are sent again.
        entry.sentSettings = null;
        setDirty();
        return sent;
    }

    /** Drop the backup copy. */
    public void clearBackup(java.util.UUID id) {
        // An unknown UUID is left as it is, because setBackup returns early.
        setBackup(id, null);
    }

    /** Drop the whole record and update the owner's count. */
    public void forget(MinecraftServer server, java.util.UUID id) {
        // The record is removed before the count is sent, so the owner's new count excludes it.
        Entry removed = entries.remove(id);
        if (removed == null) return;
        setDirty();
        sendCount(server, removed.owner);
    }

    /** Only the owner may change the favourite mark; returns false for anyone else or an unknown id. */
    public boolean setFavourite(java.util.UUID owner, java.util.UUID id, boolean favourite) {
        Entry entry = entries.get(id);
        if (entry == null || !entry.owner.equals(owner)) return false;
        // Dirty only on a real change; the owner still gets true when the mark was already set
        // that way.
        if (entry.favourite != favourite) {
            entry.favourite = favourite;
            setDirty();
        }
        return true;
    }

    public boolean isFavourite(java.util.UUID id) {
        Entry entry = entries.get(id);
        return entry != null && entry.favourite;
    }

    @Nullable
    public java.util.UUID ownerOf(java.util.UUID id) {
        Entry entry = entries.get(id);
        return entry == null ? null : entry.owner;
    }

    /** Move the lost allay's record to its replacement and remember the lost UUID. */
    public void replace(java.util.UUID lost, AbstractModAllay allay, boolean leavesItems) {
        // The record moves under the new UUID and replaces any record already there. The lost UUID
        // is remembered even when it had no record, so later update() calls for it are ignored.
        Entry entry = entries.remove(lost);
        if (entry != null) entries.put(allay.getUUID(), entry);
        replaced.put(lost, leavesItems);
        setDirty();
    }

    /** Remember a UUID whose allay leaves, with what it carries, once it turns up. */
    public void markGone(java.util.UUID id) {
        replaced.put(id, false);
        setDirty();
    }

    public boolean isReplaced(java.util.UUID id) {
        return replaced.containsKey(id);
    }

    public boolean endReplaced(java.util.UUID id) {
        setDirty();
        // True only when the UUID was replaced with LeavesItems set. It is false for an unknown
        // UUID or a false flag, and the mark is gone afterwards either way.
        return Boolean.TRUE.equals(replaced.remove(id));
    }

    /** Record the start, return time and area of an away trip. */
    public void markAway(java.util.UUID id, long start, long back, int[] area) {
        Entry entry = entries.get(id);
        if (entry == null) return;
        // update() replaces info with a fresh snapshot, so Start, Back and Area last only until
        // the next update of this allay.
        entry.info.putLong("Start", start);
        entry.info.putLong("Back", back);
        entry.info.putIntArray("Area", area);
        setDirty();
    }

    public void remove(AbstractModAllay allay) {
        Entry removed = entries.remove(allay.getUUID());
        if (removed == null) return;
        setDirty();
        sendCount(allay.level().getServer(), removed.owner);
    }

    public boolean has(java.util.UUID id) {
        return entries.containsKey(id);
    }

    /**
     * Log an allay event: the message as component JSON, stamped with the overworld game time.
     */
    public void log(AbstractModAllay allay, net.minecraft.network.chat.Component message) {
        Entry entry = entries.get(allay.getUUID());
        // Nothing is logged without a server, because the time stamp comes from the overworld.
        if (entry == null || allay.level().getServer() == null) return;
        String text = ComponentJson.toJson(message, allay.registryAccess());
        // An identical older line is removed so the new one takes its place on top.
        for (int i = 0; i < entry.messages.size(); i++) {
            if (entry.messages.getCompoundOrEmpty(i).getStringOr("Text", "").equals(text)) {
                entry.messages.remove(i);
                break;
            }
        }
        // Newest first.
        CompoundTag line = new CompoundTag();
        line.putLong("Time", allay.level().getServer().overworld().getGameTime());
        line.putString("Text", text);
        entry.messages.add(0, line);
        // This is a loop rather than a single removal because load does not trim, so a longer
        // saved list is cut down to MAX_MESSAGES on its next log.
        while (entry.messages.size() > MAX_MESSAGES) {
            entry.messages.remove(entry.messages.size() - 1);
        }
        setDirty();
    }

    /** Newest logged line, or an empty string, for tests. */
    public String lastMessageForTests(java.util.UUID allay) {
        Entry entry = entries.get(allay);
        return entry == null || entry.messages.isEmpty() ? ""
                : entry.messages.getCompoundOrEmpty(0).getStringOr("Text", "");
    }

    /** Variants among the owner's Allay Folks. */
    public Set<String> kindsOf(java.util.UUID owner) {
        Set<String> kinds = new HashSet<>();
        for (Entry entry : entries.values()) {
            // A record without a Variant adds the empty string to the set.
            if (entry.owner.equals(owner)) kinds.add(entry.info.getStringOr("Variant", ""));
        }
        return kinds;
    }

    /** UUIDs of the owner's Allay Folks. */
    public List<java.util.UUID> idsOf(java.util.UUID owner) {
        List<java.util.UUID> ids = new ArrayList<>();
        entries.forEach((id, entry) -> {
            if (entry.owner.equals(owner)) ids.add(id);
        });
        return ids;
    }

    public int count(java.util.UUID owner) {
        int n = 0;
        for (Entry entry : entries.values()) if (entry.owner.equals(owner)) n++;
        return n;
    }

    public @Nullable CompoundTag infoOf(java.util.UUID id) {
        Entry entry = entries.get(id);
        return entry == null ? null : entry.info;
    }

    /**
     * Everything the book shows an owner: their Allay Folk, each with its event log. Records of
     * other owners are left out.
     */
    public ListTag listFor(java.util.UUID owner) {
        ListTag list = new ListTag();
        entries.forEach((id, e) -> {
            if (!e.owner.equals(owner)) return;
            // Copies are sent, so the packet does not share tags with the live record.
            CompoundTag c = e.info.copy();
            c.store("Id", UUIDUtil.CODEC, id);
            c.put("Messages", e.messages.copy());
            // Only whether a backup exists is sent, not the backup itself.
            c.putBoolean("HasSave", e.backup != null);
            c.putBoolean("Favourite", e.favourite);
            list.add(c);
        });
        return list;
    }

    /**
     * Where each of the given Allay Folks of the player is right now, built fresh on each call.
     */
    public CompoundTag places(ServerPlayer player, List<java.util.UUID> ids) {
        ListTag list = new ListTag();
        for (java.util.UUID id : ids) {
            Entry entry = entries.get(id);
            // UUIDs of other owners' allays are skipped, so a player gets places only for their
            // own.
            if (entry == null || !entry.owner.equals(player.getUUID())) continue;
            CompoundTag c = entry.info.copy();
            c.store("Id", UUIDUtil.CODEC, id);
            boolean seen = false;
            // Every level is searched, and a live match overwrites Dimension with the level it was
            // found in. The Precise fields exist only for a loaded allay.
            for (ServerLevel level : player.level().getServer().getAllLevels()) {
                if (level.getEntity(id) instanceof AbstractModAllay here && here.isAlive()) {
                    seen = true;
                    // Exact position of the loaded allay.
                    c.putString("Dimension", level.dimension().identifier().toString());
                    c.putDouble("PreciseX", here.getX());
                    c.putDouble("PreciseY", here.getY());
                    c.putDouble("PreciseZ", here.getZ());
                }
            }
            // Not found although its last known spot is loaded: mark it missing.
            if (!seen && PLACE_WORLD.equals(c.getStringOr("Place", ""))) {
                for (ServerLevel level : player.level().getServer().getAllLevels()) {
                    if (level.dimension().identifier().toString()
                            .equals(c.getStringOr("Dimension", ""))
                            && CompanionRescue.isLoaded(level, new BlockPos(
                            c.getIntOr("X", 0), c.getIntOr("Y", 0), c.getIntOr("Z", 0))))
                        c.putBoolean("Missing", true);
                }
            }
            list.add(c);
        }
        CompoundTag out = new CompoundTag();
        out.put("Allays", list);
        return out;
    }

    /** Snapshot of an Allay Folk's current state for its roster record. */
    private static CompoundTag info(AbstractModAllay allay, String place) {
        HolderLookup.Provider registries = allay.registryAccess();
        CompoundTag c = new CompoundTag();
        c.putString("Name", ComponentJson.toJson(allay.getDisplayName(), registries));
        c.putString("Variant", allay.getVariantId());
        c.putString("Type", BuiltInRegistries.ENTITY_TYPE.getKey(allay.getType()).toString());
        c.put("Look", allay.saveLook(registries));
        net.minecraft.network.chat.Component job = allay.rosterJob();
        if (job != null) c.putString("Job", ComponentJson.toJson(job, registries));
        AbstractModAllay.RosterStatus status = allay.rosterStatus();
        c.putString("Status", ComponentJson.toJson(status.text(), registries));
        c.putBoolean("Trouble", status.trouble());
        c.putString("StatusHint", ComponentJson.toJson(status.hint(), registries));
        c.putString("Place", place);
        c.putString("Dimension", allay.level().dimension().identifier().toString());
        // Song is left out when it is empty.
        if (allay.getSong().length > 0) {
            c.putIntArray("Song", allay.getSong());
        }
        c.putInt("X", allay.getBlockX());
        c.putInt("Y", allay.getBlockY());
        c.putInt("Z", allay.getBlockZ());
        BlockPos home = allay.getHomePos();
        if (home != null) {
            c.putIntArray("Home", new int[]{home.getX(), home.getY(), home.getZ()});
            c.putString("HomeDimension", allay.getHomeDimension().identifier().toString());
            // Home marker kinds are written only when there is a home.
            putKind(c, "Home", allay.getHomeItem());
        }
        BlockPos chest = allay.getWorkChest();
        if (chest != null) {
            c.putIntArray("WorkChest", new int[]{chest.getX(), chest.getY(), chest.getZ()});
            // The work chest is in the home's dimension, or the allay's own when it has no home.
            c.putString("WorkChestDimension", (home != null
                    ? allay.getHomeDimension() : allay.level().dimension())
                    .identifier().toString());
            putKind(c, "WorkChest", allay.getWorkChestItem());
        }
        c.putBoolean("Spots", true);
        c.putFloat("Health", allay.getHealth());
        c.putFloat("MaxHealth", allay.getMaxHealth());
        // Following is the opposite of the ordered-to-stay flag.
        c.putBoolean("Following", !allay.isOrderedToStay());
        // 0 when there is no server.
        c.putLong("Seen", allay.level().getServer() == null ? 0L
                : allay.level().getServer().overworld().getGameTime());
        return c;
    }

    /** What a marker item is, so the book can draw the item instead of naming it. */
    private static void putKind(CompoundTag c, String prefix, ItemStack item) {
        // An empty item writes neither Kind nor Theme.
        if (item.isEmpty()) return;
        c.putString(prefix + "Kind", BuiltInRegistries.ITEM.getKey(item.getItem()).toString());
        String theme = item.get(com.renronix.allayfolks.registry.ModDataComponents.CHEST_THEME.get());
        // Theme is written only when the item carries the chest theme component.
        if (theme != null) c.putString(prefix + "Theme", theme);
    }

    /** Tell an online player how many Allay Folks they have on the roster. */
    public static void sendCount(@Nullable MinecraftServer server, java.util.UUID player) {
        // A null server makes this call do nothing.
        if (server == null) return;
        ServerPlayer online = server.getPlayerList().getPlayer(player);
        // Offline players and clients without the count channel get nothing.
        if (online == null || !online.connection
                .hasChannel(RosterPayloads.Count.TYPE)) return;
        // The count is read from the roster at send time, so every caller changes entries before
        // calling this.
        PacketDistributor.sendToPlayer(online, new RosterPayloads.Count(get(server).count(player)));
    }

    /** Send a player their current Allay Folk, friends and offers. */
    public static void open(ServerPlayer player) {
        open(player, null);
    }

    /** Same refresh, optionally carrying an unknown friend name for the open screen to show. */
    public static void open(ServerPlayer player, @Nullable String unknownFriend) {
        // Clients without the data channel are skipped before any data is built.
        if (!player.connection.hasChannel(RosterPayloads.Data.TYPE)) return;
        CompoundTag data = new CompoundTag();
        AllayFriends friends = AllayFriends.get(player.level().getServer());
        data.put("Friends", friends.listFor(player.level().getServer(), player.getUUID()));
        data.put("Offers", friends.offersFor(player.level().getServer(), player.getUUID()));
        if (unknownFriend != null) data.putString("UnknownFriend", unknownFriend);
        data.putLong("Now", player.level().getServer().overworld().getGameTime());
        data.putLong("Clock", AllayRepairs.now(player.level().getServer()));
        data.put("Allays", get(player.level().getServer()).listFor(player.getUUID()));
        PacketDistributor.sendToPlayer(player, new RosterPayloads.Data(data));
    }
}
