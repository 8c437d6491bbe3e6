package com.renronix.allayfolks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renronix.allayfolks.build.BuilderPayloads;
import com.renronix.allayfolks.build.Placement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * A builder's blueprint drawn as see-through blocks in the world, in two ways: while placing, it follows the
 * block looked at until a use places it there (pick block turns it, attack cancels); and the placed blueprint
 * of the shown builder, kept up to date from the watch answers. Both draw the same shape, with the builder's
 * chosen swaps and skips applied. The builder crates' plates are drawn in the same pass, the shown builder's
 * with its progress.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class BlueprintGhost {
    /** Fill and edge colours of the ghost: blue while placing, green once placed. */
    private static final int PLACING = 0x8FD8FF, PLACED = 0x9CE08A;
    /** Alpha of the ghost blocks. */
    private static final float ALPHA = 0.35F;
    /** Ghost blocks farther than this from the player are not drawn. */
    private static final double RANGE = 96.0;

    /** The builder whose placed blueprint is shown, by entity id, and its last state; -1 for none. */
    private static int shownAllay = -1;
    @Nullable private static BuilderPayloads.StatePayload shownState;

    /** The builder whose blueprint is being placed, by entity id; -1 when not placing. */
    private static int placingAllay = -1;
    @Nullable private static BuilderPayloads.StatePayload placingState;
    private static Rotation rotation = Rotation.NONE;
    /** Where the placing ghost sits this tick; null while nothing is looked at. */
    @Nullable private static Placement aim;

    /** The shape drawn and its palette, resolved once on arrival. */
    @Nullable private static BuilderPayloads.ShapePayload shape;
    private static BlockState[] palette = new BlockState[0];

    /** One ghost block at its place in the world. */
    private record Ghost(BlockPos pos, BlockState state) {
    }

    /** The ghost blocks; rebuilt when the shape, the placement or the builder's choices change. */
    private static List<Ghost> ghosts = List.of();
    @Nullable private static Placement builtFor;
    private static boolean stale = true;

    private BlueprintGhost() {
    }

    /** Whether the placed blueprint of this builder is the one shown. */
    public static boolean isShown(int allayId) {
        return shownAllay == allayId && shownState != null;
    }

    /** Shows this builder's placed blueprint, or hides it when it is already shown. */
    public static void toggleShown(int allayId, BuilderPayloads.StatePayload state) {
        if (isShown(allayId)) {
            hideShown();
            return;
        }
        // Only a placed blueprint has somewhere to be shown.
        if (!state.placed()) return;
        UUID id = uuidOf(allayId);
        if (id == null) return;
        shownAllay = allayId;
        shownState = state;
        stale = true;
        BuilderWatch.setShown(id, true);
        // The shape comes with the next watch answer unless it is already here.
        if (!hasShape(state.key())) BuilderWatch.askShapeAgain();
    }

    /** Stops showing the placed blueprint. */
    public static void hideShown() {
        UUID id = BuilderWatch.shownId();
        shownAllay = -1;
        shownState = null;
        stale = true;
        if (id != null) BuilderWatch.setShown(id, false);
    }

    /**
     * A watch answer for the shown builder: keeps its state, and tells whether the shape is still wanted.
     */
    public static boolean watched(int entityId, BuilderPayloads.StatePayload state) {
        shownAllay = entityId;
        if (shownState == null || !state.equals(shownState)) stale = true;
        shownState = state;
        return !hasShape(state.key());
    }

    /** A fresh state from the builder whose screen is open. */
    public static void stateFor(int allayId, BuilderPayloads.StatePayload state) {
        if (allayId == shownAllay) {
            if (!state.placed()) {
                hideShown();
            } else {
                shownState = state;
                stale = true;
            }
        }
        if (allayId == placingAllay) placingState = state;
    }

    /** Starts placing this builder's blueprint; the screen closes so the world can be looked at. */
    public static void start(int allayId, BuilderPayloads.StatePayload state) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;
        placingAllay = allayId;
        placingState = state;
        rotation = Rotation.NONE;
        aim = null;
        stale = true;
        // Asked while the menu is still open, since the server answers only for an open menu.
        if (!hasShape(state.key())) {
            ClientPacketDistributor.sendToServer(new BuilderPayloads.AskPayload(BuilderPayloads.SHAPE, state.key()));
        }
        minecraft.player.closeContainer();
    }

    /** A shape arrived: taken when the ghost is waiting for it. */
    public static boolean receivedShape(BuilderPayloads.ShapePayload arrived) {
        boolean wanted = placingState != null && arrived.key().equals(placingState.key())
                || shownState != null && arrived.key().equals(shownState.key());
        if (!wanted) return false;
        shape = arrived;
        palette = new BlockState[arrived.palette().size()];
        for (int i = 0; i < palette.length; i++) palette[i] = Block.stateById(arrived.palette().get(i));
        stale = true;
        return true;
    }

    /** The builder's choices changed: build the ghost again. */
    public static void reshape() {
        stale = true;
    }

    private static boolean hasShape(String key) {
        return shape != null && shape.key().equals(key);
    }

    @Nullable
    private static UUID uuidOf(int entityId) {
        ClientLevel level = Minecraft.getInstance().level;
        Entity entity = level == null ? null : level.getEntity(entityId);
        return entity == null ? null : entity.getUUID();
    }

    /** The placement drawn now: the placing one while placing, else the shown builder's. */
    @Nullable
    private static Placement drawn() {
        if (placingAllay >= 0) return aim;
        return shownState == null ? null : shownState.placement();
    }

    @Nullable
    private static BuilderPayloads.StatePayload drawnState() {
        return placingAllay >= 0 ? placingState : shownState;
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.player == null) {
            placingAllay = -1;
            placingState = null;
            shownAllay = -1;
            shownState = null;
            aim = null;
            return;
        }
        if (placingAllay < 0 || placingState == null) return;
        // The builder left or died: placing ends without a word to the server.
        if (level.getEntity(placingAllay) == null) {
            stop();
            return;
        }
        Placement was = aim;
        HitResult hit = minecraft.hitResult;
        if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK) {
            // On top of (or against) the face looked at.
            BlockPos anchor = block.getBlockPos().relative(block.getDirection());
            aim = Placement.centredOn(anchor, size(placingState), rotation, Mirror.NONE, level.dimension());
        } else {
            aim = null;
        }
        if (aim == null ? was != null : !aim.equals(was)) stale = true;
    }

    /** Use places, pick block turns, attack cancels; none of them reach the world while placing. */
    @SubscribeEvent
    static void onClick(InputEvent.InteractionKeyMappingTriggered event) {
        if (placingAllay < 0 || placingState == null) return;
        event.setCanceled(true);
        event.setSwingHand(false);
        if (event.isPickBlock()) {
            rotation = rotation.getRotated(Rotation.CLOCKWISE_90);
            aim = null;
            stale = true;
        } else if (event.isUseItem()) {
            if (aim == null) return;
            ClientPacketDistributor.sendToServer(new BuilderPayloads.PlacePayload(placingAllay, false, aim.origin(),
                    rotation.getSerializedName(), Mirror.NONE.getSerializedName()));
            stop();
        } else if (event.isAttack()) {
            ClientPacketDistributor.sendToServer(new BuilderPayloads.PlacePayload(placingAllay, true, BlockPos.ZERO,
                    rotation.getSerializedName(), Mirror.NONE.getSerializedName()));
            stop();
        }
    }

    private static void stop() {
        placingAllay = -1;
        placingState = null;
        aim = null;
        stale = true;
    }

    private static Vec3i size(BuilderPayloads.StatePayload state) {
        return new Vec3i(state.sizeX(), state.sizeY(), state.sizeZ());
    }

    /** The ghost blocks for this placement: the shape's blocks moved into place, swaps and skips applied. */
    private static List<Ghost> build(Placement at, Map<Item, Item> changes) {
        List<Ghost> out = new ArrayList<>();
        if (shape == null) return out;
        for (int packed : shape.blocks()) {
            // Palette index in the top bits, then 7 bits each of z, y and x.
            int index = packed >>> (3 * BuilderPayloads.SHAPE_BITS);
            if (index >= palette.length) continue;
            BlockState state = palette[index];
            Item planned = state.getBlock().asItem();
            Item use = changes.get(planned);
            if (use == Items.AIR) continue;                     // skipped
            if (use instanceof BlockItem swap) state = swap.getBlock().defaultBlockState();
            BlockPos local = new BlockPos(packed & BuilderPayloads.SHAPE_SIDE,
                    (packed >> BuilderPayloads.SHAPE_BITS) & BuilderPayloads.SHAPE_SIDE,
                    (packed >> 2 * BuilderPayloads.SHAPE_BITS) & BuilderPayloads.SHAPE_SIDE);
            out.add(new Ghost(at.world(local), state.rotate(at.rotation()).mirror(at.mirror())));
        }
        return out;
    }

    /**
     * The plates over the builder crates seen this frame, the shown builder's with its progress: first the normal
     * pass, then again on top for the crates in plain sight.
     */
    private static void plates(SubmitCustomGeometryEvent event, Minecraft minecraft) {
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        Placement placed = shownState == null ? null : shownState.placement();
        BoundingBox shownBox = placed == null ? null : placed.box(size(shownState));
        BuilderPayloads.WatchedPayload info = BuilderWatch.shownInfo();
        String shownName = info == null ? "" : info.allayName();
        SubmitBuffers buffers = new SubmitBuffers(event.getSubmitNodeCollector());
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        BuilderTrackers.drawCratePlates(minecraft, poseStack, buffers, camera, shownBox, shownAllay, shownName, false);
        BuilderTrackers.drawCratePlates(minecraft, poseStack, buffers, camera, shownBox, shownAllay, shownName, true);
        poseStack.popPose();
    }

    @SubscribeEvent
    static void onSubmit(SubmitCustomGeometryEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        plates(event, minecraft);
        Placement at = drawn();
        BuilderPayloads.StatePayload state = drawnState();
        if (at == null || state == null || minecraft.level == null || minecraft.player == null
                || !at.dimension().equals(minecraft.level.dimension())) {
            return;
        }
        boolean placing = placingAllay >= 0;
        if (stale || !at.equals(builtFor)) {
            UUID builder = uuidOf(placing ? placingAllay : shownAllay);
            ghosts = hasShape(state.key())
                    ? build(at, BuildChoiceMenu.changes(BuildChoiceMenu.Target.builder(builder))) : List.of();
            builtFor = at;
            stale = false;
        }
        int colour = placing ? PLACING : PLACED;
        float r = ((colour >> 16) & 0xFF) / 255F, g = ((colour >> 8) & 0xFF) / 255F, b = (colour & 0xFF) / 255F;
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        Vec3 player = minecraft.player.position();
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        RandomSource random = RandomSource.create();
        event.getSubmitNodeCollector().submitCustomGeometry(poseStack, GhostDraw.FAR, (pose, buffer) -> {
            PoseStack block = new PoseStack();
            for (Ghost ghost : ghosts) {
                if (player.distanceToSqr(Vec3.atCenterOf(ghost.pos())) > RANGE * RANGE) continue;
                // A block already standing as planned needs no ghost.
                if (minecraft.level.getBlockState(ghost.pos()).equals(ghost.state())) continue;
                block.last().set(pose);
                block.translate(ghost.pos().getX(), ghost.pos().getY(), ghost.pos().getZ());
                for (Direction side : Direction.values()) {
                    for (var quad : GhostDraw.quads(ghost.state(), side, random)) {
                        GhostDraw.quad(buffer, block.last(), quad, r, g, b, ALPHA);
                    }
                }
            }
        });
        // The whole blueprint's box, so an empty or far spot still shows where it goes.
        var box = at.box(size(state));
        event.getSubmitNodeCollector().submitCustomGeometry(poseStack, MinerVeinOutline.XRAY_LINES, (pose, lines) -> {
            PoseStack edges = new PoseStack();
            edges.last().set(pose);
            GhostDraw.lineBox(edges, lines, new AABB(box.minX(), box.minY(), box.minZ(),
                    box.maxX() + 1, box.maxY() + 1, box.maxZ() + 1), r, g, b, 0.9F);
        });
        poseStack.popPose();
    }
}
