/*
 * Scripted dev recording of the allay backpack, driven one server tick at a time. start clears a
 * flat field around the player, strips them down to the backpack, spawns a basic allay they own
 * and resets the shared static state. tick then plays a timeline on that state: it walks the
 * player forward with hops, scares the allay into the bag, and asks for frames until the allay has
 * gone in and come back out, or until time runs out. Movement and frames are requested through
 * SkillTour's static flags and SkillTour.SHOT. tryOut and line reuse start, then switch to free
 * play or to a fixed camera tour run by tickLine. All state is static, so starting again
 * overwrites the previous run.
 */
package com.renronix.allayfolks.dev;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.AllayTime;
import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayBackpackHide;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.item.AllayBackpacks;
import com.renronix.allayfolks.registry.ModEntityTypes;
import com.renronix.allayfolks.registry.ModItems;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Dev film of the allay backpack: the player wears the bag and walks forward,
 * then the companion allay is scared into the bag while frames are shot.
 */
public final class BagFilm {
    private BagFilm() {
    }

    /**
     * Timeline in film ticks: walking covers ticks 200 to 279, the scare fires at 300, and the
     * film gives up after 1100.
     */
    private static final int WALK_FROM = 200;
    private static final int WALK_TO = 280;
    private static final int SCARE_AT = 300;
    private static final int LIMIT = 1100;

    /**
     * The player's block at start; the allay's mark and the line camera are placed relative to it.
     */
    private static BlockPos spot = BlockPos.ZERO;
    /**
     * Kept so that tick can find the player again after a respawn replaces the entity.
     */
    private static UUID playerId;
    @Nullable
    private static ServerPlayer player;
    @Nullable
    private static AbstractModAllay allay;
    private static int ticks;
    /**
     * Frame counter, reset at WALK_TO so the hide frames number from 000.
     */
    private static int shot;
    /**
     * Latched once the allay reaches phase 3, so a later phase 0 means it came back out, rather
     * than that it never went in.
     */
    private static boolean wasIn;

    static void start(ServerLevel level, ServerPlayer p) {
        ScreenPreview.probing = true;
        // Respawn a dead player first
        if (p.isDeadOrDying()) {
            // respawn returns a new entity, so p is reassigned and every later step acts on the
            // live player.
            p = p.level().getServer().getPlayerList().respawn(p, false, Entity.RemovalReason.KILLED);
        }
        p.setHealth(p.getMaxHealth());
        // Flight allowed and invulnerable while filming
        p.getAbilities().mayfly = true;
        p.getAbilities().flying = false;
        p.getAbilities().invulnerable = true;
        p.onUpdateAbilities();
        // Midday and clear weather
        AllayTime.setDayTime(level, 6000L);
        level.getServer().setWeatherParameters(6000, 0, false, false);
        BlockPos base = p.blockPosition();
        // Clears 21 by 47 columns (x -10..10, z -6..40), each 7 blocks tall: grass at y -1 and air
        // above, 6909 block updates in all.
        for (int x = -10; x <= 10; x++) {
            for (int z = -6; z <= 40; z++) {
                for (int y = -1; y <= 5; y++) {
                    level.setBlockAndUpdate(base.offset(x, y, z),
                            y < 0 ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState());
                }
            }
        }
        spot = base;
        playerId = p.getUUID();
        place(p);
        AllayFolks.LOGGER.info("allayfolks probe: bag film player {} at {} dead {}",
                p.getId(), p.position(), p.isDeadOrDying());
        // Spawned one block to the side and one block back from the player, at head height.
        AbstractModAllay a = ModEntityTypes.ALLAY_BASIC.get()
                .create(level, null, base.offset(1, 1, -1),
                        EntitySpawnReason.COMMAND, false, false);
        // Without an allay there is nothing to film, so the run stops by sending "quit", the same
        // signal finish sends.
        if (a == null) {
            AllayFolks.LOGGER.info("allayfolks probe: bag film - could not spawn its allay");
            SkillTour.SHOT.set("quit");
            return;
        }
        // Centres the allay on the block at offset (1, _, -1), since base.x + 1 + 0.5 = base.x +
        // 1.5 and base.z - 1 + 0.5 = base.z - 0.5, and raises it 1.2 above the floor.
        a.snapTo(base.getX() + 1.5, base.getY() + 1.2, base.getZ() - 0.5, 0.0f, 0.0f);
        a.addTag("allayfolks_preview");
        a.skipSpawnAnimation();
        level.addFreshEntity(a);
        // The owner is set by a save, edit and load round trip, so the entity's own load code
        // applies the "Owner" UUID.
        CompoundTag tag = EntityNbt.saveWithoutId(a);
        tag.store("Owner", UUIDUtil.CODEC, p.getUUID());
        EntityNbt.load(a, tag);
        AllayCompanions.claim(p, a);
        allay = a;
        player = p;
        ticks = 0;
        shot = 0;
        wasIn = false;
        // Input flags are reset here so that nothing is left over from an earlier run.
        SkillTour.behind = true;
        SkillTour.forward = false;
        SkillTour.jump = false;
        SkillTour.sneak = false;
    }

