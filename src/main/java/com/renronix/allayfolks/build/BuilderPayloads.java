/*
 * Defines the builder's client-server messages, how each one is written to the wire, and the
 * server logic that answers them. registerPayloads hands each server-bound payload to a handler
 * that runs on the main thread once the sender is known to be a ServerPlayer. Those handlers then
 * check the named allay or crate, read or change its BuilderJob, and reply with payloads built by
 * shape, needs, state, list, stores and watchAnswer. Client-bound payloads are passed to screen
 * and overlay classes. Three static maps outlive single calls: SHAPE_SENT throttles shape pushes
 * per player, LAST_LIVE keeps each allay's last live progress for answers built from a saved copy,
 * and GROWN caches template checks.
 */
package com.renronix.allayfolks.build;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.Config;
import com.renronix.allayfolks.block.BuilderCrateBlockEntity;
import com.renronix.allayfolks.client.BuildChoiceMenu;
import com.renronix.allayfolks.client.BuildSpotsOutline;
import com.renronix.allayfolks.client.BuilderWatch;
import com.renronix.allayfolks.client.StructureFoundToast;
import com.renronix.allayfolks.client.screen.BlueprintPanel;
import com.renronix.allayfolks.client.screen.BuilderCrateScreen;
import com.renronix.allayfolks.colony.AllayRoster;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.entity.job.AllayJob;
import com.renronix.allayfolks.entity.job.BuilderJob;
import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.menu.AllayMenu;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AttachedStemBlock;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.HangingRootsBlock;
import net.minecraft.world.level.block.HugeMushroomBlock;
import net.minecraft.world.level.block.MangroveRootsBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The builder's network payloads and their handling. Server-side requests are only answered for
 * players who may manage the allay (or own the crate) they name.
 */
public final class BuilderPayloads {

    /**
     * Request codes carried in AskPayload.what and switched on in answer. GIVE and FILL share one
     * branch: GIVE names a single item in the key, while FILL passes no item filter to the job.
     */
    public static final int LIST = 0, SHAPE = 1, PICK = 2, NEEDS = 3, STATE = 4, GIVE = 5, FILL = 6, UNPLACE = 7;
    /**
     * Both stores() and its chunk loop use these limits. For a player at x = 100, the chunk range
     * runs from (84 >> 4) = 5 to (116 >> 4) = 7. Each container found there is then checked to lie
     * within 16 blocks sideways and 8 up or down.
     */
    public static final int STORE_RADIUS = 16, STORE_UP = 8; // reach of the store scan around the player: sideways, up and down
    /**
     * stores() cuts its sorted result to this many, and the Store list codec in WatchedPayload
     * uses the same limit, so the two must stay equal or encoding the answer fails.
     */
    public static final int STORE_MOST = 24;          // most stores in one answer, closest first
    /**
     * Used both by stores() to cut each store's item list and by Store.CODEC as its list limit;
     * the two must agree.
     */
    public static final int STORE_ITEMS = 8;          // most items named per store
    /**
     * Values put into Entry.group. The mod's own templates get GROUP_MOD, templates saved in this
     * world get GROUP_WORLD, uploaded files get GROUP_SENT, and builds to help get GROUP_HELP.
     * Other templates are grouped under their namespace.
     */
    public static final String GROUP_MOD = "#mod", GROUP_WORLD = "#world", GROUP_SENT = "#sent", GROUP_YOURS = "#yours", GROUP_HELP = "#help";
    /**
     * shape() gives up with SHAPE_TOO_BIG once this many visible blocks have been packed. Fully
     * enclosed blocks do not count toward the limit.
     */
    public static final int SHAPE_MOST = 12000;       // most visible blocks a shape carries
    /** Bits per coordinate of a packed shape block; the palette index sits above the three coordinates. */
    public static final int SHAPE_BITS = 7, SHAPE_SIDE = (1 << SHAPE_BITS) - 1, SHAPE_STATES = 1024;
    /** A shape answer's status. */
    public static final int SHAPE_OK = 0, SHAPE_TOO_BIG = 1, SHAPE_UNREADABLE = 2;
    /** Status values of a Helper. */
    public static final int HELPER_FREE = 0, HELPER_BUILDING = 1, HELPER_HELPING = 2, HELPER_HERE = 3, HELPER_FAR = 4;

    /** WatchedPayload status: answered, allay not found, or not a builder this player may watch. */
    public static final int WATCH_HERE = 0, WATCH_AWAY = 1, WATCH_GONE = 2;

    // last game time a shape was pushed to each watching player, to throttle the pushes
    private static final Map<UUID, Long> SHAPE_SENT = new ConcurrentHashMap<>();
    /** Last live state per allay, reused for progress while the allay is only known from its save. */
    private static final Map<UUID, StatePayload> LAST_LIVE = new ConcurrentHashMap<>();

    /** ChoosePayload actions. */
    public static final int CHOOSE_ASK = 0, CHOOSE_SKIP = 1, CHOOSE_USE = 2, CHOOSE_RESET = 3, CHOOSE_SHOW = 4;
    /**
     * Cap on the positions spotsOf collects, and also the list limit in SpotsPayload's codec.
     */
    public static final int MOST_SPOTS = 1024;

    /**
     * Maps a template id to whether isGrown judged it natural growth. Each id is read from
     * resources once, and the answer, including false for unreadable files, is kept for as long as
     * this class is loaded.
     */
    private static final Map<Identifier, Boolean> GROWN = new ConcurrentHashMap<>();

    /**
     * Holds only static members and is never instantiated.
     */
    private BuilderPayloads() {}

