/*
 * Draws a themed door block entity through GeckoLib and, while the door plays a triggered
 * animation, adds its resident allay's head to the model. Each frame addRenderData fills a State:
 * the texture from the door's theme, whether sleeper data exists, and a captured head render
 * state. The model's texture lookup, adjustModelBonesForRender and the PeekingHead layer read only
 * that State. displayed keeps one living entity per door in a weak cache and rebuilds it when the
 * sleeper compound changes.
 */
package com.renronix.allayfolks.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.model.DefaultedBlockGeoModel;
import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renronix.allayfolks.block.AllayDoorBlockEntity;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/**
 * The allay door. While a triggered animation plays, the resident allay's head is drawn on the
 * model's `peek_head` bone; `window_lit` and `peek_head` are hidden on an empty door.
 */
public class AllayDoorRenderer extends GeoBlockRenderer<AllayDoorBlockEntity, AllayDoorRenderer.State> {

    /**
     * Model id handed to DefaultedBlockGeoModel, which derives the model's resource paths from it.
     */
    public static final Identifier MODEL =
            Identifier.fromNamespaceAndPath("allayfolks", "allay_door");

    // Drop from the anchor bone to the allay's head centre.
    private static final float HEAD_CENTRE = 0.525F;

    /**
     * Weak keys let a door block entity that is no longer referenced drop its cached allay; only
     * displayed reads or writes this map.
     */
    private final Map<AllayDoorBlockEntity, Display> displays = new WeakHashMap<>();

    /**
     * data is kept so displayed can compare it by reference with the door's current sleeper
     * compound; allay is whatever createInside returned, possibly null.
     */
    private record Display(CompoundTag data, @Nullable LivingEntity allay) {}

    /**
     * Per-frame snapshot of the door, written in addRenderData and read during the render pass.
     */
    public static class State extends BlockEntityRenderState {
        /**
         * Texture used until addRenderData sets the door's theme.
         */
        Identifier texture = AllayDoorBlockEntity.texture("empty");
        boolean occupied;
        @Nullable
        EntityRenderState head;
    }

    public AllayDoorRenderer(BlockEntityRendererProvider.Context context) {
        // Overrides the texture lookup so each door renders with its own theme; any other state
        // type falls back to the default texture.
        super(context, new DefaultedBlockGeoModel<>(MODEL) {
            @Override
            public Identifier getTextureResource(GeoRenderState state) {
                return state instanceof State door ? door.texture : super.getTextureResource(state);
            }
        });
        withRenderLayer(new GlowMaskLayer<>(this));
        // Registers the layer that places the allay head on the peek_head bone.
        withRenderLayer(new PeekingHead(this));
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void addRenderData(AllayDoorBlockEntity door, @Nullable Void relatedObject,
                        State state, float partialTick) {
        state.texture = AllayDoorBlockEntity.texture(door.getTheme());
        state.occupied = door.getSleeper() != null;
        // Cleared before the early returns, so any exit below leaves no head for PeekingHead to
        // draw.
        state.head = null;
        var allay = displayed(door);
        // The level is required because its game time drives the allay's tick count.
        if (allay == null || door.getLevel() == null) return;
        if (!door.isPlayingTriggered()) return;
        allay.tickCount = (int) door.getLevel().getGameTime();
        HomeActor.faceFront(allay);
        // The lambda marks the captured state as a portrait shown in a GUI context before it is
        // stored for the layer.
        state.head = HomeActor.capture(allay, partialTick, state.lightCoords, a -> {
            a.portrait = true;
            a.inGui = true;
        });
    }

    /**
     * Doors facing up or down are tipped a quarter turn about the X axis at half block height;
     * horizontal facings use the default rotation.
     */
    @Override
    protected void tryRotateByBlockstate(RenderPassInfo<State> info, PoseStack poseStack) {
        // Falls back to NORTH when GeckoLib has no facing for this block.
        var facing = info.getOrDefaultGeckolibData(DIRECTION_FACING, Direction.NORTH);
        if (facing.getAxis() == Direction.Axis.Y) {
            // Moving up half a block, rotating, then moving back pivots the quarter turn about y =
            // 0.5, so the door turns in place instead of swinging around its base; UP turns about
            // +X and DOWN about -X.
            poseStack.translate(0.0F, 0.5F, 0.0F);
            poseStack.rotateDegrees(facing == Direction.UP ? Axis.XP : Axis.XN, 90.0F);
            poseStack.translate(0.0F, -0.5F, 0.0F);
        } else {
            // Horizontal facings keep GeckoLib's own rotation.
            super.tryRotateByBlockstate(info, poseStack);
        }
    }

    public void adjustModelBonesForRender(RenderPassInfo<State> info, BoneSnapshots snapshots) {
        // An occupied door leaves both bones as the animation posed them.
        if (info.renderState().occupied) return;
        snapshots.get("window_lit").ifPresent(bone -> bone.skipRender(true).skipChildrenRender(true));
        snapshots.get("peek_head").ifPresent(bone -> bone.skipRender(true).skipChildrenRender(true));
    }

    private static final class PeekingHead extends GeoRenderLayer<AllayDoorBlockEntity, Void, State> {
        PeekingHead(AllayDoorRenderer renderer) {
            super(renderer);
        }

        @Override
        public void addPerBoneRender(RenderPassInfo<State> info,
                BiConsumer<GeoBone, PerBoneRender<State>> consumer) {
            var state = info.renderState();
            // No captured head means nothing to add, even on an occupied door.
            if (state.head == null) return;
            info.model().getBone("peek_head").ifPresent(bone ->
                    consumer.accept(bone, (pass, posed, tasks) -> {
                        // Skips a bone that is hidden or whose X scale is at most 0.01; the
                        // negated comparison also skips a NaN scale.
                        if (Bones.hidden(posed) || !(Bones.scaleX(posed) > 0.01F)) return;
                        var pose = pass.poseStack();
                        // Lowers the entity by HEAD_CENTRE so its head centre, rather than its
                        // feet, lands on the bone pivot.
                        pose.translate(0.0F, -HEAD_CENTRE, 0.0F);
                        HomeActor.submit(state.head, pose, tasks, pass.cameraState());
                    }));
        }
    }

    @Nullable
    private LivingEntity displayed(AllayDoorBlockEntity door) {
        var data = door.getSleeper();
        // An empty door discards its cached entity, so a later resident is always built fresh.
        if (data == null) {
            this.displays.remove(door);
            return null;
        }
        var entry = this.displays.get(door);
        // The comparison is by identity, so a new compound with the same contents still rebuilds
        // the entity.
        if (entry == null || entry.data != data) {
            entry = new Display(data, AllayJarRenderer.createInside(data, door.getLevel()));
            this.displays.put(door, entry);
        }
        return entry.allay;
    }
}
