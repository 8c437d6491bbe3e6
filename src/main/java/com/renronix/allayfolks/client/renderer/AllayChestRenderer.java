package com.renronix.allayfolks.client.renderer;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.model.DefaultedBlockGeoModel;
import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.renronix.allayfolks.block.AllayChestBlock;
import com.renronix.allayfolks.block.AllayChestBlockEntity;
import com.renronix.allayfolks.client.FinishedTriggers;
import com.renronix.allayfolks.entity.AbstractModAllay;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * The allay chest. The chest model is rendered by GeckoLib, and the allay sleeping inside is
 * submitted as ordinary entity geometry on the model's anchor bones.
 */
public class AllayChestRenderer extends GeoBlockRenderer<AllayChestBlockEntity, AllayChestRenderer.State> {

    public static final Identifier MODEL =
            Identifier.fromNamespaceAndPath("allayfolks", "allay_chest");

    /** Scale passed to the cap renderer for the resting cap. */
    private static final float ALLAY_SCALE = 0.35F;

    /** Drop from an anchor bone to the allay's head centre. */
    private static final float HEAD_CENTRE = 0.525F;

    /** Largest lid angle allowed when a solid block sits behind the chest. */
    private static final float LID_STOP = (float) Math.toRadians(70.0);

    /** How far the lid may reach backward before it is pushed forward. */
    private static final float LID_ROOM = 0.95F;

    /**
     * Caps the lid's swing at LID_STOP and shifts it forward by however much its reach exceeds
     * LID_ROOM. A lid at rest (rotX exactly 0) is left alone.
     */
    private static void cap(BoneSnapshot lid) {
        // A zero angle would give zero reach and no shift anyway, so returning early changes
        // nothing.
        if (lid.getRotX() == 0.0F) return;
        float angle = Math.min(Math.abs(lid.getRotX()), LID_STOP);
        // Worked numbers: at 70° the second term wins (6·0.940 − 0.342 ≈ 5.30), so the lid shifts
        // by 5.30 − 0.95 ≈ 4.35. At 10° the first term wins (5·0.174 ≈ 0.87), which is under
        // LID_ROOM, so there is no shift.
        float reach = Math.max(5.0F * Mth.sin(angle), 6.0F * Mth.sin(angle) - Mth.cos(angle));
        // Only the size of the swing is capped; copySign keeps its direction.
        lid.setRotX(Math.copySign(angle, lid.getRotX()));
        // The shift only ever lowers translateZ, and only by the reach beyond LID_ROOM.
        lid.setTranslateZ(lid.getTranslateZ()
                - Math.max(0.0F, reach - LID_ROOM));
    }

    /** Bones that are only drawn while an allay lives in the chest. */
    private static final Set<String> OCCUPIED_ONLY =
            Set.of("sleeper", "peek_head", "cap_rest", "quilt_tucked");

    /**
     * Weak keys let the cached display allay go away together with its block entity, so nothing
     * has to remove entries by hand.
     */
    private final Map<AllayChestBlockEntity, Display> displays = new WeakHashMap<>();

    /**
     * Pairs the sleeper tag with the entity built from it, so the entity is rebuilt only when the
     * tag changes.
     */
    private record Display(CompoundTag data, @Nullable LivingEntity allay) {}

    public static class State extends BlockEntityRenderState {
        Identifier texture = AllayChestBlockEntity.texture("empty");
        boolean occupied;
        boolean blockBehind;
        @Nullable
        EntityRenderState asleep;
        @Nullable
        EntityRenderState peeking;
        @Nullable
        AbstractModAllay capOff;
    }

