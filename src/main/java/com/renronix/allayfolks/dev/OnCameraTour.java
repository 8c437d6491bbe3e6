/*
 * Runs a scripted client-side camera tour as a tick-driven state machine, active only when the
 * preview page is "oncamera". Each tick first spends any pending wait, then acts on step: 0 finds
 * a camera near the player and has the integrated server seat a spirit allay on it, 1 aims the
 * camera and moves the player beside it, 2 screenshots and moves behind, and 3 screenshots and
 * advances to the next aim. After the last aim the tour logs and stops the client. Server work
 * goes through onServer and runs later on the server thread, so the waits give it and the renderer
 * time to catch up. The camera and allay fields are shared between the client tick and those
 * server jobs.
 */
package com.renronix.allayfolks.dev;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.block.CameraBlockEntity;
import com.renronix.allayfolks.entity.SpiritSightings;
import com.renronix.allayfolks.entity.variant.SpiritAllay;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Puts a spirit allay on a nearby camera block, turns the camera through a
 * few aims and screenshots each from the side and from behind, logging the
 * aim the renderer last drew and where the allay sits.
 */
public final class OnCameraTour {
    private OnCameraTour() {}

    /** Yaw offset from the camera facing, and pitch. */
    private static final float[][] AIMS = {
            {0, 0}, {0, 30}, {0, -30}, {50, 0}, {-40, 20},
    };

    /**
     * Stage of the tour: 0 searches, 1 to 3 loop once per aim, 99 finishes, and 100 falls to the
     * empty default so later ticks do nothing.
     */
    private static int step;
    /**
     * Ticks still to skip before the current step runs.
     */
    private static int wait;
    /**
     * Index into AIMS, advanced after each back shot.
     */
    private static int aim;
    /**
     * Pre-incremented when a file is named, so the first screenshot is numbered 01.
     */
    private static int shots;
    /**
     * Stays null when no camera is found, which ends the tour at step 99.
     */
    private static BlockPos camera;
    /**
     * Set on the server thread by befriend, and left null if the server has no camera block at
     * that position.
     */
    private static SpiritAllay allay;

