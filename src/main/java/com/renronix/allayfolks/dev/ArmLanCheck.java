package com.renronix.allayfolks.dev;

import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.client.ArmMovesThirdPerson;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.ArmMoves;
import com.renronix.allayfolks.event.AllayInteractKey;
import com.renronix.allayfolks.event.AllayMilestones;
import com.renronix.allayfolks.event.ThankYouGreeting;
import com.renronix.allayfolks.registry.ModEntityTypes;

import net.minecraft.core.UUIDUtil;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Checks over LAN that the arm moves a host plays with an allay show on the host's
 * model as the guest sees it.
 *
 * The host page publishes its world, waits for the guest, sets up an allay beside
 * the host and plays every move in {@link #MOVES}. The guest page watches the host's
 * model, logs the right arm's rotation, takes screenshots, and on leaving reports
 * whether it saw every move.
 */
public final class ArmLanCheck {
    /**
     * These are the page names matched against ScreenPreview.page().
     */
    private static final String HOST = "armcheck_host";
    private static final String GUEST = "armcheck_guest";
    /**
     * The host publishes its world on this fixed port.
     */
    private static final int PORT = 25599;

    // The moves the host plays, in order, one every CLICK_EVERY ticks.
    private static final String[] MOVES = {"pat", "feed", "give"};
    /**
     * Clicks fall at ticks 120, 260 and 400, counted from the guest's arrival.
     */
    private static final int FIRST_CLICK = 120;
    private static final int CLICK_EVERY = 140;

    private static boolean published;
    private static ServerPlayer guest;
    private static AbstractModAllay allay;
    /** Where the allay is held in place every tick. */
    private static Vec3 allaySpot = Vec3.ZERO;
    /**
     * This counts server ticks since publishing, and is reset to 0 when the guest joins.
     */
    private static int ticks;
    private static boolean ended;

    /**
     * This is true while the guest is in a world, so that leaving is reported only once.
     */
    private static boolean wasIn;
    private static String seenMove;
    private static int seenTick;
    /**
     * This counts changes of move name. The same move played twice, with a gap between, counts
     * twice.
     */
    private static int seenCount;

    private ArmLanCheck() {
    }

    public static boolean isPage(String page) {
        return HOST.equals(page) || GUEST.equals(page);
    }

    public static void register() {
        String page = ScreenPreview.page();
        if (HOST.equals(page)) {
            // Publish from the client tick, play the moves on the server tick.
            NeoForge.EVENT_BUS.addListener(ArmLanCheck::publish);
            NeoForge.EVENT_BUS.addListener(ArmLanCheck::host);
        } else if (GUEST.equals(page)) {
            NeoForge.EVENT_BUS.addListener(ArmLanCheck::guest);
        }
    }

    private static void log(String message, Object... args) {
        AllayFolks.LOGGER.info("arm check: " + message, args);
    }

    private static void publish(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        if (published || server == null || mc.player == null) return;
        // The flag is set before publishing, so a failed publish is logged once and never retried.
        published = true;
        // Let an offline guest join.
        server.setUsesAuthentication(false);
        boolean ok = server.publishServer(GameType.SURVIVAL, false, PORT);
        log("{} host open on port {}", ok ? "ok" : "FAIL", PORT);
    }

    private static void host(ServerTickEvent.Post event) {
        if (ended || !published) return;
        ticks++;
        // The host player is found by the name NetHost on every tick. Losing it ends the run.
        ServerPlayer robot = event.getServer().getPlayerList().getPlayers().stream()
                .filter(p -> p.getGameProfile().getName().equals("NetHost")).findFirst().orElse(null);

        if (guest == null) {
            // Wait for the guest, but not forever.
            guest = event.getServer().getPlayerList().getPlayers().stream()
                    .filter(p -> p.getGameProfile().getName().equals("NetGuest")).findFirst().orElse(null);
            if (guest != null) {
                log("the guest joined, a real connection: {}",
                        !guest.connection.getConnection().isMemoryConnection());
                // The schedule counts from the guest's arrival.
                ticks = 0;
            } else if (ticks > 12_000) {
                log("FAIL the guest never joined");
                end();
            }
            return;
        }
        if (robot == null || guest.hasDisconnected()) {
            log("FAIL a player left");
            end();
            return;
        }

        // Keep the allay from drifting between moves.
        if (allay != null) {
            allay.setPos(allaySpot.x, allaySpot.y, allaySpot.z);
            allay.setDeltaMovement(Vec3.ZERO);
        }

        // Set the scene once both players have been in for a moment.
        if (ticks == 60) setUp(robot.level(), robot);

        for (int i = 0; i < MOVES.length; i++) {
            int at = FIRST_CLICK + i * CLICK_EVERY;
            // Put the move's item in the host's hand a little before the click.
            if (allay != null && ticks == at - 30) {
                InteractionHand hand = InteractionHand.MAIN_HAND;
                ItemStack offered = switch (MOVES[i]) {
                    case "feed" -> new ItemStack(Items.APPLE, 8);
                    case "give" -> new ItemStack(Items.AMETHYST_SHARD, 4);
                    default -> ItemStack.EMPTY;
                };
                robot.setItemInHand(hand, offered);
                // Giving goes to an allay with no owner that only trusts the host.
                if ("give".equals(MOVES[i])) wild(robot.level(), robot);
                // The interact key is held only for the give move, and is released right after the
                // click.
                AllayInteractKey.setHeld(robot, "give".equals(MOVES[i]));
            }
            if (allay != null && ticks == at) {
                InteractionResult result = allay.interact(robot, InteractionHand.MAIN_HAND);
                AllayInteractKey.setHeld(robot, false);
                log("host {} -> {}, synced {}", MOVES[i], result, ArmMoves.synced(robot));
            }
        }

        // Only after the last move has had time to play out.
        if (ticks == FIRST_CLICK + MOVES.length * CLICK_EVERY) end();
    }

    /**
     * Sets the scene : midday, no greetings or tips, the host in survival beside an
     * allay told to stay, and the guest spectating from the side.
     */
    private static void setUp(ServerLevel level, ServerPlayer robot) {
        level.setDayTime(6_000L);
        ThankYouGreeting.setThanked(robot, true);
        ThankYouGreeting.setWished(robot, true);
        AllayMilestones.setTipsOff(robot, true);
        ThankYouGreeting.setThanked(guest, true);
        ThankYouGreeting.setWished(guest, true);
        AllayMilestones.setTipsOff(guest, true);

        robot.setGameMode(GameType.SURVIVAL);
        guest.setGameMode(GameType.SPECTATOR);

        // The host faces the allay, which stands beside him facing back.
        Vec3 ground = robot.position();
        // Yaw -90 faces +x, toward the allay 1.7 blocks away. The allay's yaw of 90 faces back
        // along -x.
        robot.connection.teleport(ground.x, ground.y, ground.z, -90.0f, 12.0f);
        Vec3 beside = ground.add(1.7, 0.75, 0.0);
        AbstractModAllay ally = ModEntityTypes.ALLAY_BASIC.get()
                .create(level, null, BlockPos.containing(beside), EntitySpawnReason.COMMAND, false, false);
        if (ally == null) {
            log("FAIL no allay");
            return;
        }
        ally.snapTo(beside.x, beside.y, beside.z, 90.0f, 0.0f);
        ally.setYHeadRot(90.0f);
        ally.setYBodyRot(90.0f);
        ally.skipSpawnAnimation();
        // The owner, the stay order and no gravity are written into the saved tag and loaded back
        // before the allay enters the level.
        var ally_nbt = EntityNbt.saveWithoutId(ally);
        ally_nbt.store("Owner", UUIDUtil.CODEC, robot.getUUID());
        ally_nbt.putBoolean("OrderedToStay", true);
        ally_nbt.putBoolean("NoGravity", true);
        EntityNbt.load(ally, ally_nbt);
        level.addFreshEntity(ally);
        allay = ally;
        allaySpot = ally.position();

        // The guest looks at the host's arm from the side.
        Vec3 eye = ground.add(0.6, 1.45, 2.3);
        Vec3 look = ground.add(0.5, 1.15, 0.0).subtract(eye);
        // This follows Minecraft's yaw convention, where yaw 0 faces +z. Pitch is negated because
        // a positive pitch looks down.
        float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(look.y,
                Math.sqrt(look.x * look.x + look.z * look.z)));
        // Teleport takes the feet position, so the eye height is taken off the eye point.
        guest.connection.teleport(eye.x, eye.y - guest.getEyeHeight(), eye.z, yaw, pitch);

        log("set up: host at {}, allay {}, guest watching from the side", ground, ally.getId());
    }

    /**
     * Replaces the allay with a fresh one in the same spot that has no owner but
     * trusts the host.
     */
    private static void wild(ServerLevel level, ServerPlayer host) {
        Vec3 spot = allaySpot;
        // The old allay is removed before the new one is created, so only one allay stands at the
        // spot.
        allay.discard();
        AbstractModAllay ally = ModEntityTypes.ALLAY_BASIC.get()
                .create(level, null, BlockPos.containing(spot), EntitySpawnReason.COMMAND, false, false);
        if (ally == null) return;
        ally.snapTo(spot.x, spot.y, spot.z, 90.0f, 0.0f);
        ally.setYHeadRot(90.0f);
        ally.setYBodyRot(90.0f);
        ally.skipSpawnAnimation();
        ally.setNoGravity(true);
        ally.trustPlayer(host);
        level.addFreshEntity(ally);
        allay = ally;
        allaySpot = ally.position();
    }

    private static void end() {
        ended = true;
        log("host done");
        // Stopping is handed to the client thread, because this runs on a server tick.
        Minecraft.getInstance().execute(() -> Minecraft.getInstance().stop());
    }

    private static void guest(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            // Once the guest has left the world, report and quit.
            if (wasIn) {
                log("guest: {} moves seen on the host's model", seenCount);
                log("{} guest saw every move", seenCount == MOVES.length ? "ok" : "FAIL");
                wasIn = false;
                mc.stop();
            }
            return;
        }
        wasIn = true;
        // Keep running when unfocused, and keep the HUD out of the screenshots.
        mc.options.pauseOnLostFocus = false;
        mc.options.hideGui = true;

        Player robot = mc.level.players().stream()
                .filter(p -> p.getGameProfile().getName().equals("NetHost")).findFirst().orElse(null);
        if (!(robot instanceof AbstractClientPlayer target)) return;

        // The move the host's model is playing, if any.
        String move = ArmMovesThirdPerson.playingName(robot);
        if (move == null) {
            // Between two moves.
            seenMove = null;
            return;
        }
        if (!move.equals(seenMove)) {
            seenMove = move;
            seenTick = 0;
            seenCount++;
            log("ok guest sees '{}' on the host's model", move);
        }
        // t counts the ticks since this move was first seen, starting at 0.
        int t = seenTick++;

        // Log the right arm's rotation from the host's model every other tick.
        if (t % 2 == 0) {
            var renderer = (PlayerRenderer) mc.getEntityRenderDispatcher().getRenderer(target);
            var model = renderer.getModel();
            var arm = model.rightArm;
            log("probe {} {} arm x {} y {} z {}", move, t,
                    String.format("%.1f", Math.toDegrees(arm.xRot)),
                    String.format("%.1f", Math.toDegrees(arm.yRot)),
                    String.format("%.1f", Math.toDegrees(arm.zRot)));
        }

        // And take a screenshot every sixth.
        if (t % 6 == 0) {
            // The file name carries the move and the tick, for example armlan_feed_06.png.
            Screenshot.grab(mc.gameDirectory, String.format("armlan_%s_%02d.png", move, t),
                    mc.getMainRenderTarget(), component -> {});
        }
    }
}
