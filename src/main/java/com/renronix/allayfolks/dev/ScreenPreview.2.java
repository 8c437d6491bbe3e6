package com.renronix.allayfolks.dev;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.entity.job.LumberjackJob;
import com.renronix.allayfolks.event.AllayInteractKey;
import com.renronix.allayfolks.registry.ModEntityTypes;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Static state for scripted preview films, each driven by its own tick method. A film names the
 * frame to grab in SkillTour.SHOT and ends by setting it to "quit".
 */
public final class ScreenPreview {

    /**
     * The allays of the undead pages and the player filming them. At tick 60
     * the player offers a wither skull to each of the first three allays.
     */
    private static final List<AbstractModAllay> UNDEADS = new ArrayList<>();
    private static @Nullable ServerPlayer undeadsPlayer;
    private static int undeadsTicks;

    /*-------------------------------------------------------------------------------
                                        undeads_armor page

    Every 30 ticks the allays put on the next helmet and chestplate below. Once
    dressed they turn around, and the first three are offered wither skulls.
    -------------------------------------------------------------------------------*/

    // Helmet and chestplate per step; null leaves the slot empty.
    private static final Item[][] UNDEAD_ARMOR = {
        {Items.IRON_HELMET, null}, {null, Items.IRON_CHESTPLATE},
        {Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE},
        {Items.CHAINMAIL_HELMET, Items.CHAINMAIL_CHESTPLATE},
        {Items.GOLDEN_HELMET, Items.GOLDEN_CHESTPLATE}, {Items.TURTLE_HELMET, Items.IRON_CHESTPLATE},
        {Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE}, {Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE}
    };

    private static void turnUndeads(float by) {
        for (AbstractModAllay allay : UNDEADS) {
            allay.setYRot(allay.getYRot() + by);
            allay.setYBodyRot(allay.getYRot());
            allay.setYHeadRot(allay.getYRot());
        }
    }