    public AllayChestRenderer(BlockEntityRendererProvider.Context context) {
        super(context, new DefaultedBlockGeoModel<>(MODEL) {
            @Override
            public Identifier getTextureResource(GeoRenderState state) {
                return state instanceof State chest ? chest.texture : super.getTextureResource(state);
            }
        });
        withRenderLayer(new GlowMaskLayer<>(this));
        withRenderLayer(new Anchors(this));
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void addRenderData(AllayChestBlockEntity chest, @Nullable Void relatedObject,
                        State state, float partialTick) {
        state.texture = AllayChestBlockEntity.texture(chest.getTheme());
        state.occupied = chest.getSleeper() != null;
        state.blockBehind = blockBehind(chest);
        FinishedTriggers.release(chest.getAnimatableInstanceCache().getManagerForId(0L), "lid");

        // These are cleared before any early return, so a chest that empties or stops peeking
        // draws no allay left over from an earlier frame.
        state.asleep = null;
        state.peeking = null;
        state.capOff = null;

        var allay = displayed(chest);
        if (allay == null) return;
        if (chest.getLevel() == null) return;
        // The display entity's tickCount follows world game time, truncated to int by the cast.
        allay.tickCount = (int) chest.getLevel().getGameTime();
        HomeActor.faceFront(allay);

        int light = state.lightCoords;
        state.asleep = HomeActor.capture(allay, partialTick, light, a -> {
            a.asleepInChest = true;
            a.inGui = true;
        });
        if (chest.isPeeking()) {
            state.peeking = HomeActor.capture(allay, partialTick, light, a -> {
                a.peekingFromChest = true;
                a.inGui = true;
            });
        }
        // capOff is set only when the allay has a cap to rest on the chest.
        if (allay instanceof AbstractModAllay folk && ModAllayRenderer.hasCap(folk)) state.capOff = folk;
    }

    /** Whether the block behind the chest has any collision shape, which limits the lid. */
    private static boolean blockBehind(AllayChestBlockEntity chest) {
        // Without a level or a FACING property, the lid is never limited.
        if (chest.getLevel() == null || !chest.getBlockState().hasProperty(AllayChestBlock.FACING)) return false;
        var behind = chest.getBlockPos()
                .relative(chest.getBlockState().getValue(AllayChestBlock.FACING).getOpposite());
        return !chest.getLevel().getBlockState(behind)
                .getCollisionShape(chest.getLevel(), behind).isEmpty();
    }

    /** Limits the lid against a block behind, and hides the occupant bones of an empty chest. */
    public void adjustModelBonesForRender(RenderPassInfo<State> info, BoneSnapshots snapshots) {
        // This runs before the occupied check, so an empty chest's lid is limited too.
        if (info.renderState().blockBehind) snapshots.ifPresent("lid", AllayChestRenderer::cap);
        if (info.renderState().occupied) return;
        for (var name : OCCUPIED_ONLY) {
            snapshots.get(name).ifPresent(bone -> bone.skipRender(true).skipChildrenRender(true));
        }
    }

    /** Draws the sleeping allay, the peeking allay and the resting cap on their anchor bones. */
    private static final class Anchors extends GeoRenderLayer<AllayChestBlockEntity, Void, State> {
        Anchors(AllayChestRenderer renderer) {
            super(renderer);
        }

        @Override
        public void addPerBoneRender(RenderPassInfo<State> info,
                BiConsumer<GeoBone, PerBoneRender<State>> consumer) {
            var state = info.renderState();
            if (!state.occupied) return;
            info.model().getBone("sleeper").ifPresent(bone ->
                    consumer.accept(bone, (pass, posed, tasks) -> {
                        if (!shown(posed)) return;
                        var pose = pass.poseStack();
                        pose.translate(0.0F, -HEAD_CENTRE, 0.0F);
                        HomeActor.submit(state.asleep, pose, tasks, pass.cameraState());
                    }));
            info.model().getBone("peek_head").ifPresent(bone ->
                    consumer.accept(bone, (pass, posed, tasks) -> {
                        if (!shown(posed)) return;
                        var pose = pass.poseStack();
                        pose.translate(0.0F, -HEAD_CENTRE, 0.0F);
                        HomeActor.submit(state.peeking, pose, tasks, pass.cameraState());
                    }));
            // The cap taken off the sleeping allay rests on its own bone.
            if (state.capOff == null || state.asleep == null) return;
            var folk = state.capOff;
            info.model().getBone("cap_rest").ifPresent(bone ->
                    consumer.accept(bone, (pass, posed, tasks) -> {
                        if (!shown(posed)) return;
                        // The renderer is looked up at draw time; any renderer other than
                        // ModAllayRenderer draws no cap.
                        if (!(Minecraft.getInstance().getEntityRenderDispatcher()
                                .getRenderer(folk) instanceof ModAllayRenderer rendererBase)) return;
                        var draw = new AllayDraw(tasks);
                        rendererBase.renderCap(folk, pass.poseStack(), draw, ALLAY_SCALE, pass.packedLight());
                        // Without this flush, the cap's recorded vertices would never reach the
                        // collector.
                        draw.flush();
                    }));
        }

        private static boolean shown(GeoBone bone) {
            // A bone scaled down to 0.01 or less counts as hidden, as do bones that are hidden
            // outright.
            return !Bones.hidden(bone) && Bones.scaleX(bone) > 0.01F;
        }
    }

    @Nullable
    private LivingEntity displayed(AllayChestBlockEntity chest) {
        var data = chest.getSleeper();
        if (data == null) {
            // Dropping the entry when the chest empties makes the next occupant build a fresh
            // entity.
            this.displays.remove(chest);
            return null;
        }
        var entry = this.displays.get(chest);
        // This is a reference comparison: a different tag instance rebuilds the entity, but an
        // edit made in place to the same tag does not.
        if (entry == null || entry.data != data) {
            // A null result is cached as well, so creation is not retried each frame until the tag
            // changes.
            entry = new Display(data, AllayJarRenderer.createInside(data, chest.getLevel()));
            this.displays.put(chest, entry);
        }
        return entry.allay;
    }
}