    public static void register() {
        // With any other page the listener is never added, so the tour cannot run.
        if (!"oncamera".equals(ScreenPreview.page())) {
            return;
        }
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre e) -> tick(Minecraft.getInstance()));
    }

    private static void log(String what) {
        AllayFolks.LOGGER.info("allayfolks on camera: {}", what);
    }

    /** Runs a job on the server thread with the integrated server's copy of the local player. */
    private static void onServer(Minecraft mc, Consumer<ServerPlayer> job) {
        var server = mc.getSingleplayerServer();
        if (server != null && mc.player != null) {
            // The job is queued rather than run now, and it is dropped silently when there is no
            // integrated server, no client player, or no server player with the client's UUID.
            server.execute(() -> {
                ServerPlayer p = server.getPlayerList().getPlayer(mc.player.getUUID());
                if (p != null) {
                    job.accept(p);
                }
            });
        }
    }

    /** Teleports the player so their eyes are at {@code from}, looking at {@code at}. */
    private static void viewFrom(Minecraft mc, Vec3 from, Vec3 at) {
        Vec3 look = at.subtract(from);
        // atan2(z, x) measures from +X and subtracting 90 turns it into a yaw where 0 faces +Z, so
        // a look of (0, 0, 1) gives 90 - 90 = 0; pitch is negated because it is positive looking
        // down, so a look of (1, -1, 0) gives pitch 45.
        float yaw = (float) (Mth.atan2(look.z, look.x) * Mth.RAD_TO_DEG) - 90;
        float pitch = (float) -(Mth.atan2(look.y, look.horizontalDistance()) * Mth.RAD_TO_DEG);
        // Feet go one eye height below from so the eyes land on it, and the empty set makes every
        // coordinate absolute.
        onServer(mc, p -> p.teleportTo(p.level(), from.x, from.y - p.getEyeHeight(), from.z,
                Set.of(), yaw, pitch, true));
    }

    private static void tick(Minecraft mc) {
        if (mc.player == null || mc.level == null) {
            return;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        switch (step) {
            // Find the nearby camera, hide the HUD and put a spirit allay on it.
            case 0 -> {
                // Give the world a few seconds to load first.
                if (mc.player.tickCount < 60) {
                    return;
                }
                BlockPos near = mc.player.blockPosition();
                // Scans a 13 by 7 by 13 box around the player, keeping the last camera found;
                // immutable() is needed because betweenClosed reuses one mutable position.
                for (BlockPos p : BlockPos.betweenClosed(near.offset(-6, -3, -6), near.offset(6, 3, 6))) {
                    if (mc.level.getBlockEntity(p) instanceof CameraBlockEntity) {
                        camera = p.immutable();
                    }
                }
                if (camera == null) {
                    log("NO CAMERA");
                    step = 99;
                    return;
                }
                // Hides the HUD so it does not appear in the screenshots.
                if (!mc.gui.hud.isHidden()) {
                    mc.gui.hud.toggle();
                }
                onServer(mc, p -> {
                    if (p.level().getBlockEntity(camera) instanceof CameraBlockEntity c) {
                        // The allay starts at the camera's own world yaw and pitch; the 10-tick
                        // wait below lets this job finish before step 1 reads allay.
                        allay = SpiritSightings.befriend(
                                p.level(), p, camera,
                                c.worldYaw(), c.pitch());
                    }
                });
                wait = 10;
                step = 1;
            }
            // Put the camera on an aim and look from its side.
            case 1 -> {
                float[] a = AIMS[aim];
                onServer(mc, p -> {
                    ServerLevel level = p.level();
                    if (level.getBlockEntity(camera) instanceof CameraBlockEntity c && allay != null) {
                        // The yaw offset is added to the camera's facing and the pitch is
                        // absolute: facing 180 with aim {50, 0} gives aim(230, 0).
                        c.aim(c.facing().toYRot() + a[0], a[1]);
                        SpiritSightings.lieOnCameraForTour(allay, camera);
                    }
                });
                CameraBlockEntity c = (CameraBlockEntity) mc.level.getBlockEntity(camera);
                Vec3 lens = Vec3.atCenterOf(camera).add(0, 1.3, 0);
                Vec3 face = Vec3.directionFromRotation(0, c.facing().toYRot());
                // Turns the facing a quarter turn in the horizontal plane, so facing (0, 0, 1)
                // gives a side of (1, 0, 0).
                Vec3 side = new Vec3(face.z, 0, -face.x);
                // The eye goes 2.2 blocks to that side of the lens point and 0.4 above it, looking
                // at the lens.
                viewFrom(mc, lens.add(side.scale(2.2)).add(0, 0.4, 0), lens);
                wait = 40;
                step = 2;
            }
            // Take the side view, then move behind the camera.
            case 2 -> {
                shot(mc, "side");
                CameraBlockEntity c = (CameraBlockEntity) mc.level.getBlockEntity(camera);
                Vec3 lens = Vec3.atCenterOf(camera).add(0, 1.3, 0);
                Vec3 face = Vec3.directionFromRotation(0, c.facing().toYRot());
                // Behind view: 2 blocks against the facing and 0.5 above the lens.
                viewFrom(mc, lens.subtract(face.scale(2.0)).add(0, 0.5, 0), lens);
                wait = 12;
                step = 3;
            }
            case 3 -> {
                shot(mc, "back");
                aim++;
                // After the fifth aim the tour moves to the finishing step.
                step = aim < AIMS.length ? 1 : 99;
            }
            case 99 -> {
                if (step == 99) {
                    log("done");
                    // Step is moved past 99 before stopping, so any further tick falls to the
                    // default and does nothing.
                    step = 100;
                    mc.stop();
                }
            }
            default -> {
            }
        }
    }

    /**
     * Logs the camera's last drawn aim together with the last rendered non-vision spirit allay
     * within 4 blocks (squared distance 16) of the camera centre, giving its offset from the
     * camera's bottom centre and its pose. It then saves the main render target to the game
     * directory, named for example oncamera_03_0_-30_side.png for the third shot at aim {0, -30}.
     */
    private static void shot(Minecraft mc, String view) {
        float[] a = AIMS[aim];
        SpiritAllay seen = null;
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof SpiritAllay s && !s.visionOnly
                    && s.distanceToSqr(Vec3.atCenterOf(camera)) < 16.0) {
                seen = s;
            }
        }
        CameraBlockEntity c = (CameraBlockEntity) mc.level.getBlockEntity(camera);
        log(String.format("aim %.0f/%.0f %s: drawn aim %s, allay %s, pose %s",
                a[0], a[1], view, Arrays.toString(c.lastDrawnAim()),
                seen == null ? "NONE" : seen.position().subtract(Vec3.atBottomCenterOf(camera)),
                seen == null ? "-" : seen.getCameraPose()));
        Screenshot.grab(mc.gameDirectory,
                String.format("oncamera_%02d_%.0f_%.0f_%s.png", ++shots, a[0], a[1], view),
                mc.gameRenderer.mainRenderTarget(), 1, m -> {});
    }

}
