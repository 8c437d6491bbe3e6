package com.renronix.allayfolks.block;

import com.geckolib.network.packet.blockentity.BlockEntityAnimTriggerPacket;
import com.renronix.allayfolks.colony.AllayFriends;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.entity.PlayerStillness;
import com.renronix.allayfolks.entity.job.AllayJob;
import com.renronix.allayfolks.item.ItemNbt;
import com.renronix.allayfolks.registry.ModDataComponents;
import com.renronix.allayfolks.registry.ModTags;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Where a free allay lives on a home block.
 */
public class AllayHomeBlockEntity extends BlockEntity {
    /** How many allays a home can shelter at once. */
    public static final int MAX_OCCUPANTS = 1;

    /** An allay waits in the home between these two — so they don't all leave together. */
    private static final int MIN_STAY_TICKS = 30 * 20;
    private static final int MAX_STAY_TICKS = 120 * 20;
    /** A job allay waits only briefly, then leaves for work. */
    private static final int WORKER_STAY_TICKS = 5 * 20;
    /** An allay hiding from a player stays only briefly. */
    private static final int SHY_STAY_MIN_TICKS = 10 * 20;
    private static final int SHY_STAY_EXTRA_TICKS = 15 * 20;

    /** A player within this range of the home may coax the resident out. */
    private static final double COAX_RANGE = 8.0;
    /** How often the coax check looks — cheap, but no need for every tick. */
    private static final int COAX_INTERVAL_TICKS = 10;
    /** How long a player must stand still to coax. */
    private static final int COAX_STILL_TICKS = 100;

    /** The allays currently inside, stored as entity data. */
    private final List<Occupant> occupants = new ArrayList<>();
    /** Tracks how long each player stands still — drives coaxing. Server-side only. */
    private final PlayerStillness stillness = new PlayerStillness();

    /** The allay that lives here, also while it is out; null while the home is unclaimed. */
    @Nullable
    private UUID residentId;
    /** How often a loaded home checks whether its resident has moved on. */
    private static final int RESIDENT_CHECK_INTERVAL_TICKS = 200;

    /** Set before a pick-up so the next removal keeps the occupants instead of releasing
     * them. Cleared again on every server tick. */
    private boolean keepOccupantsForDrop;
    /** Knocks still to play; 0 = quiet. */
    private int knocksLeft;
    /** Ticks until the next knock sound. */
    private int knockSoundTicks;
    /** Counts down to the occupant rushing out after a knock. 0 = not expecting anyone. */
    private int answerKnockTicks;

    private static final int KNOCKS = 3;
    private static final int TICKS_BETWEEN_KNOCKS = 4;
    /** How long before an occupant answers a knock. */
    private static final int ANSWER_KNOCK_DELAY_TICKS = 20;

    /** The home's colour theme — server-authoritative and synced to clients. */
    public static final String EMPTY = "empty";
    private static final Set<String> THEMES = Set.of(
            EMPTY, "axolotl", "basic", "bee", "blaze", "ender", "golem",
            "mushroom", "sculk", "slime", "spirit", "undead");
    private String theme = EMPTY;

    /** Client mirror of the first occupant's data, as sent in the update tag. */
    @Nullable
    private CompoundTag sleeper;

    /** Client mirror of the residents' work chests, for the overlay outlines: one entry
     * per working resident — its chest, and the icon item naming the job. */
    private final List<WorkChestInfo> clientWorkChests = new ArrayList<>();

    /** A resident's work-chest overlay piece: the chest, and the icon item naming the job. */
    public record WorkChestInfo(BlockPos chest, ItemStack tool) {}

    /** Client-loaded home block entities — so the outline renderer can draw the residents'
     * work-chest overlays without scanning the world for block entities. */
    public static final java.util.Set<AllayHomeBlockEntity> CLIENT_HOMES =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    protected AllayHomeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The first occupant's saved data, or null when nobody is inside. */
    @Nullable
    protected net.minecraft.nbt.CompoundTag occupantData() {
        // Returns the stored tag itself, not a copy; changing it changes the occupant.
        return occupants.isEmpty() ? null : occupants.getFirst().entityData;
    }

    /**
     * The home's colour, read by its renderers. Synced, so every client agrees. Values:
     * "empty", "axolotl", "basic", "bee", "blaze", "ender", "golem", "mushroom",
     * "sculk", "slime", "spirit", "undead".
     */
    public String getTheme() {
        return theme;
    }

    protected static String valid(@Nullable String theme) {
        return theme != null && THEMES.contains(theme) ? theme : EMPTY;
    }

