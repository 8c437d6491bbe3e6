/*
 * Runs a client-tick state machine that builds a sky platform scene on the integrated server,
 * waits for a spirit allay to possess a foe, then aims the camera and saves numbered screenshots
 * before stopping the client. Static fields hold all state: step picks the phase, wait skips
 * ticks, tries counts the ticks spent waiting for a target, and frame numbers the shots.
 * Server-side work is handed to the singleplayer server with execute, while aiming and capture run
 * on the client tick. The chill page aims at a zombie, and the ghostsky page jumps from step 1
 * straight to step 10.
 */
package com.renronix.allayfolks.dev;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.AllayTime;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.entity.GhostForm;
import com.renronix.allayfolks.entity.variant.SpiritAllay;
import com.renronix.allayfolks.registry.ModEntityTypes;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Tours the possess moments for review: builds a platform in the sky with an
 * allay and some foes, waits for the allay to possess one, then aims the view
 * at it and grabs a screenshot every other tick for 230 frames. The ghostsky
 * page instead grabs 30 frames of the allay's ghost form. */
public final class PossessTour {

    private PossessTour() {}

    private static int step;          // 0 = set up, 1 = wait for possession, 2 = shooting, 10 = ghost sky, 99 = finish, 100 = done
    private static int wait;          // ticks of settling between steps
    /**
     * Ticks spent in step 1 without a target; after 400 the tour gives up, and every 40th tick
     * logs what is nearby.
     */
    private static int tries;
    private static final int FRAMES = 230;
    /**
     * Shared by steps 2 and 10 for file numbering and never reset; possessed() also reads it on
     * the chill page.
     */
    private static int frame;

