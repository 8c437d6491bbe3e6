package com.renronix.allayfolks.build;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.Config;
import com.renronix.allayfolks.colony.AllayMaps;
import com.renronix.allayfolks.colony.SavedTags;
import com.renronix.allayfolks.photo.Photos;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Which structures each player has found, keyed by player uuid (and by the
 * player's allay map, so a find counts for the map too).
 *
 * Also maps structure templates to the structures that can contain them, and
 * decides whether a blueprint is unlocked when
 * {@link Config#BLUEPRINTS_NEED_FINDING} is on.
 *
 * A find arrives by standing inside a structure's bounds, checked on the
 * player tick.
 */
@EventBusSubscriber(modid = "allayfolks")
public final class StructureFinds extends SavedData {
    private static final String NAME = "allayfolks_structure_finds";

    /** Every structure identifier found, per player or map uuid. */
    private final Map<UUID, Set<Identifier>> found = new HashMap<>();

    public static StructureFinds get(MinecraftServer server) {
        // Stored in the overworld's data storage, so there is one instance per server, whatever
        // dimension the player is in.
        return server.overworld().getDataStorage().computeIfAbsent(
                SavedTags.type(NAME, StructureFinds::new, StructureFinds::load, StructureFinds::save));
    }

    private static StructureFinds load(CompoundTag tag, HolderLookup.Provider registries) {
        StructureFinds finds = new StructureFinds();
        for (Tag t : tag.getListOrEmpty("Players")) {
            CompoundTag player = (CompoundTag) t;
            // Entries without a readable Id are dropped here, so the orElse(null) below never
            // stores a null key.
            if (player.read("Id", UUIDUtil.CODEC).isEmpty()) continue;
            Set<Identifier> set = new LinkedHashSet<>();
            for (Tag s : player.getListOrEmpty("Found")) {
                // An unparseable id is skipped, so one bad entry doesn't fail the load.
                Identifier id = Identifier.tryParse(s.asString().orElse(""));
                if (id != null) set.add(id);
            }
            finds.found.put(player.read("Id", UUIDUtil.CODEC).orElse(null), set);
        }
        return finds;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag players = new ListTag();
        found.forEach((id, set) -> {
            CompoundTag player = new CompoundTag();
            player.store("Id", UUIDUtil.CODEC, id);
            ListTag ids = new ListTag();
            set.forEach(s -> ids.add(StringTag.valueOf(s.toString())));
            player.put("Found", ids);
            players.add(player);
        });
        tag.put("Players", players);
        return tag;
    }

    /** Record a find; true if it was new. */
    public static boolean find(MinecraftServer server, UUID player, Identifier structure) {
        StructureFinds finds = get(server);
        // Added is true if the find is new for the player or for the map.
        boolean added = finds.found.computeIfAbsent(player, k -> new LinkedHashSet<>()).add(structure);
        // also record it for the map the player belongs to
        UUID map = AllayMaps.get(server).mapOf(player);
        // When mapOf returns the player's own uuid, the one set is written only once.
        if (!map.equals(player)) {
            added |= finds.found.computeIfAbsent(map, k -> new LinkedHashSet<>()).add(structure);
        }
        if (added) finds.setDirty();
        return added;
    }

    /** Record a find made at the player's feet, and tell the player when it is new. */
    public static void findAndTell(ServerPlayer player, Identifier structure) {
        if (find(player.level().getServer(), player.getUUID(), structure))
            PacketDistributor.sendToPlayer(player, new FoundPayload(structure.toString()));
    }

    /**
     * Tell a player about these unlocked templates: one payload per template,
     * marker "b:" plus the template's id.
     */
    public static void tellUnlocked(ServerPlayer player, List<Identifier> buildings) {
        // An empty list sends nothing.
        for (Identifier building : buildings)
            PacketDistributor.sendToPlayer(player, new FoundPayload(BUILDING + building));
    }

    /** Marker in front of a template id in a found payload. */
    public static final String BUILDING = "b:";

    public record FoundPayload(String structure) implements CustomPacketPayload {
        public static final Type<FoundPayload> TYPE =
                new Type<>(AllayFolks.id("structure_found"));
        public static final StreamCodec<ByteBuf, FoundPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, FoundPayload::structure, FoundPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static boolean hasFound(MinecraftServer server, UUID player, Identifier structure) {
        StructureFinds finds = get(server);
        AllayMaps maps = AllayMaps.get(server);
        Set<Identifier> mine = finds.found.get(player);
        Set<Identifier> shared = finds.found.get(maps.mapOf(player));
        if (mine != null && mine.contains(structure)) return true;
        if (shared != null && shared.contains(structure)) return true;
        // a structure note (kind 1) on the player's map counts too
        ListTag notes = maps.notesOf(player);
        for (int i = 0; i < notes.size(); i++) {
            CompoundTag note = notes.getCompoundOrEmpty(i);
            // A note without K reads as 0, so it is never taken as a structure note. The id is
            // compared as a string.
            if (note.getIntOr("K", 0) == 1
                && structure.toString().equals(note.getStringOr("Id", ""))) return true;
        }
        return false;
    }

    /**
     * May this building be offered to this player at all? Always, unless
     * blueprints need finding; then only to an owner who has it unlocked.
     */
    public static boolean unlocked(MinecraftServer server, @Nullable UUID owner, Identifier template) {
        // With the option off every template is offered; with it on, a null owner never is.
        if (!Config.BLUEPRINTS_NEED_FINDING.get()) return true;
        return owner != null && Photos.get(server).isUnlocked(server, owner, template);
    }

    public static void forget(MinecraftServer server, UUID player) {
        StructureFinds finds = get(server);
        // Only the uuid's own entry goes. Finds copied to its map stay, and the data is marked
        // dirty only if something was removed.
        if (finds.found.remove(player) != null) finds.setDirty();
    }

    // Walking: the vanilla structure check at the player's position, once a second.
    @SubscribeEvent
    static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Runs on one tick in twenty, once a second at 20 ticks per second, and spectators never
        // record finds.
        if (player.tickCount % 20 != 7 || player.isSpectator()) return;
        ServerLevel level = player.level();
        BlockPos pos = player.blockPosition();
        if (!level.isLoaded(pos)) return;
        for (var entry : level.structureManager().getAllStructuresAt(pos).keySet()) {
            StructureStart start = level.structureManager().getStructureAt(pos, entry);
            // getAllStructuresAt only says a start reaches this chunk; getStructureAt narrows it
            // to a start with a piece at this block, or an invalid start, so isValid is the real
            // inside-bounds check.
            if (start.isValid()) {
                Identifier id = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(entry);
                if (id != null) findAndTell(player, id);
            }
        }
    }

    // ===== template -> structures, mined from the datapack =====
    //
    // The structure json names its template pools, each pool names its templates,
    // and each template's jigsaw blocks name the pools they plug into. Walking
    // that chain gives every template a structure can contain.

    /** template -> structures that can contain it. Rebuilt with datapack reloads. */
    @Nullable
    private static volatile Map<Identifier, Set<Identifier>> owners;

    @SubscribeEvent
    static void onServerStopped(ServerStoppedEvent event) {
        // Cleared so the next server started in this process rebuilds it against its own
        // registries.
        owners = null;
    }

    @SubscribeEvent
    static void onTagsUpdated(TagsUpdatedEvent event) {
        // Only a server-side data reload drops the cache; other tag updates keep it.
        if ((Object) event instanceof TagsUpdatedEvent.ServerDataLoad) owners = null;
    }

    public static Map<Identifier, Set<Identifier>> owners(MinecraftServer server) {
        // The field is read once into a local because a reload may clear it meanwhile. Two callers
        // racing on null each build a map, and the last one stored is kept.
        Map<Identifier, Set<Identifier>> known = owners;
        if (known == null) {
            long start = System.nanoTime();
            known = readOwners(server);
            owners = known;
            // Integer division, so a build under one millisecond logs 0.
            AllayFolks.LOGGER.info("allayfolks builder: {} structure pieces read in {} ms",
                    known.size(), (System.nanoTime() - start) / 1_000_000);
        }
        return known;
    }

    private static Map<Identifier, Set<Identifier>> readOwners(MinecraftServer server) {
        Map<Identifier, Set<Identifier>> out = new HashMap<>();
        var structures = server.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        Registry<StructureTemplatePool> pools =
                server.registryAccess().lookupOrThrow(Registries.TEMPLATE_POOL);
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
        // both directions, memoized
        Map<Identifier, Set<Identifier>> poolTemplates = new HashMap<>();
        Map<Identifier, Set<Identifier>> templatePools = new HashMap<>();
        Set<Identifier> jigsaw = new HashSet<>();

        for (var entry : structures.entrySet()) {
            Identifier id = entry.getKey().identifier();
            Set<Identifier> starts = new LinkedHashSet<>();
            try {
                // The structure is encoded to JSON and every string anywhere in it is tried,
                // whatever its field name; only those naming a registered pool become start pools.
                Structure.DIRECT_CODEC.encodeStart(ops, entry.getValue()).result()
                        .ifPresent(json -> strings(json, null, s -> {
                            Identifier poolId = Identifier.tryParse(s);
                            if (poolId != null && pools.containsKey(poolId)) starts.add(poolId);
                        }));
            } catch (RuntimeException e) {
                AllayFolks.LOGGER.debug("allayfolks builder: can't read structure {}: {}", id, e.toString());
            }
            // Structures naming no pool are left out of the jigsaw set and can still be matched by
            // the name guess below.
            if (starts.isEmpty()) continue;  // no pools named, nothing to walk
            jigsaw.add(id);
            Deque<Identifier> todo = new ArrayDeque<>(starts);
            // Each pool is queued at most once per structure, so pools that plug into each other
            // in a cycle still end the walk.
            Set<Identifier> seen = new HashSet<>(starts);
            while (!todo.isEmpty()) {
                Identifier pool = todo.poll();
                // Both lookups are memoized across all structures, so each pool's json and each
                // template's nbt file is read once per rebuild.
                for (Identifier template : poolTemplates.computeIfAbsent(pool, p -> templatesOf(pools, ops, p))) {
                    out.computeIfAbsent(template, k -> new LinkedHashSet<>()).add(id);
                    for (Identifier next : templatePools.computeIfAbsent(template, t -> jigsawPools(server, t))) {
                        if (pools.containsKey(next) && seen.add(next)) todo.add(next);
                    }
                }
                // The fallback pool is walked too, with the same seen set.
                StructureTemplatePool value = pools.getValue(pool);
                if (value != null) value.getFallback().unwrapKey()
                        .map(ResourceKey::identifier).filter(seen::add).ifPresent(todo::add);
            }
        }

        // Name guess for templates the walk did not reach: a non-jigsaw structure in
        // the same namespace is the hint when the template's first path segment
        // (plural stepped down to singular) equals its name, is a prefix of it, or
        // ends in "_" plus its name.
        for (Identifier template : Blueprints.templates(server.overworld())) {
            if (out.containsKey(template)) continue;
            String path = template.getPath();
            String first = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
            // Only one trailing "s" is dropped. For example "villages/plains/house_1" gives first
            // "villages", stem "village", which matches "village_plains" through the prefix rule.
            String stem = first.endsWith("s") ? first.substring(0, first.length() - 1) : first;
            // After this remap the prefix rule matches every "ocean_ruin_" structure as well as
            // "ocean_ruin" itself.
            if (stem.equals("underwater_ruin")) stem = "ocean_ruin";
            for (Identifier id : structures.keySet()) {
                // Only non-jigsaw structures in the template's own namespace are candidates.
                if (jigsaw.contains(id) || !id.getNamespace().equals(template.getNamespace())) continue;
                String name = id.getPath();
                if (!name.equals(stem) && !name.startsWith(stem + "_") && !stem.endsWith("_" + name)) continue;
                out.computeIfAbsent(template, k -> new LinkedHashSet<>()).add(id);
            }
        }
        return out;
    }

    /** A pool's own templates: its elements' location fields, at any nesting depth. */
    private static Set<Identifier> templatesOf(Registry<StructureTemplatePool> pools,
                                               RegistryOps<JsonElement> ops, Identifier id) {
        Set<Identifier> out = new LinkedHashSet<>();
        StructureTemplatePool pool = pools.getValue(id);
        if (pool == null) return out;
        try {
            // Strings are collected only from "location" fields, at any nesting depth.
            StructureTemplatePool.DIRECT_CODEC.encodeStart(ops, pool).result()
                    .ifPresent(json -> strings(json, "location", s -> {
                        Identifier template = Identifier.tryParse(s);
                        if (template != null) out.add(template);
                    }));
        } catch (RuntimeException e) {
            AllayFolks.LOGGER.debug("allayfolks builder: can't read pool {}: {}", id, e.toString());
        }
        return out;
    }

    /** The pools a template's jigsaw blocks plug into, read from its nbt file. */
    private static Set<Identifier> jigsawPools(MinecraftServer server, Identifier template) {
        Set<Identifier> out = new LinkedHashSet<>();
        Identifier file = Identifier.fromNamespaceAndPath(template.getNamespace(),
                "structure/" + template.getPath() + ".nbt");
        try (InputStream in = server.getResourceManager().open(file)) {
            CompoundTag tag = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
            ListTag palette = tag.getListOrEmpty("palette");
            // When the file holds several palettes, only the first is consulted.
            if (palette.isEmpty() && !tag.getListOrEmpty("palettes").isEmpty())
                palette = tag.getListOrEmpty("palettes").getListOrEmpty(0);
            Set<Integer> jigsaws = new HashSet<>();
            for (int i = 0; i < palette.size(); i++)
                if ("minecraft:jigsaw".equals(blockName(palette.getCompoundOrEmpty(i)))) jigsaws.add(i);
            if (jigsaws.isEmpty()) return out;
            for (Tag t : tag.getListOrEmpty("blocks")) {
                CompoundTag block = (CompoundTag) t;
                // A block without a state reads as palette index 0.
                if (jigsaws.contains(block.getIntOr("state", 0))) {
                    Identifier pool = Identifier.tryParse(
                            block.getCompoundOrEmpty("nbt").getStringOr("pool", ""));
                    if (pool != null) out.add(pool);
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // no file or unreadable: no hops
        }
        return out;
    }

    /** Every string reachable through {key: ...} pairs (null key: every string). */
    private static void strings(JsonElement json, @Nullable String key, Consumer<String> to) {
        // With a key given, bare strings are skipped; only values sitting directly under that key
        // are reported.
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
            if (key == null) to.accept(json.getAsString());
        } else if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(e -> strings(e, key, to));
        } else if (json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            for (var e : object.entrySet()) {
                // A non-primitive value under the key is searched like any other value.
                if (key != null && e.getKey().equals(key) && e.getValue().isJsonPrimitive()) {
                    to.accept(e.getValue().getAsString());
                } else {
                    strings(e.getValue(), key, to);
                }
            }
        }
    }

    /** Probe for the harness: template -> owning structures. */
    public static Set<Identifier> structuresOf(MinecraftServer server, Identifier template) {
        // An unknown template gives an empty set.
        return owners(server).getOrDefault(template, Set.of());
    }

    /** Probe for the harness: the finds really round-trip through NBT. */
    public static boolean survivesSaveForTests(MinecraftServer server, UUID player, Identifier structure) {
        // Saves into a fresh tag and loads it into a separate instance; the stored data is not
        // changed.
        StructureFinds loaded = load(get(server).save(new CompoundTag(), server.registryAccess()),
                server.registryAccess());
        Set<Identifier> set = loaded.found.get(player);
        return set != null && set.contains(structure);
    }

    private static String blockName(CompoundTag entry) {
        // Palette entries are read by "id" when present, otherwise by "Name".
        return entry.contains("id") ? entry.getStringOr("id", "") : entry.getStringOr("Name", "");
    }
}