    /** The theme for an allay type — "allay_ender" → "ender". Anything that isn't a
     *  known theme falls back to "axolotl". */
    public static String themeOf(EntityType<?> type) {
        String path = EntityType.getKey(type).getPath();
        String variant = path.startsWith("allay_") ? path.substring("allay_".length()) : path;
        return THEMES.contains(variant) ? variant : "axolotl";
    }

    /** The theme a resident implies from its saved data (its `id` is the allay's type). */
    private static String themeOf(@Nullable CompoundTag allay) {
        if (allay == null) return EMPTY;
        // Only a null tag gives EMPTY; a tag whose id doesn't resolve falls back to axolotl.
        return EntityNbt.typeOf(allay.getStringOr("id", ""))
                .map(AllayHomeBlockEntity::themeOf).orElse("axolotl");
    }

    private void setTheme(String theme) {
        // Only a real change marks the block dirty and sends an update.
        if (!theme.equals(this.theme)) {
            this.theme = theme;
            setChanged();
            syncToClients();
        }
    }

    /** The sleeping occupant's data as synced to the client — or null. */
    @Nullable
    public CompoundTag getSleeper() {
        return sleeper;
    }

    /** Hook for subclasses — called when someone knocks, whether or not anyone is home. */
    protected void onKnock(boolean someoneInside) {
    }

    /** Hook for subclasses — fires when an allay settles in. */
    protected void onAllayEntered() {
    }

    /** Hook for subclasses — an allay is about to be added back to the world.
     * exitBlocked = its exit space was obstructed. */
    protected void beforeAllayLeaves(AbstractModAllay allay, boolean exitBlocked) {
    }

    /** Hook for subclasses — runs every server tick, before the occupant checks. */
    protected void tickExtra(Level level) {
    }

    /** Hook for subclasses — an allay just left the home. answeringKnock = she came out
     * to answer a knock. */
    protected void onAllayLeft(boolean answeringKnock) {
    }

    /** Hook for subclasses — may hold an occupant back from its ordinary leaving.
     * Called between the ordinary checks and the actual release. */
    protected boolean readyToLeave(Level level) {
        return true;
    }

    /**
     * The residents' job places: each working resident's chest, and its current tool
     * (or the icon of its chosen job). On the client this is the server-synced snapshot.
     */
    public List<WorkChestInfo> residentsWorkChests() {
        // Clients hold no occupants, only the snapshot read from the update tag. On the server the
        // list is rebuilt on every call.
        if (level == null || level.isClientSide()) return clientWorkChests;
        List<WorkChestInfo> chests = new ArrayList<>();
        for (Occupant occupant : occupants) {
            BlockPos chest = occupant.entityData.read("WorkChest", BlockPos.CODEC).orElse(null);
            ListTag hands = occupant.entityData.getListOrEmpty("HandItems");
            ItemStack tool = hands.isEmpty()
                    ? ItemStack.EMPTY
                    : ItemNbt.parseOptional(level.registryAccess(),
                            hands.getCompoundOrEmpty(0));
            // A chosen job overrides what the held tool stands for.
            String chosen = occupant.entityData.getStringOr("ChosenJob", "");
            // When the held item stands for a different job, or for none, a non-empty chosen job
            // replaces it with that job's icon.
            if (!chosen.isEmpty() && !chosen.equals(AllayJob.jobIdFor(tool))) {
                tool = AllayJob.iconFor(chosen);
            }
            // Residents without a chest or without a recognised job are left out of the overlay.
            if (chest != null && AllayJob.jobIdFor(tool) != null) {
                chests.add(new WorkChestInfo(chest, tool));
            }
        }
        return chests;
    }

    /** Re-aim every resident who had this work chest onto another (or none). */
    public void moveWorkChest(BlockPos from, @Nullable BlockPos to) {
        boolean changed = false;
        for (Occupant occupant : occupants) {
            // An occupant with no WorkChest reads null and never matches.
            if (from.equals(occupant.entityData.read("WorkChest", BlockPos.CODEC).orElse(null))) {
                if (to == null) occupant.entityData.remove("WorkChest");
                else occupant.entityData.store("WorkChest", BlockPos.CODEC, to);
                changed = true;
            }
        }
        if (changed) {
            setChanged();
            syncToClients();
        }
    }

    /** Re-point the resident UUID from one allay to another (or none). */
    public void handOver(UUID from, @Nullable UUID to) {
        if (from.equals(residentId)) {
            residentId = to;
            setChanged();
            syncToClients();
        }
    }