    /**
     * Adds the tick listener only on the possess, chill or ghostsky page, so on any other page the
     * tour never runs.
     */
    public static void register() {
        // Only runs on the possess tour's own pages.
        if (!"possess".equals(ScreenPreview.page())
                && !"chill".equals(ScreenPreview.page())
                && !ghostSky()) return;
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick(Minecraft.getInstance()));
    }

    private static void log(String what) {
        AllayFolks.LOGGER.info("allayfolks possess tour: {}", what);
    }

    /** The ghost form take: a platform at height 200 at noon, no foes. */
    private static boolean ghostSky() {
        return "ghostsky".equals(ScreenPreview.page());
    }

    /** The night take with a single zombie. */
    private static boolean chill() {
        return "chill".equals(ScreenPreview.page());
    }

    /**
     * On the possess page, returns the first rendered SpiritAllay's target, resolving its
     * non-negative possessedId to a Mob in the client level, or null if there is none.
     */
    private static Mob possessed(Minecraft minecraft) {
        if (chill()) {
            // No possession to find here: a zombie near the player will do,
            // and once shooting has begun any zombie.
            for (Entity e : minecraft.level.entitiesForRendering()) {
                if (e instanceof Zombie z
                        && (z.distanceTo(minecraft.player) < 5f || frame > 0)) return z;
            }
            return null;
        }
        for (Entity e : minecraft.level.entitiesForRendering()) {
            if (e instanceof SpiritAllay s && s.possessedId() >= 0
                    && minecraft.level.getEntity(s.possessedId()) instanceof Mob m) return m;
        }
        return null;
    }

    /**
     * Runs on the server thread, queued from step 0 of tick.
     */
    private static void setUp(ServerPlayer p) {
        ServerLevel level = p.level();
        level.getServer().setDifficulty(Difficulty.NORMAL, true);
        p.setGameMode(GameType.SURVIVAL);
        // Keep the player alive through the capture.
        if (!chill()) p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 1200, 4, false, false));
        p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 1200, 4, false, false));

        // Clear a space at height 200 above the player with a stone floor,
        // and remove any mobs around it.
        BlockPos sky = new BlockPos(p.getBlockX(), 200, p.getBlockZ());
        // For a player at any height, the box spans x and z of plus or minus 14 and y from 199 to
        // 205; only y 199 becomes stone.
        for (BlockPos pos : BlockPos.betweenClosed(
                sky.offset(-14, -1, -14), sky.offset(14, 5, 14))) {
            level.setBlockAndUpdate(pos, pos.getY() == sky.getY() - 1
                    ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
        }
        // Any Mob within about 40 blocks is discarded, so a repeated run on the same spot starts
        // empty.
        for (Entity old : level.getEntitiesOfClass(Entity.class,
                new AABB(sky).inflate(40), e -> e instanceof Mob)) old.discard();
        // Lands the player on the centre of the floor block with yaw 0 and pitch 10.
        p.teleportTo(level, sky.getX() + .5, sky.getY(), sky.getZ() + .5,
                Set.of(), 0, 10, true);
        // Noon for the ghost sky, midnight otherwise, the weather held clear.
        AllayTime.setDayTime(level, ghostSky() ? 6000L : 18_000L);
        // Sets clear weather for 6000 ticks with no rain or thunder.
        level.getServer().setWeatherParameters(6000, 0, false, false);

        SpiritAllay allay = ModEntityTypes.ALLAY_SPIRIT.get().create(
                level, EntitySpawnReason.COMMAND);
        allay.snapTo(sky.getX() + 1.5, sky.getY() + 1, sky.getZ() + 1.5);
        allay.skipSpawnAnimation();
        // The tag round trip sets Owner and OrderedToStay before addFreshEntity, so the allay
        // enters the level already owned and free to follow.
        var tag = EntityNbt.saveWithoutId(allay);
        tag.store("Owner", UUIDUtil.CODEC, p.getUUID());
        tag.putBoolean("OrderedToStay", false);
        EntityNbt.load(allay, tag);
        level.addFreshEntity(allay);
        AllayCompanions.claim(p, allay);
        log("allay added " + allay.isAddedToLevel() + " at " + allay.blockPosition().toShortString()
                + ", difficulty " + level.getDifficulty());

        // The foes: three on the possess page, one zombie on the chill page,
        // none on the sky page. Each is set on the player.
        EntityType<?>[] kinds = ghostSky() ? new EntityType[0]
                : chill() ? new EntityType[]{ EntityTypes.ZOMBIE } : new EntityType[]{
                        EntityTypes.ZOMBIE, EntityTypes.HUSK, EntityTypes.SKELETON };
        for (int i = 0; i < kinds.length; i++) {
            Mob mob = (Mob) kinds[i].create(level, EntitySpawnReason.COMMAND);
            // The slot index sets x: i 0, 1 and 2 give offsets of -2.5, 0.5 and 3.5, all at z
            // +9.5. Yaw 180 faces them toward the player; the lone chill zombie takes the -2.5
            // slot.
            mob.snapTo(sky.getX() + .5 + (i - 1) * 3.0, sky.getY(), sky.getZ() + 9.5, 180, 0);
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()),
                    EntitySpawnReason.COMMAND, null);
            // Persistence keeps these mobs from despawning during the capture.
            mob.setPersistenceRequired();
            level.addFreshEntity(mob);
            // The target is set only after the mob is added to the level.
            mob.setTarget(p);
        }
    }

    private static void tick(Minecraft minecraft) {
        LocalPlayer player = minecraft.player;
        // Does nothing until a local player, a client level and an integrated server all exist.
        if (player == null || minecraft.level == null
                || minecraft.getSingleplayerServer() == null) return;
        // toggle flips the HUD, so the check keeps it hidden through steps 1 to 98 without turning
        // it back on.
        if (step > 0 && step < 99 && !minecraft.gui.hud.isHidden()) minecraft.gui.hud.toggle();
        // Closes any screen, such as a pause or death screen, until shooting begins.
        if (step < 2 && minecraft.gui.screen() != null) minecraft.gui.screen().onClose();
        // Each pending wait tick skips the whole tick, so wait = 1 means a shot every other tick.
        if (wait > 0) { wait--; return; }

        switch (step) {
            case 0 -> {
                if (!ScreenPreview.opened) return;
                // A dead player is respawned, and set up is retried after 40 ticks.
                if (!player.isAlive()) { player.respawn(); wait = 40; return; }
                // Set up runs later on the server; errors are logged rather than rethrown, so the
                // client moves to step 1 after 20 ticks either way.
                minecraft.getSingleplayerServer().execute(() -> {
                    ServerPlayer p = minecraft.getSingleplayerServer()
                            .getPlayerList().getPlayer(player.getUUID());
                    log("set up for " + p);
                    try {
                        if (p != null) setUp(p);
                        log("set up done");
                    } catch (RuntimeException e) {
                        AllayFolks.LOGGER.error("allayfolks possess tour: set up failed", e);
                    }
                });
                if (!minecraft.gui.hud.isHidden()) minecraft.gui.hud.toggle();
                minecraft.options.pauseOnLostFocus = false;
                wait = 20; tries = 0; step = 1;
            }
            case 1 -> {
                if (ghostSky()) { step = 10; return; }
                Entity hit = possessed(minecraft);
                // On the possess page, any Monster within 6 blocks also counts, and the last one
                // found wins.
                if (hit == null && !chill()) {
                    for (Entity e : minecraft.level.entitiesForRendering()) {
                        if (e instanceof Monster m && m.distanceTo(player) < 6) hit = m;
                    }
                }
                if (hit == null) {
                    if (tries % 40 == 0) {
                        StringBuilder seen = new StringBuilder("player " + player.blockPosition().toShortString()
                                + " paused " + minecraft.isPaused() + ":");
                        for (Entity e : minecraft.level.entitiesForRendering()) {
                            if (e instanceof Mob m) seen.append(" ").append(m.getType().toShortString())
                                    .append(String.format(" %.1f", m.distanceTo(player)));
                        }
                        log(seen.toString());
                    }
                    // At one try per tick, 400 tries is the 20 seconds in the log, after which the
                    // tour ends without shots.
                    if (++tries > 400) { log("NO POSSESSION in 20 s"); step = 99; }
                    return;
                }
                log("possessed " + hit.getType().toShortString() + " after " + tries + " ticks");
                // Six settling ticks before the first frame.
                wait = 6; step = 2;
            }
            case 2 -> {
                // Aim the player at the possessed mob each tick, or at an
                // allay if there is none. On the chill page the aim is pulled
                // halfway toward each allay in turn.
                Entity aim = possessed(minecraft);
                if (aim == null) for (Entity e : minecraft.level.entitiesForRendering()) {
                    if (e instanceof SpiritAllay) aim = e;
                }
                if (aim != null) {
                    Vec3 at = aim.getEyePosition();
                    if (chill()) {
                        for (Entity e : minecraft.level.entitiesForRendering()) {
                            if (e instanceof SpiritAllay) {
                                // Each allay halves the gap in turn: with allays A then B and mob
                                // M, the aim ends at M/4 + A/4 + B/2, so later allays weigh more.
                                at = at.add(e.getEyePosition()).scale(.5);
                            }
                        }
                    }
                    player.lookAt(EntityAnchorArgument.Anchor.EYES, at);
                    // Keep the interpolation endpoints level too.
                    player.yRotO = player.getYRot(); player.xRotO = player.getXRot();
                }
                com.mojang.blaze3d.pipeline.RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
                // Names files by page and a zero-padded frame, so frame 7 saves as
                // possess_007.png; the capture message is ignored.
                Screenshot.grab(minecraft.gameDirectory, String.format("%s_%03d.png",
                        chill() ? "chill" : "possess", frame), target, 1, message -> {});
                // 230 frames at one every two ticks take about 460 ticks.
                if (++frame >= FRAMES) { log(frame + " frames"); step = 99; return; }
                wait = 1;
            }
            case 10 -> {
                // The ghost form take: hold the view fixed, and ask for ghost
                // form on frame 8.
                player.setYRot(0f); player.setXRot(12f);
                player.yRotO = player.getYRot(); player.xRotO = player.getXRot();
                // Queued only on frame 8; the server asks every SpiritAllay within 16 blocks of
                // the player to use its skill key and logs once per allay.
                if (frame == 8) minecraft.getSingleplayerServer().execute(() -> {
                    ServerPlayer p = minecraft.getSingleplayerServer()
                            .getPlayerList().getPlayer(player.getUUID());
                    if (p == null) return;
                    EndlessGhost.set(true);
                    for (SpiritAllay s
                            : p.level().getEntitiesOfClass(
                                    SpiritAllay.class,
                                    p.getBoundingBox().inflate(16))) {
                        s.useSkillKey(p);
                        log("ghost form asked");
                    }
                });
                com.mojang.blaze3d.pipeline.RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
                Screenshot.grab(minecraft.gameDirectory, String.format("ghostsky_%03d.png", frame),
                        target, 1, message -> {});
                // At frame 20, logs whether the client sees the player as ghosting.
                if (frame == 20) log("ghosting " + GhostForm.isGhosting(player));
                // 30 frames, one every six ticks because of wait = 5.
                if (++frame >= 30) { log(frame + " frames"); step = 99; return; }
                wait = 5;
            }
            // Step 99 or any other unmatched step logs, stops the client once and moves to 100,
            // which idles on later ticks.
            default -> {
                if (step == 100) return;
                log("done");
                minecraft.stop();
                step = 100;
            }
        }
    }
}
