package com.renronix.allayfolks.dev;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.AllayTime;
import com.renronix.allayfolks.entity.AbstractModAllay;
import java.util.Set;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class ScreenPreview {

    @Nullable private static AbstractModAllay farmer;
    @Nullable private static ServerPlayer farmPlayer;
    private static int farmTicks;
    private static int farmFlights;

    private static int farmBurst = -1;
    @Nullable private static Vec3 farmCamera;
    private static int ranchTicks;
    private static int ranchVisits;

    private static int ranchAt = -1;
    @Nullable private static Vec3 ranchCamera;
    private static int fishTicks;
    private static int fishCatches;

    private static int fishAt = -1;
    @Nullable private static Vec3 fishCamera;
    @Nullable private static Vec3 fishLook;

    @Nullable private static AbstractModAllay fisher;

    /**
     * Films the fisher's catches: a wide shot beside the cast, then a close shot once the fight is
     * over. fishAt is -1 between catches and counts ticks while a catch is held. Ends after 4
     * catches or 12000 ticks.
     */
    private static void tickFishFilm() {
        if (farmPlayer == null || fisher == null) return;
        int t = ++fishTicks;
        Vec3 at = fisher.position();
        if (!fisher.getCatch().isEmpty()) {
            if (fishAt < 0) {
                fishCatches++;
                fishAt = 0;
                // With no bobber, aim at a spot 3 blocks out along +Z and one block down, so the
                // shot still has a direction.
                Vec3 water = fisher.getBobber()
                    .map(net.minecraft.world.phys.Vec3::atBottomCenterOf)
                    .orElse(at.add(0, -1, 3));
                Vec3 out = water.subtract(at).multiply(1, 0, 1).normalize();
                // Horizontal perpendicular to out: out (0,0,1) gives right (-1,0,0).
                Vec3 right = new Vec3(-out.z, 0, out.x);
                fishLook = at.lerp(water, 0.4);
                fishCamera = fishLook.add(right.scale(4.5)).add(out.scale(-1.0)).add(0, 1.2, 0);
                AllayFolks.LOGGER.info("allayfolks fishfilm: catch {} at t {}: {} (finish {}), bobber {} blocks out",
                    fishCatches, t, fisher.getCatch(),
                    com.renronix.allayfolks.entity.job.FisherJob.finishForTests,
                    String.format("%.1f", water.subtract(at).horizontalDistance()));
            }
            // Cuts to the close shot once the catch has run FIGHT_TICKS + 4 ticks.
            if (fishAt == com.renronix.allayfolks.entity.job.FisherJob.FIGHT_TICKS + 4) {
                Vec3 water = fisher.getBobber()
                    .map(net.minecraft.world.phys.Vec3::atBottomCenterOf)
                    .orElse(at.add(0, -1, 3));
                Vec3 out = water.subtract(at).multiply(1, 0, 1).normalize();
                Vec3 right = new Vec3(-out.z, 0, out.x);
                fishLook = at.add(0, 0.3, 0);
                fishCamera = fishLook.add(right.scale(1.7)).add(out.scale(0.9)).add(0, 0.35, 0);
            }
            // Shots on even ticks only, so frame names run 000, 002, 004.
            if (fishAt % 2 == 0) {
                com.renronix.allayfolks.dev.SkillTour.SHOT.set(
                    String.format("fishfilm_%d_%03d", fishCatches, fishAt));
            }
            fishAt++;
        } else if (fishAt >= 0) {
            AllayFolks.LOGGER.info("allayfolks fishfilm: catch {} done after {} ticks", fishCatches, fishAt);
            fishAt = -1;
            // Picks the finish for the next catch, so four catches cover finishes 0 to 3.
            com.renronix.allayfolks.entity.job.FisherJob.finishForTests = fishCatches % 4;
            // Forces the end check below to fire on this tick.
            if (fishCatches >= 4) t = 12000;
        }
        // Between catches, keep the current camera until the fisher is more than 8 blocks from it.
        if (fishAt < 0 && (fishCamera == null || fishCamera.distanceTo(at) > 8.0)) {
            fishLook = at;
            fishCamera = at.add(3.0, 1.5, -3.0);
        }
        // Aim the player's view from the camera spot at the look target.
        if (fishCamera != null && fishLook != null) {
            Vec3 eye = fishCamera;
            Vec3 d = fishLook.subtract(eye);
            // Minecraft yaw 0 faces +Z, while atan2 measures from +X, hence the -90. A target
            // straight along +Z (d = 0,0,1) gives atan2 = 90 and yRot = 0. A target above makes
            // xRot negative, which tilts the view up.
            float yRot = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90.0f;
            float xRot = (float) -(Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);
            // Teleport takes feet position, so eye height is subtracted to put the eye on the
            // camera spot.
            farmPlayer.connection.teleport(eye.x, eye.y - farmPlayer.getEyeHeight(), eye.z, yRot, xRot);
        }
        if (t % 200 == 0) {
            AllayFolks.LOGGER.info("allayfolks fishfilm: t {} at {}, bobber {}", t, fisher.blockPosition(), fisher.getBobber());
        }
        if (t >= 12000) {
            AllayFolks.LOGGER.info("allayfolks fishfilm: done, {} catches", fishCatches);
            com.renronix.allayfolks.entity.job.FisherJob.finishForTests = -1;
            com.renronix.allayfolks.dev.SkillTour.SHOT.set("quit");
            farmPlayer = null;
            fisher = null;
        }
    }

    @Nullable private static AbstractModAllay rancher;

    /**
     * Films each ranching visit from a fixed spot to the rancher's right. Ends after 8 visits or
     * 9600 ticks.
     */
    private static void tickRanchFilm() {
        if (farmPlayer == null || rancher == null) return;
        int t = ++ranchTicks;
        Vec3 at = rancher.position();
        if (rancher.isRanching()) {
            if (ranchAt < 0) {
                ranchVisits++;
                ranchAt = 0;
                float yaw = rancher.getYRot() * Mth.DEG_TO_RAD;
                Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
                // Points opposite to the "left" vector used for the farm shots.
                Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
                ranchCamera = at.add(forward.scale(0.4)).add(right.scale(1.9)).add(0, 0.55, 0);
                AllayFolks.LOGGER.info("allayfolks ranchfilm: visit {} at t {}, holding {}, pouring {}",
                    ranchVisits, t, rancher.getSmeltItem(), rancher.isMilking());
            }
            if (ranchAt % 3 == 0) {
                com.renronix.allayfolks.dev.SkillTour.SHOT.set(
                    String.format("ranchfilm_%d_%03d", ranchVisits, ranchAt));
            }
            // Every 15 ticks, logs the nearest animal within 3 blocks of the rancher's box, with
            // its horizontal and vertical offsets from the rancher.
            if (ranchAt % 15 == 0) {
                net.minecraft.world.entity.animal.Animal near = null;
                for (net.minecraft.world.entity.animal.Animal a : rancher.level().getEntitiesOfClass(
                        net.minecraft.world.entity.animal.Animal.class, rancher.getBoundingBox().inflate(3.0))) {
                    if (near == null || a.distanceToSqr(rancher) < near.distanceToSqr(rancher)) near = a;
                }
                AllayFolks.LOGGER.info("allayfolks ranchfilm: visit {} tick {} milking {} {} out {} up {} yaw {} its yaw {}",
                    ranchVisits, ranchAt, rancher.isMilking(),
                    near == null ? "-" : near.getType().toShortString(),
                    near == null ? 0 : String.format("%.2f", Math.hypot(rancher.getX() - near.getX(), rancher.getZ() - near.getZ())),
                    near == null ? 0 : String.format("%.2f", rancher.getY() - near.getY()),
                    near == null ? 0f : near.getYRot(), rancher.getYRot());
            }
            ranchAt++;
        } else if (ranchAt >= 0) {
            AllayFolks.LOGGER.info("allayfolks ranchfilm: visit {} done after {} ticks", ranchVisits, ranchAt);
            ranchAt = -1;
            // Forces the end check below to fire on this tick.
            if (ranchVisits >= 8) t = 9600;
        }
        // Between visits, re-place the camera only once the rancher is over 5 blocks away, which
        // keeps it from jittering.
        if (ranchAt < 0 && (ranchCamera == null || ranchCamera.distanceTo(at) > 5.0)) {
            ranchCamera = at.add(3.0, 1.5, 3.0);
        }
        if (ranchCamera != null) {
            Vec3 eye = ranchCamera;
            Vec3 d = at.add(0, 0.1, 0).subtract(eye);
            float yRot = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90.0f;
            float xRot = (float) -(Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);
            farmPlayer.connection.teleport(eye.x, eye.y - farmPlayer.getEyeHeight(), eye.z, yRot, xRot);
        }
        if (t % 200 == 0) {
            AllayFolks.LOGGER.info("allayfolks ranchfilm: t {} at {}", t, rancher.blockPosition());
        }
        if (t >= 9600) {
            AllayFolks.LOGGER.info("allayfolks ranchfilm: done, {} visits", ranchVisits);
            com.renronix.allayfolks.dev.SkillTour.SHOT.set("quit");
            farmPlayer = null;
            rancher = null;
        }
    }

    private static int sceneCount;
    private static int sceneAt = -1;
    private static int sceneLength;
    @Nullable private static String sceneAnim;

    private static final java.util.Map<String, Integer> SCENE_FINISHES = new java.util.HashMap<>();

    /**
     * Both pages share the scene filming. megascenes stops after fewer scenes.
     */
    private static boolean sceneFilm() {
        return "farmscenes".equals(page()) || "megascenes".equals(page());
    }

    private static final int SCENES_TO_FILM = 11;
    private static final int SCENES_END = 9000;

    private static void farmScenes(ServerPlayer p) {
        // The listener set here stays installed until tickFarmScenes swaps in a no-op at the end.
        probing = true;
        p.getAbilities().mayfly = true;
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        farmer = JobPlayground.buildFarmScenes(p, "megascenes".equals(page()));
        // With no farmer built, quit right away instead of waiting out the timer.
        if (farmer == null) {
            com.renronix.allayfolks.dev.SkillTour.SHOT.set("quit");
            return;
        }
        farmer.addTag("allayfolks_preview");
        farmPlayer = p;
        farmTicks = 0;
        sceneCount = 0;
        sceneAt = -1;
        farmCamera = null;
        SCENE_FINISHES.clear();
        com.renronix.allayfolks.entity.job.FarmerJob.sceneFinishForTests = 0;
        // Frame each scene as the farmer announces its animation.
        com.renronix.allayfolks.entity.job.FarmScenes.sentForTests = nuke -> {
            if (farmer == null || nuke.allay() != farmer.getId()) return;
            com.renronix.allayfolks.entity.job.FarmerJob.Scene scene = null;
            // The last Scene in enum order whose lineUp prefixes the anim wins.
            for (var s : com.renronix.allayfolks.entity.job.FarmerJob.Scene.values()) {
                if (nuke.anim().startsWith(s.lineUp)) scene = s;
            }
            if (scene == null) return;
            // An exact lineUp starts a new scene. Any longer name is treated as a finish, and only
            // its length is used.
            if (nuke.anim().equals(scene.lineUp)) {
                sceneCount++;
                sceneAt = 0;
                sceneLength = scene.lineUpTicks;
                // Cycle through the scene's finishes, one per repeat.
                int next = SCENE_FINISHES.merge(scene.lineUp, 1, Integer::sum) - 1;
                com.renronix.allayfolks.entity.job.FarmerJob.sceneFinishForTests = next % scene.finishes.length;
                float yaw = nuke.yaw() * Mth.DEG_TO_RAD;
                Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
                Vec3 left = new Vec3(Mth.cos(yaw), 0, Mth.sin(yaw));
                Vec3 spot = new Vec3(nuke.x(), nuke.y(), nuke.z());
                boolean cocoa = scene == com.renronix.allayfolks.entity.job.FarmerJob.Scene.COCOA;
                boolean mega = scene == com.renronix.allayfolks.entity.job.FarmerJob.Scene.MEGA;
                // Cocoa is filmed tight and low, MEGA wider and higher, other scenes in between.
                farmCamera = spot.add(forward.scale(cocoa ? 0.1 : mega ? 2.6 : 1.6))
                    .add(left.scale(cocoa ? 2.2 : mega ? 3.4 : 2.4))
                    .add(0, cocoa ? 0.5 : mega ? 1.5 : 0.9, 0);
                Vec3 look = spot.add(forward.scale(0.45)).add(0, 0.25, 0);
                Vec3 d = look.subtract(farmCamera);
                float yRot = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90.0f;
                float xRot = (float) -(Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);
                farmPlayer.connection.teleport(farmCamera.x, farmCamera.y - farmPlayer.getEyeHeight(),
                    farmCamera.z, yRot, xRot);
            } else {
                // A finish lengthens the scene to lineUp plus that finish's ticks.
                for (int i = 0; i < scene.finishes.length; i++) {
                    if (nuke.anim().equals(scene.finishes[i])) {
                        sceneLength = scene.lineUpTicks + scene.finishTicks[i];
                    }
                }
            }
            sceneAnim = nuke.anim();
            AllayFolks.LOGGER.info("allayfolks farmscenes: scene {} {} at {} yaw {} t {}",
                sceneCount, nuke.anim(), nuke.pos(), nuke.yaw(), farmTicks);
        };
    }

    private static final int MEGA_SCENES_TO_FILM = 6;

    private static int smeltStep = -1;
    private static int smeltFrame;

    @Nullable private static ServerPlayer smeltPlayer;
    private static int smeltTicks;

    /**
     * Fixes noon, lifts the player to y 200 and stops them moving, so the only motion on screen is
     * the camera following the smelter.
     */
    private static void smeltFilm(ServerPlayer p) {
        probing = true;
        p.getAbilities().mayfly = true;
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        AllayTime.setDayTime(p.level(), 6000L);
        p.teleportTo(p.level(), p.getX(), 200.0, p.getZ(), Set.of(), 0.0f, 0.0f, true);
        p.setYRot(0.0f);
        AnimationLine.blockMoves(p);
        smeltPlayer = p;
        smeltTicks = 0;
        smeltStep = -1;
    }

    private static void tickSmeltFilm() {
        if (!"smeltfilm".equals(page()) || smeltPlayer == null) return;
        Object[] s = com.renronix.allayfolks.dev.AnimationLine.smelter();
        int t = ++smeltTicks;
        // Ticks still count while the smelter is absent, so the 4800-tick cutoff also covers a
        // smelter that never appears.
        if (s == null || !(s[0] instanceof AbstractModAllay allay) || !(s[1] instanceof BlockPos furnace)) return;
        // s[2] must hold an Integer, or the cast throws.
        int step = (int) s[2];
        Vec3 block = net.minecraft.world.phys.Vec3.atBottomCenterOf(furnace);
        Vec3 out = allay.position().subtract(block).multiply(1, 0, 1).normalize();
        Vec3 left = new Vec3(-out.z, 0, out.x);
        Vec3 eye = block.add(out.scale(2.1)).add(left.scale(1.5)).add(0, 1.05, 0);
        Vec3 d = block.add(out.scale(0.45)).add(0, 0.45, 0).subtract(eye);
        float yRot = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90.0f;
        float xRot = (float) -(Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);
        smeltPlayer.connection.teleport(eye.x, eye.y - smeltPlayer.getEyeHeight(), eye.z, yRot, xRot);
        if (step != smeltStep) {
            // A step going backwards means the smelting run has ended.
            if (step < smeltStep || (step < 0 && smeltStep >= 0)) {
                AllayFolks.LOGGER.info("allayfolks smeltfilm: done");
                com.renronix.allayfolks.dev.SkillTour.SHOT.set("quit");
                smeltPlayer = null;
                return;
            }
            smeltStep = step;
            smeltFrame = 0;
            if (step >= 0) AllayFolks.LOGGER.info("allayfolks animfilm: af_00_{} {} = {}",
                String.format("%02d", step), s[3], step);
        }
        // Post-increment makes frame names 000, 002, 004 within each step.
        if (step >= 0 && smeltFrame++ % 2 == 0) {
            com.renronix.allayfolks.dev.SkillTour.SHOT.set(
                String.format("af_00_%02d_%03d", step, smeltFrame - 1));
        }
        if (t > 4800) {
            com.renronix.allayfolks.dev.SkillTour.SHOT.set("quit");
            smeltPlayer = null;
        }
    }

    /**
     * Shoots while a scene runs, continuing 4 ticks past its length so the tail is caught. With
     * sceneLength 40, the last shot is at sceneAt 44.
     */
    private static void tickFarmScenes() {
        if (!sceneFilm() || farmPlayer == null || farmer == null) return;
        int t = ++farmTicks;
        if (sceneAt >= 0) {
            // Reads an underscore at index 5 or later as the mark of a finish anim. Finishes are
            // shot every 2 ticks, line-ups every 3.
            boolean finish = sceneAnim != null && sceneAnim.contains("_") && sceneAnim.indexOf('_', 5) > 0;
            if (sceneAt % (finish ? 2 : 3) == 0) {
                com.renronix.allayfolks.dev.SkillTour.SHOT.set(
                    String.format("scene_%02d_%s_%03d", sceneCount, sceneAnim, sceneAt));
            }
            if (sceneAt % 10 == 0) {
                AllayFolks.LOGGER.info("allayfolks farmscenes: scene {} tick {} work {} load {} at {}",
                    sceneCount, sceneAt, farmer.getFarmWork(), farmer.getJobLoad(), farmer.position());
            }
            if (++sceneAt > sceneLength + 4) {
                sceneAt = -1;
                // Forces the end check below to fire on this tick.
                if (sceneCount >= ("megascenes".equals(page()) ? MEGA_SCENES_TO_FILM : SCENES_TO_FILM)) t = SCENES_END;
            }
        } else if (t % 100 == 0) {
            AllayFolks.LOGGER.info("allayfolks farmscenes: t {} work {} load {} at {}",
                t, farmer.getFarmWork(), farmer.getJobLoad(), farmer.blockPosition());
        }
        if (t >= SCENES_END) {
            AllayFolks.LOGGER.info("allayfolks farmscenes: done, {} scenes", sceneCount);
            // A no-op replaces the listener so later sends no longer touch this film's state.
            com.renronix.allayfolks.entity.job.FarmScenes.sentForTests =
                nuke -> {
                };
            com.renronix.allayfolks.entity.job.FarmerJob.sceneFinishForTests = -1;
            com.renronix.allayfolks.dev.SkillTour.SHOT.set("quit");
            farmPlayer = null;
            farmer = null;
        }
    }

    private static void tickFarmFilm() {
        if (!"farmfilm".equals(page())) return;
        if (farmPlayer == null || farmer == null) return;
        int t = ++farmTicks;
        Vec3 at = farmer.position();
        // During a burst the camera freezes. Otherwise it re-frames when the farmer moves over 4
        // blocks away.
        if (farmBurst < 0 && (farmCamera == null || farmCamera.distanceTo(at) > 4.0)) {
            float yaw = farmer.yBodyRot * Mth.DEG_TO_RAD;
            Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
            Vec3 left = new Vec3(Mth.cos(yaw), 0, Mth.sin(yaw));
            farmCamera = at.add(forward.scale(2.2)).add(left.scale(2.6)).add(0, 1.1, 0);
        }
        if (farmCamera != null && farmBurst < 0) {
            Vec3 eye = farmCamera;
            Vec3 d = at.add(0, 0.15, 0).subtract(eye);
            float yRot = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90.0f;
            float xRot = (float) -(Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);
            farmPlayer.connection.teleport(eye.x, eye.y - farmPlayer.getEyeHeight(), eye.z, yRot, xRot);
        }
        // A burst shoots every tick for sceneless indices 00 to 22, 23 frames in all.
        if (farmBurst >= 0) {
            com.renronix.allayfolks.dev.SkillTour.SHOT.set(
                String.format("farmfilm_%d_%02d", farmFlights, farmBurst));
            if (++farmBurst > 22) {
                farmBurst = -1;
                // Forces the end check below to fire on this tick.
                if (farmFlights >= 8) t = 4800;
            }
        } else if (t % 100 == 0) {
            AllayFolks.LOGGER.info("allayfolks farmfilm: t {} work {} load {} at {}",
                t, farmer.getFarmWork(), farmer.getJobLoad(), farmer.blockPosition());
        }
        if (t >= 4800) {
            AllayFolks.LOGGER.info("allayfolks farmfilm: done, {} flights", farmFlights);
            com.renronix.allayfolks.entity.job.FlyingCrops.sentForTests =
                nuke -> {
                };
            com.renronix.allayfolks.dev.SkillTour.SHOT.set("quit");
            farmPlayer = null;
            farmer = null;
        }
    }

    private static final java.util.List<net.minecraft.world.entity.Entity> SHELLS = new java.util.ArrayList<>();
    private static final java.util.List<net.minecraft.world.entity.Entity> STONELINGS = new java.util.ArrayList<>();
    /**
     * volatile, so a change is seen by other threads.
     */
    public static volatile boolean probing;

    @Nullable private static com.renronix.allayfolks.entity.AbstractModAllay toretoiseMiner;
    @Nullable private static ServerPlayer toretoisePlayer;
    private static int toretoiseTicks;
    private static final int TORETOISE_END = 900;

    @Nullable private static com.renronix.allayfolks.entity.AbstractModAllay mineFilmMiner;
    @Nullable private static ServerPlayer mineFilmPlayer;
}
