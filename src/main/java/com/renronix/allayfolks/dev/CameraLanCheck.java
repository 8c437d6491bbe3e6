/*
 * Runs a LAN camera test as two client processes chosen by page name. On the host, a client tick
 * opens the integrated server to LAN, and a server tick then runs a timed script. It waits for the
 * guest, builds the scene, claims the camera, sweeps it, releases it and stops. On the guest, a
 * client tick watches the host's camera use and the camera's yaw, logs and screenshots, and
 * reports a verdict once it drops out of the world. Each process keeps its own static state, so
 * host and guest fields are never shared.
 */
package com.renronix.allayfolks.dev;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.AllayTime;
import com.renronix.allayfolks.block.CameraBlock;
import com.renronix.allayfolks.block.CameraBlockEntity;
import com.renronix.allayfolks.block.CameraUsers;
import com.renronix.allayfolks.event.AllayMilestones;
import com.renronix.allayfolks.event.ThankYouGreeting;
import com.renronix.allayfolks.photo.PhotoPayloads;
import com.renronix.allayfolks.registry.ModBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * A two-client camera check over LAN: the host opens its world, sets up a
 * camera and turns it while looking through it; the guest watches from the
 * side, takes screenshots and reports whether it saw the host use the
 * camera, step back, and the camera turn.
 */
public final class CameraLanCheck {

    private static final String HOST = "camcheck_host";
    private static final String GUEST = "camcheck_guest";
    private static final int PORT = 25599;

    /**
     * Host timeline in server ticks counted from the guest joining: the scene is built at 60, the
     * camera is claimed at 100, the sweep runs until STOP = 340 where it is released, and the run
     * ends at END = 400.
     */
    private static final int SET_UP = 60, START = 100, TURN_TICKS = 240,
                             STOP = START + TURN_TICKS, END = STOP + 60;

    /**
     * Set before publishing, so a failed publish is logged once and never retried.
     */
    private static boolean published;
    private static ServerPlayer guest;
    private static BlockPos camera;
    /**
     * Counts host server ticks since publishing, then restarts at zero when the guest joins.
     */
    private static int ticks;
    private static boolean ended;

    private CameraLanCheck() {}

    public static boolean isPage(String page) {
        return HOST.equals(page) || GUEST.equals(page);
    }