    /** Whether this home holds the given allay right now. */
    public boolean hasOccupant(UUID allayId) {
        for (Occupant occupant : occupants) {
            if (occupant.entityData.read("UUID", UUIDUtil.CODEC).isPresent()
                    && allayId.equals(occupant.entityData.read(
                            "UUID", UUIDUtil.CODEC).orElse(null))) return true;
        }
        return false;
    }

    /**
     * Set an occupant's work chest — it's written into her stored data.
     * @return false if no such allay is inside
     */
    public boolean setOccupantWorkChest(UUID allayId, BlockPos chest) {
        for (Occupant occupant : occupants) {
            if (occupant.entityData.read("UUID", UUIDUtil.CODEC).isPresent()
                    && allayId.equals(occupant.entityData.read(
                            "UUID", UUIDUtil.CODEC).orElse(null))) {
                occupant.entityData.store("WorkChest", BlockPos.CODEC, chest);
                setChanged();
                syncToClients();
                return true;
            }
        }
        return false;
    }

    /** Push the current state to every client tracking the home. */
    private void syncToClients() {
        if (level != null && !level.isClientSide()) {
            // Flag 2 sends the block update to clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        ListTag chests = new ListTag();
        for (WorkChestInfo info : residentsWorkChests()) {
            CompoundTag entry = new CompoundTag();
            entry.store("Chest", BlockPos.CODEC, info.chest());
            entry.put("Tool", ItemNbt.save(info.tool(), registries));
            chests.add(entry);
        }
        tag.put("WorkChests", chests);
        // The first occupant's full data, for the screen's preview; left out while the
        // home is empty.
        CompoundTag sleeper = occupantData();
        // A copy, so the outgoing tag doesn't share the occupant's stored data.
        if (sleeper != null) tag.put("Sleeper", sleeper.copy());
        tag.putString("Theme", theme);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(ValueInput input) {
        readWorkChests(ItemNbt.all(input), input.lookup());
    }

    @Override
    public void onDataPacket(Connection connection, ValueInput input) {
        readWorkChests(ItemNbt.all(input), input.lookup());
    }

    private void readWorkChests(CompoundTag tag, HolderLookup.Provider registries) {
        sleeper = tag.getCompound("Sleeper").orElse(null);
        // The theme is only replaced when the tag carries one; an unknown name becomes EMPTY.
        if (tag.contains("Theme")) theme = valid(tag.getStringOr("Theme", ""));
        clientWorkChests.clear();
        ListTag chests = tag.getListOrEmpty("WorkChests");
        for (int i = 0; i < chests.size(); i++) {
            CompoundTag entry = chests.getCompoundOrEmpty(i);
            BlockPos chest = entry.read("Chest", BlockPos.CODEC).orElse(null);
            ItemStack tool = ItemNbt.parseOptional(registries, entry.getCompoundOrEmpty("Tool"));
            // Entries without a chest, or with an empty tool, are dropped.
            if (chest != null && !tool.isEmpty()) {
                clientWorkChests.add(new WorkChestInfo(chest, tool));
            }
        }
    }

    // Client registration for the work-chest overlay renderer: only client-side homes
    // are added; removal and chunk unload take them out again.
    @Override
    public void onLoad() {
        super.onLoad();
        // Only client-side homes are tracked. The weak map also lets a home drop out once nothing
        // else references it.
        if (level != null && level.isClientSide()) CLIENT_HOMES.add(this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        CLIENT_HOMES.remove(this);
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        CLIENT_HOMES.remove(this);
    }

    /** True when no more allays fit in here. */
    public boolean isFull() {
        return occupants.size() >= MAX_OCCUPANTS;
    }

    public int getOccupantCount() {
        return occupants.size();
    }

    /** The allay that calls this home, or null. */
    @Nullable
    public UUID getResident() {
        return residentId;
    }

    /** Whether the given allay may move in: no other resident, and room left. */
    public boolean isAvailableFor(UUID allayId) {
        // Even a home with room is closed to every allay but its resident.
        return (residentId == null || residentId.equals(allayId)) && !isFull();
    }

    /** Claim this home for the allay, unless a DIFFERENT allay already lives here. While
     * the allay is loaded, the home also takes on its theme. */
    public boolean claim(UUID allayId) {
        // A re-claim by the current resident succeeds and refreshes the theme.
        if (residentId != null && !residentId.equals(allayId)) return false;
        if (residentId == null) {
            residentId = allayId;
            setChanged();
        }
        // The theme is only adopted while the allay is loaded in a server level. Claiming by UUID
        // alone keeps the current theme.
        if (level instanceof ServerLevel sl && sl.getEntity(allayId) instanceof AbstractModAllay a) {
            setTheme(themeOf(a.getType()));
        }
        return true;
    }

    /** Let the resident go — the home becomes unclaimed and its theme goes back to empty. */
    public void unclaim(UUID allayId) {
        if (allayId.equals(residentId)) {
            residentId = null;
            setChanged();
            setTheme(EMPTY);
        }
    }

    /**
     * Try to take an allay in. Fails if the home isn't available to her or she can't be
     * saved. On success the live entity is consumed into the block.
     */
    public boolean tryAddOccupant(AbstractModAllay allay) {
        if (!isAvailableFor(allay.getUUID()) || level == null) return false;
        // Get off mounts and passengers before the snapshot is taken.
        allay.stopRiding();
        allay.ejectPassengers();
        // Putting her to bed before saving makes the stored data carry the sleeping state.
        if (AbstractModAllay.isNightTime(level)) allay.putToBed();
        // The snapshot is taken before claim, so a failed save leaves the home unclaimed. The
        // riding, passenger and bed changes above have already happened by then.
        CompoundTag data = allay.saveForStorage(true);
        if (data == null) return false;
        // Claiming while she's still loaded also adopts her theme.
        claim(allay.getUUID());
        // Settling in: the stay length is banked now, so it can't change mid-sleep.
        int stay = allay.isHidingFromPlayer()
                ? SHY_STAY_MIN_TICKS + level.getRandom().nextInt(SHY_STAY_EXTRA_TICKS)
                : allay.hasJob() && !allay.wantsShelterFromRain()
                ? WORKER_STAY_TICKS
                : MIN_STAY_TICKS + level.getRandom().nextInt(MAX_STAY_TICKS - MIN_STAY_TICKS + 1);
        occupants.add(new Occupant(data, 0, stay));
        // Record her as inside before her entity is discarded.
        if (level instanceof net.minecraft.server.level.ServerLevel sl) {
            // The roster is written while the entity still exists; discard comes after.
            allay.updateRoster(sl, "inside");
        }
        allay.discard();
        openEntrance(level, worldPosition);
        setChanged();
        // Set directly instead of through setTheme; the sync right after carries it to clients.
        theme = themeOf(data); // the occupants just changed — follow them
        syncToClients();
        onAllayEntered();
        return true;
    }

    /** Marks the upcoming removal as a pick-up: the occupants are kept instead of being
     * released. Cleared again on the next server tick. */
    public void keepOccupantsForDrop() {
        keepOccupantsForDrop = true;
    }
    public boolean isKeepingOccupantsForDrop() { return keepOccupantsForDrop; }

    /** Knock to call them out. Someone inside answers after a delay; a resident who is
     * out but loaded and still living here answers the knock herself. */
    public void knock() {
        // A knock is ignored while the previous one still sounds or its answer is pending.
        if (knocksLeft > 0 || answerKnockTicks > 0) return;
        knocksLeft = KNOCKS;
        knockSoundTicks = 0;
        onKnock(!occupants.isEmpty());
        if (!occupants.isEmpty()) {
            answerKnockTicks = answerKnockDelay();
        } else if (level != null && residentId != null
                && level instanceof net.minecraft.server.level.ServerLevel sl
                && sl.getEntity(residentId) instanceof AbstractModAllay a
                && worldPosition.equals(a.getHomePos())) {
            a.answerKnock();
        }
    }

    /** Hook: how many ticks after a knock the occupant comes out. */
    protected int answerKnockDelay() {
        return ANSWER_KNOCK_DELAY_TICKS;
    }

    /**
     * Bring an occupant out for the player and open her screen if the player may manage her.
     * @return as {@link #comeOutFor}
     */
    public boolean comeOutForScreen(net.minecraft.server.level.ServerPlayer player,
                                    @Nullable UUID which) {
        return comeOutFor(player, which, allay -> {
            if (allay.mayManage(player)) allay.openAllayMenu(player);
        });
    }

    /**
     * Get an occupant out for the player and hand her live entity to a continuation.
     * Returns true when an occupant was selected (whether or not she could get out — the
     * failure is shown to the player here); false when the player may not manage her or
     * nobody matching is inside, so the caller may fall through to the plain chest UI.
     */
    public boolean comeOutFor(net.minecraft.server.level.ServerPlayer player, @Nullable UUID which,
                               java.util.function.Consumer<AbstractModAllay> then) {
        if (!(this.level instanceof net.minecraft.server.level.ServerLevel sl) || occupants.isEmpty())
            return false;
        Occupant occupant = null;
        for (Occupant o : occupants) {
            // A null which selects the first occupant.
            if (which == null || o.entityData.read("UUID", UUIDUtil.CODEC).isPresent()
                    && which.equals(o.entityData.read("UUID", UUIDUtil.CODEC).orElse(null))) {
                occupant = o;
                break;
            }
        }
        if (occupant == null || !mayManage(sl, occupant.entityData, player)) return false;
        BlockState state = getBlockState();
        // release hands back the live entity only through the static lastReleased, so it is
        // cleared first. Otherwise an allay from an earlier release could be passed to the
        // continuation.
        lastReleased = null;
        if (!release(sl, worldPosition, state, occupant, false, true)) {
            com.renronix.allayfolks.event.ActionBar.show(player,
                    net.minecraft.network.chat.Component.translatable(
                            "message.allayfolks.home.cant_come_out"), worldPosition);
            // Returns true although she stayed in: the player has already been told, so the caller
            // must not fall through to the chest UI.
            return true;
        }
        occupants.remove(occupant);
        // Drop any pending knock answer, which would otherwise release the next occupant.
        answerKnockTicks = 0;
        setChanged(level, worldPosition, state);
        syncToClients();
        AbstractModAllay out = lastReleased;
        // Cleared again so the static field doesn't keep the entity reachable. When release
        // returns true for data that couldn't be rebuilt, lastReleased stays null and the
        // continuation is skipped.
        lastReleased = null;
        if (out != null) then.accept(out);
        return true;
    }

    /** The allay most recently added back to the world by a release. */
    private static @Nullable AbstractModAllay lastReleased;

    /** Whether the player may manage a stored allay: only her owner or the owner's friends.
     * Ownerless allays can't be managed. */
    private static boolean mayManage(net.minecraft.server.level.ServerLevel sl,
                                     net.minecraft.nbt.CompoundTag data, Player player) {
        // An ownerless allay can't be managed by anyone, so owner below is never null.
        if (data.read("Owner", UUIDUtil.CODEC).isEmpty()) return false;
        UUID owner = data.read("Owner", UUIDUtil.CODEC).orElse(null);
        return owner.equals(player.getUUID())
                || AllayFriends.get(sl.getServer()).has(owner, player.getUUID());
    }

    /** Plays the knock sounds and lets the occupant out once the answer delay runs out. */
    private void tickKnock(Level level, BlockPos pos, BlockState state) {
        // knockSoundTicks starts at 0, so the first knock sounds on the next tick and the rest
        // follow every 4 ticks. For three knocks that is ticks 1, 5 and 9, with the answer due at
        // tick 20.
        if (knocksLeft > 0 && --knockSoundTicks <= 0) {
            knocksLeft--;
            knockSoundTicks = TICKS_BETWEEN_KNOCKS;
            level.playSound(null, pos, SoundEvents.WOOD_HIT, SoundSource.BLOCKS,
                    1f, 0.9f + level.getRandom().nextFloat() * 0.2f);
        }
        // The answer only counts if one is still in: the home can be emptied during the
        // delay, and there'd be no first occupant to release.
        if (answerKnockTicks > 0 && --answerKnockTicks == 0
                && !occupants.isEmpty()
                && release(level, pos, state, occupants.getFirst(), false, true)) {
            occupants.removeFirst();
            setChanged(level, pos, state);
            syncToClients();
        }
    }

    /**
     * A player standing still near the home, holding the food an untamed resident likes,
     * coaxes her out and earns her trust. Runs on an interval, not every tick.
     */
    private void tickCoaxing(Level level, BlockPos pos, BlockState state) {
        // Checked on game-time multiples of 10, so every home coaxes on the same ticks.
        if (occupants.isEmpty() || level.getGameTime() % COAX_INTERVAL_TICKS != 0) return;
        Occupant top = occupants.getFirst();
        // Owned residents can't be coaxed.
        if (top.entityData.read("Owner", UUIDUtil.CODEC).isPresent()) return;
        // The food comes from the allay's variant: allay_bee → the bee's food tag.
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier
                .tryParse(top.entityData.getStringOr("id", ""));
        // Only ids whose path starts with allay_ yield a variant to look up food for; allay_bee
        // gives bee.
        if (id == null || !id.getPath().startsWith("allay_")) return;
        String variant = id.getPath().substring("allay_".length());
        for (Player p : level.players()) {
            if (p.isSpectator()) continue;
            // Compared squared: a range of 8 blocks gives 64, with no square root needed.
            if (p.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(pos))
                    > COAX_RANGE * COAX_RANGE) continue;
            // Stillness is only sampled for players in range, at each coax check.
            PlayerStillness.State st = stillness.look(p, level.getGameTime());
            if (st.stillTicks < COAX_STILL_TICKS) continue;
            // The food may be held in either hand.
            if ((p.getMainHandItem().is(ModTags.Items.allayFood(variant))
                    || p.getOffhandItem().is(ModTags.Items.allayFood(variant)))
                    && release(level, pos, state, top, false, false, p)) {
                occupants.removeFirst();
                setChanged(level, pos, state);
                syncToClients();
                return; // one coax call per cycle
            }
        }
    }

    /**
     * Per-tick upkeep. Each occupant banked a random stay when it settled in; once past
     * it and the home time has passed, it wanders out again. This is what stops a freed
     * population draining out together.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, AllayHomeBlockEntity home) {
        // A stale pick-up mark from an earlier tick must never keep occupants during a later
        // removal.
        home.keepOccupantsForDrop = false; // a stale pick-up mark must not affect a later removal
        home.tickKnock(level, pos, state);
        home.tickCoaxing(level, pos, state);
        home.tickExtra(level);
        // Now and then, let go of a resident that has moved on.
        if (level.getGameTime() % RESIDENT_CHECK_INTERVAL_TICKS == 0
                && level instanceof net.minecraft.server.level.ServerLevel sl) {
            home.checkResidentStillAround(sl);
        }
        boolean changed = false;
        Iterator<Occupant> it = home.occupants.iterator();
        while (it.hasNext()) {
            Occupant occupant = it.next();
            // The count goes up before the comparison, and the test is strict. A stay of 100 ticks
            // therefore lets her out on the 101st tick at the earliest. The count keeps growing
            // while she is held back.
            occupant.ticksInHome++;
            if (occupant.ticksInHome > occupant.minTicksInHome
                    && mayLeave(level, pos, state, occupant, false)
                    && home.readyToLeave(level)
                    && release(level, pos, state, occupant, false, false)) {
                // Removal goes through the iterator, since removing from the list directly would
                // break the loop.
                it.remove();
                changed = true;
            }
        }
        if (changed) {
            setChanged(level, pos, state);
            home.syncToClients();
        }
    }

    /** Runs once per check interval, server only, while the home is empty. Only a loaded
     * entity with the resident's id that isn't an allay living here counts as moved on;
     * a resident that isn't loaded keeps her claim. */
    private void checkResidentStillAround(net.minecraft.server.level.ServerLevel sl) {
        if (residentId == null || !occupants.isEmpty()) return; // sleeping counts as home
        Entity e = sl.getEntity(residentId);
        // An unloaded resident (null) keeps her claim. Any loaded entity with that id that isn't
        // an allay homed here loses it.
        boolean gone = e != null
                && (!(e instanceof AbstractModAllay a) || !worldPosition.equals(a.getHomePos()));
        if (gone) {
            residentId = null;
            setChanged();
            setTheme(EMPTY);
        }
    }

    /** Let the entrance block at pos play its opening. */
    private static void openEntrance(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof AllayHomeEntrance e) e.openEntrance(level, pos, state);
    }

    /** Let every stored allay out regardless of the usual checks, and forget the
     * resident — used when the home block is removed. */
    public void releaseAll(BlockState state) {
        if (level == null) return;
        // The list is cleared below whatever release returns, so an occupant whose entity can't be
        // added is gone.
        for (Occupant occupant : occupants) {
            release(level, worldPosition, state, occupant, true, false);
        }
        occupants.clear();
        residentId = null;
        setChanged();
        syncToClients();
    }

    /**
     * May this stored occupant step out right now? Not during home time or a rain hold
     * (unless answering a knock), never with a monster near the door, and only into an
     * exit space without collision.
     */
    private static boolean mayLeave(Level level, BlockPos pos, BlockState state,
                                          Occupant occupant, boolean answeringKnock) {
        boolean nightish = AbstractModAllay.isHomeTime(level)
                // Rain keeps in everyone but the short-staying workers.
                || (level.isRaining() && occupant.minTicksInHome > WORKER_STAY_TICKS);
        if (!answeringKnock && nightish) return false;
        if (AbstractModAllay.nearestHostile(level, net.minecraft.world.phys.Vec3.atCenterOf(pos),
                5.0, null) != null) return false;
        // Without an entrance block there is no exit space, so nobody leaves.
        if (!(state.getBlock() instanceof AllayHomeEntrance e)) return false;
        BlockPos feet = e.exitSpace(pos, state);
        return level.getBlockState(feet).getCollisionShape(level, feet).isEmpty();
    }

    /**
     * Let a stored occupant back into the world at the doorway, rebuilding the live
     * entity from the stored data.
     * @return false if she may not leave right now or couldn't be added to the world
     */
    private static boolean release(Level level, BlockPos pos, BlockState state,
                                    Occupant occupant, boolean evicted, boolean answeringKnock) {
        return release(level, pos, state, occupant, evicted, answeringKnock, null);
    }

    /** As above; coaxer, if not null, is the player the allay comes to trust. */
    private static boolean release(Level level, BlockPos pos, BlockState state,
                                          Occupant occupant, boolean evicted, boolean answeringKnock,
                                          @Nullable Player coaxer) {
        if (!(state.getBlock() instanceof AllayHomeEntrance e)
                || !(evicted || mayLeave(level, pos, state, occupant, answeringKnock))) return false;
        BlockPos feet = e.exitSpace(pos, state);
        boolean blocked = !level.getBlockState(feet).getCollisionShape(level, feet).isEmpty();
        var entity = EntityNbt.loadEntityRecursive(occupant.entityData.copy(), level, loaded -> loaded);
        if (entity instanceof AbstractModAllay allay) {
            // Place her at the doorway, facing out.
            Vec3 exit = e.exitPoint(pos, state, allay, blocked);
            allay.snapTo(exit.x, exit.y, exit.z, e.exitYaw(state, allay), 0);
            // Two copies of one UUID must never coexist: if she's still alive in this
            // world, the stored one takes a fresh identity.
            boolean fork = level instanceof net.minecraft.server.level.ServerLevel sl
                    && sl.getEntity(allay.getUUID()) != null;
            if (fork) allay.setUUID(Mth.createInsecureUUID(level.getRandom()));
            if (!evicted) {
                BlockEntity be = level.getBlockEntity(pos);
                if (be instanceof AllayHomeBlockEntity home
                        && (home.residentId == null || fork)) {
                    home.residentId = allay.getUUID();
                    home.setChanged();
                }
            }
            allay.onLeftHome(pos);
            allay.skipSpawnAnimation();
            if (!evicted) allay.wakeUp();
            if (answeringKnock) allay.greetAtDoor();
            openEntrance(level, pos);
            if (coaxer != null) allay.trustPlayer(coaxer);
            if (!evicted) {
                BlockEntity be = level.getBlockEntity(pos);
                if (be instanceof AllayHomeBlockEntity home)
                    home.beforeAllayLeaves(allay, blocked);
            }
            // Only announce her if she actually entered the world.
            if (!level.addFreshEntity(allay)) return false;
            lastReleased = allay;
            if (!evicted) {
                BlockEntity be = level.getBlockEntity(pos); // beforeAllayLeaves may have changed it
                if (be instanceof AllayHomeBlockEntity home) home.onAllayLeft(answeringKnock);
            }
            return true;
        }
        // Returning true lets the caller drop the occupant, so data that doesn't rebuild an allay
        // is discarded rather than retried every tick.
        return true; // unrestorable data just disappears
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Removing the home lets its occupants out, unless a pick-up asked to keep them.
        if (level != null && !level.isClientSide() && !isKeepingOccupantsForDrop()) releaseAll(state);
    }

    // ---- persistence ----
    // Occupants are stored as raw entity NBT so they can be a fully independent mob on exit.

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        CompoundTag tag = new CompoundTag();
        saveHome(tag);
        output.store(tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        loadHome(ItemNbt.all(input));
    }

    protected void saveHome(CompoundTag tag) {
            ListTag list = new ListTag();
            for (Occupant occupant : occupants) {
                CompoundTag entry = new CompoundTag();
                entry.put("EntityData", occupant.entityData.copy());
                entry.putInt("TicksInHome", occupant.ticksInHome);
                entry.putInt("MinTicksInHome", occupant.minTicksInHome);
                list.add(entry);
            }
            tag.put("Allays", list);
            if (residentId != null) tag.store("Resident", UUIDUtil.CODEC, residentId);
            // Saved even for empty homes.
            tag.putString("Theme", theme);
        }

    protected void loadHome(CompoundTag tag) {
            occupants.clear();
            ListTag list = tag.getListOrEmpty("Allays");
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompoundOrEmpty(i);
                // A missing MinTicksInHome reads as 0, so she may leave on the next tick and
                // counts as a worker in rain.
                occupants.add(new Occupant(entry.getCompoundOrEmpty("EntityData"),
                        entry.getIntOr("TicksInHome", 0), entry.getIntOr("MinTicksInHome", 0)));
            }
            residentId = tag.read("Resident", UUIDUtil.CODEC).orElse(null);
            // Without a saved theme, derive it from the first occupant.
            theme = tag.contains("Theme") ? valid(tag.getStringOr("Theme", "")) : themeOf(occupantData());
        }

