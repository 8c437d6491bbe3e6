/*
 * Runs a scripted spirit photo session in singleplayer, one client tick at a time, and logs and
 * screenshots each stage. The static fields are shared by every tick: step picks the state, wait
 * skips whole ticks before the next state runs, and tries bounds the states that poll for
 * something. Each pose from FIRST to LAST passes through states 10 to 16 and then 15, which moves
 * to the next pose. After pose 9 the loop detours through states 20 to 22 to check the real
 * spirit. Any state not listed ends the run in the default branch. Server-side test switches are
 * set through onServer, so they apply on the server thread after the client tick.
 */
package com.renronix.allayfolks.dev;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.AllayTime;
import com.renronix.allayfolks.client.CameraView;
import com.renronix.allayfolks.client.SpiritVision;
import com.renronix.allayfolks.client.screen.PhotoReviewScreen;
import com.renronix.allayfolks.entity.AllayPosing;
import com.renronix.allayfolks.entity.SpiritSightings;
import com.renronix.allayfolks.entity.variant.SpiritAllay;
import com.renronix.allayfolks.registry.ModItems;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Development only: runs the spirit photo session, one pose a photo, takes screenshots and logs what it saw.
 * Only registered when the "spiritsight" preview page is asked for.
 */
public final class SpiritTour {

    private SpiritTour() {}

    /**
     * Indices into AllayPosing.ANIMATIONS; the session covers poses 7 through 13, seven in all.
     */
    private static final int FIRST = 7;
    private static final int LAST = 13;

    /**
     * step is the state of tick's switch; tries is zeroed before each polling state so the limits
     * in states 3, 11 and 21 count from that state's start.
     */
    private static int step;
    private static int wait;
    private static int tries;
    private static int pose = FIRST;
    /**
     * Incremented before use, so the first file is numbered 01.
     */
    private static int shots;
    /**
     * Set once in state 0, from the player's block three blocks ahead along the direction faced
     * then; states 1 and 3 aim from these.
     */
    private static BlockPos camera;
    private static Direction facing;