    /**
     * Both host listeners live in one process because the server is integrated; any other page
     * registers nothing.
     */
    public static void register() {
        String page = ScreenPreview.page();
        if (HOST.equals(page)) {
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre e) -> publish());
            NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> host(e));
        } else if (GUEST.equals(page)) {
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> guest());
        }
    }

    private static void log(String fmt, Object... args) {
        AllayFolks.LOGGER.info("camera check: " + fmt, args);
    }

    // ---- host ----

    /** Opens the host's world to LAN once it's loaded, tried every tick
     *  until then. */
    private static void publish() {
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        if (published || server == null || mc.player == null) return;
        published = true;
        // The test clients aren't signed in, so the guest couldn't join
        // otherwise.
        server.setUsesAuthentication(false);
        boolean ok = server.publishServer(MinecraftServer.MultiplayerScope.LAN, false, PORT);
        log("{} host open on port {}", ok ? "ok" : "FAIL", PORT);
    }

    /**
     * Does nothing until publish() has run, and nothing at all once end() has set ended.
     */
    private static void host(ServerTickEvent.Post event) {
        if (ended || !published) return;
        ticks++;
        var players = event.getServer().getPlayerList();
        var host = players.getPlayers().stream()
                .filter(p -> p.getGameProfile().name().equals("NetHost"))
                .findFirst().orElse(null);
        // While waiting, ticks measures the wait; 12000 ticks is ten minutes at 20 ticks per
        // second.
        if (guest == null) {
            // Wait for the guest, giving up after a while.
            guest = players.getPlayers().stream()
                    .filter(p -> p.getGameProfile().name().equals("NetGuest"))
                    .findFirst().orElse(null);
            if (guest != null) {
                // False here would mean an in-memory connection instead of a network one.
                log("the guest joined, a real connection: {}", !guest.connection.getConnection().isMemoryConnection());
                // Restarting the count makes SET_UP, START, STOP and END measured from the join.
                ticks = 0;
            } else if (ticks > 12000) {
                log("FAIL the guest never joined");
                end();
            }
            return;
        }
        if (host == null || guest.hasDisconnected()) {
            log("FAIL a player left");
            end();
            return;
        }

        ServerLevel level = host.level();
        // Before tick 60 camera is still null, so the check below returns quietly; after that, a
        // missing camera block entity fails the run.
        if (ticks == SET_UP) setUp(level, host);
        if (camera == null || !(level.getBlockEntity(camera) instanceof CameraBlockEntity be)) {
            if (ticks > SET_UP) { log("FAIL no camera"); end(); }
            return;
        }
        if (ticks == START) {
            // Claims the camera for the host; the returned flag says whether the claim was
            // accepted.
            boolean claimed = PhotoPayloads.use(host, camera, true);
            log("host starts looking through it: {}", claimed ? "ok" : "FAIL refused");
        }
        // Every third tick from 102 to 339, about 80 aims. Phase runs from 0 to 1 over the sweep:
        // yaw makes one sine swing of ±70 around east, and pitch two swings of ±22. At tick 160,
        // phase is 0.25, so yaw is east + 70 and pitch is 0. Mth.TWO_PI is 2π as a float.
        if (ticks > START && ticks < STOP && ticks % 3 == 0) {
            // Sweep the camera 70 degrees either side of east, tilting it
            // up and down twice per sweep.
            float phase = (ticks - START) / (float) TURN_TICKS;
            float yaw = Direction.EAST.toYRot() + 70 * Mth.sin(phase * Mth.TWO_PI);
            float pitch = 22 * Mth.sin(phase * 2 * Mth.TWO_PI);
            be.aim(yaw, pitch);
            // The host turns with it, standing just behind the camera.
            Vec3 away = Vec3.directionFromRotation(0f, yaw).scale(-0.95);
            host.connection.teleport(camera.getX() + 0.5 + away.x, camera.getY(),
                    camera.getZ() + 0.5 + away.z, yaw, pitch);
        }
        if (ticks == STOP) {
            // Releases the camera; the logged user id shows whether the block entity let go.
            PhotoPayloads.use(host, camera, false);
            log("host stepped back: user now {}", be.userId());
        }
        if (ticks == END) end();
    }

    /**
     * Fixes the time and clear weather and sets the greeting and tips flags for both players. It
     * makes the guest a spectator and builds the scene around the host.
     */
    private static void setUp(ServerLevel level, ServerPlayer host) {
        AllayTime.setDayTime(level, 6000L);
        level.getServer().setWeatherParameters(6000, 0, false, false);
        ThankYouGreeting.setThanked(host, true);
        ThankYouGreeting.setWished(host, true);
        AllayMilestones.setTipsOff(host, true);
        ThankYouGreeting.setThanked(guest, true);
        ThankYouGreeting.setWished(guest, true);
        AllayMilestones.setTipsOff(guest, true);
        host.setGameMode(GameType.SURVIVAL);
        guest.setGameMode(GameType.SPECTATOR);

        BlockPos centre = new BlockPos(host.getBlockX(), 200, host.getBlockZ());
        // A 17 by 17 grass floor at y 199 with four layers of air above it. UPDATE_CLIENTS sends
        // the changes without neighbour updates.
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                level.setBlock(centre.offset(x, -1, z), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
                for (int y = 0; y < 4; y++) {
                    level.setBlock(centre.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }

        // The camera is two blocks tall: the lower half goes at the centre and the upper half
        // above it, both facing east.
        camera = centre;
        var block = ModBlocks.CAMERA.get();
        BlockState state = block.defaultBlockState().setValue(CameraBlock.FACING, Direction.EAST);
        level.setBlock(camera, state, Block.UPDATE_ALL);
        level.setBlock(camera.above(), state.setValue(CameraBlock.HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER), Block.UPDATE_ALL);

        // The host stands just behind the camera, facing the way it does.
        host.connection.teleport(camera.getX() + 0.5 - 0.95, camera.getY(), camera.getZ() + 0.5, Direction.EAST.toYRot(), 0);
        // The guest watches from the side, looking at the camera.
        Vec3 eye = new Vec3(camera.getX() + 1.6, camera.getY() + 1.7, camera.getZ() + 4.2);
        Vec3 look = new Vec3(camera.getX(), camera.getY() + 1.2, camera.getZ() + 0.5).subtract(eye);
        // Minecraft yaw comes from atan2(-x, z). Here look is (-1.6, -0.5, -3.7), so yaw ≈ 156.6,
        // mostly north and a little west. Pitch ≈ +7.1, tilted down, since positive pitch looks
        // down.
        float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(look.y, Math.sqrt(look.x * look.x + look.z * look.z)));
        // Eye height is taken off so the guest's eyes sit at the eye point.
        guest.connection.teleport(eye.x, eye.y - guest.getEyeHeight(), eye.z, yaw, pitch);
        log("set up: camera at {}, host behind it, guest watching from the side", camera);
    }

    /**
     * Runs on the server thread, so the client stop is queued onto the client thread with execute.
     */
    private static void end() {
        ended = true;
        log("host done");
        Minecraft.getInstance().execute(() -> Minecraft.getInstance().stop());
    }

    // ---- guest ----

    private static boolean wasIn, sawUse, sawStop;
    private static int guestTicks;
    private static float lastYaw = Float.NaN;
    private static int turns;

    /**
     * Once the player or level is gone after the guest had been in, typically after the host
     * stops, it logs the verdict once and stops. A pass needs the use, the step back and more than
     * 20 turns.
     */
    private static void guest() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            if (wasIn) {
                log("guest: saw the host at the camera {}, saw them step back {}, camera turned {} times",
                        sawUse, sawStop, turns);
                boolean ok = sawUse && sawStop && turns > 20;
                log("{} guest saw it all", ok ? "ok" : "FAIL");
                wasIn = false;
                mc.stop();
            }
            return;
        }
        wasIn = true;
        // Keeps the guest running while its window is unfocused.
        mc.options.pauseOnLostFocus = false;
        // Hide the HUD (F1) for the screenshots.
        if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
        var host = mc.level.players().stream()
                .filter(p -> p.getGameProfile().name().equals("NetHost"))
                .findFirst().orElse(null);
        if (!(host instanceof AbstractClientPlayer ph)) return;

        // Null while the host isn't at any camera.
        BlockPos at = CameraUsers.cameraOf(host.getId());
        if (at != null && !sawUse) {
            sawUse = true;
            // Restarts the count at the first sighting, so probe and screenshot numbers run from
            // there.
            guestTicks = 0;
            log("ok guest sees the host at the camera {}", at);
        }
        // A null position after a sighting means the host stepped back; this happens once and
        // takes camlan_after.png.
        if (at == null && sawUse && !sawStop) {
            sawStop = true;
            log("ok guest sees the host step back");
            Screenshot.grab(mc.gameDirectory, "camlan_after.png", mc.gameRenderer.mainRenderTarget(), 1, c -> {});
        }
        // Everything below runs only while the host is at the camera and its block entity is
        // loaded on this client.
        if (at == null || !(mc.level.getBlockEntity(at) instanceof CameraBlockEntity be)) return;
        int tick = guestTicks++;

        // Count the camera's turns as the guest sees them.
        float beYaw = be.yaw();
        // A turn is any yaw change over half a degree between client ticks. The first sample, with
        // NaN, is skipped. The host aims about 80 times during the sweep.
        if (!Float.isNaN(lastYaw) && Math.abs(beYaw - lastYaw) > 0.5F) turns++;
        lastYaw = beYaw;
        if (tick % 10 == 0) {
            // The host's model, to log the pose it's drawn in.
            var renderer = mc.getEntityRenderDispatcher().getRenderer(ph);
            // The cast assumes the host's renderer is a LivingEntityRenderer whose model is a
            // PlayerModel.
            var model = (net.minecraft.client.model.player.PlayerModel)
                    ((LivingEntityRenderer) renderer).getModel();
            log("probe {} camera yaw {} pitch {} host yaw {} arms x {} / {} head x {}",
                    tick, String.format("%.0f", beYaw), String.format("%.0f", be.pitch()),
                    String.format("%.0f", net.minecraft.util.Mth.wrapDegrees(host.getYRot())),
                    String.format("%.0f", Math.toDegrees(model.rightArm.xRot)),
                    String.format("%.0f", Math.toDegrees(model.leftArm.xRot)),
                    String.format("%.0f", Math.toDegrees(model.head.xRot)));
        }
        // One screenshot every second, named by tick: tick 40 gives camlan_040.png.
        if (tick % 20 == 0) {
            Screenshot.grab(mc.gameDirectory, String.format("camlan_%03d.png", tick),
                    mc.gameRenderer.mainRenderTarget(), 1, c -> {});
        }
    }
}
