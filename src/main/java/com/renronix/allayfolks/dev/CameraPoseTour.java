/*
 * Drives a scripted walk through the Camera's viewfinder from the client tick, taking numbered
 * screenshots and logging what the client and server report at each stage. `step` picks the stage
 * and `wait` counts ticks to skip before it runs, and each stage sets both. Stages run 0 to 14,
 * then the night leg 50 to 54, then the timer leg 30 to 35, and any unlisted value such as 99 logs
 * "done" and stops the client. `camera` and `facing` are fixed in stage 0 and read by later
 * stages, by `shot` and by `closeUp`. Server reads and changes go through `server.execute` so they
 * run on the server thread.
 */
package com.renronix.allayfolks.dev;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.AllayTime;
import com.renronix.allayfolks.block.CameraBlock;
import com.renronix.allayfolks.block.CameraBlockEntity;
import com.renronix.allayfolks.client.CameraView;
import com.renronix.allayfolks.client.screen.PhotoReviewScreen;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayPosing;
import com.renronix.allayfolks.registry.ModItems;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The guided tour of the Camera's viewfinder, run when the screen preview
 * page is {@code camerapose}. Dev-only: nothing here is registered unless
 * that page is asked for.
 *
 * <p>{@link AllayPosing#bombForTests} is switched on for the tour. The
 * single-player server runs in this very JVM
 * ({@link Minecraft#getSingleplayerServer()}), so the server side of the
 * Camera can be asked, and told, things directly between its ticks.</p>
 *
 * <p>Setting {@code yRotO} and {@code xRotO} along with the rotation makes a
 * turn of the player take effect in one frame instead of being
 * interpolated.</p>
 */
public final class CameraPoseTour {

    /**
     * Holds only static state, so it is never instantiated.
     */
    private CameraPoseTour() {
    }

    /**
     * Current stage of `tick`; the numbers are not contiguous, and any value without its own case
     * ends the tour.
     */
    private static int step;
    /**
     * Ticks still to skip before the current stage runs; `tick` lowers it by one per tick.
     */
    private static int wait;
    /**
     * Retry counter used by stage 3 (up to 30) and stage 32 (up to 300); stage 31 resets it to 0
     * before its second use.
     */
    private static int tries;
    /**
     * Incremented before formatting, so the first screenshot is numbered 01.
     */
    private static int shots;
    /**
     * Assumed Camera position, null until stage 0 sets it; `shot` checks for that null before
     * reading the block entity.
     */
    private static BlockPos camera;
    /**
     * Horizontal direction the player faced in stage 0, used to place the Camera and aim the
     * looks.
     */
    private static Direction facing;

    /** Where each allay should stand, by UUID; put back there once the viewfinder is open. */
    public static final Map<UUID, Vec3> SPOTS = new ConcurrentHashMap<>();

    public static void register() {
        // On any other page nothing is switched on and no tick listener is added.
        if (!"camerapose".equals(ScreenPreview.page())) {
            return;
        }
        AllayPosing.bombForTests = true;
        // Runs `tick` once at the end of every client tick.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick(Minecraft.getInstance()));
    }

    private static void log(String what) {
        AllayFolks.LOGGER.info("allayfolks camera pose: {}", what);
    }

    /** Grab the framebuffer as it stands. */
    private static void shot(Minecraft minecraft, String name) {
        // With `++shots` and `%02d`, the second shot "pose_0" is saved as campose_02_pose_0.png;
        // the result message is ignored.
        Screenshot.grab(minecraft.gameDirectory, String.format("campose_%02d_%s.png", ++shots, name),
                minecraft.gameRenderer.mainRenderTarget(), 1, message -> {
                });
        // And log what the server sees around the player: the camera's user
        // and angles, and every allay nearby with its pose.
        MinecraftServer server = minecraft.getSingleplayerServer();
        var player = minecraft.player;
        // Without a single-player server or a player, only the screenshot is taken.
        if (server == null || player == null) {
            return;
        }
        // The UUID is read on the client thread and used on the server thread to find the matching
        // server player.
        var id = player.getUUID();
        // Runs later on the server thread, so `camera` is read as it stands then.
        server.execute(() -> {
            var p = server.getPlayerList().getPlayer(id);
            if (p == null) {
                return;
            }
            StringBuilder all = new StringBuilder();
            // Before stage 0 `camera` is null, and the camera part of the log is skipped.
            var found = camera == null ? null : p.level().getBlockEntity(camera);
            if (found instanceof CameraBlockEntity cam) {
                all.append(" camera user ").append(cam.userId()).append(" (you ").append(p.getId())
                        .append(String.format(") yaw %.0f pitch %.0f;", cam.worldYaw(), cam.pitch()));
                // Each allay within 32 blocks is explained against a lens built from the Camera's
                // position and its current yaw and pitch.
                for (var allay : p.level().getEntitiesOfClass(AbstractModAllay.class,
                        new AABB(p.blockPosition()).inflate(32))) {
                    all.append(" {").append(AllayPosing.explain(p.level(),
                            CameraBlockEntity.lens(camera, cam.worldYaw(), cam.pitch()),
                            cam.worldYaw(), cam.pitch(), allay)).append("}");
                }
            }
            // Logged whether or not a Camera was found: each allay's offset from the player and
            // its pose name.
            for (var allay : p.level().getEntitiesOfClass(AbstractModAllay.class,
                    new AABB(p.blockPosition()).inflate(32))) {
                // Pose 0 means no pose; any other value indexes `AllayPosing.ANIMATIONS`.
                int pose = allay.getCameraPose();
                all.append(String.format(" [%.1f %.1f %.1f %s%s]",
                        allay.getX() - p.getX(), allay.getY() - p.getY(), allay.getZ() - p.getZ(),
                        pose == 0 ? "none" : AllayPosing.ANIMATIONS[pose],
                        allay.isPosingForCamera() && pose == 0 ? " (on its way)" : ""));
            }
            log("shot " + name + ":" + all);
        });
    }

    /** Turn the head and the body at once. */
    private static void look(LocalPlayer player, Vec3 at) {
        player.lookAt(EntityAnchorArgument.Anchor.EYES, at);
        // Copying the new angles into the previous-tick fields leaves nothing to interpolate
        // between.
        player.yRotO = player.getYRot();
        player.xRotO = player.getXRot();
    }

    /**
     * Turn toward the posing allay closest to the centre of the view and zoom
     * in on it.
     */
    private static void closeUp(Minecraft minecraft, LocalPlayer player) {
        AbstractModAllay best = null;
        // Starts far above any angle `acos` can return, so the first posing allay always wins.
        double bestAngle = 1.0e9;
        // Angles are measured from the centre of the block above the Camera, not from the player's
        // eye.
        Vec3 eye = Vec3.atCenterOf(camera.above());
        Vec3 ahead = player.getLookAngle();
        for (var allay : minecraft.level.getEntitiesOfClass(AbstractModAllay.class,
                new AABB(camera).inflate(24))) {
            // Allays with no pose are never picked.
            if (allay.getCameraPose() == 0) {
                continue;
            }
            // Angle between the look direction and the direction from the
            // camera to the allay; the smallest wins.
            double angle = Math.acos(Math.min(1,
                    allay.position().subtract(eye).normalize().dot(ahead)));
            if (angle < bestAngle) {
                bestAngle = angle;
                best = allay;
            }
        }
        if (best != null) {
            // Aims at the middle of the allay's bounding box rather than its feet.
            look(player, best.position().add(0, best.getBbHeight() * 0.5, 0));
            // Stage 20 later calls this again with 60.
            CameraView.zoomForTour(15);
            log("close up on " + AllayPosing.ANIMATIONS[best.getCameraPose()]);
        } else {
            log("close up: nobody posing");
        }
    }

    private static void tick(Minecraft minecraft) {
        var player = minecraft.player;
        // Nothing happens, and `wait` does not count down, until a world and a player exist.
        if (player == null || minecraft.level == null) {
            return;
        }
        // With `wait = 30` the next 30 ticks only count down, and the stage runs on the 31st.
        if (wait > 0) {
            wait--;
            return;
        }
        switch (step) {
            case 0 -> {
                // Step 0 repeats every tick until both conditions hold.
                if (!ScreenPreview.opened || !player.getMainHandItem().is(ModItems.CAMERA.get())) {
                    return; // Wait for the preview to put the Camera in our hand.
                }
                // Makes sure the HUD is showing for the later shots.
                if (minecraft.gui.hud.isHidden()) {
                    minecraft.gui.hud.toggle();
                }
                // The Camera is expected three blocks ahead of the player.
                facing = player.getDirection();
                camera = player.blockPosition().relative(facing, 3);
                wait = 30;
                step++;
            }
            case 1 -> {
                shot(minecraft, "scene");
                // Aims slightly above the Camera's centre so the use click in stage 2 lands on it.
                look(player, Vec3.atCenterOf(camera).add(0, 0.4, 0));
                wait = 2;
                step++;
            }
            case 2 -> {
                // Only logged; the tour carries on even when no Camera block is there.
                boolean there = minecraft.level.getBlockState(camera).getBlock() instanceof CameraBlock;
                log("camera " + (there ? "standing" : "NOT THERE") + " at " + camera.toShortString());
                // A simulated use click, expected to open the viewfinder.
                KeyMapping.click(minecraft.options.keyUse.getKey());
                wait = 10;
                step++;
            }
            case 3 -> {
                // Polls for up to 30 ticks; after that it falls through, and if the viewfinder is
                // still closed the tour jumps to 99 and stops.
                if (!CameraView.isActive() && ++tries < 30) {
                    return; // Not open yet; try again next tick.
                }
                log("viewfinder " + (CameraView.isActive() ? "open" : "NOT OPEN"));
                if (!CameraView.isActive()) {
                    step = 99;
                    return;
                }
                // Looks along `facing` at a point 8 blocks beyond the Camera.
                look(player, Vec3.atCenterOf(camera.relative(facing, 8)).add(0, 0.5, 0));
                // Put every allay back on its recorded spot and stop it walking.
                MinecraftServer server = minecraft.getSingleplayerServer();
                if (server != null) {
                    // Entries whose entity is missing or is not an `AbstractModAllay` are skipped,
                    // so the logged size counts entries, not allays moved.
                    server.execute(() -> {
                        for (var spot : SPOTS.entrySet()) {
                            var entity = server.overworld().getEntity(spot.getKey());
                            if (entity instanceof AbstractModAllay allay) {
                                allay.teleportTo(spot.getValue().x, spot.getValue().y, spot.getValue().z);
                                allay.getNavigation().stop();
                            }
                        }
                    });
                }
                log("allays put back on their spots: " + SPOTS.size());
                wait = 6;
                step++;
            }
            case 4, 5, 6, 7, 8 -> {
                // Five shots of the posing, with growing gaps between them.
                int[] gaps = {8, 10, 16, 30, 30};
                // Indexed by `step - 4`: step 4 shoots "pose_0" and waits 8 ticks, step 8 shoots
                // "pose_4" and waits 30.
                shot(minecraft, "pose_" + (step - 4));
                wait = gaps[step - 4];
                step++;
            }
            case 9 -> {
                shot(minecraft, "held");
                closeUp(minecraft, player);
                wait = 6;
                // Goes to the close-up at 20, which sends the tour back to 10.
                step = 20;
            }
            case 10 -> {
                shot(minecraft, "away");
                look(player, Vec3.atCenterOf(camera.relative(facing, 8)).add(0, 0.5, 0));
                log("looked back");
                wait = 20;
                step++;
            }
            case 11 -> {
                shot(minecraft, "again");
                wait = 30;
                step++;
            }
            case 12 -> {
                shot(minecraft, "again_held");
                // A use click while the viewfinder is open; stage 13 checks that it hid the mobs.
                KeyMapping.click(minecraft.options.keyUse.getKey());
                wait = 10;
                step++;
            }
            case 13 -> {
                log("hide mobs pressed: " + (CameraView.hidesMobs() ? "hidden" : "STILL SHOWN"));
                shot(minecraft, "no_mobs");
                // A second use click; stage 14 checks that the mobs came back.
                KeyMapping.click(minecraft.options.keyUse.getKey());
                wait = 10;
                step++;
            }
            case 14 -> {
                log("pressed again: " + (CameraView.hidesMobs() ? "STILL HIDDEN" : "shown"));
                shot(minecraft, "mobs_back");
                // Midnight for the night shots.
                MinecraftServer server = minecraft.getSingleplayerServer();
                if (server != null) {
                    server.execute(() -> AllayTime.setDayTime(server.overworld(), 18000));
                }
                wait = 60;
                step = 50; // the night leg
            }
            case 20 -> {
                shot(minecraft, "close_up");
                // Sets the zoom back from the close-up's 15.
                CameraView.zoomForTour(60);
                // Looks 8 blocks off to the clockwise side of `facing`, away from the allays.
                look(player, Vec3.atCenterOf(camera.relative(facing.getClockWise(), 8)));
                log("looked away");
                wait = 40;
                step = 10; // then the ordinary away/again loop
            }
            case 30 -> {
                // Reached from stage 54, whose pick-item click is checked here for starting the
                // timer.
                log("timer pressed: " + (CameraView.isTiming() ? "counting" : "NOT COUNTING"));
                // Step in front of the Camera and face it.
                Vec3 front = Vec3.atBottomCenterOf(camera.relative(facing, 3))
                        .add(0, player.getY() - camera.getY(), 0);
                player.setPos(front.x, player.getY(), front.z);
                look(player, Vec3.atCenterOf(camera).add(0, 0.6, 0));
                wait = 6;
                step++;
            }
            case 31 -> {
                shot(minecraft, "timer_count");
                // Opens a chat screen and moves on with no wait, with `tries` cleared for stage
                // 32's polling.
                minecraft.gui.setScreen(new ChatScreen("", false));
                wait = 0;
                tries = 0;
                step++;
                return;
            }
            case 32 -> {
                // Polls each tick for up to 300 ticks until the Camera holds a photo.
                if (!CameraView.photoWaitsIn(camera) && ++tries < 300) {
                    return; // still counting
                }
                log("timer photo: "
                        + (CameraView.photoWaitsIn(camera) ? "waits in the camera" : "NOT WAITING")
                        + ", review " + (minecraft.gui.screen() instanceof PhotoReviewScreen
                        ? "SHOWN TOO EARLY" : "not shown yet")
                        + ", viewfinder " + (CameraView.isActive() ? "STILL OPEN" : "closed")
                        + ", camera entity "
                        + (minecraft.getCameraEntity() == player ? "player" : "NOT PLAYER"));
                shot(minecraft, "timer_waiting");
                // Closes the chat screen and faces the Camera for the use click in stage 34.
                minecraft.gui.setScreen(null);
                look(player, Vec3.atCenterOf(camera));
                wait = 5;
                // The timer leg then runs 34, 35, 33 and ends at 99.
                step = 34;
            }
            case 34 -> {
                KeyMapping.click(minecraft.options.keyUse.getKey());
                wait = 10;
                step = 35;
            }
            case 35 -> {
                log("timer photo after the click: "
                        + (minecraft.gui.screen() instanceof PhotoReviewScreen ? "shown" : "NOT SHOWN: " + minecraft.gui.screen())
                        + ", viewfinder " + (CameraView.isActive() ? "OPENED" : "closed"));
                // Stage 33 takes the last shot of the tour.
                step = 33;
            }
            case 33 -> {
                shot(minecraft, "timer_photo");
                wait = 5;
                step = 99;
            }
            case 50 -> {
                shot(minecraft, "night_view");
                // An attack click at midnight; the shot two ticks later captures what the flash
                // leaves on screen.
                KeyMapping.click(minecraft.options.keyAttack.getKey());
                wait = 2;
                step++;
            }
            case 51 -> {
                shot(minecraft, "night_flash");
                wait = 15;
                step++;
            }
            case 52 -> {
                log("night photo: " + (minecraft.gui.screen() instanceof PhotoReviewScreen ? "shown" : "NOT SHOWN: " + minecraft.gui.screen()));
                shot(minecraft, "night_photo");
                wait = 10;
                step++;
            }
            case 53 -> {
                // Close whatever screen is open and go back to daytime.
                if (minecraft.gui.screen() != null) {
                    // Whatever screen is open is closed through its own `onClose`.
                    minecraft.gui.screen().onClose();
                }
                MinecraftServer server = minecraft.getSingleplayerServer();
                if (server != null) {
                    // Time 6000 is midday in Minecraft's day cycle.
                    server.execute(() -> AllayTime.setDayTime(server.overworld(), 6000));
                }
                wait = 40;
                step++;
            }
            case 54 -> {
                log("after the night photo: viewfinder " + (CameraView.isActive() ? "open" : "CLOSED"));
                // A pick-item click, after which stage 30 logs whether the timer is counting.
                KeyMapping.click(minecraft.options.keyPickItem.getKey());
                wait = 4;
                step = 30; // then the countdown
            }
            // Idles after the client has been told to stop.
            case 100 -> {
            }
            // Catches 99 and any other unlisted step; moving to 100 makes the stop happen only
            // once.
            default -> {
                log("done");
                minecraft.stop();
                step = 100;
            }
        }
    }

}
