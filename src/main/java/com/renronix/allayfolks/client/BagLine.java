package com.renronix.allayfolks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.math.Axis;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.client.renderer.BagGeo;
import com.renronix.allayfolks.client.renderer.HomeActor;
import com.renronix.allayfolks.dev.BagFilm;
import com.renronix.allayfolks.dev.ScreenPreview;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.registry.ModEntityTypes;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Matrix4f;

/**
 * Dev only: stands every bag animation in two rows in front of the player, the back animations
 * worn by a mannequin and the floor animations on the ground, each labelled with its name.
 * Toggle with {@code /afbagline [look]}.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class BagLine {
    /**
     * Static holder only: the line lives in the static fields below.
     */
    private BagLine() {
    }

    /** Animations shown worn on the mannequin's back. */
    private static final List<String> BACK = List.of(
            "back_idle", "back_walk", "back_land",
            "back_open", "back_close", "back_hit",
            "back_scared", "back_nap", "back_peek",
            "back_dive", "back_pop");

    /** Animations shown with the bag on the ground. */
    private static final List<String> FLOOR = List.of(
            "floor_drop", "floor_idle",
            "floor_open", "floor_close",
            "floor_lift", "floor_nap", "floor_wiggle");

    /** Back animations that show an Allay in the bag. */
    private static final List<String> RIDDEN = List.of("back_peek", "back_dive", "back_pop");

    /** Spacing between spots in a row. */
    private static final double GAP = 1.6;
    /** Back row stands this far ahead, floor row farther still. */
    private static final double BACK_ROW = 4.0;
    /**
     * The two rows are 3.5 blocks apart, so mannequins and floor bags do not overlap.
     */
    private static final double FLOOR_ROW = 7.5;

    /** Extra turn of the mannequins away from the camera, in degrees. */
    private static final float TURN = 30f;

    /** An empty camera state for drawing the rider. */
    private static final CameraRenderState NO_CAMERA = new CameraRenderState();

    /**
     * Each spot owns its own Bag, so every animation plays on its own clock.
     */
    private record Spot(String animation, Vec3 at, boolean worn, BagGeo.Bag bag) {
    }

    /**
     * Empty means the line is off; toggle, onRender and the clear on leaving the world all rely on
     * this.
     */
    private static final List<Spot> SPOTS = new ArrayList<>();

    /** Player model the worn bags are drawn on, shared by all worn spots. */
    @Nullable
    private static PlayerModel mannequin;
    /** Allay drawn inside the bag for the ridden animations. */
    @Nullable
    private static AbstractModAllay rider;

    @SubscribeEvent
    static void onCommands(RegisterClientCommandsEvent event) {
        // Dev only: the command is never registered in production.
        if (FMLEnvironment.isProduction()) {
            return;
        }
        // With no argument the look is "basic".
        event.getDispatcher().register(Commands.literal("afbagline")
                .executes(ctx -> toggle("basic"))
                .then(Commands.argument("look", StringArgumentType.word())
                        .executes(ctx -> toggle(StringArgumentType.getString(ctx, "look")))));
    }

    private static int toggle(String look) {
        Minecraft minecraft = Minecraft.getInstance();
        // A second call turns the line off whatever look is given.
        if (!SPOTS.isEmpty()) {
            SPOTS.clear();
            minecraft.player.sendSystemMessage(Component.literal("Bag line off"));
            return 1;
        }
        if (minecraft.player != null) {
            start(minecraft.player, look);
            minecraft.player.sendSystemMessage(
                    Component.literal("Bag line: " + SPOTS.size() + " animations, look " + look));
        }
        return 1;
    }

    private static void start(Player player, String look) {
        start(player.position(), player.getYRot(), look);
    }

    /** @param yaw minecraft yaw; the rows stand ahead of it. */
    private static void start(Vec3 feet, float yaw, String look) {
        SPOTS.clear();
        // Yaw 0 gives forward (0, 0, 1) and right (-1, 0, 0); yaw 90 gives forward (-1, 0, 0) and
        // right (0, 0, -1).
        float rad = yaw * Mth.DEG_TO_RAD;
        Vec3 forward = new Vec3(-Mth.sin(rad), 0, Mth.cos(rad));
        Vec3 right = new Vec3(-forward.z, 0, forward.x);
        row(BACK, feet.add(forward.scale(BACK_ROW)), right, true, look);
        row(FLOOR, feet.add(forward.scale(FLOOR_ROW)), right, false, look);
        AllayFolks.LOGGER.info("allayfolks bagline: {} animations at {} facing {}",
                SPOTS.size(), feet, yaw);
    }

    private static void row(List<String> names, Vec3 middle, Vec3 right, boolean worn, String look) {
        // Offsets are centred on the middle: BACK (11 names) runs -8.0 to +8.0 and FLOOR (7 names)
        // runs -4.8 to +4.8. Dividing by 2.0 keeps the half step for even counts.
        for (int i = 0; i < names.size(); i++) {
            BagGeo.Bag bag = new BagGeo.Bag();
            bag.look = look;
            bag.play(names.get(i));
            SPOTS.add(new Spot(names.get(i),
                    middle.add(right.scale((i - (names.size() - 1) / 2.0) * GAP)), worn, bag));
        }
    }

    /** Set once the line has been started for the bagline preview page. */
    private static boolean autoStarted;

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        Vec3 lineAt = BagFilm.lineAt;
        // Starts one line at BagFilm's spot, once, when the bagline preview page is up.
        if (!autoStarted && lineAt != null && "bagline".equals(ScreenPreview.page())) {
            autoStarted = true;
            // Yaw 0 puts both rows along +z from BagFilm's spot.
            start(lineAt, 0f, "basic");
        }
        // A rider made in a level the client has left or changed goes with it.
        if (rider != null && rider.level() != Minecraft.getInstance().level) {
            rider = null;
        }
        // The rider is never added to the level, so its age is advanced here to keep it animating.
        if (rider != null) {
            rider.tickCount++;
        }
    }

    @SubscribeEvent
    static void onRender(SubmitCustomGeometryEvent event) {
        if (SPOTS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // Leaving the world switches the line off.
        if (level == null || minecraft.player == null) {
            SPOTS.clear();
            return;
        }

        // Built on the first frame the line shows, then kept for every later toggle.
        if (mannequin == null) {
            mannequin = new PlayerModel(minecraft.getEntityModels().bakeLayer(ModelLayers.PLAYER), false);
        }
        // One Allay instance, never added to the level, serves every ridden spot.
        if (rider == null && StandIns.made(ModEntityTypes.ALLAY_BASIC.get().create(level,
                EntitySpawnReason.LOAD)) instanceof AbstractModAllay made) {
            rider = made;
        }

        float pt = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        PoseStack pose = event.getPoseStack();
        SubmitNodeCollector tasks = event.getSubmitNodeCollector();
        // Seconds from the player's tick count: tick 40 with pt 0.5 gives 2.025.
        float time = (minecraft.player.tickCount + pt) / 20f;

        for (Spot spot : SPOTS) {
            // Samples the block half a block up, so a spot whose y lies exactly on a floor reads
            // the space above it, not the floor block.
            int light = LightCoordsUtil.getLightCoords(level, BlockPos.containing(spot.at.add(0, 0.5, 0)));
            pose.pushPose();
            // The pose is camera-relative, so world positions are shifted by the camera.
            pose.translate(spot.at.x - camera.x, spot.at.y - camera.y, spot.at.z - camera.z);
            // Yaw of the spot as seen from the camera.
            float away = (float) Math.toDegrees(Math.atan2(-(spot.at.x - camera.x), spot.at.z - camera.z));

            if (spot.worn) {
                drawWorn(spot, pose, tasks, light, pt, time, minecraft, away);
            } else {
                // Floor bags turn to face the camera with no extra TURN.
                pose.rotateDegrees(Axis.YP, -away);
                pose.pushPose();
                pose.translate(0f, 0.7375f, 0.359375f);
                pose.rotateDegrees(Axis.XP, 180f);
                BagGeo.draw(spot.bag, pose, tasks, light, pt);
                pose.popPose();
            }
            // Popped before the rider and label: the rider starts its own stack and the label
            // translates from the camera again.
            pose.popPose();

            drawRider(spot, tasks, light, pt);
            label(spot, pose, camera, event, minecraft);
        }
    }

    /** One worn spot: the mannequin, then the bag on its body. */
    private static void drawWorn(Spot spot, PoseStack pose, SubmitNodeCollector tasks, int light,
                                 float pt, float time, Minecraft minecraft, float away) {
        PlayerModel model = mannequin;

        // Face the camera, turned aside by TURN, and flip into model space.
        pose.rotateDegrees(Axis.YP, 180f - (away + BagLine.TURN));
        // The -1 scale on x and y flips into model space. 1 - 1/16 = 0.9375.
        pose.scale(-1f, -1f, 1f);
        pose.scale(1f - 1f / 16f, 1f - 1f / 16f, 1f - 1f / 16f);
        pose.translate(0f, -1.501f, 0f);

        // A fresh state per spot, so walk values set for back_walk never carry over to the next
        // spot on the shared model.
        AvatarRenderState state = new AvatarRenderState();
        state.skin = minecraft.player.getSkin();
        state.lightCoords = light;

        if ("back_walk".equals(spot.animation)) {
            // A steady walk cycle driven by the time, since the mannequin does not move.
            state.walkAnimationPos = time * Mth.TWO_PI / 0.8f / 0.6662f;
            state.walkAnimationSpeed = 1f / 1.4f;
        }
        // The shared model's parts keep the last pose. Set it before both the submit and
        // body.translateAndRotate.
        model.setupAnim(state);
        tasks.submitModel(model, state, pose, RenderTypes.entityTranslucent(state.skin.body().texturePath()),
                light, OverlayTexture.NO_OVERLAY, -1, null, 0);

        // The bag follows the mannequin's body.
        pose.pushPose();
        // Takes the body's offset and rotation from the pose just set, so the bag moves with the
        // walk.
        model.body.translateAndRotate(pose);
        BagGeo.draw(spot.bag, pose, tasks, light, pt);
        pose.popPose();
    }

    /** The Allay peeking out of a worn bag in the ridden animations, placed at the bag's rider pose. */
    private static void drawRider(Spot spot, SubmitNodeCollector tasks, int light, float pt) {
        AbstractModAllay allay = rider;
        // Only RIDDEN animations whose bag has a rider pose get the Allay. This runs after the bag
        // is drawn this frame.
        if (allay == null || spot.bag.rider == null || !RIDDEN.contains(spot.animation)) {
            return;
        }
        // A fresh stack seeded with the bag's rider matrices, independent of the line's stack.
        PoseStack pose = new PoseStack();
        pose.last().pose().set(spot.bag.rider.pose());
        pose.last().normal().set(spot.bag.rider.normal());
        pose.translate(0f, BagGeo.RIDER_Y, BagGeo.RIDER_Z);
        pose.translate(0f, -0.39374998f, 0f);
        // Current and previous values are both zeroed, so interpolating by pt adds no turn.
        allay.yHeadRot = 0f;
        allay.yHeadRotO = 0f;
        allay.yBodyRot = 0f;
        allay.yBodyRotO = 0f;
        HomeActor.submit(HomeActor.capture(allay, pt, light,
                a -> a.peekingFromChest = true), pose, tasks, NO_CAMERA);
    }

    /** The animation name floating over its spot, facing the camera, with a see-through backing. */
    private static void label(Spot spot, PoseStack pose, Vec3 camera, SubmitCustomGeometryEvent event,
                              Minecraft minecraft) {
        Font font = minecraft.font;
        Component name = Component.literal(spot.animation);
        pose.pushPose();
        // Labels float 2.5 above worn spots and 1.3 above floor spots.
        pose.translate(spot.at.x - camera.x, spot.at.y + (spot.worn ? 2.5 : 1.3) - camera.y,
                spot.at.z - camera.z);
        // Take the camera's orientation so the label faces the view.
        pose.mulPose(new Matrix4f().rotation(event.getLevelRenderState().cameraRenderState.orientation));
        // 0.025 block per text pixel. Negative y because text y grows downward.
        pose.scale(0.025f, -0.025f, 0.025f);
        // Opacity goes into the alpha byte: 0.25 × 255 = 63.75, truncated to 63, giving
        // 0x3F000000.
        int back = (int) (minecraft.options.getBackgroundOpacity(0.25f) * 255f) << 24;
        float x = -font.width(name) / 2f;
        // A faint see-through pass shows through blocks. The normal pass then draws full white on
        // top.
        event.getSubmitNodeCollector().submitText(pose, x, 0, name.getVisualOrderText(), false,
                Font.DisplayMode.SEE_THROUGH, LightTexture.FULL_BRIGHT, 0x20FFFFFF, back, 0);
        event.getSubmitNodeCollector().submitText(pose, x, 0, name.getVisualOrderText(), false,
                Font.DisplayMode.NORMAL, LightTexture.FULL_BRIGHT, 0xFFFFFFFF, 0, 0);
        pose.popPose();
    }

}