    // Item components: the occupants and a non-empty theme are carried over to the item;
    // the resident is derived again from the first occupant.

    @Override
    protected void collectImplicitComponents(net.minecraft.core.component.DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        if (!occupants.isEmpty()) {
            components.set(ModDataComponents.STORED_ALLAYS.get(),
                    occupants.stream()
                            .map(o -> new StoredAllay(o.entityData.copy(), o.ticksInHome, o.minTicksInHome))
                            .toList());
        }
        // Only a non-empty theme is stored.
        if (!EMPTY.equals(theme)) {
            components.set(ModDataComponents.CHEST_THEME.get(), theme);
        }
    }

    @Override
    protected void applyImplicitComponents(net.minecraft.core.component.DataComponentGetter input) {
        super.applyImplicitComponents(input);
        occupants.clear();
        for (StoredAllay stored : input.getOrDefault(ModDataComponents.STORED_ALLAYS.get(), List.of())) {
            occupants.add(new Occupant(stored.entityData().copy(), stored.ticksInHome(), stored.minTicksInHome()));
        }
        CompoundTag first = occupants.isEmpty() ? null : occupants.getFirst().entityData;
        // A copy carrying occupants belongs to its first one; an empty copy has no resident.
        residentId = first != null ? first.read("UUID", UUIDUtil.CODEC).orElse(null) : null;
        String kept = input.get(ModDataComponents.CHEST_THEME.get());
        theme = kept != null ? valid(kept) : themeOf(first);
    }

