package com.renronix.allayfolks.photo;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.colony.AllayMaps;
import com.renronix.allayfolks.colony.SavedTags;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The photographs each player holds and the buildings each player has
 * unlocked.
 *
 * The pixels are not here: they live in PNG files under the world
 * folder, named by photo id.
 */
public final class Photos extends SavedData {
    private static final String NAME = "allayfolks_photos";

    /** Largest picture file that is read back. */
    public static final int MAX_BYTES = 6 * 1024 * 1024;

    /** Most photographs a player may hold at once. */
    public static final int MOST = 512;

    /** Photos by owner. */
    private final Map<UUID, List<Photo>> photos = new HashMap<>();

    /** Unlocked buildings by player or map, as structure templates. */
    private final Map<UUID, Set<Identifier>> unlocked = new HashMap<>();

    /**
     * One photograph: who took it, when and where, the buildings in it
     * and an optional name.
     */
    public record Photo(UUID id, UUID owner, long time, String dimension,
                        BlockPos pos, List<Identifier> buildings, String name) {
        public Photo(UUID id, UUID owner, long time, String dimension,
                     BlockPos pos, List<Identifier> buildings) {
            // A nameless photo has an empty name.
            this(id, owner, time, dimension, pos, buildings, "");
        }

        /** The same photo under a new name. */
        Photo named(String name) {
            return new Photo(id, owner, time, dimension, pos, buildings, name);
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.store("Id", UUIDUtil.CODEC, id);
            tag.store("Owner", UUIDUtil.CODEC, owner);
            tag.putLong("Time", time);
            tag.putString("Dim", dimension);
            tag.putLong("Pos", pos.asLong());
            ListTag list = new ListTag();
            buildings.forEach(b -> list.add(StringTag.valueOf(b.toString())));
            tag.put("Buildings", list);
            // Load reads a missing "Name" back as an empty name.
            if (!name.isEmpty()) {
                tag.putString("Name", name); // absent = nameless
            }
            return tag;
        }

        @Nullable
        static Photo load(CompoundTag tag) {
            // A record without Id or Owner is dropped on load.
            if (tag.read("Id", UUIDUtil.CODEC).isEmpty() || tag.read("Owner", UUIDUtil.CODEC).isEmpty()) {
                return null;
            }
            List<Identifier> buildings = new ArrayList<>();
            for (Tag t : tag.getListOrEmpty("Buildings")) {
                // Strings that don't parse as ids are skipped rather than failing the whole photo.
                Identifier id = Identifier.tryParse(t.asString().orElse(""));
                if (id != null) {
                    buildings.add(id);
                }
            }
            // A missing Time or Pos reads as 0. The name is cleaned again here, so stored names
            // still obey cleanName's rules.
            return new Photo(
                    tag.read("Id", UUIDUtil.CODEC).orElse(null),
                    tag.read("Owner", UUIDUtil.CODEC).orElse(null),
                    tag.getLongOr("Time", 0L),
                    tag.getStringOr("Dim", ""),
                    BlockPos.of(tag.getLongOr("Pos", 0L)),
                    List.copyOf(buildings),
                    cleanName(tag.getStringOr("Name", "")));
        }
    }

    public static Photos get(MinecraftServer server) {
        // Always kept in the overworld's storage, so the whole server has one instance.
        return server.overworld().getDataStorage().computeIfAbsent(
                SavedTags.type(NAME, Photos::new, Photos::load, Photos::save));
    }

    // ---- persistence ----------------------------------------------------

    private static Photos load(CompoundTag tag, HolderLookup.Provider registries) {
        Photos out = new Photos();
        for (Tag t : tag.getListOrEmpty("Photos")) {
            Photo photo = Photo.load((CompoundTag) t);
            if (photo != null) {
                // Photos are saved as one flat list and regrouped by their own Owner. Within an
                // owner, order follows the saved list.
                out.photos.computeIfAbsent(photo.owner(), k -> new ArrayList<>()).add(photo);
            }
        }
        for (Tag t : tag.getListOrEmpty("Unlocked")) {
            CompoundTag player = (CompoundTag) t;
            if (player.read("Id", UUIDUtil.CODEC).isEmpty()) {
                continue;
            }
            Set<Identifier> set = new LinkedHashSet<>();
            for (Tag s : player.getListOrEmpty("Buildings")) {
                Identifier id = Identifier.tryParse(s.asString().orElse(""));
                if (id != null) {
                    set.add(id);
                }
            }
            // A later entry with the same Id replaces an earlier one.
            out.unlocked.put(player.read("Id", UUIDUtil.CODEC).orElse(null), set);
        }
        return out;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        photos.values().forEach(mine -> mine.forEach(photo -> list.add(photo.save())));
        tag.put("Photos", list);
        ListTag players = new ListTag();
        unlocked.forEach((id, set) -> {
            CompoundTag player = new CompoundTag();
            player.store("Id", UUIDUtil.CODEC, id);
            ListTag buildings = new ListTag();
            set.forEach(b -> buildings.add(StringTag.valueOf(b.toString())));
            player.put("Buildings", buildings);
            players.add(player);
        });
        tag.put("Unlocked", players);
        return tag;
    }

    // ---- the gallery ----------------------------------------------------

    public List<Photo> of(UUID player) {
        // A copy: changes to the returned list don't reach the stored records.
        return List.copyOf(photos.getOrDefault(player, List.of()));
    }

    @Nullable
    public Photo find(UUID id) {
        // Scans every player's photos in turn.
        for (List<Photo> mine : photos.values()) {
            for (Photo photo : mine) {
                if (photo.id().equals(id)) {
                    return photo;
                }
            }
        }
        return null;
    }