    private static void tickUndeadArmor(int t) {
        // With 8 armor rows, dressed = (8 + 1) * 30 = 270. Sets go on at ticks 30 to 240, and the
        // last of them is shot at 260.
        int dressed = (UNDEAD_ARMOR.length + 1) * 30;
        boolean shot = false;
        if (t < dressed) {
            // Every 30 ticks all allays put on the next set; the shot comes
            // twenty ticks later.
            if (t % 30 == 0) {
                // t is never 0 because the counter is pre-incremented. So t = 30 reads row 0 and t
                // = 240 reads row 7, the last one.
                Item[] set = UNDEAD_ARMOR[t / 30 - 1];
                for (AbstractModAllay allay : UNDEADS) {
                    allay.setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD,
                        set[0] == null ? ItemStack.EMPTY : new ItemStack(set[0]));
                    allay.menuSetChestplate(set[1] == null ? ItemStack.EMPTY : new ItemStack(set[1]));
                }
            }
            // Shots land at 50, 80, ..., 260, each 20 ticks after a set goes on.
            shot = t >= 30 && t % 30 == 20;
        } else if (t == dressed || t == dressed + 30) {
            // Quarter turns at 270 and 300 are shot at 290 and 320. The half turn at 330 adds up
            // to 90 + 90 + 180 = 360, so the allays face the way they started.
            turnUndeads(90f);
        } else if (t == dressed + 60) {
            turnUndeads(180f);
        } else if (t == dressed + 70) {
            // The skulls are offered at tick 340.
            giveUndeadsSkulls();
        }
        // After the skulls, a shot every 20 ticks from 360 through 500.
        shot |= (t == dressed + 20 || t == dressed + 50
            || (t > dressed + 70 && t <= dressed + 230 && (t - dressed - 70) % 20 == 0));
        if (shot) {
            SkillTour.SHOT.set(String.format("undarmor_%03d", t));
            StringBuilder looks = new StringBuilder();
            UNDEADS.forEach(a -> looks.append(' ').append(a.getSkinId()).append(a.isTransforming() ? "*" : ""));
            AllayFolks.LOGGER.info("allayfolks undeads: armor t {}{}", t, looks);
        }
        // Tick 510 ends the armor page and stops further ticks.
        if (t == dressed + 240) {
            SkillTour.SHOT.set("quit");
            undeadsPlayer = null;
        }
    }

    /**
     * Callers reach this only after tickUndeads has checked that undeadsPlayer is non-null. The
     * hand is refilled before each interaction because an interaction may take the skull, and it
     * is emptied once at the end.
     */
    private static void giveUndeadsSkulls() {
        // The first three allays are each offered a wither skull.
        for (int i = 0; i < 3 && i < UNDEADS.size(); i++) {
            undeadsPlayer.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WITHER_SKELETON_SKULL));
            UNDEADS.get(i).interact(undeadsPlayer, InteractionHand.MAIN_HAND, UNDEADS.get(i).position());
        }
        undeadsPlayer.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    private static void tickUndeads() {
        if (undeadsPlayer == null) return;
        // Pre-increment, so the first tick seen is 1.
        int t = ++undeadsTicks;
        // The armor page has its own timeline and skips the one below.
        if ("undeads_armor".equals(page())) { tickUndeadArmor(t); return; }
        if (t == 60) giveUndeadsSkulls();
        // Shots at 40, then every 10 ticks from 70 to 200, then at 260, 400 and 660. The quit
        // comes 20 ticks after the last shot.
        if (t == 40 || (t >= 70 && t <= 200 && (t - 60) % 10 == 0)
            || t == 260 || t == 400 || t == 660) {
            SkillTour.SHOT.set(String.format("undeads_%03d", t));
            StringBuilder looks = new StringBuilder();
            UNDEADS.forEach(a -> looks.append(' ').append(a.getSkinId()).append(a.isTransforming() ? "*" : ""));
            AllayFolks.LOGGER.info("allayfolks undeads: t {}{}", t, looks);
        }
        if (t == 680) {
            SkillTour.SHOT.set("quit");
            undeadsPlayer = null;
        }
    }

    /*
        armmoves - a tamed allay hovers in front of the player, who pats it,
        feeds it, pats it holding a sword, pats it from the side and gives it
        shards, one gesture at each tick of ARM_CLICKS. Every second tick after
        a click is shot, up to ARM_FILM ticks. The armloop page takes no shots
        and starts the run over every ARM_LOOP ticks.
    */
    private static Vec3 armSpot = Vec3.ZERO;
    private static int armTicks;
    private static String armShot = "";
    private static int armFrom;
    private static final int[] ARM_CLICKS = {90, 230, 370, 510, 650}; // pat, feed, sword, side, give
    private static Vec3 armAt = Vec3.ZERO; // Where the allay is held each tick.
    private static final String[] ARM_NAMES = {"pat", "feed", "pat_sword", "pat_side", "give"};

    private static final int ARM_FILM = 96; // Frames kept from the click (tickArmMoves).

    // Set on the armloop page: repeat the run without shots.
    private static boolean armLoop;

    private static final int ARM_LOOP = 750; // Ticks until the armloop page starts over.

    private static void armMoves(ServerLevel level, ServerPlayer p, net.minecraft.world.phys.Vec3 look) {
        // Pitch the player slightly down and place the allay 2.3 blocks ahead
        // on the horizontal look direction, below eye height.
        net.minecraft.world.phys.Vec3 flat = new net.minecraft.world.phys.Vec3(look.x, 0, look.z).normalize();
        // Keeps the player's position and yaw and sets the pitch to 12 degrees, which is slightly
        // downward.
        p.connection.teleport(p.getX(), p.getY(), p.getZ(), p.getYRot(), 12f);
        // For example, with the eyes at y 65.62 the allay is placed at y 64.72.
        armSpot = p.getEyePosition().add(flat.scale(2.3)).add(0, -0.9, 0);
        armLoop = "armloop".equals(page());
        armTamed(level, p);
        armTicks = 0;
    }

    private static void armTamed(ServerLevel level, ServerPlayer p) {
        AbstractModAllay allay = ModEntityTypes.ALLAY_BASIC.get().create(
            level, null, BlockPos.containing(armSpot), EntitySpawnReason.COMMAND, false, false);
        if (allay == null) return;
        // Yaw + 180 turns the allay to face the player.
        allay.snapTo(armSpot.x, armSpot.y, armSpot.z, p.getYRot() + 180f, 0f);
        allay.setYHeadRot(p.getYRot() + 180f);
        allay.setYBodyRot(p.getYRot() + 180f);
        allay.addTag("allayfolks_preview");
        allay.skipSpawnAnimation();
        // Owner and flags are set by a save, edit and load round trip before the allay joins the
        // level.
        CompoundTag tag = EntityNbt.saveWithoutId(allay);
        tag.store("Owner", net.minecraft.core.UUIDUtil.CODEC, p.getUUID());
        tag.putBoolean("OrderedToStay", true); // Stays put: it only moves for pats.
        tag.putBoolean("NoGravity", true); // Holds its height.
        EntityNbt.load(allay, tag);
        level.addFreshEntity(allay);
        // Resetting armAt means a restart holds the allay at the base spot, not the side-pat spot.
        armAt = armSpot;
        // Empty hand and a glinting chestplate for the player.

        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        ItemStack chest = new ItemStack(Items.DIAMOND_CHESTPLATE);
        chest.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        p.setItemSlot(EquipmentSlot.CHEST, chest);
        // These are only assigned when create returns an allay.
        armAllay = allay;
        armPlayer = p;
    }
    private static @Nullable AbstractModAllay armAllay;
    private static @Nullable ServerPlayer armPlayer;

    private static void tickArmMoves() {
        if (armPlayer == null || armAllay == null) return;
        int t = ++armTicks;

        // ARM_LOOP (750) comes before the quit tick (756), so the armloop page never reaches the
        // quit.
        if (armLoop && t > ARM_LOOP) {
            armAllay.discard();
            // t is reset in place, so the schedule below runs as tick 1 on this same call.
            armTicks = t = 1; // Start the run over.
            armFrom = 0;
            armTamed(armPlayer.level(), armPlayer);
        }
        // Hold the allay in place every tick.

        armAllay.setPos(armAt.x, armAt.y, armAt.z);
        armAllay.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        for (int i = 0; i < ARM_CLICKS.length; i++) {
            // 40 ticks before each click: hand the player the gesture's item
            // and move the allay to where the click happens.
            if (t == ARM_CLICKS[i] - 40) {
                armPlayer.setItemInHand(InteractionHand.MAIN_HAND, switch (ARM_NAMES[i]) {
                    case "feed" -> new ItemStack(Items.APPLE, 8);
                    case "pat_sword" -> new ItemStack(Items.IRON_SWORD);
                    case "give" -> new ItemStack(Items.AMETHYST_SHARD, 4);
                    default -> ItemStack.EMPTY;
                });
                // The sword pat is filmed without the chestplate.
                if ("pat_sword".equals(ARM_NAMES[i])) armPlayer.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
                if ("give".equals(ARM_NAMES[i])) {
                    // Replace the tamed allay with a fresh untamed one that
                    // trusts the player, and hold the interact key down.
                    ServerLevel level = (ServerLevel) armAllay.level();
                    // The tamed allay is discarded before the wild one spawns at the same spot.
                    armAllay.discard();
                    AbstractModAllay wild = ModEntityTypes.ALLAY_BASIC.get().create(
                            level, null, BlockPos.containing(armSpot), EntitySpawnReason.COMMAND, false, false);
                    if (wild != null) {
                        wild.snapTo(armSpot.x, armSpot.y, armSpot.z, armPlayer.getYRot() + 180f, 0f);
                        wild.setYHeadRot(armPlayer.getYRot() + 180f);
                        wild.setYBodyRot(armPlayer.getYRot() + 180f);
                        wild.addTag("allayfolks_preview");
                        wild.skipSpawnAnimation();
                        wild.setNoGravity(true);
                        wild.trustPlayer(armPlayer);
                        level.addFreshEntity(wild);
                        armAllay = wild;
                    }
                    // The key stays held from tick 610 until the give click at 650 releases it.
                    AllayInteractKey.setHeld(armPlayer, true);
                }
                // For the side pat the allay sits 0.7 blocks to the player's
                // side and a little higher.
                net.minecraft.world.phys.Vec3 at = "pat_side".equals(ARM_NAMES[i])
                    ? armSpot.add(new net.minecraft.world.phys.Vec3(
                        -armPlayer.getLookAngle().z, 0, armPlayer.getLookAngle().x).normalize().scale(0.7))
                    .add(0, 0.35, 0) : armSpot;
                // armAt holds until the next pre-click step moves it.
                armAt = at;
            }
            if (t == ARM_CLICKS[i]) {
                InteractionResult result = armAllay.interact(armPlayer, InteractionHand.MAIN_HAND,
                    armAllay.position());
                AllayFolks.LOGGER.info("allayfolks armmoves: {} -> {}", ARM_NAMES[i], result);
                // Released after every click, not only the give.
                AllayInteractKey.setHeld(armPlayer, false);
                armShot = ARM_NAMES[i];
                // since counts from this click, so frame numbers restart at 00 for each gesture.
                armFrom = t;
            }
        }
        int since = t - armFrom;
        if (armLoop) return; // The armloop page takes no shots.
        // Even values of since from 0 to 96 give 49 frames, e.g. arm_feed_00 to arm_feed_96.
        // Clicks are 140 ticks apart, so one gesture's frames never reach the next click.
        if (!armShot.isEmpty() && since >= 0 && since <= ARM_FILM && since % 2 == 0) {
            SkillTour.SHOT.set(String.format("arm_%s_%02d", armShot, since));
        }
        // 650 + 96 + 10 = 756.
        if (t == ARM_CLICKS[ARM_CLICKS.length - 1] + ARM_FILM + 10) {
            AllayFolks.LOGGER.info("allayfolks armmoves: done");
            SkillTour.SHOT.set("quit");
            armPlayer = null;
        }
    }

    /*
        farmfilm - the player flies while a farmer allay works; every crop
        flight the farmer sends is counted and logged.
    */
    private static @Nullable AbstractModAllay farmer;
    /**
     * The farm, ranch, fish and chop films all share this player, so only one of them can run at a
     * time.
     */
    private static @Nullable ServerPlayer farmPlayer;
    private static int farmTicks; // Server ticks of film.

    private static int farmFlights; // Crop flights sent by the farmer so far.

    private static void farmFilm(ServerPlayer p) {
        p.getAbilities().mayfly = true;
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        farmer = com.renronix.allayfolks.dev.JobPlayground.buildFarmer(p);
        // If the build fails, the film quits at once and farmPlayer stays unset.
        if (farmer == null) { SkillTour.SHOT.set("quit"); return; }
        farmer.addTag("allayfolks_preview");
        farmPlayer = p;
        farmTicks = 0;
        farmFlights = 0;
        farmBurst = -1;
        farmCamera = null;
        // Count and log every crop flight this farmer sends.
        com.renronix.allayfolks.entity.job.FlyingCrops.sentForTests = payload -> {
            // Matching on the entity id keeps flights from other allays out of the count.
            if (farmer != null && payload.allay() == farmer.getId()) {
                farmFlights++;
                farmBurst = 0;
                AllayFolks.LOGGER.info("allayfolks farmfilm: flight {} {} {} grab {} at t {}",
                    farmFlights, payload.cut() ? "cut" : "pulled",
                    Block.stateById(payload.state()), payload.grab(), farmTicks);
            }
        };
    }
    /**
     * -1 means no flight has been seen yet.
     */
    private static int farmBurst = -1; // Ticks past the last crop flight.

    private static @Nullable net.minecraft.world.phys.Vec3 farmCamera;
    private static final int FARM_FILM_CROPS = 8;

    private static final int FARM_FILM_END = 4800;
    private static @Nullable AbstractModAllay rancher;

    private static int ranchTicks;
    private static int ranchVisits; // Stall visits so far.

    private static void ranchFilm(ServerPlayer p) {
        p.getAbilities().mayfly = true;
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        rancher = com.renronix.allayfolks.dev.JobPlayground.buildRancher(p);
        if (rancher == null) { SkillTour.SHOT.set("quit"); return; }
        rancher.addTag("allayfolks_preview");
        farmPlayer = p;
        ranchTicks = 0;
        ranchVisits = 0;
        ranchAt = -1;
        ranchCamera = null;
    }
    private static int ranchAt = -1; // Ticks past the last stall visit.

    private static @Nullable net.minecraft.world.phys.Vec3 ranchCamera;
    private static final int RANCH_FILM_VISITS = 8;

    private static final int RANCH_FILM_END = 9600;
    private static @Nullable AbstractModAllay fisher;
    private static int fishTicks;

    private static int fishCatches;

    private static void fishFilm(ServerPlayer p) {
        p.getAbilities().mayfly = true;
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        fisher = com.renronix.allayfolks.dev.JobPlayground.buildFisher(p);
        if (fisher == null) { SkillTour.SHOT.set("quit"); return; }
        fisher.addTag("allayfolks_preview");
        farmPlayer = p;
        fishTicks = 0;
        fishCatches = 0;
        fishAt = -1;
        fishCamera = null;
        com.renronix.allayfolks.entity.job.FisherJob.finishForTests = 0;
    }
    private static int fishAt = -1; // Ticks past the last catch.

    private static @Nullable net.minecraft.world.phys.Vec3 fishCamera;
    private static @Nullable net.minecraft.world.phys.Vec3 fishLook; // Where the camera looks.

    private static final int FISH_FILM_CATCHES = 4;
    private static final int FISH_FILM_END = 12000;
    private static @Nullable AbstractModAllay lumberjack;
    private static int chopTicks;

    private static int chopStories;

    private static void chopFilm(ServerPlayer p) {
        // Set before the build, so it stays true even when the build fails.
        probing = true;
        p.getAbilities().mayfly = true;
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        lumberjack = JobPlayground.buildLumberjack(p);
        // Spectator mode is set after the lumberjack is built.
        p.setGameMode(GameType.SPECTATOR);
        if (lumberjack == null) { SkillTour.SHOT.set("quit"); return; }
        lumberjack.addTag("allayfolks_preview");
        farmPlayer = p;
        chopTicks = 0;
        chopStories = 0;
        chopAt = -1;
        chopLast = "";
        // The chop film reuses the fish camera fields for its camera and look target.
        fishCamera = null;
        LumberjackJob.finishForTests = 0;
    }
    private static int chopAt = -1; // Ticks past the last story start.

    private static String chopLast = "";
    private static final int CHOP_FILM_END = 9000;

    /** Set once the chop film starts. */
    public static volatile boolean probing;

    private static void tickChopFilm() {
        if (farmPlayer == null || lumberjack == null) return;
        int t = ++chopTicks;
        Vec3 at = lumberjack.position();
        String story = lumberjack.getJob(LumberjackJob.class).story();
        // All finish variants count as one kind of story.
        String kind = story.startsWith("finish") ? "finish" : story;
        if (!kind.isEmpty()) {
            // A new story starts when none is running, or when a start or
            // plant word newly appears.
            if (chopAt < 0
                || (kind.equals("start") && !chopLast.equals("start"))
                || (kind.equals("plant") && !chopLast.equals("plant"))) {
                // chopAt = 0 restarts frame numbering for the new story.
                chopStories++;
                chopAt = 0;
                AllayFolks.LOGGER.info("allayfolks chopfilm: story {} at t {}: {} (finish {})",
                    chopStories, t, kind, LumberjackJob.finishForTests);
            }
            if (chopAt == 8) { // 0.4 seconds in: look from the side at the trunk.
                net.minecraft.world.phys.Vec3 forward = net.minecraft.world.phys.Vec3.directionFromRotation(0, lumberjack.getYRot());
                // forward turned a quarter turn in the horizontal plane.
                net.minecraft.world.phys.Vec3 right = new net.minecraft.world.phys.Vec3(-forward.z, 0, forward.x);
                fishLook = at.add(forward.scale(0.4)).add(0, 0.3, 0);
                // The camera sits 2.2 blocks to the side, 1.2 behind and 0.6 up from the allay,
                // looking at a point 0.4 ahead of it and 0.3 up.
                fishCamera = at.add(right.scale(2.2)).add(forward.scale(-1.2)).add(0, 0.6, 0);
                // Clear the leaves along the sightline from the camera to the allay.
                for (double k = 0; k <= 1.0; k += 0.05) {
                    // Each sample point clears leaves in the 3x3x3 cube around it, which widens
                    // the cleared line.
                    net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(fishCamera.lerp(at.add(0, 0.3, 0), k));
                    for (net.minecraft.core.BlockPos near : net.minecraft.core.BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 1, 1))) {
                        if (farmPlayer.level().getBlockState(near).is(net.minecraft.tags.BlockTags.LEAVES)) {
                            // Flag 2 sends the change to clients without notifying neighbouring
                            // blocks.
                            farmPlayer.level().setBlock(near, Blocks.AIR.defaultBlockState(), 2);
                        }
                    }
                }
                AllayFolks.LOGGER.info("allayfolks chopfilm: camera {} looking at {}, allay {} yaw {}, player {}",
                    fishCamera, fishLook, at, lumberjack.getYRot(), farmPlayer.position());
            }
            // A shot every second tick of a story.
            if (chopAt % 2 == 0) SkillTour.SHOT.set(String.format("chopfilm_%d_%03d", chopStories, chopAt));
            // While a story runs, chopAt is the tick within it; -1 means none is running.
            chopAt++;
        } else if (chopAt >= 0) {
            AllayFolks.LOGGER.info("allayfolks chopfilm: story {} ({}) done after {} ticks", chopStories, chopLast, chopAt);
            // chopAt returns to -1, so the next non-empty word starts a new story.
            chopAt = -1;
            // Cycle through the three finish styles.
            if (chopLast.equals("finish")) LumberjackJob.finishForTests = (LumberjackJob.finishForTests + 1) % 3;
            // A finished plant story ends the film.
            if (chopLast.equals("plant")) t = CHOP_FILM_END;
        }
        // Remember the last story word.
        if (!kind.isEmpty() || !chopLast.isEmpty()) chopLast = kind;
        // The corner view is only re-placed when there is no camera or the allay is more than 8
        // blocks away, so it holds still while the allay works nearby.
        if (chopAt < 0 && (fishCamera == null || fishCamera.distanceTo(at) > 8.0)) {
            // Between stories, watch the allay from a corner.
            fishLook = at;
            fishCamera = at.add(3.0, 1.5, -3.0);
        }
        if (fishCamera != null && fishLook != null) {
            net.minecraft.world.phys.Vec3 eye = fishCamera;
            net.minecraft.world.phys.Vec3 d = fishLook.subtract(eye);
            // Converts to yaw where 0 faces +z. For example, a target straight along +z gives
            // atan2(1, 0) = 90, minus 90, so yaw 0.
            float yRot = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90f;
            // A target above the eye gives negative pitch, which looks up.
            float xRot = (float) -(Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);
            // Subtracting the eye height puts the player's eyes, not feet, at the camera point.
            farmPlayer.connection.teleport(eye.x, eye.y - farmPlayer.getEyeHeight(), eye.z, yRot, xRot);
        }
        // A position log every 200 ticks, which is 10 seconds at 20 ticks per second.
        if (t % 200 == 0) {
            AllayFolks.LOGGER.info("allayfolks chopfilm: t {} at {}, story '{}'", t, lumberjack.blockPosition(), story);
        }
        // Reached either by the tick count or when a finished plant story forces t to
        // CHOP_FILM_END on the same tick.
        if (t >= CHOP_FILM_END) {
            AllayFolks.LOGGER.info("allayfolks chopfilm: done, {} stories", chopStories);
            // -1 takes the finish style back out of the film's control.
            LumberjackJob.finishForTests = -1;
            SkillTour.SHOT.set("quit");
            farmPlayer = null;
            lumberjack = null;
        }
    }

    private static int sceneCount;

}