    @Override
    public void removeComponentsFromTag(ValueOutput output) {
        super.removeComponentsFromTag(output);
        // These keys travel in the item components instead, so they are dropped from the item's
        // block-entity data. The resident is rebuilt from the first occupant.
        output.discard("Allays");
        output.discard("Resident");
        output.discard("Theme");
    }

    /** An allay inside the home: her saved data, how long she has stayed, and how long
     * she stays at least. */
    private static final class Occupant {
        private final CompoundTag entityData;
        private int ticksInHome;
        private final int minTicksInHome;

        private Occupant(CompoundTag entityData, int ticksInHome, int minTicksInHome) {
            this.entityData = entityData;
            this.ticksInHome = ticksInHome;
            this.minTicksInHome = minTicksInHome;
        }
    }

    /**
     * An occupant as carried in an item component.
     */
    public record StoredAllay(CompoundTag entityData, int ticksInHome, int minTicksInHome) {
        public static final com.mojang.serialization.Codec<StoredAllay> CODEC =
                com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                        CompoundTag.CODEC.fieldOf("entity_data").forGetter(StoredAllay::entityData),
                        com.mojang.serialization.Codec.INT.fieldOf("ticks_in_home").forGetter(StoredAllay::ticksInHome),
                        com.mojang.serialization.Codec.INT.fieldOf("min_ticks_in_home").forGetter(StoredAllay::minTicksInHome)
                ).apply(i, StoredAllay::new));
        public static final net.minecraft.network.codec.StreamCodec<
                net.minecraft.network.RegistryFriendlyByteBuf, StoredAllay> STREAM_CODEC =
                net.minecraft.network.codec.StreamCodec.composite(
                        net.minecraft.network.codec.ByteBufCodecs.COMPOUND_TAG, StoredAllay::entityData,
                        net.minecraft.network.codec.ByteBufCodecs.VAR_INT, StoredAllay::ticksInHome,
                        net.minecraft.network.codec.ByteBufCodecs.VAR_INT, StoredAllay::minTicksInHome,
                        StoredAllay::new);
    }

    /** Trigger a GeckoLib animation for the players tracking this home's chunk that have
     * GeckoLib's channel. An empty controller name is sent as no controller. */
    protected void sendAnim(net.minecraft.server.level.ServerLevel level, String controller, String animation) {
        var payload = new BlockEntityAnimTriggerPacket(worldPosition,
                Optional.of(controller).filter(c -> !c.isEmpty()), animation);
        // false selects every player tracking the chunk, not only those at the edge of their view.
        for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(ChunkPos.containing(worldPosition), false)) {
            // Players without GeckoLib's channel are skipped.
            if (player.connection != null && player.connection.hasChannel(BlockEntityAnimTriggerPacket.TYPE)) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }
}