    public static void register() {
        if (!"spiritsight".equals(ScreenPreview.page())) return;
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick(Minecraft.getInstance()));
    }

    private static void log(String line) {
        AllayFolks.LOGGER.info("allayfolks spirit tour: {}", line);
    }

    private static void shot(Minecraft mc, String name) {
        // For example, the third shot of pose 7 with suffix live is named
        // spirit_03_7_<name>_live.png; the result message is ignored.
        Screenshot.grab(mc.gameDirectory, String.format("spirit_%02d_%s.png", ++shots, name),
                mc.gameRenderer.mainRenderTarget(), 1, msg -> {});
    }

    private static void look(LocalPlayer player, Vec3 at) {
        player.lookAt(EntityAnchorArgument.Anchor.EYES, at);
        // The previous-tick rotation is matched to the new one, so the next frame shows the new
        // view rather than one blended from the old rotation.
        player.yRotO = player.getYRot();
        player.xRotO = player.getXRot();
    }

    private static void onServer(Minecraft mc, Runnable run) {
        MinecraftServer server = mc.getSingleplayerServer();
        // Without an integrated server the task is dropped and nothing runs.
        if (server != null) server.execute(run);
    }

    private static SpiritAllay realOne(Minecraft mc, LocalPlayer player) {
        for (Entity entity : mc.level.entitiesForRendering()) {
            // Spirits flagged visionOnly are skipped; the first other spirit within 24 blocks in
            // the render list is returned.
            if (entity instanceof SpiritAllay spirit && !spirit.visionOnly && spirit.distanceTo(player) < 24) return spirit;
        }
        return null;
    }

    private static String name(int pose) {
        return AllayPosing.ANIMATIONS[pose].replace("spook_", "");
    }

    private static void tick(Minecraft mc) {
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) return;
        // While wait is positive the tick only counts it down, so the value set by a state delays
        // the next state by that many ticks.
        if (wait > 0) {
            wait--;
            return;
        }
        switch (step) {
            case 0 -> {
                // Nothing starts until the preview has opened and the camera item is in the main
                // hand.
                if (!ScreenPreview.opened || !player.getMainHandItem().is(ModItems.CAMERA.get())) return;
                if (mc.gui.hud.isHidden()) mc.gui.hud.toggle();
                facing = player.getDirection();
                camera = player.blockPosition().relative(facing, 3);
                onServer(mc, () -> {
                    SpiritSightings.sightForTests = false;
                    SpiritSightings.poseForTests = FIRST;
                });
                wait = 30;
                step++;
            }
            case 1 -> {
                look(player, Vec3.atCenterOf(camera).add(0, 0.4, 0));
                wait = 2;
                step++;
            }
            case 2 -> {
                KeyMapping.click(mc.options.keyUse.getKey());
                wait = 10;
                tries = 0;
                step++;
            }
            case 3 -> {
                // Polls for up to 30 ticks; if the viewfinder never opens, state 99 falls to the
                // default branch and ends the run.
                if (!CameraView.isActive() && ++tries < 30) return;
                log("viewfinder " + (CameraView.isActive() ? "open" : "NOT OPEN"));
                if (!CameraView.isActive()) {
                    step = 99;
                    return;
                }
                // Aims nine blocks further along the same line, slightly below the block centre.
                look(player, Vec3.atCenterOf(camera.relative(facing, 9)).add(0, -0.6, 0));
                wait = 10;
                step = 10;
            }
            case 10 -> {
                // The pose is copied now because the server task runs later, and pose may have
                // moved on by then.
                int shown = pose;
                onServer(mc, () -> {
                    ServerLevel over = mc.getSingleplayerServer().overworld();
                    // Adds 24000 to the overworld day time before sightings are turned on and
                    // rerolled for every player.
                    AllayTime.setDayTime(over, AllayTime.dayTime(over) + 24000);
                    SpiritSightings.poseForTests = shown;
                    SpiritSightings.sightForTests = true;
                    for (ServerPlayer p : over.players()) SpiritSightings.rerollForTests(p);
                });
                tries = 0;
                step++;
            }
            case 11 -> {
                SpiritAllay waiting = SpiritVision.waitingForTour();
                if (waiting == null) {
                    // After 200 ticks with no waiting spirit, the photo states are skipped and
                    // state 15 moves on to the next pose.
                    if (++tries > 200) {
                        log(name(pose) + ": NONE CAME TO WAIT");
                        step = 15;
                    }
                    return;
                }
                // Sightings are turned off once one spirit is waiting, so the reroll does not
                // bring more during the photo.
                onServer(mc, () -> SpiritSightings.sightForTests = false);
                log(String.format("%s: waits %.1f blocks off, %s", name(pose),
                        waiting.position().distanceTo(player.getEyePosition()),
                        "pose " + AllayPosing.ANIMATIONS[waiting.getCameraPose()]));
                wait = 20;
                step++;
            }
            case 12 -> {
                shot(mc, pose + "_" + name(pose) + "_live");
                // A live screenshot first, then the attack key is pressed with the viewfinder
                // still open.
                KeyMapping.click(mc.options.keyAttack.getKey());
                wait = 8;
                step++;
            }
            case 13 -> {
                // A PhotoReviewScreen being open is taken as proof the photo was taken.
                if (mc.gui.screen() instanceof PhotoReviewScreen review) {
                    log(name(pose) + ": photo taken, haunting " + review.haunting(0f));
                } else {
                    log(name(pose) + ": photo NOT TAKEN: " + mc.gui.screen());
                }
                shot(mc, pose + "_" + name(pose) + "_photo_first");
                // The three photo shots are 21 ticks apart, then 0 ticks, giving first, fading and
                // haunted views.
                wait = 21;
                step++;
            }
            case 14 -> {
                shot(mc, pose + "_" + name(pose) + "_photo_fading");
                wait = 0;
                step = 16;
            }
            case 16 -> {
                if (mc.gui.screen() instanceof PhotoReviewScreen review) {
                    log(name(pose) + ": haunting now " + review.haunting(0f));
                }
                shot(mc, pose + "_" + name(pose) + "_photo_haunted");
                if (mc.gui.screen() != null) mc.gui.screen().onClose();
                wait = 10;
                // Only pose 9 leads on to the real-spirit check in state 20; that path also
                // returns to state 15 afterwards.
                step = pose == 9 ? 20 : 15;
            }
            case 15 -> {
                log(name(pose) + ": after it, waiting " + (SpiritVision.waitingForTour() == null ? "none" : "STILL ONE"));
                step = 10;
                // Moving past LAST sets state 99, which the default branch treats as the end.
                if (++pose > LAST) step = 99;
                wait = 5;
            }
            case 20 -> {
                SpiritAllay spirit = realOne(mc, player);
                log("third photo: real spirit " + (spirit == null ? "NOT THERE"
                        : String.format("there, %.1f blocks off, tame %s", spirit.distanceTo(player), spirit.isTame())));
                shot(mc, "tamed");
                onServer(mc, () -> AllayPosing.fidgetForTests = true);
                tries = 0;
                step++;
            }
            case 21 -> {
                SpiritAllay spirit = realOne(mc, player);
                // Waits up to 200 ticks for the real spirit to show a camera pose other than 0;
                // the log then says NONE if none came.
                if ((spirit == null || spirit.getCameraPose() == 0) && ++tries < 200) return;
                onServer(mc, () -> AllayPosing.fidgetForTests = false);
                log("tamed fidget: " + (spirit == null || spirit.getCameraPose() == 0
                        ? "NONE" : AllayPosing.ANIMATIONS[spirit.getCameraPose()]));
                wait = 25;
                step++;
            }
            case 22 -> {
                shot(mc, "tamed_fidget");
                onServer(mc, () -> {
                    // Remove every spirit around the player before going on with the next pose.
                    AllayPosing.fidgetForTests = null;
                    // Spirits are searched within the player's box grown by 32 blocks in every
                    // direction.
                    for (SpiritAllay spirit : mc.getSingleplayerServer().overworld().getEntitiesOfClass(
                            SpiritAllay.class, player.getBoundingBox().inflate(32))) spirit.discard();
                });
                wait = 10;
                step = 15;
            }
            default -> {
                // State 100 marks a finished run, so later ticks do nothing and the stop is
                // requested only once.
                if (step == 100) return;
                onServer(mc, () -> {
                    // Setting the overrides to null rather than false hands sightings and pose
                    // choice back from the test switches.
                    SpiritSightings.sightForTests = null;
                    SpiritSightings.poseForTests = null;
                });
                log("done");
                mc.stop();
                step = 100;
            }
        }
    }
}
