/*
 * Renders a placed backpack block and, while the player looks at it, its name. Animation memory
 * for each bag lives in a weak map of Floor objects. extractRenderState updates that memory from
 * the block entity, choosing the animation through pick, and copies facing, light, name and tag
 * into State. submit then draws the bag turned to its facing and the name facing the camera, so it
 * relies on extract having run first.
 */
package com.renronix.allayfolks.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renronix.allayfolks.block.BackpackBlock;
import com.renronix.allayfolks.block.BackpackBlockEntity;
import com.renronix.allayfolks.client.BuilderTrackers;
import com.renronix.allayfolks.client.SubmitBuffers;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * The backpack as a placed block, with its name shown over it while it is
 * looked at.
 */
public class BackpackBlockRenderer implements BlockEntityRenderer<BackpackBlockEntity, BackpackBlockRenderer.State> {

    /**
     * These are in model pixels; the offsets 0.7375 and 0.359375 in submit are these two values
     * divided by 16.
     */
    static final float BOTTOM = 11.8F;
    static final float MIDDLE_DEPTH = 5.75F;

    /**
     * dropping and wasOpen keep the previous frame's values, so pick can catch the moment a drop
     * starts or the bag closes.
     */
    private static final class Floor {
        final BagGeo.Bag bag = new BagGeo.Bag(4);
        boolean dropping;
        boolean wasOpen;

        /** A one-shot animation, playing until {@link #until}. */
        String once;

        /**
         * This is the game time the one-shot ends at; because the check is now < until, it shows
         * through tick until - 1.
         */
        long until;

        Floor() {
            this.bag.placed = true;
        }
    }

    /** Animation state for each placed bag; weak, so unloaded bags drop out. */
    private static final Map<BackpackBlockEntity, Floor> FLOORS = new WeakHashMap<>();

    /**
     * NAME_HEIGHT is in blocks above the block's floor. The padding and tag height are in font
     * pixels, because they apply after the 0.025 nametag scale, so PAD_X of 8 comes to 0.2 blocks.
     */
    private static final float NAME_HEIGHT = 1.2F;
    private static final float PAD_X = 8F;
    private static final float PAD_TOP = 5F;
    private static final float TAG_H = 17F;

    public BackpackBlockRenderer(BlockEntityRendererProvider.Context context) {
    }

    public static class State extends BlockEntityRenderState {
        /**
         * This is the live Floor shared with FLOORS, not a copy.
         */
        Floor floor;
        float facing;
        float partialTick;
        Component name;
        String tag = "";
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(BackpackBlockEntity bag, State state, float partialTick, Vec3 cameraPosition,
            ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        // The super call fills the base fields, including the lightCoords that submit passes on.
        BlockEntityRenderer.super.extractRenderState(bag, state, partialTick, cameraPosition, breakProgress);

        Floor floor = FLOORS.computeIfAbsent(bag, bag2 -> new Floor());

        floor.bag.look = bag.clientLook();
        pick(bag, floor);

        state.floor = floor;
        state.partialTick = partialTick;
        state.facing = bag.getBlockState().getValue(BackpackBlock.FACING).toYRot();
        state.name = lookedAtName(bag);
        state.tag = bag.clientTag();
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector tasks, CameraRenderState camera) {
        pose.pushPose();
        pose.translate(0.5F, 0F, 0.5F);
        pose.rotateDegrees(Axis.YP, 180F - state.facing);
        // This offset comes after the turn, so it moves along the bag's own facing, not the world
        // axes.
        pose.translate(0F, 0.7375F, 0.359375F);
        pose.rotateDegrees(Axis.XP, 180F);

        BagGeo.draw(state.floor.bag, pose, tasks, state.lightCoords, state.partialTick);

        pose.popPose();

        if (state.name != null)
            drawName(state.name, state.tag, pose, tasks, camera, state.lightCoords);
    }