    /** Like start, but leaves the player free to try the bag, with things to hide from. */
    static void tryOut(ServerLevel level, ServerPlayer p) {
        start(level, p);
        // start() may have respawned the player as a new entity, so use the live one.
        ServerPlayer live = level.getServer().getPlayerList().getPlayer(playerId);
        if (live != null) {
            p = live;
        }
        // A null player makes tick return at once, so the scripted timeline never runs; the allay
        // stays spawned and claimed.
        player = null;
        SkillTour.behind = false;
        // Mortal again, on normal difficulty
        p.getAbilities().invulnerable = false;
        p.onUpdateAbilities();
        p.level().getServer().setDifficulty(Difficulty.NORMAL, true);
        p.getInventory().add(new ItemStack(Items.ZOMBIE_SPAWN_EGG));
        p.getInventory().add(new ItemStack(Items.TNT, 4));
        p.getInventory().add(new ItemStack(Items.FLINT_AND_STEEL));
        p.getInventory().add(new ItemStack(Items.STONE, 64));
        AllayFolks.LOGGER.info("allayfolks preview: bag try at {}", p.position());
    }

    /**
     * Strips the player down to just the backpack, clears their unlocks and
     * sets the view.
     */
    private static void place(ServerPlayer p) {
        // The inventory is cleared first, so the backpack in the chest slot is the only thing the
        // player carries.
        p.getInventory().clearContent();
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.ALLAY_BACKPACK.get()));
        AllayUnlocks.get(p.level().getServer()).clearForTests(p.getUUID());
        // Yaw 0 faces +z, the direction in which the cleared field runs 40 blocks; pitch 15 tilts
        // the view slightly down.
        p.setYRot(0f);
        p.setXRot(15f);
        p.resetFallDistance();
    }

    static void tick() {
        // tryOut, line and finish set player to null, which stops this timeline.
        if (!"bagfilm".equals(ScreenPreview.page()) || player == null || allay == null) {
            return;
        }
        // The player may have been replaced by a new entity, so look them up by id
        ServerPlayer now = player.level().getServer().getPlayerList().getPlayer(playerId);
        if (now == null) {
            return;
        }
        // The replacement is set up again: re-stripped, the allay moved back to its mark if both
        // are in the same level, and ownership claimed again.
        if (now != player) {
            AllayFolks.LOGGER.info("allayfolks probe: bag film player was {} at {}, now {} at {} - placed again",
                    player.getId(), player.position(), now.getId(), now.position());
            player = now;
            place(now);
            // Put the allay back on her mark
            if (now.level() == allay.level()) {
                allay.snapTo(spot.getX() + 1.5, spot.getY() + 1.2, spot.getZ() - 0.5, 0f, 0f);
            }
            AllayCompanions.claim(now, allay);
        }
        // Pre-incremented, so the first tick of the film is t=1.
        int t = ++ticks;
        int phase = allay.backpackPhase();

        // Log the state every few ticks
        if (t % 4 == 0) {
            Vec3 bag = AllayBackpackHide.bagSpot(player);
            AllayFolks.LOGGER.info(
                    "allayfolks probe: bag t {} phase {} scared {} allay {} from bag mouth {} | player {} yaw {} on ground {} | bag look {} companion {} allay {}",
                    t, phase, allay.isScaredInBackpack(), allay.position(),
                    String.format("%.2f", allay.position().distanceTo(bag)),
                    player.position(), String.format("%.1f", player.yBodyRot),
                    player.onGround(),
                    AllayBackpacks.look(AllayBackpacks.worn(player)),
                    AllayCompanions.get(player), allay.getUUID());
        }

        // Walk forward, hopping now and then
        if (t >= WALK_FROM && t < WALK_TO) {
            SkillTour.forward = true;
            // Jumps for 3 ticks out of every 30, for example t=210, 211 and 212.
            SkillTour.jump = t % 30 < 3;
            // Walking spans t=200..279, and the multiples of 3 in it run from 201 to 279, giving
            // 27 frames, bag_walk_000 to bag_walk_026. The return keeps the scare logic from
            // running mid-walk.
            if (t % 3 == 0) {
                SkillTour.SHOT.set(String.format("bag_walk_%03d", shot++));
            }
            return;
        }
        SkillTour.forward = false;
        SkillTour.jump = false;
        if (t == WALK_TO) {
            shot = 0;
        }
        // Runs only at exactly t=300, one tick per film.
        if (t == SCARE_AT) {
            allay.scareIntoBackpackForTests(260);
            AllayFolks.LOGGER.info("allayfolks probe: bag scared at {}", t);
        }
        if (t >= SCARE_AT) {
            if (phase >= 3) {
                wasIn = true;
            }
            if (t % 2 == 0) {
                SkillTour.SHOT.set(String.format("bag_hide_%03d", shot++));
            }
            // The finish check runs only on odd ticks, when no hide frame was requested, so the
            // "quit" in finish never overwrites a frame name set in the same tick. The timeout
            // also first fires on an odd tick, t=1101.
            if (wasIn && phase == 0 && t % 2 == 1) {
                AllayFolks.LOGGER.info("allayfolks probe: bag film done at {}", t);
                finish();
            } else if (t > LIMIT) {
                AllayFolks.LOGGER.info("allayfolks probe: bag film TIMED OUT, phase {} was in {}",
                        phase, wasIn);
                finish();
            }
        }
    }

    // Camera offsets from the line spot: x, y, z and pitch
    private static final double[][] LINE_CAMS = {
            {0.0, 3.0, -8.0, 22.0},
            {4.8, 0.4, 0.8, 8.0},
            {0.0, 0.4, 0.8, 8.0},
            {-4.8, 0.4, 0.8, 8.0},
            {3.2, 2.0, 4.6, 32.0},
            {-3.2, 2.0, 4.6, 32.0}};
    /**
     * Ticks each camera holds; lineTicks at -1 means no tour is running.
     */
    private static final int LINE_SEGMENT = 60;
    private static int lineTicks = -1;
    @Nullable
    private static MinecraftServer lineServer;
    @Nullable
    private static UUID linePlayer;
    @Nullable
    public static volatile Vec3 lineAt;

    /**
     * Reuses start for the cleared field, the backpack and the daylight, then removes the allay
     * and nulls player so tick stays idle while tickLine drives the cameras.
     */
    static void line(ServerLevel level, ServerPlayer p) {
        start(level, p);
        if (allay != null) {
            allay.discard();
            allay = null;
        }
        player = null;
        SkillTour.behind = false;
        lineServer = level.getServer();
        linePlayer = p.getUUID();
        lineTicks = 0;
        lineAt = Vec3.atBottomCenterOf(spot);
        AllayFolks.LOGGER.info("allayfolks preview: bag line at {}", lineAt);
    }

    static void tickLine() {
        if (lineTicks < 0 || lineServer == null || linePlayer == null || lineAt == null) {
            return;
        }
        ServerPlayer now = lineServer.getPlayerList().getPlayer(linePlayer);
        if (now == null) {
            return;
        }
        // The first 40 calls are a wait, and t reaches 0 on the 40th. Six cameras of 60 ticks end
        // the tour at t=360, on the 400th call.
        int t = ++lineTicks - 40;
        if (t < 0) {
            return;
        }
        int cam = t / LINE_SEGMENT;
        int at = t % LINE_SEGMENT;
        if (cam >= LINE_CAMS.length) {
            lineTicks = -1;
            AllayFolks.LOGGER.info("allayfolks preview: bag line done");
            SkillTour.SHOT.set("quit");
            return;
        }
        double[] c = LINE_CAMS[cam];
        // Move the camera at the start of each segment, and once more shortly after
        if (at == 0 || at == 4) {
            // Flying keeps the player from dropping between teleports, which keep yaw 0 and take
            // the pitch from the row.
            now.getAbilities().flying = true;
            now.onUpdateAbilities();
            now.connection.teleport(lineAt.x + c[0], lineAt.y + c[1], lineAt.z + c[2], 0f, (float) c[3]);
        }
        // Once the camera has settled, shoot every 6 ticks
        if (at >= 14 && (at - 14) % 6 == 0) {
            SkillTour.SHOT.set(String.format("bagline_%d_%02d", cam, (at - 14) / 6));
        }
    }

    /**
     * Only the static references are cleared; the allay entity stays in the world.
     */
    private static void finish() {
        SkillTour.behind = false;
        player = null;
        allay = null;
        SkillTour.SHOT.set("quit");
    }
}