    /**
     * Reads a VarInt count, then that many VarInts. Counts below zero or above 24000 are rejected
     * before the list is allocated, so a malformed packet cannot demand a huge list. 24000 leaves
     * room above SHAPE_MOST for the block list.
     */
    private static List<Integer> ints(ByteBuf buf) {
        int size = ByteBufCodecs.VAR_INT.decode(buf);
        if (size < 0 || size > 24000) throw new IllegalArgumentException("too many: " + size);
        List<Integer> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) list.add(ByteBufCodecs.VAR_INT.decode(buf));
        return list;
    }

    /**
     * Writer matching the reader above: the count first, then each value as a VarInt. Lists longer
     * than 24000 would be refused on the receiving side.
     */
    private static void ints(ByteBuf buf, List<Integer> list) {
        ByteBufCodecs.VAR_INT.encode(buf, list.size());
        for (int i : list) ByteBufCodecs.VAR_INT.encode(buf, i);
    }

    /** Passes one part of an uploaded blueprint on, and answers the sender when a result comes back. */
    private static void uploaded(ServerPlayer player, UploadPayload payload) {
        // Hands the part to BlueprintUploads along with the sender's uuid and the client's key. A
        // null result means there is nothing to answer yet, so no reply is sent.
        BlueprintUploads.Result result = BlueprintUploads.receive(player.level().getServer(), player.getUUID(),
                payload.clientKey(), payload.fileName(), payload.part(), payload.parts(), payload.bytes());
        if (result == null) return;
        // A non-empty key marks a stored blueprint and is logged with the player's name. The reply
        // goes out in every non-null case, carrying the key and the error text as given.
        if (!result.key().isEmpty()) AllayFolks.LOGGER.info(
                "allayfolks builder: {} sent the blueprint {}", player.getGameProfile().name(), result.key());
        PacketDistributor.sendToPlayer(player,
                new UploadedPayload(payload.clientKey(), result.key(), result.error()));
    }

    /** The loaded allay, or one read from its saved backup. */
    @Nullable
    static AbstractModAllay liveOrSaved(ServerPlayer player, String allayUuid) {
        // A malformed uuid string yields null instead of an exception.
        UUID id;
        try {
            id = UUID.fromString(allayUuid);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Checks every loaded level for a living allay with this uuid. A dead entity that is still
        // present is passed over, so the lookup falls back to the roster's saved copy.
        for (ServerLevel level : player.level().getServer().getAllLevels()) {
            if (level.getEntity(id) instanceof AbstractModAllay found && found.isAlive()) return found;
        }
        return standIn(player, id);
    }

    /** The watch answer for an allay: from the loaded allay, or otherwise from its saved backup. */
    public static WatchedPayload watchAnswer(ServerPlayer player, String allayUuid, boolean rows) {
        // A string that is not a uuid is answered as WATCH_GONE with empty fields, the same as an
        // allay this player may not watch.
        UUID id;
        try {
            id = UUID.fromString(allayUuid);
        } catch (IllegalArgumentException e) {
            return new WatchedPayload(allayUuid, WATCH_GONE, -1, "", "", null, List.of(), 0, List.of());
        }
        // The first living match across all loaded levels wins.
        AbstractModAllay allay = null;
        for (ServerLevel level : player.level().getServer().getAllLevels()) {
            if (level.getEntity(id) instanceof AbstractModAllay found && found.isAlive()) {
                allay = found;
                break;
            }
        }
        // entityId stays -1 when the answer comes from a saved copy. That value later decides
        // whether the state is recorded in LAST_LIVE or merged with it, and the client receives it
        // too.
        int entityId = allay == null ? -1 : allay.getId();
        // Not loaded and no backup in the roster gives WATCH_AWAY, not WATCH_GONE.
        if (allay == null) {
            allay = standIn(player, id);
            if (allay == null) return new WatchedPayload(allayUuid, WATCH_AWAY, -1, "", "", null, List.of(), 0, List.of());
        }
        // Answers WATCH_GONE if the player may not manage the allay, it has no BuilderJob, its
        // chosen job is not "builder", or its level is not a server level. The pattern variable
        // level is used for everything after this check.
        BuilderJob job = allay.getJob(BuilderJob.class);
        if (!allay.mayManage(player) || job == null || !"builder".equals(allay.getChosenJob())
                || !(allay.level() instanceof ServerLevel level)) {
            return new WatchedPayload(allayUuid, WATCH_GONE, -1, "", "", null, List.of(), 0, List.of());
        }
        List<LeftRow> left = new ArrayList<>();
        List<Store> stores = List.of();
        // The rows and the store scan cost the most work, so they are built only on request.
        // Without them the answer carries empty lists and a kinds count of 0.
        if (rows) { // what is left to place, and the nearby stores holding it
            List<BuilderJob.Left> toPlace = job.leftToPlace(level);
            for (BuilderJob.Left row : toPlace) {
                left.add(new LeftRow(BuiltInRegistries.ITEM.getKey(row.item()), row.left(), row.have(), row.tool()));
            }
            stores = stores(player, level, job, toPlace);
        }
        // A live answer records its state so that later answers from the saved copy can reuse its
        // progress.
        StatePayload state = state(level, job);
        if (entityId >= 0) LAST_LIVE.put(id, state);
        else {
            // Live progress is reused only when the saved copy names the same blueprint key and an
            // equal placement. A saved copy that points at other work therefore keeps its own
            // counts. The next position is dropped to null in the merged state.
            StatePayload live = LAST_LIVE.get(id);
            if (live != null && live.key().equals(state.key()) && Objects.equals(live.placement(), state.placement())) {
                // same work as last seen live: keep the live progress instead of the saved one
                state = new StatePayload(state.key(), state.name(), state.sizeX(), state.sizeY(), state.sizeZ(),
                        state.missing(), state.unreadable(), state.placement(), state.areaCentre(), state.radius(),
                        state.areaDimension(), live.done(), live.total(), live.built(), live.waitingItem(),
                        live.waitingCount(), live.inTheWay(), null);
            }
        }
        // kinds comes from job.kindsInBill only when rows were asked for, and is 0 otherwise.
        return new WatchedPayload(allayUuid, WATCH_HERE, entityId, allay.getVariantId(),
                allay.getDisplayName().getString(), state, left, rows ? job.kindsInBill(level) : 0, stores);
    }

    /** Storage around the player holding items the build is still short of, closest first. */
    public static List<Store> stores(ServerPlayer player, ServerLevel builderLevel, BuilderJob job, List<BuilderJob.Left> rows) {
        // short items in list order; each store names its items in this order
        Map<Item, Integer> order = new HashMap<>();
        // Only items still short count, that is, left greater than have: a row with 10 left and 4
        // at hand qualifies, one with 5 left and 5 at hand does not. Each short item gets an index
        // taken from the map's size, which fixes the order items are named in each store.
        for (BuilderJob.Left row : rows) {
            if (row.left() > row.have()) order.put(row.item(), order.size());
        }
        // Returns nothing when no item is short, the job has no placement, or the player is not on
        // a server level.
        if (order.isEmpty() || job.placement() == null || !(player.level() instanceof ServerLevel level)) return List.of();
        // the builder's own supplies are left out
        Set<Container> own = Collections.newSetFromMap(new IdentityHashMap<>());
        if (builderLevel == level) own.addAll(job.supplies(builderLevel));
        // The player's block position is the centre for both the box test and the final distance
        // sort.
        BlockPos centre = player.blockPosition();
        Map<BlockPos, TreeMap<Integer, Identifier>> found = new LinkedHashMap<>();
        // Shifting a block coordinate right by 4 gives its chunk coordinate, so these loops cover
        // every chunk touching the 33-block-wide square around the player.
        for (int cx = (centre.getX() - STORE_RADIUS) >> 4; cx <= (centre.getX() + STORE_RADIUS) >> 4; cx++) {
            for (int cz = (centre.getZ() - STORE_RADIUS) >> 4; cz <= (centre.getZ() + STORE_RADIUS) >> 4; cz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue; // only chunks already loaded
                for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                    BlockPos pos = blockEntity.getBlockPos();
                    // Skips block entities that are removed, not containers, part of the builder's
                    // own supplies, outside the box (16 sideways, 8 vertically), or not counted as
                    // storage by AllayJob.isStorage.
                    if (blockEntity.isRemoved() || !(blockEntity instanceof Container container) || own.contains(container)
                            || Math.abs(pos.getX() - centre.getX()) > STORE_RADIUS || Math.abs(pos.getZ() - centre.getZ()) > STORE_RADIUS
                            || Math.abs(pos.getY() - centre.getY()) > STORE_UP || !AllayJob.isStorage(blockEntity.getBlockState())) continue;
                    // both halves of a double chest share the key of the lower position
                    BlockPos key = pos.immutable();
                    BlockState state = blockEntity.getBlockState();
                    // BlockPos.compareTo orders by y, then z, then x. For halves at (10, 64, 5)
                    // and (11, 64, 5), both map to (10, 64, 5), so their items merge into one
                    // Store.
                    if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
                        BlockPos other = pos.relative(ChestBlock.getConnectedDirection(state));
                        if (other.compareTo(pos) < 0) key = other.immutable();
                    }
                    // Every slot is read. The TreeMap keyed by list index keeps each store's items
                    // in list order and names an item only once, however many slots hold it.
                    for (int slot = 0; slot < container.getContainerSize(); slot++) {
                        ItemStack stack = container.getItem(slot);
                        Integer index = stack.isEmpty() ? null : order.get(stack.getItem());
                        if (index != null) found.computeIfAbsent(key, k -> new TreeMap<>())
                                .put(index, BuiltInRegistries.ITEM.getKey(stack.getItem()));
                    }
                }
            }
        }
        List<Store> stores = new ArrayList<>();
        // Each store keeps at most STORE_ITEMS names, the ones with the lowest indexes.
        found.forEach((pos, items) -> stores.add(new Store(pos, items.values().stream().limit(STORE_ITEMS).toList())));
        // Sorted by squared distance from the store's key position to the player. List sorting is
        // stable, so stores at equal distance keep the LinkedHashMap's discovery order.
        stores.sort(Comparator.comparingDouble(store -> store.pos().distSqr(centre)));
        // The copy detaches the first STORE_MOST entries from the longer list, so the answer does
        // not hold a view of it.
        return stores.size() > STORE_MOST ? List.copyOf(stores.subList(0, STORE_MOST)) : stores;
    }

    /** A copy of the allay loaded from the roster's backup, or null. */
    @Nullable
    private static AbstractModAllay standIn(ServerPlayer player, UUID id) {
        CompoundTag saved = AllayRoster.get(player.level().getServer()).backupOf(id);
        if (saved == null) return null;
        try {
            // The overworld is the default. A HomeDimension tag is used only if it parses as an
            // identifier and the server has a level for it.
            ServerLevel level = player.level().getServer().overworld();
            if (saved.contains("HomeDimension")) {
                Identifier dimension = Identifier.tryParse(saved.getStringOr("HomeDimension", ""));
                ServerLevel home = dimension == null ? null : player.level().getServer().getLevel(
                        ResourceKey.create(Registries.DIMENSION, dimension));
                level = home != null ? home : level;
            }
            // Loads from a copy of the tag, so the roster's stored backup is not altered. Only an
            // AbstractModAllay result is returned.
            return EntityNbt.loadEntityRecursive(saved.copy(), level,
                    e -> e) instanceof AbstractModAllay standIn ? standIn : null;
        } catch (RuntimeException e) {
            // Any runtime error while reading the save is logged at debug level and treated as
            // having no backup.
            AllayFolks.LOGGER.debug("allayfolks builder watch: can't read {}'s save: {}", id, e.toString());
            return null;
        }
    }

    /** The builder job of the loaded allay this uuid names, or null. */
    @Nullable
    private static BuilderJob loadedBuilder(ServerPlayer player, String allayUuid) {
        // Null if the allay is not loaded or has no builder job.
        AbstractModAllay allay = loadedAllay(player, allayUuid);
        return allay == null ? null : allay.getJob(BuilderJob.class);
    }

    /** The loaded, living allay this uuid names, or null. */
    @Nullable
    private static AbstractModAllay loadedAllay(ServerPlayer player, String allayUuid) {
        // Same lookup as liveOrSaved but without the backup fallback. It is used where a change or
        // a shape must come from the real entity.
        UUID id;
        try {
            id = UUID.fromString(allayUuid);
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (ServerLevel level : player.level().getServer().getAllLevels()) {
            if (level.getEntity(id) instanceof AbstractModAllay found && found.isAlive()) return found;
        }
        return null;
    }

    /** World positions of the plan's blocks that take this item, at most MOST_SPOTS. */
    public static List<BlockPos> spotsOf(ServerLevel level, Blueprint plan, Placement at, Item item) {
        // Walks the plan in its own block order and keeps the world position of each block whose
        // key item is exactly this item. It stops at MOST_SPOTS matches.
        List<BlockPos> spots = new ArrayList<>();
        for (Blueprint.Placed placed : plan.blocks()) {
            if (BuildChoices.keyItem(level, placed.state()) != item) continue;
            spots.add(at.world(placed.pos()));
            if (spots.size() >= MOST_SPOTS) break;
        }
        return spots;
    }

    /** Sends where the item goes in the job's placed plan, or else in the crate's remembered plan. */
    private static void show(ServerPlayer player, ServerLevel level, @Nullable BuilderJob job,
                             @Nullable BuilderCrateBlockEntity crate,
                             Identifier item) {
        // The job's placement wins. Without a job, the crate's remembered plan is used, and with
        // neither there is nothing to show.
        Placement at = job != null ? job.placement() : crate == null ? null : crate.plan();
        Blueprint plan = null;
        // The plan is only used when its placement is in the player's current dimension, because
        // the positions sent are world positions in that dimension.
        if (at != null && at.dimension() == level.dimension()) {
            // A job supplies its raw blueprint. A crate's plan is read by its stored key, and an
            // unreadable file counts as no plan.
            if (job != null) plan = job.rawBlueprint(level);
            else if (!crate.planKey().isEmpty()) {
                try { plan = BuilderJob.read(level, crate.planKey()); } catch (IOException e) { plan = null; }
            }
        }
        // With no plan the player gets an action-bar message and no SpotsPayload.
        if (plan == null) {
            ActionBar.show(player, Component.translatable(
                    "screen.allayfolks.build_choice.show_none"));
            return;
        }
        PacketDistributor.sendToPlayer(player, new SpotsPayload(item,
                spotsOf(level, plan, at, BuiltInRegistries.ITEM.getValue(item))));
    }

    /** Reads or changes the build choices of a builder or a crate, then sends the resulting list back. */
    private static void choose(ServerPlayer player, ChoosePayload ask) {
        // The player's list comes either from a crate at a position or from an allay named by
        // uuid.
        AbstractModAllay allay = null;
        BuilderCrateBlockEntity crate = null;
        if (ask.byCrate()) {
            // Crate requests need the player within 8 blocks of the crate's centre (64 is 8
            // squared) and a builder crate block entity at that position.
            if (player.distanceToSqr(Vec3.atCenterOf(ask.crate())) > 64.0
                    || !(player.level().getBlockEntity(ask.crate()) instanceof BuilderCrateBlockEntity box)) return;
            crate = box;
            // A crate linked to a loaded builder edits that builder's job rather than the crate's
            // own list.
            if (box.builder() != null) allay = loadedAllay(player, box.builder().toString());
        } else {
            allay = loadedAllay(player, ask.allayUuid());
            if (allay == null) return;
        }
        // When an allay is involved, the player must be allowed to manage it and it must have a
        // builder job.
        BuilderJob job = allay == null ? null : allay.getJob(BuilderJob.class);
        if (allay != null && (!allay.mayManage(player) || job == null)) return;
        // A crate with no live builder job may only be changed by its owner, or by anyone if it
        // has no owner.
        if (crate != null && job == null && crate.owner() != null && !crate.owner().equals(player.getUUID())) return; // not yours to change
        // a helper's list is the list of the builder it helps
        if (job != null && job.helps() != null && allay.level() instanceof ServerLevel level
                && level.getEntity(job.helps()) instanceof AbstractModAllay lead
                && lead.getJob(BuilderJob.class) != null) {
            // Both job and allay switch to the lead, so the change and the log line below refer to
            // the lead builder.
            job = lead.getJob(BuilderJob.class);
            allay = lead;
        }
        // Showing spots changes nothing and sends no choices list back.
        if (ask.action() == CHOOSE_SHOW) {
            if (player.level() instanceof ServerLevel level) show(player, level, job, crate, ask.item());
            return;
        }
        // job is null only on the crate path, where crate is set, so one of the two lists is
        // always read. Changes go to a copy and reach the job or crate only through setChoices or
        // rememberChoices below.
        BuildChoices choices = (job != null ? job.choices() : crate.choices()).copy();
        if (ask.action() != CHOOSE_ASK) {
            Item item = BuiltInRegistries.ITEM.getValue(ask.item());
            // Each branch reports whether the list really changed; unknown actions change nothing.
            // For example, CHOOSE_USE fails without change when the player carries neither the
            // substitute nor is in creative mode.
            boolean changed = switch (ask.action()) {
                case CHOOSE_SKIP -> choices.skip(item);
                // a substitute can only be chosen if the player carries it
                case CHOOSE_USE -> carries(player, BuiltInRegistries.ITEM.getValue(ask.use()))
                        && choices.use(item, BuiltInRegistries.ITEM.getValue(ask.use()));
                case CHOOSE_RESET -> choices.reset(item);
                default -> false;
            };
            if (changed) {
                if (job != null) {
                    job.setChoices(choices);
                    AllayFolks.LOGGER.debug("allayfolks builder: {} list changed: {} {}", allay.getUUID(), ask.action(), ask.item());
                }
                // The crate keeps its own copy when no live job took the change, or when it has no
                // builder set.
                if (crate != null && (job == null || crate.builder() == null)) crate.rememberChoices(choices);
            }
        }
        List<Identifier> items = new ArrayList<>();
        List<Identifier> uses = new ArrayList<>();
        // Sent as two parallel lists, with the item at each index replaced by the item at the same
        // index of uses. ChoicesPayload caps each list at 128 entries.
        choices.all().forEach((from, to) -> {
            items.add(BuiltInRegistries.ITEM.getKey(from));
            uses.add(BuiltInRegistries.ITEM.getKey(to));
        });
        // The ChoicesPayload echoes the request's uuid and crate position, so the client can match
        // the answer to the menu that asked for it.
        PacketDistributor.sendToPlayer(player, new ChoicesPayload(ask.allayUuid(), ask.crate(), ask.byCrate(), items, uses));
        // refresh the needs and state of an open allay menu after a change
        if (ask.action() != CHOOSE_ASK && player.containerMenu instanceof AllayMenu menu
                && menu.allay() != null && menu.allay().level() instanceof ServerLevel level
                && menu.allay().getJob(BuilderJob.class) instanceof BuilderJob shown) {
            PacketDistributor.sendToPlayer(player, needs(level, shown));
            PacketDistributor.sendToPlayer(player, state(level, shown));
        }
    }

    /** Whether the player has the item in the inventory, or is in creative. */
    private static boolean carries(ServerPlayer player, Item item) {
        // Air never counts as carried.
        if (item == Items.AIR) return false;
        // Scans every slot of the player's inventory for a stack of this item.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(item)) return true;
        }
        // Creative players count as carrying any item other than air, even if their inventory does
        // not hold it.
        return player.isCreative();
    }

    /** Answers a watch request, and pushes the placed work's shape when asked for. */
    private static void watched(ServerPlayer player, WatchPayload payload) {
        // The answer is sent on every request; the shape is an extra sent after it.
        WatchedPayload answer = watchAnswer(player, payload.allayUuid(), payload.rows());
        PacketDistributor.sendToPlayer(player, answer);
        // A shape is only pushed when asked for, when the allay is present and watchable, and when
        // its work has a placement.
        if (!payload.shape() || answer.status() != WATCH_HERE || answer.state() == null || !answer.state().placed()
                || !(player.level() instanceof ServerLevel level)) return;
        // Throttle by level game time, per player uuid.
        long now = level.getGameTime();
        Long last = SHAPE_SENT.get(player.getUUID());
        // at most one shape per player every 40 ticks
        if (last != null && now - last < 40 && now >= last) return;
        SHAPE_SENT.put(player.getUUID(), now);
        // For an allay known only from its save, loadedBuilder is null and the shape is read by
        // key alone.
        PacketDistributor.sendToPlayer(player, shape(level, loadedBuilder(player, payload.allayUuid()), answer.state().key()));
    }

    private static void placed(ServerPlayer player, PlacePayload payload) {
        // allayId is the entity's network id, looked up only in the player's own level. The allay
        // must be alive, manageable by the player, and within PLACE_REACH blocks.
        if (!(player.level() instanceof ServerLevel level)
                || !(level.getEntity(payload.allayId()) instanceof AbstractModAllay allay)
                || !allay.isAlive() || !allay.mayManage(player) || allay.distanceTo(player) > PLACE_REACH) return;
        BuilderJob job = allay.getJob(BuilderJob.class);
        // A cancel, or an allay not working as a builder, skips placing but still reopens the menu
        // below.
        if (!payload.cancel() && job != null && "builder".equals(allay.getChosenJob())) {
            // Rotation and mirror arrive as serialized names and are parsed by Placement. The
            // dimension is always the player's current level.
            Placement at = new Placement(payload.origin(), Placement.rotation(payload.rotation()),
                    Placement.mirror(payload.mirror()), level.dimension());
            // A rejected placement is shown as an action-bar message whose translation key ends in
            // the check's enum name, lowercased.
            Placement.Check check = job.place(level, at);
            if (check != Placement.Check.OK) {
                ActionBar.show(player, Component.translatable(
                        "screen.allayfolks.builder.place_" + check.name().toLowerCase(Locale.ROOT)));
            }
        }
        allay.openAllayMenu(player); // reopen the allay's menu, placed or cancelled
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // "1" is the protocol version given to this registrar.
        PayloadRegistrar registrar = event.registrar("1");
        // Every handler defers its work with enqueueWork so that it runs on the main thread, and
        // server-bound handlers ignore senders that are not a ServerPlayer.
        registrar.playToServer(PlacePayload.TYPE, PlacePayload.CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) placed(player, payload);
        }));
        registrar.playToServer(WatchPayload.TYPE, WatchPayload.CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) watched(player, payload);
        }));
        // Store takes are handled in BuilderStoreTake; only the sender check happens here.
        registrar.playToServer(BuilderStoreTake.TakePayload.TYPE,
                BuilderStoreTake.TakePayload.CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer player)
                        BuilderStoreTake.handle(player, payload);
                }));
        registrar.playToServer(ChoosePayload.TYPE, ChoosePayload.CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) choose(player, payload);
        }));
        registrar.playToClient(SpotsPayload.TYPE, SpotsPayload.CODEC, (payload, ctx) -> ctx.enqueueWork(
                () -> BuildSpotsOutline.received(payload)));
        registrar.playToClient(ChoicesPayload.TYPE, ChoicesPayload.CODEC, (payload, ctx) -> ctx.enqueueWork(
                () -> BuildChoiceMenu.received(payload)));
        registrar.playToClient(WatchedPayload.TYPE, WatchedPayload.CODEC, (payload, ctx) -> ctx.enqueueWork(
                () -> BuilderWatch.received(payload)));
        // An AskPayload names no allay. It applies to the allay of the AllayMenu the sender has
        // open, which must be alive, manageable by the sender, and in a server level.
        registrar.playToServer(AskPayload.TYPE, AskPayload.CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)
                    || !(player.containerMenu instanceof AllayMenu menu)
                    || menu.allay() == null || !menu.allay().isAlive() || !menu.allay().mayManage(player)
                    || !(menu.allay().level() instanceof ServerLevel level)) return;
            answer(player, level, menu.allay(), payload);
        }));
        // Uploads need the same open menu and permission, and the menu's allay must also have a
        // builder job.
        registrar.playToServer(UploadPayload.TYPE, UploadPayload.CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)
                    || !(player.containerMenu instanceof AllayMenu menu)
                    || menu.allay() == null || !menu.allay().isAlive() || !menu.allay().mayManage(player)
                    || menu.allay().getJob(BuilderJob.class) == null) return;
            uploaded(player, payload);
        }));
        registrar.playToClient(StructureFinds.FoundPayload.TYPE, StructureFinds.FoundPayload.CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    // A "b:" prefix marks a found building, shown by a different toast. The rest
                    // is parsed as an identifier, and an unparsable name shows nothing.
                    boolean building = payload.structure().startsWith("b:");
                    Identifier id = Identifier.tryParse(building ? payload.structure().substring(2) : payload.structure());
                    if (id != null && building) StructureFoundToast.showBuilding(id);
                    else if (id != null) StructureFoundToast.show(id);
                }));
        registrar.playToClient(UploadedPayload.TYPE, UploadedPayload.CODEC, (payload, ctx) -> ctx.enqueueWork(
                () -> BlueprintPanel.receivedUpload(payload)));
        registrar.playToClient(HelpersPayload.TYPE, HelpersPayload.CODEC, (payload, ctx) -> ctx.enqueueWork(
                () -> BuilderCrateScreen.receivedHelpers(payload)));
        registrar.playToClient(ListPayload.TYPE, ListPayload.CODEC, (payload, ctx) -> ctx.enqueueWork(
                () -> BlueprintPanel.receivedList(payload)));
        registrar.playToClient(ShapePayload.TYPE, ShapePayload.CODEC, (payload, ctx) -> ctx.enqueueWork(
                () -> BlueprintPanel.receivedShape(payload)));
        registrar.playToClient(NeedsPayload.TYPE, NeedsPayload.CODEC, (payload, ctx) -> ctx.enqueueWork(
                () -> BlueprintPanel.receivedNeeds(payload)));
        registrar.playToClient(StatePayload.TYPE, StatePayload.CODEC, (payload, ctx) -> ctx.enqueueWork(
                () -> BlueprintPanel.receivedState(payload)));
        registrar.playToClient(GivenPayload.TYPE, GivenPayload.CODEC, (payload, ctx) -> ctx.enqueueWork(
                () -> BlueprintPanel.receivedGiven(payload)));
    }

    private static void answer(ServerPlayer player, ServerLevel level, AbstractModAllay allay, AskPayload ask) {
        // An allay without a builder job gets no answer to any request.
        BuilderJob job = allay.getJob(BuilderJob.class);
        if (job == null) return;
        switch (ask.what()) {
            // The picked field is "h:" plus the lead's uuid while helping, so the client can
            // highlight the help entry. Otherwise it is the job's own blueprint key.
            case LIST -> {
                // builds to help with come first
                List<Entry> entries = new ArrayList<>(helpEntries(level, job));
                entries.addAll(list(level, allay.getOwnerId()));
                PacketDistributor.sendToPlayer(player, new ListPayload(entries,
                        job.helps() != null ? "h:" + job.helps() : job.blueprintKey()));
            }
            case SHAPE -> {
                // The helped builder's shape is re-sent under the asked "h:" key, so the client
                // files it under the entry it asked about. An unknown or no longer helpable
                // builder gives an unreadable shape for the empty key.
                if (ask.key().startsWith("h:")) { // the shape of the helped builder's blueprint, under the asked key
                    AbstractModAllay mate = helped(level, job, ask.key());
                    BuilderJob theirs = mate == null ? null : mate.getJob(BuilderJob.class);
                    ShapePayload real = shape(level, theirs, theirs == null ? "" : theirs.blueprintKey());
                    PacketDistributor.sendToPlayer(player, new ShapePayload(ask.key(), real.sizeX(), real.sizeY(),
                            real.sizeZ(), real.count(), real.status(), real.palette(), real.blocks()));
                    return;
                }
                PacketDistributor.sendToPlayer(player, shape(level, job, ask.key()));
            }
            case PICK -> {
                // Picking an "h:" entry makes this job help that builder, but only while the allay
                // works as a builder and the lead is still in buildsToHelp. The current state is
                // sent either way.
                if (ask.key().startsWith("h:")) { // picking another builder's work means helping it
                    AbstractModAllay mate = helped(level, job, ask.key());
                    if ("builder".equals(allay.getChosenJob()) && mate != null && job.helpWith(level, mate))
                        AllayFolks.LOGGER.debug("allayfolks builder: {} helps {}", allay.getUUID(), mate.getUUID());
                    PacketDistributor.sendToPlayer(player, state(level, job));
                    return;
                }
                // Templates must pass mayPick for the allay's owner before job.pick is tried. The
                // state is answered whether or not the pick succeeded.
                if ("builder".equals(allay.getChosenJob()) && mayPick(level, allay.getOwnerId(), ask.key())
                        && job.pick(level, ask.key()))
                    AllayFolks.LOGGER.debug("allayfolks builder: {} picked {}", allay.getUUID(), ask.key());
                PacketDistributor.sendToPlayer(player, state(level, job));
            }
            case NEEDS -> PacketDistributor.sendToPlayer(player, needs(level, job));
            case STATE -> PacketDistributor.sendToPlayer(player, state(level, job));
            // Both need the allay to be working as a builder. GIVE's key must be a registered item
            // id, or nothing happens.
            case GIVE, FILL -> {
                if (!"builder".equals(allay.getChosenJob())) return;
                Item only = null;
                if (ask.what() == GIVE) {
                    Identifier id = Identifier.tryParse(ask.key());
                    if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return;
                    only = BuiltInRegistries.ITEM.getValue(id);
                }
                // Sends the given result first, then syncs the open menu so inventory changes
                // appear, and finally resends needs and state, which the handover may have
                // changed.
                PacketDistributor.sendToPlayer(player, given(job.give(level, player, only)));
                player.containerMenu.broadcastChanges();
                PacketDistributor.sendToPlayer(player, needs(level, job));
                PacketDistributor.sendToPlayer(player, state(level, job));
            }
            case UNPLACE -> {
                // Drops the placement; the resent state then reports no placement.
                job.unplace();
                PacketDistributor.sendToPlayer(player, state(level, job));
            }
            default -> {
            }
        }
    }

    /** The blueprint list without filtering templates by what was found. */
    public static List<Entry> list(ServerLevel level) {
        // Passes found = false, so templates are not filtered by what the owner has found.
        return list(level, null, false);
    }

    /** The builds nearby this job can help with, as list entries. */
    public static List<Entry> helpEntries(ServerLevel level, BuilderJob job) {
        // Builders whose job or blueprint can't be read are skipped. Each entry's key is "h:" plus
        // the builder's uuid, its name is the blueprint's name, and its detail is the builder's
        // display name.
        List<Entry> entries = new ArrayList<>();
        for (AbstractModAllay mate : job.buildsToHelp(level)) {
            BuilderJob theirs = mate.getJob(BuilderJob.class);
            Blueprint blueprint = theirs == null ? null : theirs.blueprint(level);
            if (blueprint == null) continue;
            entries.add(new Entry("h:" + mate.getUUID(), blueprint.name(), GROUP_HELP, mate.getDisplayName().getString()));
        }
        return entries;
    }

    /** The builder an h: key names, if this job can still help it. */
    @Nullable
    private static AbstractModAllay helped(ServerLevel level, BuilderJob job, String key) {
        // Drops the "h:" prefix. Only builders in buildsToHelp can match, so a stale or unrelated
        // uuid gives null.
        String id = key.substring(2);
        for (AbstractModAllay mate : job.buildsToHelp(level)) {
            if (mate.getUUID().toString().equals(id)) return mate;
        }
        return null;
    }

    /** The blueprint list, with templates limited to those the owner has found. */
    public static List<Entry> list(ServerLevel level, @Nullable UUID owner) {
        // Passes found = true, so templates outside the mod's namespace and the world's saves must
        // be unlocked for this owner.
        return list(level, owner, true);
    }

    /** Templates (this mod's, the world's saves and the shown ones) followed by the uploaded blueprints. */
    private static List<Entry> list(ServerLevel level, @Nullable UUID owner, boolean found) {
        // The world's saved templates are read once per listing and used for both the filter and
        // the grouping.
        Set<Identifier> saved = worldSaves(level);
        List<Entry> entries = new ArrayList<>();
        for (Identifier id : Blueprints.templates(level)) {
            String path = id.getPath();
            // A template is kept if it is this mod's or saved in this world. Any other template is
            // kept only if shows() allows it and, when filtering by found, StructureFinds has
            // unlocked it for the owner.
            if (!"allayfolks".equals(id.getNamespace()) && !saved.contains(id)
                    && (!shows(level.getServer(), id)
                        || (found && !StructureFinds.unlocked(level.getServer(), owner, id)))) {
                continue;
            }
            // The mod's namespace comes first, then world saves; any other template is grouped
            // under its own namespace.
            String group = "allayfolks".equals(id.getNamespace()) ? GROUP_MOD
                    : saved.contains(id) ? GROUP_WORLD : id.getNamespace();
            // The shown name comes from the last path segment only. For a template at
            // village/house_a, prettyName gets "house_a", while the full id goes into the detail
            // line.
            entries.add(new Entry("t:" + id,
                    Blueprints.prettyName(path.substring(path.lastIndexOf('/') + 1)), group, id.toString()));
        }
        // Uploaded blueprints follow all templates, keyed "w:" plus the file name and named from
        // the file name without its extension.
        for (String file : BlueprintUploads.files(level.getServer())) {
            entries.add(new Entry("w:" + file, Blueprints.prettyName(file.substring(0, file.lastIndexOf('.'))),
                    GROUP_SENT, file));
        }
        return entries;
    }

    /** Whether a key may be picked: anything but a template always; a template if it is this mod's, saved in this
     *  world, on the shown list, or unlocked for the owner. */
    public static boolean mayPick(ServerLevel level, @Nullable UUID owner, String key) {
        // Only "t:" keys are checked; uploads and other keys may be picked.
        if (!key.startsWith("t:")) return true;
        // Unlike list(), this check does not consult the hidden list, the loose-piece test or the
        // grown test. A template passes if it is the mod's, saved in this world, on the shown
        // list, or unlocked for the owner.
        Identifier id = Identifier.tryParse(key.substring(2));
        return id != null && ("allayfolks".equals(id.getNamespace()) || worldSaves(level).contains(id)
                || Config.blueprintListed(Config.BLUEPRINTS_SHOWN.get(), id)
                || StructureFinds.unlocked(level.getServer(), owner, id));
    }

    /** Whether a template is listed: the shown list wins, then the hidden list, loose pieces and grown
     *  templates stay out. */
    public static boolean shows(MinecraftServer server, Identifier id) {
        // An id on the shown list is listed even if it is also hidden, a loose piece, or grown.
        if (Config.blueprintListed(Config.BLUEPRINTS_SHOWN.get(), id)) return true;
        return !Config.blueprintListed(Config.BLUEPRINTS_HIDDEN.get(), id)
                && !isLoosePiece(id.getPath()) && !isGrown(server, id);
    }

    /** Whether a template is grown, read once and then cached. */
    static boolean isGrown(MinecraftServer server, Identifier id) {
        // computeIfAbsent runs the read only for ids not yet in GROWN.
        return GROWN.computeIfAbsent(id, k -> {
            // A template id maps to a resource at structure/<path>.nbt within its namespace.
            Identifier file = Identifier.fromNamespaceAndPath(k.getNamespace(), "structure/" + k.getPath() + ".nbt");
            try (InputStream in = server.getResourceManager().open(file)) {
                CompoundTag tag = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
                ListTag palette = tag.getListOrEmpty("palette");
                // Templates with several palettes have no "palette" list, so the first entry of
                // "palettes" is judged instead.
                if (palette.isEmpty() && !tag.getListOrEmpty("palettes").isEmpty()) {
                    palette = tag.getListOrEmpty("palettes").getListOrEmpty(0);
                }
                List<Block> blocks = new ArrayList<>();
                for (int n = 0; n < palette.size(); n++) {
                    // A palette entry naming a block the registry lacks makes the whole template
                    // count as not grown.
                    Identifier block = Identifier.tryParse(blockName(palette.getCompoundOrEmpty(n)));
                    if (block == null || !BuiltInRegistries.BLOCK.containsKey(block)) return false; // unknown block: not grown
                    blocks.add(BuiltInRegistries.BLOCK.getValue(block));
                }
                return isGrown(blocks);
            } catch (IOException | RuntimeException e) {
                return false; // unreadable counts as not grown
            }
        });
    }

    /** Whether blocks are natural growth only: logs need leaves, otherwise leaves or plants; air, water and
     *  ground blocks are ignored, anything else means not grown. */
    public static boolean isGrown(Collection<Block> blocks) {
        // For example, oak log plus oak leaves is grown. A log with only ferns is not, because
        // logs need leaves. Grass over dirt is grown through the plant rule, and any stone makes
        // the result false. An empty collection, or one holding only ignored blocks, gives false.
        boolean logs = false, leaves = false, plants = false;
        for (Block block : blocks) {
            // Tags are tested on each block's default state, so the check depends only on the
            // block type.
            BlockState state = block.defaultBlockState();
            if (state.isAir() || block == Blocks.STRUCTURE_VOID || block == Blocks.WATER) continue;
            // ground blocks don't decide either way
            if (state.is(BlockTags.DIRT) || block instanceof FarmlandBlock
                    || state.is(BlockTags.SAND) || block == Blocks.SNOW) continue;
            if (state.is(BlockTags.LOGS)) logs = true;
            else if (state.is(BlockTags.LEAVES)) leaves = true;
            // plants of all kinds
            else if (state.is(BlockTags.CROPS) || state.is(BlockTags.SAPLINGS)
                    || block instanceof VegetationBlock
                    || block instanceof VineBlock
                    || block instanceof CocoaBlock
                    || block instanceof HugeMushroomBlock
                    || block instanceof StemBlock
                    || block instanceof AttachedStemBlock
                    || block instanceof SugarCaneBlock
                    || block instanceof CactusBlock
                    || block instanceof BambooStalkBlock
                    || state.is(BlockTags.BEEHIVES)
                    || block instanceof MangroveRootsBlock
                    || block instanceof HangingRootsBlock
                    || block == Blocks.MELON || block == Blocks.PUMPKIN || block == Blocks.MOSS_CARPET) {
                plants = true;
            } else return false;
        }
        return logs ? leaves : leaves || plants;
    }

    /** Whether any directory or name in the path marks a structure piece. */
    static boolean isLoosePiece(String path) {
        // Any path segment matching a listed word makes the template a piece. For example,
        // village/plains/streets/corner_01 matches on "streets".
        for (String part : path.split("/")) {
            if (LOOSE_PIECES.contains(part)) return true;
        }
        return false;
    }

    // path parts of templates that are pieces of larger structures
    private static final Set<String> LOOSE_PIECES = Set.of(
            "streets", "decor",
            "villagers", "animals", "terminators", "connectors",
            "corridor", "corridors", "hallway", "hallways", "intersection", "intersections", "chains",
            "spawner", "spawners",
            "reward",
            "mobs",
            "ruins",
            "trial_chambers", "bastion", "ancient_city", "trail_ruins",
            "nether_fossils", "fossil",
            "end_city");

    /**
     * Collects ids of templates saved under the world's generated folder, at
     * generated/<namespace>/structures/<path>.nbt. For example,
     * generated/minecraft/structures/my/house.nbt gives minecraft:my/house.
     */
    private static Set<Identifier> worldSaves(ServerLevel level) {
        Set<Identifier> saved = new HashSet<>();
        Path generated = level.getServer().getWorldPath(LevelResource.GENERATED_DIR);
        if (!Files.isDirectory(generated)) return saved;
        try (Stream<Path> namespaces = Files.list(generated)) {
            for (Path namespace : namespaces.toList()) {
                Path structures = namespace.resolve("structures");
                if (!Files.isDirectory(structures)) continue;
                // Files are searched at most 8 directory levels below structures.
                try (Stream<Path> files = Files.walk(structures, 8)) {
                    for (Path file : files.filter(p -> p.toString().endsWith(".nbt")).toList()) {
                        // Backslashes are turned into slashes so paths read the same on every file
                        // system. The last 4 characters, ".nbt", are then cut off.
                        String path = structures.relativize(file).toString().replace('\\', '/');
                        Identifier id = Identifier.tryBuild(namespace.getFileName().toString(),
                                path.substring(0, path.length() - 4));
                        // Names that are not valid identifiers are skipped.
                        if (id != null) saved.add(id);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // A listing error is logged at debug level and whatever was collected before it is
            // returned.
            AllayFolks.LOGGER.debug("allayfolks builder: can't list world saves: {}", e.getMessage());
        }
        return saved;
    }

    /** The shape of the blueprint this key names. */
    public static ShapePayload shape(ServerLevel level, String key) {
        // Any read failure leaves the blueprint null, which gives an unreadable shape under the
        // same key.
        Blueprint blueprint;
        try {
            blueprint = BuilderJob.read(level, key);
        } catch (IOException | RuntimeException e) {
            blueprint = null;
        }
        return shape(key, blueprint);
    }

    /** The shape for a key: the job's own blueprint when the key is the job's and it has choices, otherwise
     *  the blueprint read by key. */
    public static ShapePayload shape(ServerLevel level, @Nullable BuilderJob job, String key) {
        // When the key is the job's own and the job has choices, the blueprint comes from the job
        // instead of a fresh read by key. An empty key always reads by key.
        if (job != null && !key.isEmpty() && key.equals(job.blueprintKey()) && !job.choices().isEmpty()) {
            return shape(key, job.blueprint(level));
        }
        return shape(level, key);
    }

    private static ShapePayload shape(String key, @Nullable Blueprint blueprint) {
        // Unreadable answers carry zero sizes and empty lists.
        if (blueprint == null) return new ShapePayload(key, 0, 0, 0, 0, SHAPE_UNREADABLE, List.of(), List.of());
        // blocks with solid blocks on all six sides are left out
        Set<BlockPos> solid = new HashSet<>();
        for (Blueprint.Placed placed : blueprint.blocks()) {
            if (placed.state().isSolidRender()) solid.add(placed.pos());
        }
        // block state ids by palette index; each block packs x, y, z and its palette index
        Map<BlockState, Integer> palette = new HashMap<>();
        List<Integer> states = new ArrayList<>();
        List<Integer> blocks = new ArrayList<>();
        for (Blueprint.Placed placed : blueprint.blocks()) {
            BlockPos pos = placed.pos();
            // A block with solid-rendering neighbours on all six sides can't be seen and is left
            // out. It still counts in the count field, which is the total number of blueprint
            // blocks.
            if (solid.contains(pos.above()) && solid.contains(pos.below()) && solid.contains(pos.north())
                    && solid.contains(pos.south()) && solid.contains(pos.east()) && solid.contains(pos.west())) continue;
            // Once SHAPE_MOST visible blocks are packed, the answer becomes SHAPE_TOO_BIG with
            // sizes and count but no blocks.
            if (blocks.size() >= SHAPE_MOST) return new ShapePayload(key, blueprint.size().getX(), blueprint.size().getY(),
                    blueprint.size().getZ(), blueprint.blocks().size(), SHAPE_TOO_BIG, List.of(), List.of());
            // Each new block state gets the next palette index, and states holds its numeric id at
            // that index. A state seen before reuses its index.
            int index = palette.computeIfAbsent(placed.state(), state -> {
                states.add(Block.getId(state));
                return states.size() - 1;
            });
            // A 1025th distinct state gets index 1024 and also makes the shape too big.
            if (index >= SHAPE_STATES) return new ShapePayload(key, blueprint.size().getX(), blueprint.size().getY(),
                    blueprint.size().getZ(), blueprint.blocks().size(), SHAPE_TOO_BIG, List.of(), List.of());
            // Packs x into bits 0 to 6, y into bits 7 to 13, z into bits 14 to 20, and the index
            // from bit 21 up. For example, x 3, y 2, z 1 and index 5 give 3 + 256 + 16384 +
            // 10485760 = 10502403. The fields stay apart only while each coordinate lies within 0
            // to SHAPE_SIDE, and the largest index, 1023, still fits below the sign bit.
            blocks.add(pos.getX() | pos.getY() << SHAPE_BITS | pos.getZ() << (2 * SHAPE_BITS) | index << (3 * SHAPE_BITS));
        }
        return new ShapePayload(key, blueprint.size().getX(), blueprint.size().getY(), blueprint.size().getZ(),
                blueprint.blocks().size(), SHAPE_OK, states, blocks);
    }

    /**
     * Packs the job's needs as rows, then the blocks the bill says can't be built with their
     * counts, in two parallel lists.
     */
    public static NeedsPayload needs(ServerLevel level, BuilderJob job) {
        List<NeedRow> rows = new ArrayList<>();
        for (BuilderJob.Need need : job.needs(level)) {
            rows.add(new NeedRow(BuiltInRegistries.ITEM.getKey(need.item()), need.have(), need.need(), need.tool()));
        }
        List<Identifier> cant = new ArrayList<>();
        List<Integer> cantCounts = new ArrayList<>();
        int unknown = 0;
        BlueprintItems.Bill bill = job.bill(level);
        if (bill != null) {
            for (Map.Entry<Block, Integer> entry : bill.cantBuild().entrySet()) {
                cant.add(BuiltInRegistries.BLOCK.getKey(entry.getKey()));
                cantCounts.add(entry.getValue());
            }
            // total count of the blueprint's unknown blocks
            Blueprint blueprint = job.blueprint(level);
            // The unknown-block total is only computed when the job has a bill, and it sums the
            // counts of all the blueprint's unknown entries.
            if (blueprint != null) unknown = blueprint.unknown().values().stream().mapToInt(Integer::intValue).sum();
        }
        return new NeedsPayload(rows, cant, cantCounts, unknown);
    }

    /**
     * Flattens the handover result into parallel item and count lists, in the map's iteration
     * order, together with the full flag.
     */
    public static GivenPayload given(BuilderJob.Given given) {
        List<Identifier> items = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        given.items().forEach((item, count) -> {
            items.add(BuiltInRegistries.ITEM.getKey(item));
            counts.add(count);
        });
        return new GivenPayload(items, counts, given.full());
    }

    public static StatePayload state(ServerLevel level, BuilderJob job) {
        // The state combines the job's blueprint, its work area, progress counts and waiting item
        // into one payload for the client.
        Blueprint blueprint = job.blueprint(level);
        BlockPos centre = job.workCenter();
        String dimension = job.areaDimension() == null ? "" : job.areaDimension().identifier().toString();
        // Without a blueprint, the state is marked unreadable only when a key is set. An empty key
        // means nothing has been picked yet.
        if (blueprint == null) return new StatePayload(job.blueprintKey(), "", 0, 0, 0, 0,
                !job.blueprintKey().isEmpty(), null, centre, job.workRadius(), dimension, 0, 0, false, "", 0, 0, null);
        // missing counts the need rows not yet done, not the number of items.
        int missing = (int) job.needs(level).stream().filter(need -> !need.done()).count();
        Map<Item, Integer> waiting = job.waitingFor();
        // Only the first entry of waitingFor is reported, both its item and its count.
        String waitingItem = waiting.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(waiting.keySet().iterator().next()).toString();
        int waitingCount = waiting.isEmpty() ? 0 : waiting.values().iterator().next();
        return new StatePayload(job.blueprintKey(), blueprint.name(), blueprint.size().getX(), blueprint.size().getY(),
                blueprint.size().getZ(), missing, false, job.placement(), centre, job.workRadius(), dimension,
                job.done(), job.total(), job.built(), waitingItem, waitingCount, job.inTheWay(),
                job.placingNext());
    }

    /** The name of the blueprint a key names, or null. */
    @Nullable
    public static String nameOf(ServerLevel level, String key) {
        // Only an IOException while reading is turned into null.
        try {
            Blueprint blueprint = BuilderJob.read(level, key);
            return blueprint == null ? null : blueprint.name();
        } catch (IOException e) {
            return null;
        }
    }

    private static String blockName(CompoundTag entry) {
        // Palette entries name their block under "id", or otherwise under "Name".
        return entry.contains("id") ? entry.getStringOr("id", "") : entry.getStringOr("Name", "");
    }

    /**
     * Asks for a watch answer. shape requests a shape push as well, and rows requests the
     * left-to-place rows and nearby stores; the uuid string is capped at 64 characters.
     */
    public record WatchPayload(String allayUuid, boolean shape, boolean rows) implements CustomPacketPayload {
        public static final Type<WatchPayload> TYPE = new Type<>(AllayFolks.id("builder_watch"));
        static final StreamCodec<ByteBuf, WatchPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(64), WatchPayload::allayUuid,
                ByteBufCodecs.BOOL, WatchPayload::shape,
                ByteBufCodecs.BOOL, WatchPayload::rows, WatchPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** One row of what is still left to place: the item, how many are left and how many are at hand. */
    public record LeftRow(Identifier item, int left, int have, boolean tool) {
        /**
         * Wire order is item, left, have, tool.
         */
        static final StreamCodec<ByteBuf, LeftRow> CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, LeftRow::item,
                ByteBufCodecs.VAR_INT, LeftRow::left, ByteBufCodecs.VAR_INT, LeftRow::have,
                ByteBufCodecs.BOOL, LeftRow::tool, LeftRow::new);
    }

    /** A store and the needed items in it, in list order. */
    public record Store(BlockPos pos, List<Identifier> items) {
        /**
         * A store's item list is capped at STORE_ITEMS entries.
         */
        static final StreamCodec<ByteBuf, Store> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Store::pos,
                Identifier.STREAM_CODEC.apply(ByteBufCodecs.list(STORE_ITEMS)), Store::items, Store::new);
    }

    /** The answer to a watch request. */
    public record WatchedPayload(String allayUuid, int status, int entityId, String variant, String allayName,
                                 @Nullable StatePayload state, List<LeftRow> rows, int kinds,
                                 List<Store> stores) implements CustomPacketPayload {
        public static final Type<WatchedPayload> TYPE = new Type<>(AllayFolks.id("builder_watched"));
        /**
         * Written out by hand because the state is optional. Decode must read the fields in
         * exactly the order encode writes them.
         */
        static final StreamCodec<ByteBuf, WatchedPayload> CODEC = new StreamCodec<>() {
            @Override
            public WatchedPayload decode(ByteBuf buf) {
                String uuid = ByteBufCodecs.STRING_UTF8.decode(buf);
                int status = ByteBufCodecs.VAR_INT.decode(buf);
                int entityId = ByteBufCodecs.VAR_INT.decode(buf);
                String variant = ByteBufCodecs.STRING_UTF8.decode(buf);
                String name = ByteBufCodecs.STRING_UTF8.decode(buf);
                // A boolean flag tells whether a state follows.
                StatePayload state = ByteBufCodecs.BOOL.decode(buf) ? StatePayload.CODEC.decode(buf) : null;
                List<LeftRow> rows = LeftRow.CODEC.apply(ByteBufCodecs.list()).decode(buf);
                int kinds = ByteBufCodecs.VAR_INT.decode(buf);
                // The store list is capped at STORE_MOST, which stores() already respects.
                List<Store> stores = Store.CODEC.apply(ByteBufCodecs.list(STORE_MOST)).decode(buf);
                return new WatchedPayload(uuid, status, entityId, variant, name, state, rows, kinds, stores);
            }

            @Override
            public void encode(ByteBuf buf, WatchedPayload p) {
                ByteBufCodecs.STRING_UTF8.encode(buf, p.allayUuid());
                ByteBufCodecs.VAR_INT.encode(buf, p.status());
                ByteBufCodecs.VAR_INT.encode(buf, p.entityId());
                ByteBufCodecs.STRING_UTF8.encode(buf, p.variant());
                ByteBufCodecs.STRING_UTF8.encode(buf, p.allayName());
                // Writes the presence flag, then the state only if it is present.
                ByteBufCodecs.BOOL.encode(buf, p.state() != null);
                if (p.state() != null) StatePayload.CODEC.encode(buf, p.state());
                LeftRow.CODEC.apply(ByteBufCodecs.list()).encode(buf, p.rows());
                ByteBufCodecs.VAR_INT.encode(buf, p.kinds());
                Store.CODEC.apply(ByteBufCodecs.list(STORE_MOST)).encode(buf, p.stores());
            }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private static final double CRATE_REACH = 8.0;
    /**
     * Largest distance, in blocks, allowed between the allay and the player for a placement
     * request.
     */
    private static final double PLACE_REACH = 160.0;

    /** A request to read or change build choices: the action, the item and its substitute, and whose list it
     *  is — an allay's uuid, or a crate's position. */
    public record ChoosePayload(String allayUuid, BlockPos crate, boolean byCrate, int action,
                                Identifier item, Identifier use) implements CustomPacketPayload {
        public static final Type<ChoosePayload> TYPE = new Type<>(AllayFolks.id("builder_choose"));
        /**
         * The crate position is always sent, even when byCrate is false and the request names an
         * allay.
         */
        static final StreamCodec<ByteBuf, ChoosePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(64), ChoosePayload::allayUuid,
                BlockPos.STREAM_CODEC, ChoosePayload::crate, ByteBufCodecs.BOOL, ChoosePayload::byCrate,
                ByteBufCodecs.VAR_INT, ChoosePayload::action,
                Identifier.STREAM_CODEC, ChoosePayload::item,
                Identifier.STREAM_CODEC, ChoosePayload::use, ChoosePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** World positions where the item goes. */
    public record SpotsPayload(Identifier item, List<BlockPos> spots) implements CustomPacketPayload {
        public static final Type<SpotsPayload> TYPE = new Type<>(AllayFolks.id("builder_spots"));
        /**
         * Wire order is the item id, then up to MOST_SPOTS positions.
         */
        static final StreamCodec<ByteBuf, SpotsPayload> CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, SpotsPayload::item,
                BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(MOST_SPOTS)), SpotsPayload::spots, SpotsPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** The current list of build choices, and whose list it is — an allay's uuid, or a crate's position. */
    public record ChoicesPayload(String allayUuid, BlockPos crate, boolean byCrate,
                                 List<Identifier> items, List<Identifier> uses) implements CustomPacketPayload {
        public static final Type<ChoicesPayload> TYPE = new Type<>(AllayFolks.id("builder_choices"));
        /**
         * Each list is capped at 128 entries, and the two lists pair up by index.
         */
        static final StreamCodec<ByteBuf, ChoicesPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(64), ChoicesPayload::allayUuid,
                BlockPos.STREAM_CODEC, ChoicesPayload::crate, ByteBufCodecs.BOOL, ChoicesPayload::byCrate,
                Identifier.STREAM_CODEC.apply(ByteBufCodecs.list(128)), ChoicesPayload::items,
                Identifier.STREAM_CODEC.apply(ByteBufCodecs.list(128)), ChoicesPayload::uses,
                ChoicesPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * what is one of the request codes LIST to UNPLACE. The key is a blueprint key, an "h:"
     * builder key, or an item id for GIVE, up to 512 characters.
     */
    public record AskPayload(int what, String key) implements CustomPacketPayload {
        public static final Type<AskPayload> TYPE = new Type<>(AllayFolks.id("builder_ask"));
        static final StreamCodec<ByteBuf, AskPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, AskPayload::what,
                ByteBufCodecs.stringUtf8(512), AskPayload::key, AskPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** An entry of the blueprint list: its key, display name, group and detail line. */
    public record Entry(String key, String name, String group, String detail) {
        /**
         * Four strings in order: key, name, group, detail.
         */
        static final StreamCodec<ByteBuf, Entry> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Entry::key,
                ByteBufCodecs.STRING_UTF8, Entry::name,
                ByteBufCodecs.STRING_UTF8, Entry::group,
                ByteBufCodecs.STRING_UTF8, Entry::detail, Entry::new);
    }

    /**
     * picked is the key the job is working on, or "h:" plus a uuid while helping.
     */
    public record ListPayload(List<Entry> entries, String picked) implements CustomPacketPayload {
        public static final Type<ListPayload> TYPE = new Type<>(AllayFolks.id("builder_list"));
        static final StreamCodec<ByteBuf, ListPayload> CODEC = StreamCodec.composite(
                Entry.CODEC.apply(ByteBufCodecs.list()), ListPayload::entries,
                ByteBufCodecs.STRING_UTF8, ListPayload::picked, ListPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * palette holds block state ids by index, and blocks holds packed positions whose top bits
     * index into palette.
     */
    public record ShapePayload(String key, int sizeX, int sizeY, int sizeZ, int count, int status,
                               List<Integer> palette, List<Integer> blocks) implements CustomPacketPayload {
        public static final Type<ShapePayload> TYPE = new Type<>(AllayFolks.id("builder_shape"));
        static final StreamCodec<ByteBuf, ShapePayload> CODEC = new StreamCodec<>() {
            @Override
            public ShapePayload decode(ByteBuf buf) {
                // Decodes the key, then the five numbers in order sizeX, sizeY, sizeZ, count,
                // status, then the palette and the blocks. Encode writes them in the same order.
                String key = ByteBufCodecs.STRING_UTF8.decode(buf);
                int[] numbers = new int[5];
                for (int i = 0; i < numbers.length; i++) numbers[i] = ByteBufCodecs.VAR_INT.decode(buf);
                return new ShapePayload(key, numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                        BuilderPayloads.ints(buf), BuilderPayloads.ints(buf));
            }

            @Override
            public void encode(ByteBuf buf, ShapePayload payload) {
                ByteBufCodecs.STRING_UTF8.encode(buf, payload.key());
                for (int number : new int[]{payload.sizeX(), payload.sizeY(), payload.sizeZ(), payload.count(), payload.status()}) {
                    ByteBufCodecs.VAR_INT.encode(buf, number);
                }
                BuilderPayloads.ints(buf, payload.palette());
                BuilderPayloads.ints(buf, payload.blocks());
            }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** One row of the blueprint's needs: the item, how many are at hand and needed, and whether it is a tool. */
    public record NeedRow(Identifier item, int have, int need, boolean tool) {
        /**
         * Wire order is item, have, need, tool.
         */
        static final StreamCodec<ByteBuf, NeedRow> CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, NeedRow::item, ByteBufCodecs.VAR_INT, NeedRow::have,
                ByteBufCodecs.VAR_INT, NeedRow::need, ByteBufCodecs.BOOL, NeedRow::tool, NeedRow::new);
    }

    /**
     * cantBuild and cantCounts pair up by index; unknown is the summed count of unknown blocks.
     */
    public record NeedsPayload(List<NeedRow> rows, List<Identifier> cantBuild, List<Integer> cantCounts,
                               int unknown) implements CustomPacketPayload {
        public static final Type<NeedsPayload> TYPE = new Type<>(AllayFolks.id("builder_needs"));
        static final StreamCodec<ByteBuf, NeedsPayload> CODEC = StreamCodec.composite(
                NeedRow.CODEC.apply(ByteBufCodecs.list()), NeedsPayload::rows,
                Identifier.STREAM_CODEC.apply(ByteBufCodecs.list()), NeedsPayload::cantBuild,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), NeedsPayload::cantCounts,
                ByteBufCodecs.VAR_INT, NeedsPayload::unknown, NeedsPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Helper(String name, int status, String detail, boolean ok) {
        /**
         * Wire order is name, status as a VarInt, detail, ok.
         */
        static final StreamCodec<ByteBuf, Helper> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Helper::name,
                ByteBufCodecs.VAR_INT, Helper::status,
                ByteBufCodecs.STRING_UTF8, Helper::detail,
                ByteBufCodecs.BOOL, Helper::ok, Helper::new);
    }

    /**
     * A list of helpers plus a takeOver flag, passed to BuilderCrateScreen on the client.
     */
    public record HelpersPayload(List<Helper> helpers, boolean takeOver) implements CustomPacketPayload {
        public static final Type<HelpersPayload> TYPE = new Type<>(AllayFolks.id("builder_helpers"));
        static final StreamCodec<ByteBuf, HelpersPayload> CODEC = StreamCodec.composite(
                Helper.CODEC.apply(ByteBufCodecs.list()), HelpersPayload::helpers,
                ByteBufCodecs.BOOL, HelpersPayload::takeOver, HelpersPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * items and counts pair up by index, as built by given().
     */
    public record GivenPayload(List<Identifier> items, List<Integer> counts, boolean full) implements CustomPacketPayload {
        public static final Type<GivenPayload> TYPE = new Type<>(AllayFolks.id("builder_given"));
        static final StreamCodec<ByteBuf, GivenPayload> CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC.apply(ByteBufCodecs.list()), GivenPayload::items,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), GivenPayload::counts,
                ByteBufCodecs.BOOL, GivenPayload::full, GivenPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Places (or cancels placing) the allay's blueprint at an origin with a rotation and mirror. */
    public record PlacePayload(int allayId, boolean cancel, BlockPos origin, String rotation, String mirror)
            implements CustomPacketPayload {
        public static final Type<PlacePayload> TYPE = new Type<>(AllayFolks.id("builder_place"));
        /**
         * Rotation and mirror travel as their serialized names, up to 32 characters each, and are
         * parsed back by Placement on the server.
         */
        static final StreamCodec<ByteBuf, PlacePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, PlacePayload::allayId,
                ByteBufCodecs.BOOL, PlacePayload::cancel,
                BlockPos.STREAM_CODEC, PlacePayload::origin,
                ByteBufCodecs.stringUtf8(32), PlacePayload::rotation,
                ByteBufCodecs.stringUtf8(32), PlacePayload::mirror, PlacePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** One part of an uploaded blueprint file. */
    public record UploadPayload(String clientKey, String fileName, int part, int parts, byte[] bytes) implements CustomPacketPayload {
        /**
         * Each part carries at most 30000 bytes, together with its index and the total number of
         * parts.
         */
        public static final Type<UploadPayload> TYPE = new Type<>(AllayFolks.id("builder_upload"));
        static final StreamCodec<ByteBuf, UploadPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(512), UploadPayload::clientKey,
                ByteBufCodecs.stringUtf8(256), UploadPayload::fileName,
                ByteBufCodecs.VAR_INT, UploadPayload::part,
                ByteBufCodecs.VAR_INT, UploadPayload::parts,
                ByteBufCodecs.byteArray(30_000), UploadPayload::bytes, UploadPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** The outcome of an upload: the stored blueprint's key, or an error. */
    public record UploadedPayload(String clientKey, String key, String error) implements CustomPacketPayload {
        /**
         * The client's key lets the panel match the outcome to its upload; an empty stored key
         * means it was not stored.
         */
        public static final Type<UploadedPayload> TYPE = new Type<>(AllayFolks.id("builder_uploaded"));
        static final StreamCodec<ByteBuf, UploadedPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, UploadedPayload::clientKey,
                ByteBufCodecs.STRING_UTF8, UploadedPayload::key,
                ByteBufCodecs.STRING_UTF8, UploadedPayload::error, UploadedPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record StatePayload(String key, String name, int sizeX, int sizeY, int sizeZ, int missing,
                               boolean unreadable, @Nullable Placement placement,
                               @Nullable BlockPos areaCentre, int radius, String areaDimension, int done,
                               int total, boolean built, String waitingItem,
                               int waitingCount, int inTheWay,
                               @Nullable BlockPos next) implements CustomPacketPayload {
        public static final Type<StatePayload> TYPE = new Type<>(AllayFolks.id("builder_state"));
        /**
         * A state counts as placed whenever it carries a placement.
         */
        public boolean placed() { return placement != null; }
        /**
         * Written out by hand because placement, areaCentre and next are optional, each behind a
         * boolean flag. The wire order differs from the record's order: waitingCount and inTheWay
         * are written with done and total, before built and waitingItem.
         */
        static final StreamCodec<ByteBuf, StatePayload> CODEC = new StreamCodec<>() {
            @Override
            public StatePayload decode(ByteBuf buf) {
                String key = ByteBufCodecs.STRING_UTF8.decode(buf);
                String name = ByteBufCodecs.STRING_UTF8.decode(buf);
                int[] numbers = new int[4];
                for (int i = 0; i < numbers.length; i++) numbers[i] = ByteBufCodecs.VAR_INT.decode(buf);
                boolean unreadable = ByteBufCodecs.BOOL.decode(buf);
                Placement placement = null;
                if (ByteBufCodecs.BOOL.decode(buf)) {
                    BlockPos origin = BlockPos.STREAM_CODEC.decode(buf);
                    String rotation = ByteBufCodecs.STRING_UTF8.decode(buf);
                    String mirror = ByteBufCodecs.STRING_UTF8.decode(buf);
                    Identifier dim = Identifier.STREAM_CODEC.decode(buf);
                    // The placement is rebuilt from its origin, the serialized rotation and mirror
                    // names, and the dimension id.
                    placement = new Placement(origin, Placement.rotation(rotation), Placement.mirror(mirror),
                            ResourceKey.create(Registries.DIMENSION, dim));
                }
                BlockPos areaCentre = ByteBufCodecs.BOOL.decode(buf) ? BlockPos.STREAM_CODEC.decode(buf) : null;
                int radius = ByteBufCodecs.VAR_INT.decode(buf);
                String areaDimension = ByteBufCodecs.STRING_UTF8.decode(buf);
                // Holds done, total, waitingCount and inTheWay in that order, matching the
                // encoder's second number loop.
                int[] more = new int[4];
                for (int i = 0; i < more.length; i++) more[i] = ByteBufCodecs.VAR_INT.decode(buf);
                boolean built = ByteBufCodecs.BOOL.decode(buf);
                String waitingItem = ByteBufCodecs.STRING_UTF8.decode(buf);
                BlockPos next = ByteBufCodecs.BOOL.decode(buf) ? BlockPos.STREAM_CODEC.decode(buf) : null;
                return new StatePayload(key, name, numbers[0], numbers[1], numbers[2], numbers[3], unreadable,
                        placement, areaCentre, radius, areaDimension, more[0], more[1], built, waitingItem,
                        more[2], more[3], next);
            }

            @Override
            public void encode(ByteBuf buf, StatePayload p) {
                ByteBufCodecs.STRING_UTF8.encode(buf, p.key());
                ByteBufCodecs.STRING_UTF8.encode(buf, p.name());
                for (int number : new int[]{p.sizeX(), p.sizeY(), p.sizeZ(), p.missing()}) {
                    ByteBufCodecs.VAR_INT.encode(buf, number);
                }
                ByteBufCodecs.BOOL.encode(buf, p.unreadable());
                Placement placement = p.placement();
                ByteBufCodecs.BOOL.encode(buf, placement != null);
                if (placement != null) {
                    BlockPos.STREAM_CODEC.encode(buf, placement.origin());
                    // Rotation and mirror are written by serialized name so that
                    // Placement.rotation and Placement.mirror can parse them back on decode.
                    ByteBufCodecs.STRING_UTF8.encode(buf, placement.rotation().getSerializedName());
                    ByteBufCodecs.STRING_UTF8.encode(buf, placement.mirror().getSerializedName());
                    Identifier.STREAM_CODEC.encode(buf, placement.dimension().identifier());
                }
                ByteBufCodecs.BOOL.encode(buf, p.areaCentre() != null);
                if (p.areaCentre() != null) BlockPos.STREAM_CODEC.encode(buf, p.areaCentre());
                ByteBufCodecs.VAR_INT.encode(buf, p.radius());
                ByteBufCodecs.STRING_UTF8.encode(buf, p.areaDimension());
                // Same order as the decoder's second array: done, total, waitingCount, inTheWay.
                for (int number : new int[]{p.done(), p.total(), p.waitingCount(), p.inTheWay()}) {
                    ByteBufCodecs.VAR_INT.encode(buf, number);
                }
                ByteBufCodecs.BOOL.encode(buf, p.built());
                ByteBufCodecs.STRING_UTF8.encode(buf, p.waitingItem());
                ByteBufCodecs.BOOL.encode(buf, p.next() != null);
                if (p.next() != null) BlockPos.STREAM_CODEC.encode(buf, p.next());
            }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