    /**
     * Picks the bag's animation: open while anyone has it open, a drop or a
     * close played once, otherwise none.
     */
    private static void pick(BackpackBlockEntity bag, Floor floor) {
        long now = bag.getLevel() == null ? 0L : bag.getLevel().getGameTime();
        boolean dropping = bag.dropTick() >= 0;

        // The drop starts only on the frame dropTick first turns non-negative, and plays for 20
        // ticks.
        if (dropping && !floor.dropping)
            once(floor, "floor_drop", now, 20);

        floor.dropping = dropping;

        boolean open = bag.openers() > 0;

        // Checked after the drop, so if both happen in the same frame the close replaces the drop.
        if (floor.wasOpen && !open)
            once(floor, "floor_close", now, 14);

        floor.wasOpen = open;

        // Open wins and clears any one-shot; reopening within the 14 close ticks cancels
        // floor_close. For example, a drop at tick 100 sets until to 120, shows through 119 and
        // falls back to "" at 120.
        if (open) {
            floor.once = null;
            floor.bag.show("floor_open");
        } else if (floor.once != null && now < floor.until)
            floor.bag.show(floor.once);
        else {
            floor.once = null;
            floor.bag.show("");
        }
    }

    private static void once(Floor floor, String animation, long now, int ticks) {
        floor.once = animation;
        floor.until = now + ticks;
        floor.bag.showNow(animation);
    }

    /**
     * The bag's name, if it has one, the HUD is shown and the player is
     * looking at this bag; otherwise {@code null}.
     */
    private static Component lookedAtName(BackpackBlockEntity bag) {
        Component name = bag.clientName();
        Minecraft minecraft = Minecraft.getInstance();

        if (name == null || minecraft.gui.hud.isHidden())
            return null;

        // A miss is also a BlockHitResult, so its type must be checked as well.
        if (!(minecraft.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK
                || !hit.getBlockPos().equals(bag.getBlockPos()))
            return null;

        return name;
    }

    /**
     * Draws the name over the bag: as a vanilla nametag when the tag is
     * plain, otherwise on a tag panel.
     */
    private static void drawName(Component name, String colour, PoseStack pose, SubmitNodeCollector tasks,
            CameraRenderState camera, int light) {
        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft.font;
        float width = font.width(name);
        float x = -width / 2F;

        // Facing the camera, at nametag scale.
        pose.pushPose();
        // This pose is back at the block's origin, so 0.5 centres the name over the block.
        pose.translate(0.5F, NAME_HEIGHT, 0.5F);
        pose.rotate(camera.orientation);
        pose.scale(0.025F, -0.025F, 0.025F);

        Matrix4f matrix = pose.last().pose();

        if ("plain".equals(colour)) {
            /* Plain: the vanilla nametag background. */
            int back = (int) (minecraft.options.getBackgroundOpacity(0.25F) * 255F) << 24;

            tasks.submitText(pose, x, 0F, name.getVisualOrderText(), false, Font.DisplayMode.SEE_THROUGH, light,
                    -1, back, 0);
            // The pose is popped here because this path returns early.
            pose.popPose();

            return;
        }

        SubmitBuffers buffers = new SubmitBuffers(tasks);

        // The panel starts PAD_X to the left of the text: text 40 wide gives x from -28 to 28 and
        // y from -5 to 12. An empty tag uses the window sprite.
        BuilderTrackers.paper(buffers, matrix, "backpack",
                colour.isEmpty() ? "window" : "tag_" + colour, x - PAD_X, -PAD_TOP, width + 2F * PAD_X, TAG_H, 0F,
                light);
        // The panel is flushed before the text is submitted.
        buffers.endBatch();

        // A fresh stack takes a copy of the matrix, shifted 0.35 along z, so the text sits off the
        // panel's plane while pose stays untouched.
        PoseStack at = new PoseStack();

        at.last().pose().set(matrix).translate(0F, 0F, 0.35F);

        tasks.submitText(at, x, 0F, name.getVisualOrderText(), false, Font.DisplayMode.NORMAL, light, 0xFF3B2412, 0,
                0);

        pose.popPose();
    }

}
