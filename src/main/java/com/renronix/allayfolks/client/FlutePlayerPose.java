package com.renronix.allayfolks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.dev.ScreenPreview;
import com.renronix.allayfolks.item.PanFluteItem;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Quaternionf;

/**
 * Poses a player's head and arms while they play a pan flute, and draws the
 * flute at the mouth.
 *
 * <p>Each of the five pipes has a pose at rest and one at the height of a
 * nod; the pose glides between pipes as notes change and nods briefly on each
 * new note.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class FlutePlayerPose {

    private static final float LIFT = 4.0F;

    /** Ticks for the nod to rise on a new note. */
    private static final float NOD_UP = 2.0F;

    /** Ticks for the nod to settle again. */
    private static final float NOD_DOWN = 6.0F;

    /** Ticks for the pose to glide from the previous pipe to the new one. */
    private static final float SLIDE = 2.5F;

    /** Per player id: the pipe being played, the one before it, and the tick it sounded. */
    private static final Map<Integer, int[]> NOTES = new HashMap<>();

    /** Per player id: the tick playing began. */
    private static final Map<Integer, Integer> STARTED = new HashMap<>();

    /** The tick last logged by the probe, so each tick is logged at most once. */
    private static int probeTick = -1;

    private FlutePlayerPose() {
    }

    /** Whether the entity is a player using a pan flute. */
    public static boolean playing(@Nullable LivingEntity entity) {
        return entity instanceof Player player
                && player.isUsingItem() && player.getUseItem().getItem() instanceof PanFluteItem;
    }

    /**
     * Records a note for a player: 0 is the lowest pipe, 4 the highest, 2 the
     * middle. Ignored when the player is not in the client's level.
     */
    public static void noted(int playerId, int pipe) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || !(minecraft.level.getEntity(playerId) instanceof Player player)) {
            return;
        }
        // A player's first note starts from the middle pipe, so there is no glide, and from a tick
        // far enough back that no nod is under way. The old pipe is saved before the new one
        // overwrites it.
        int[] state = NOTES.computeIfAbsent(playerId, id -> new int[] {2, 2, -100});
        state[1] = state[0];          // what it was
        // Out-of-range pipes play the end pipes: 7 becomes 4 and -1 becomes 0.
        state[0] = Mth.clamp(pipe, 0, 4);
        state[2] = player.tickCount;  // when it came
    }

    /** Whether a held flute is left undrawn because its holder is playing it. */
    public static boolean hidesHeld(int entityId, ItemStack stack) {
        Minecraft minecraft = Minecraft.getInstance();
        return stack.getItem() instanceof PanFluteItem
                && playing(minecraft.level != null
                && minecraft.level.getEntity(entityId) instanceof LivingEntity living ? living : null);
    }

    /** Smoothstep over 0..1, clamped outside it. */
    private static float smooth(float u) {
        u = Mth.clamp(u, 0.0F, 1.0F);
        return u * u * (3.0F - 2.0F * u);
    }

    /**
     * The pose at {@code ticks}: twelve values blended from the table between
     * the two nearest pipes and between rest and nod, followed by how far the
     * flute has been raised (0 to 1).
     */
    private static float[] now(Player player, float ticks) {
        // A player with no note yet gets the middle pipe at rest. This default is not stored, so
        // resetting its tick below changes nothing.
        int[] state = NOTES.getOrDefault(player.getId(), new int[] {2, 2, -100});
        // A stored tick later than the player's current tick count is taken as long past, so the
        // nod does not wait on it.
        if (state[2] > player.tickCount) {
            state[2] = -100;
        }
        // Fractional render age against a whole tick, for example 3.4 ticks after the note.
        float since = ticks - state[2];
        // Glide to the new pipe; the nod rises over NOD_UP ticks and settles over NOD_DOWN.
        float plant = FlutePlayerPose.smooth(since / SLIDE);
        float pipe = Mth.lerp(plant, state[1], state[0]);
        // Example: 1 tick in, the nod is smooth(0.5) = 0.5; 5 ticks in, it is 1 - smooth(3/6) =
        // 0.5; from 8 ticks on it is 0.
        float nod = since < 0
                ? 0.0F
                : since < NOD_UP ? FlutePlayerPose.smooth(since / NOD_UP)
                : 1.0F - FlutePlayerPose.smooth((since - NOD_UP) / NOD_DOWN);
        // Capped at 3 so that row low*2+3 stays within the ten rows; pipe 4 gives low 3 with along
        // 1. Pipe 2.5 blends pipes 2 and 3 half and half.
        int low = Mth.clamp(Mth.floor(pipe), 0, 3);
        float along = Mth.clamp(pipe - low, 0.0F, 1.0F);
        float[][] rows = FlutePlayerTable.ROWS;
        float[] out = new float[13];
        for (int i = 0; i < 12; i++) {
            float a = Mth.lerp(nod, rows[low * 2][i], rows[low * 2 + 1][i]);
            float b = Mth.lerp(nod, rows[low * 2 + 2][i], rows[low * 2 + 3][i]);
            out[i] = Mth.lerp(along, a, b);
        }
        // How far the flute has been raised, over LIFT ticks from when playing began.
        float span = ticks - player.tickCount;
        Integer began = STARTED.get(player.getId());
        if (began == null || began > player.tickCount) {
            began = player.tickCount;
            STARTED.put(player.getId(), began);
        }
        // Example: 2 ticks after starting this is smooth(0.5) = 0.5, the point from which the
        // layer draws the flute; at 4 ticks it is 1.
        out[12] = FlutePlayerPose.smooth((player.tickCount - began + span) / LIFT);
        return out;
    }

    /** Blends the player model's head and arms toward the flute pose as the flute is raised. */
    public static void pose(PlayerModel model, AvatarRenderState state) {
        Minecraft minecraft = Minecraft.getInstance();
        LivingEntity entity = minecraft.level != null
                && minecraft.level.getEntity(state.id) instanceof LivingEntity living ? living : null;
        float ageInTicks = state.ageInTicks;
        // Dropping the start time when not playing makes the next play raise the flute from zero
        // again. The entry in NOTES is kept.
        if (!FlutePlayerPose.playing(entity)) {
            STARTED.remove(state.id);
            return;
        }
        Player player = (Player) entity;
        float[] p = FlutePlayerPose.now(player, ageInTicks);
        float up = p[12];
        // While a screen preview page is open, log the pose every ten ticks.
        if (ScreenPreview.page() != null && player.tickCount % 10 == 0 && player.tickCount != probeTick) {
            probeTick = player.tickCount;
            AllayFolks.LOGGER.info(
                    "allayfolks probe: flute pose up={} head={},{} right={},{} left={},{}",
                    up, p[0], p[1], p[2], p[3], p[4], p[5]);
        }
        // At up 0 the model's own pose is kept, and at 1 the table's is used; roll goes to zero.
        model.head.xRot = Mth.lerp(up, model.head.xRot, p[0]);
        model.head.yRot = Mth.lerp(up, model.head.yRot, p[1]);
        model.head.zRot = Mth.lerp(up, model.head.zRot, 0.0F);

        model.rightArm.xRot = Mth.lerp(up, model.rightArm.xRot, p[2]);
        model.rightArm.yRot = Mth.lerp(up, model.rightArm.yRot, p[3]);
        model.rightArm.zRot = Mth.lerp(up, model.rightArm.zRot, 0.0F);

        model.leftArm.xRot = Mth.lerp(up, model.leftArm.xRot, p[4]);
        model.leftArm.yRot = Mth.lerp(up, model.leftArm.yRot, p[5]);
        model.leftArm.zRot = Mth.lerp(up, model.leftArm.zRot, 0.0F);
    }

    /** Adds the flute layer to every player renderer. */
    @SubscribeEvent
    static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerModelType skin : event.getSkins()) {
            AvatarRenderer<AbstractClientPlayer> renderer = event.getPlayerRenderer(skin);
            if (renderer != null) {
                renderer.addLayer(new Layer(renderer));
            }
        }
    }

    /** Draws the flute being played, placed by the pose table. */
    static final class Layer extends RenderLayer<AvatarRenderState, PlayerModel> {

        Layer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
            super(parent);
        }

        @Override
        public void submit(PoseStack pose, SubmitNodeCollector collector, int light,
                AvatarRenderState state, float yRot, float xRot) {
            Minecraft minecraft = Minecraft.getInstance();
            // An invisible player draws no flute, and neither does one missing from the client's
            // level or no longer playing.
            if (state.isInvisible || minecraft.level == null
                    || !(minecraft.level.getEntity(state.id) instanceof Player player)
                    || !FlutePlayerPose.playing(player)) {
                return;
            }
            float[] p = FlutePlayerPose.now(player, state.ageInTicks);
            // A raise of 0.5 is reached two ticks after playing begins.
            if (p[12] < 0.5F) {
                return;          // not raised far enough yet
            }
            ItemStack stack = player.getUseItem();
            pose.pushPose();
            // Offset (in pixels) and rotation from the table.
            pose.translate(p[6] / 16.0F, p[7] / 16.0F, p[8] / 16.0F);
            // rotationZYX takes z, y, x, so columns 11, 10 and 9 are the z, y and x rotations.
            pose.rotate(new Quaternionf().rotationZYX(p[11], p[10], p[9]));
            // Flip the item model over, scale it down and shift it onto the hold point.
            pose.rotateDegrees(Axis.XP, 180.0F);
            // 0.7500188 is 1 / FlutePlayerTable.ITEM_SCALE, 0.3125 is (ITEM_TOP_Y - 8) / 16 and
            // 0.08125001 is (8 - ITEM_BACK_Z) / 16. They are written out, so changing the table
            // constants does not move the flute.
            float scale = 0.7500188F;
            pose.scale(scale, scale, scale);
            pose.translate(0.0F, -0.3125F, 0.08125001F);
            ItemStackRenderState item = new ItemStackRenderState();
            minecraft.getItemModelResolver().updateForTopItem(
                    item, stack, ItemDisplayContext.NONE, player.level(),
                    player, player.getId());
            item.submit(pose, collector, light, OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
        }
    }
}