    /** Whether the player already holds the most photographs allowed. */
    public boolean isFull(UUID player) {
        // keep does not check this limit itself; callers must ask first.
        return photos.getOrDefault(player, List.of()).size() >= MOST;
    }

    /**
     * Keep a photograph: pixels first, inventory second. A failed write
     * records nothing and returns false.
     */
    public boolean keep(MinecraftServer server, Photo photo, byte[] png) {
        try {
            // The picture is written before the record, so a failed write leaves no record behind.
            // A file with the same id is overwritten.
            Path file = file(server, photo.id());
            Files.createDirectories(file.getParent());
            Files.write(file, png);
        } catch (IOException e) {
            AllayFolks.LOGGER.warn("allayfolks camera: couldn't save photo {}", photo.id(), e);
            return false;
        }
        photos.computeIfAbsent(photo.owner(), k -> new ArrayList<>()).add(photo);
        setDirty();
        return true;
    }

    /**
     * Throw away one of the player's own photographs. Only the record is
     * removed; the picture file stays.
     */
    public boolean throwAway(UUID player, UUID id) {
        List<Photo> mine = photos.get(player);
        // Only the player's own list is searched, so one player can't discard another's photo.
        if (mine != null && mine.removeIf(photo -> photo.id().equals(id))) {
            setDirty();
            return true;
        }
        return false;
    }

    /** Longest name a photograph may have. */
    public static final int NAME_LENGTH = 32;

    /** Drops control characters, DEL and the section sign, then trims and cuts to NAME_LENGTH. */
    public static String cleanName(String name) {
        StringBuilder out = new StringBuilder();
        // Works on code points, so characters outside the BMP are kept or dropped whole. 127 is
        // DEL and 167 is the section sign.
        name.codePoints().filter(c -> c >= 32 && c != 127 && c != 167).forEach(out::appendCodePoint);
        String clean = out.toString().strip();
        // Strips again after cutting, because the cut can leave a trailing space.
        int end = clean.length() > NAME_LENGTH && Character.isHighSurrogate(clean.charAt(NAME_LENGTH - 1))
                ? NAME_LENGTH - 1 : NAME_LENGTH;
        return clean.length() > NAME_LENGTH ? clean.substring(0, end).strip() : clean;
    }

    /** Rename one of the player's own photographs. */
    public boolean rename(UUID player, UUID id, String name) {
        List<Photo> mine = photos.get(player);
        if (mine == null) {
            return false;
        }
        for (int i = 0; i < mine.size(); i++) {
            if (mine.get(i).id().equals(id)) {
                // Records are immutable, so the renamed copy replaces the old one at the same
                // position.
                mine.set(i, mine.get(i).named(cleanName(name)));
                setDirty();
                return true;
            }
        }
        return false;
    }

    /** Where a photograph's picture is stored, under the world folder. */
    public static Path file(MinecraftServer server, UUID id) {
        // The file name comes only from the UUID, so no part of a photo's name reaches the path.
        return server.getWorldPath(LevelResource.ROOT).resolve("allayfolks").resolve("photos").resolve(id + ".png");
    }

    /**
     * The picture bytes for an id, or null if the file is missing, bigger
     * than MAX_BYTES or can't be read.
     */
    @Nullable
    public static byte[] picture(MinecraftServer server, UUID id) {
        try {
            Path file = file(server, id);
            // The size is checked before reading, so a file over MAX_BYTES (6,291,456 bytes) is
            // never read into memory.
            if (!Files.isRegularFile(file) || Files.size(file) > MAX_BYTES) {
                return null;
            }
            return Files.readAllBytes(file);
        } catch (IOException e) {
            return null;
        }
    }

    // ---- the journal ------------------------------------------------------

    /**
     * Record buildings as unlocked for the player and the player's map,
     * returning the ones that were new to either.
     */
    public List<Identifier> unlock(MinecraftServer server, UUID player, List<Identifier> buildings) {
        List<Identifier> added = new ArrayList<>();
        // The map id may be the player's own id. Then the player's set is the only one written.
        UUID map = AllayMaps.get(server).mapOf(player);
        for (Identifier building : buildings) {
            boolean isNew = unlocked.computeIfAbsent(player, k -> new LinkedHashSet<>()).add(building);
            // Also into the map's shared set.
            if (!map.equals(player)) {
                // |= still runs add on the right, so the map's set is filled even when the
                // player's set already took the building as new.
                isNew |= unlocked.computeIfAbsent(map, k -> new LinkedHashSet<>()).add(building);
            }
            if (isNew) {
                added.add(building);
            }
        }
        // Only marked dirty when some set changed.
        if (!added.isEmpty()) {
            setDirty();
        }
        return added;
    }

    public boolean isUnlocked(MinecraftServer server, UUID player, Identifier building) {
        Set<Identifier> mine = unlocked.get(player);
        if (mine != null && mine.contains(building)) {
            return true;
        }
        // Or unlocked for the player's map.
        Set<Identifier> shared = unlocked.get(AllayMaps.get(server).mapOf(player));
        return shared != null && shared.contains(building);
    }

    /**
     * Drop a player's photograph records and unlocked buildings. Picture
     * files are left in place.
     */
    public void forget(UUID player) {
        // The non-short-circuit | clears both maps even when the first removal finds something.
        // The map's shared set is left as it is.
        if ((photos.remove(player) != null) | (unlocked.remove(player) != null)) {
            setDirty();
        }
    }

    /** Test helper: a round trip through save and load. */
    public Photos reloadedForTests(MinecraftServer server) {
        // Runs the same save and load as persistence, so anything either one drops is also missing
        // here.
        return load(save(new CompoundTag(), server.registryAccess()), server.registryAccess());
    }
}
