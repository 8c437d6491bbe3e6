/*
 * Runs a scripted series of server-side actions against one player, at most one step per server
 * tick. It spawns named sculk allays as companions, moves, loses or discards them, and queues
 * client click commands in CLICKS, logging roster and companion state at checkpoints. start builds
 * either the main script or, when ScreenPreview.page() is "lostback", the after-crash check, then
 * registers the tour on the event bus. onTick pops steps from the deque and unregisters the tour
 * once the deque is empty. Steps share the mutable fields allay, id, old, horse and savedAt, so
 * each step depends on what an earlier step set, and their order matters.
 */
package com.renronix.allayfolks.dev;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.colony.AllayRoster;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.registry.ModEntityTypes;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * A scripted, tick-driven tour through removing, losing, respawning and
 * tracking companion allays, logging what happens at each step. Clicks for
 * the client are queued in {@link #CLICKS}.
 */
public final class LostTour {

    /**
     * A concurrent queue lets another thread take clicks safely; entries are plain strings such as
     * "pick:" plus a UUID, "button:...", "entry:0", "esc", "close" and "finding:" plus a UUID.
     */
    public static final Queue<String> CLICKS = new ConcurrentLinkedQueue<>();

    /**
     * delay is the number of ticks after the previous step before this one may be checked; until
     * is polled every tick after that, and most caps how many failing ticks are tolerated before
     * run executes anyway.
     */
    private record Step(int delay, Runnable run, BooleanSupplier until, int most) {}

    private final Deque<Step> steps = new ArrayDeque<>();

    private final ServerPlayer player;
    private final ServerLevel level;
    private final AllayRoster roster;
    /**
     * Starts at 60, so the first step runs 60 ticks after registration; after that it holds the
     * next step's delay.
     */
    private int wait = 60;
    /**
     * Counts the ticks the current step has spent with its until check false; it is reset to zero
     * whenever a step runs.
     */
    private int waited;

    private AbstractModAllay allay;
    private CompoundTag old;
    private UUID id;
    private Horse horse;
    private BlockPos savedAt;

    private LostTour(ServerPlayer player) {
        this.player = player;
        // Level and roster are captured once at start, so a player changing dimension later still
        // has steps act on the original level.
        this.level = player.level();
        this.roster = AllayRoster.get(player.level().getServer());
    }

    public static void start(ServerPlayer player) {
        LostTour tour = new LostTour(player);
        if ("lostback".equals(ScreenPreview.page())) {
            tour.afterTheCrash();
        } else {
            tour.script();
        }
        NeoForge.EVENT_BUS.register(tour);
    }

    private static void log(String text) {
        AllayFolks.LOGGER.info("lost tour: {}", text);
    }

    private void then(int delay, Runnable run) {
        // An always-true condition short-circuits the check in onTick, so most is never consulted.
        steps.add(new Step(delay, run, () -> true, 0));
    }

    private void until(BooleanSupplier until, int most, Runnable run) {
        // A zero delay means the condition starts being polled on the tick after the previous step
        // ran.
        steps.add(new Step(0, run, until, most));
    }

    private void click(int delay, String click) {
        then(delay, () -> CLICKS.add(click));
    }

    @SubscribeEvent
    public void onTick(ServerTickEvent.Post event) {
        if (wait > 0) { wait--; return; }
        Step step = steps.peek();
        if (step == null) {
            NeoForge.EVENT_BUS.unregister(this);
            return;
        }
        // For a step with most 200 whose condition stays false, ++waited reaches 200 on the 200th
        // failing tick, and the step runs anyway. A timed-out check therefore still logs its
        // state.
        if (!step.until().getAsBoolean() && ++waited < step.most()) return;
        waited = 0;
        steps.poll();
        step.run().run();
        // The next step's delay counts from when this one ran.
        Step next = steps.peek();
        // With no next step, wait becomes 0, so the following tick finds the deque empty and
        // unregisters.
        wait = next == null ? 0 : next.delay();
    }

    /**
     * Queues four scenarios in order: removing a healthy companion, losing one with a saved copy
     * and respawning it, losing one without a copy and tracking it, and saving and riding away
     * before a crash.
     */
    private void script() {
        // Clear allays left over from an earlier tour.
        then(0, () -> {
            // Searches a 512-block box around the player and matches display names beginning
            // "Tour", so any allay named that way is discarded.
            for (AbstractModAllay left : level.getEntitiesOfClass(
                    AbstractModAllay.class, player.getBoundingBox().inflate(512),
                    candidate -> candidate.getDisplayName().getString().startsWith("Tour"))) {
                log("clearing the last tour's " + left.getDisplayName().getString());
                roster.remove(left);
                left.discard();
            }
        });
        // Remove a healthy companion through the roster window.
        then(20, () -> pet("TourKeep"));
        then(40, () -> { allay.updateRoster(level, "world"); AllayRoster.open(player); });
        // id is read when the step runs, so it holds the UUID set by pet two steps earlier.
        then(30, () -> CLICKS.add("pick:" + id));
        click(20, "button:...");
        click(20, "entry:0");
        click(20, "esc");
        click(20, "button:...");
        click(20, "entry:1");
        click(20, "entry:0");
        until(() -> allay.isRemoved(), 200, () -> {
            log("REMOVE healthy: removed " + allay.isRemoved() + ", listed " + roster.has(id)
                    + ", slot " + AllayCompanions.get(player)
                    + ", lantern dropped " + dropped(Items.LANTERN)
                    + ", helmet dropped " + dropped(Items.GOLDEN_HELMET));
            // Removes the drops so that later dropped checks do not see this scenario's lantern
            // and helmet.
            clearDrops();
        });
        // Lose one with a saved copy, then cancel its removal.
        then(20, () -> { pet("TourLost"); old = null; });
        // A distance of 0 leaves the allay in place; true keeps a roster copy.
        then(40, () -> lose(0, true));
        then(30, () -> CLICKS.add("pick:" + id));
        click(20, "button:...");
        click(20, "entry:1");
        click(20, "entry:1");
        then(40, () -> log("CANCEL: still listed " + roster.has(id)));
        // Respawn it from the saved copy.
        click(20, "button:...");
        click(20, "entry:0");
        click(20, "entry:0");
        // Allows up to 700 ticks for the roster to report the old id as replaced.
        until(() -> roster.isReplaced(id), 700, () -> {
            Entity entity = level.getEntity(AllayCompanions.get(player));
            // back stays null when the companion slot names no loaded allay.
            AbstractModAllay back = entity instanceof AbstractModAllay found ? found : null;
            log("RESPAWN: replaced " + roster.isReplaced(id)
                    + ", old id listed " + roster.has(id)
                    + ", back " + (back == null ? "nothing"
                        : back.getDisplayName().getString()
                            + " " + (int) back.distanceTo(player) + " blocks off"
                            + ", hand " + back.getMainHandItem()
                            + ", helmet " + back.getItemBySlot(EquipmentSlot.HEAD)
                            + ", new id " + !back.getUUID().equals(id)));
        });
        // Bring the old one back from its saved tag.
        then(40, () -> {
            // Rebuilds the entity from the tag lose saved before discarding, so it carries the
            // lost allay's data; it is then placed 2 blocks east and 1 block up.
            Entity real = EntityNbt.loadEntityRecursive(old, level, entity -> entity);
            real.snapTo(player.getX() + 2, player.getY() + 1, player.getZ());
            level.addFreshEntity(real);
            allay = (AbstractModAllay) real;
        });
        then(20, () -> {
            log("OLD ONE TURNS UP: removed " + allay.isRemoved()
                    + ", lantern dropped " + dropped(Items.LANTERN));
            Entity entity = level.getEntity(AllayCompanions.get(player));
            // Discards the respawned companion and drops it from the roster, leaving the player
            // without one before the next scenario.
            if (entity instanceof AbstractModAllay back) {
                back.discard();
                roster.remove(back);
            }
        });
        // Lose one without a copy, 48 blocks off, then track and remove it.
        then(20, () -> pet("TourTrack"));
        // Moves the allay 48 blocks along x and clears its roster backup, so no copy exists to
        // respawn.
        then(40, () -> lose(48, false));
        then(30, () -> CLICKS.add("pick:" + id));
        click(20, "button:Track");
        // Two finding clicks are queued, 5 and then 60 ticks after Track.
        then(5, () -> CLICKS.add("finding:" + id));
        then(60, () -> CLICKS.add("finding:" + id));
        click(20, "button:...");
        click(20, "entry:1");
        click(20, "entry:0");
        until(() -> !roster.has(id), 300, () -> log("REMOVE lost: listed " + roster.has(id)));
        click(20, "close");
        then(20, () -> {
            pet("TourCrash");
            // A hovering horse to carry the player away from the saved spot.
            Horse mount = EntityTypes.HORSE.create(level, EntitySpawnReason.COMMAND);
            mount.snapTo(player.getX(), player.getY() + 30, player.getZ());
            mount.setTamed(true);
            mount.setPersistenceRequired();
            mount.setNoGravity(true);
            mount.setNoAi(true);
            level.addFreshEntity(mount);
            player.startRiding(mount, true, true);
            horse = mount;
        });
        // Save, then ride far enough that the saved spot unloads.
        then(240, () -> {
            // The world is saved before the position is recorded, so savedAt marks where the saved
            // state has the player.
            level.getServer().saveEverything(true, false, false);
            savedAt = player.blockPosition();
            log("CRASH: saved at " + savedAt + ", allay " + (int) allay.distanceTo(player)
                    + " blocks off, copy kept " + (AllayCompanions.getBackup(player) != null));
        });
        // Queues 80 moves 10 ticks apart, each 14 blocks along x: 1120 blocks over about 800
        // ticks.
        for (int i = 0; i < 80; i++) {
            then(10, () -> horse.teleportTo(horse.getX() + 14, horse.getY(), horse.getZ()));
        }
        // Waits up to 1200 ticks for the saved spot's chunk to stop having loaded entities; the
        // action itself does nothing.
        until(() -> !level.areEntitiesLoaded(ChunkPos.pack(savedAt)), 1200, () -> { });
        // Report where things stand before the game goes down.
        then(200, () -> {
            log("ready to crash: player " + player.blockPosition() + ", allay "
                    + allay.blockPosition() + " removed " + allay.isRemoved()
                    + ", saved spot loaded " + level.areEntitiesLoaded(ChunkPos.pack(savedAt))
                    + ", riding " + player.isPassenger());
        });
    }

    private void afterTheCrash() {
        // After the 60-tick start wait, this empty step runs first; the check below then always
        // runs 400 ticks later, because its condition is never true.
        then(0, () -> { });
        until(() -> false, 400, () -> {
            log("BACK: player " + player.blockPosition()
                    + ", riding " + player.isPassenger());
            int found = 0;
            // Counts every allay named exactly "TourCrash" within 128 blocks, so both duplicates
            // and a missing one show up in the total.
            for (AbstractModAllay there : level.getEntitiesOfClass(
                    AbstractModAllay.class, player.getBoundingBox().inflate(128))) {
                if ("TourCrash".equals(there.getDisplayName().getString())) {
                    found++;
                    log("BACK: TourCrash " + (int) there.distanceTo(player) + " blocks off"
                            + ", hand " + there.getMainHandItem()
                            + ", helmet " + there.getItemBySlot(EquipmentSlot.HEAD)
                            + ", companion " + AllayCompanions.isCompanion(player, there));
                }
            }
            log("BACK: " + found + " TourCrash in reach");
        });
    }

    private void pet(String name) {
        // The spawn point is 1.5 blocks along x and z and 1 block up from the player; snapTo then
        // sets yaw 180.
        Vec3 at = player.position().add(1.5, 1, 1.5);
        AbstractModAllay pet = ModEntityTypes.ALLAY_SCULK.get()
                .create(level, null, BlockPos.containing(at),
                        EntitySpawnReason.COMMAND, false, false);
        pet.snapTo(at.x, at.y, at.z, 180, 0);
        pet.skipSpawnAnimation();
        level.addFreshEntity(pet);
        // Owner and OrderedToStay are written into a saved tag and loaded back, so they pass
        // through the entity's own load path rather than setters.
        CompoundTag tag = EntityNbt.saveWithoutId(pet);
        tag.store("Owner", UUIDUtil.CODEC, player.getUUID());
        tag.putBoolean("OrderedToStay", false);
        EntityNbt.load(pet, tag);
        pet.setCustomName(Component.literal(name));
        pet.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.LANTERN));
        pet.menuSetHelmet(new ItemStack(Items.GOLDEN_HELMET));
        // The allay is claimed and stored as allay and id, which later steps read.
        AllayCompanions.claim(player, pet);
        allay = pet;
        id = pet.getUUID();
    }

    // Moves the current allay `far` blocks, with or without a roster copy, and discards it.
    private void lose(double far, boolean saved) {
        // The roster entry is refreshed before the copy is saved or cleared, so the saved copy
        // matches the current state.
        allay.updateRoster(level, "world");
        if (saved) {
            allay.saveToRoster();
        } else {
            roster.clearBackup(id);
        }
        // The tag is taken before the move, so old holds the original position.
        old = allay.saveForStorage(true);
        allay.snapTo(allay.getX() + far, allay.getY(), allay.getZ());
        allay.updateRoster(level, "world");
        // Writes Seen as 0 into the roster's info for this id, after the second updateRoster.
        roster.infoOf(id).putLong("Seen", 0L);
        // Clearing the player's companion backup leaves the roster copy, if one was saved, as the
        // only copy.
        AllayCompanions.clearBackup(player);
        allay.discard();
        AllayRoster.open(player);
    }

    private boolean dropped(Item item) {
        // Looks only within 16 blocks of the player, so a drop farther away reads as not dropped.
        return !level.getEntitiesOfClass(ItemEntity.class,
                player.getBoundingBox().inflate(16),
                drop -> drop.getItem().is(item)).isEmpty();
    }

    private void clearDrops() {
        // Discards every item entity within 16 blocks, not only those the tour produced.
        level.getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(16))
                .forEach(Entity::discard);
    }
}
