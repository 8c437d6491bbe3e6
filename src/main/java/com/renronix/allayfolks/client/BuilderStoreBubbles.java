package com.renronix.allayfolks.client;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.build.BuilderPayloads;
import com.renronix.allayfolks.build.BuilderStoreTake;
import com.renronix.allayfolks.client.screen.AllayGui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * World overlay for build stocking. While a build is tracked and still needs items, this floats a small bubble over every
 * known store holding any of them: the allay's face, then one icon per needed item the store has, at most
 * {@link #MAX_ITEMS} icons followed by a count of the rest. Bubbles shrink from {@code SIZE} to {@code FAR_SIZE} between
 * {@code NEAR} and {@code FAR}.
 * <p>
 * On a double chest the bubble centers on the pair. Where the block above is solid, the bubble sits beside the store,
 * toward the camera. Shift + right-clicking a bubbled block sends a take request to the server instead of using the block.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class BuilderStoreBubbles {
    private BuilderStoreBubbles() {}

    private static final int MAX_ITEMS = 5;
    private static final float SIZE = 0.75F;
    /** Size at {@link #FAR} and beyond; sizes lerp linearly from {@link #SIZE} at {@link #NEAR}. */
    private static final float FAR_SIZE = 0.45F;
    private static final double NEAR = 3.0;
    private static final double FAR = 16.0;
    /** Rows of the tail under the bubble. */
    private static final int TAIL = 4;
    private static final int TAIL_EDGE = 0xFF5A4632;
    private static final int PAD = 5;

    /**
     * x and y are the tail tip in GUI-scaled pixels. blocks holds the positions that answer a
     * shift-click and show the hint.
     */
    private record Spot(float x, float y, float size, List<ItemStack> items, Set<BlockPos> blocks) {
    }
    private static List<Spot> spots = List.of();
    private static String skin = "basic";

    private static Set<BlockPos> bubbled = Set.of();
    private static String trackedId = "";

    @SubscribeEvent
    static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // Registered below every other GUI layer, so the rest of the HUD draws over the bubbles.
        event.registerBelowAll(AllayFolks.id("builder_store_bubbles"), BuilderStoreBubbles::render);
    }

    @SubscribeEvent
    static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!event.getLevel().isClientSide() || event.getEntity() != minecraft.player) {
            return;
        }
        // Either the player's sneak state or the held key counts.
        if (!minecraft.player.isShiftKeyDown() && !minecraft.options.keyShift.isDown()) {
            return;
        }
        // bubbled comes from the last rendered frame, so only blocks that showed a bubble are
        // captured.
        if (!bubbled.contains(event.getPos())) {
            return;
        }
        // Consume the use on a bubbled store so the block itself doesn't react.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // Both hands are canceled, but only the main hand sends the request.
        if (event.getHand() == InteractionHand.MAIN_HAND) {
            // The face actually hit, UP when unknown.
            ClientPacketDistributor.sendToServer(new BuilderStoreTake.TakePayload(
                    trackedId, event.getPos().immutable(),
                    event.getFace() == null ? Direction.UP : event.getFace()));
        }
    }

    /** The bubbled block nearest the player's eye, or null. */
    @Nullable
    public static BlockPos nearestBubbled(Minecraft minecraft) {
        // Returns null when nothing is bubbled. The player must be present.
        return bubbled.stream()
                .min(java.util.Comparator.comparingDouble(pos -> pos.distToCenterSqr(minecraft.player.getEyePosition())))
                .orElse(null);
    }

    /** Bubbles found on screen by the last projection. */
    public static int shown() {
        // Counts only bubbles that passed the behind-camera and screen-edge checks.
        return spots.size();
    }

    @SubscribeEvent
    static void onRenderLevel(RenderLevelStageEvent.AfterLevel event) {
        // Skipped during a shadow pass.
        if (ShadowPass.now()) {
            return;
        }
        // Cleared every frame, so bubbles and shift-click capture vanish as soon as tracking ends,
        // the status changes or nothing is needed.
        spots = List.of();
        bubbled = Set.of();
        Minecraft minecraft = Minecraft.getInstance();
        BuilderPayloads.WatchedPayload tracked = BuilderWatch.trackedInfo();
        if (tracked == null || tracked.stores().isEmpty() || minecraft.player == null || minecraft.level == null) {
            return;
        }
        // Any nonzero status hides every bubble.
        if (tracked.status() != 0) {
            return;
        }
        // Only the items the build still needs.
        Map<Item, Integer> wanted = new HashMap<>();
        for (BuilderTrackers.Line line : BuilderTrackers.lines(tracked)) {
            if (line.toGet() > 0) {
                // Only the keys are read later, so a repeated item just overwrites its count.
                wanted.put(line.stack().getItem(), line.toGet());
            }
        }
        if (wanted.isEmpty()) {
            return;
        }
        // Kept for the GUI layer, which draws with it.
        skin = AllayGui.skinOf(tracked.variant().isEmpty() ? "basic" : tracked.variant());

        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        Matrix4f modelView = new Matrix4f(event.getModelViewMatrix());
        Matrix4f projection = new Matrix4f(event.getLevelRenderState().cameraRenderState.projectionMatrix);
        int screenW = minecraft.getWindow().getGuiScaledWidth();
        int screenH = minecraft.getWindow().getGuiScaledHeight();

        List<Spot> projected = new ArrayList<>();
        List<Double> distances = new ArrayList<>();
        Set<BlockPos> clickable = new HashSet<>();
        // Kept for the take request sent from a later click.
        trackedId = tracked.allayUuid();
        for (BuilderPayloads.Store store : tracked.stores()) {
            List<ItemStack> items = new ArrayList<>();
            for (net.minecraft.resources.Identifier id : store.items()) {
                Item item = BuiltInRegistries.ITEM.getValue(id);
                if (wanted.containsKey(item)) {
                    items.add(new ItemStack(item));
                }
            }
            if (items.isEmpty()) {
                continue;
            }
            // Both halves of a double chest answer the click.
            Set<BlockPos> blocks = new HashSet<>();
            blocks.add(store.pos());
            net.minecraft.world.level.block.state.BlockState chest = minecraft.level.getBlockState(store.pos());
            if (chest.getBlock() instanceof net.minecraft.world.level.block.ChestBlock
                    && chest.getValue(net.minecraft.world.level.block.ChestBlock.TYPE)
                    != net.minecraft.world.level.block.state.properties.ChestType.SINGLE) {
                // The other half, found through the chest's connected direction.
                blocks.add(store.pos().relative(net.minecraft.world.level.block.ChestBlock.getConnectedDirection(chest)));
            }
            clickable.addAll(blocks);
            Vec3 anchor = tip(minecraft, store.pos(), camera);
            // The matrices work in camera-relative space, so the anchor is offset by the camera
            // position before transforming.
            Vector4f view = new Vector4f((float) (anchor.x - camera.x), (float) (anchor.y - camera.y),
                    (float) (anchor.z - camera.z), 1.0F);
            modelView.transform(view);
            projection.transform(view);
            // With w at or below zero the point is behind the eye, and dividing by w would mirror
            // it onto the screen.
            if (view.w <= 0.0F) {
                continue; // behind the camera
            }
            // Maps normalized device coordinates to GUI pixels, flipping y because screen y grows
            // downward. For example, x/w = 0 lands at screenW / 2, and y/w = 1 lands at the top
            // edge, 0.
            float sx = (view.x / view.w + 1.0F) / 2.0F * screenW;
            float sy = (1.0F - view.y / view.w) / 2.0F * screenH;
            // Some slack past the screen edges, since the bubble is bigger than its anchor point.
            if (sx < -40 || sx > screenW + 40 || sy < 0 || sy > screenH + 40) {
                continue;
            }
            double distanceBlocks = anchor.distanceTo(camera);
            // Size is 0.75 up to 3 blocks and 0.45 from 16 on. At 9.5 blocks the fraction is (9.5
            // - 3) / 13 = 0.5, so the size is 0.6.
            float size = Mth.lerp((float) Mth.clamp((distanceBlocks - NEAR) / (FAR - NEAR), 0.0, 1.0), SIZE, FAR_SIZE);
            projected.add(new Spot(sx, sy, size, items, blocks));
            distances.add(distanceBlocks);
        }
        // Farthest first, so nearer bubbles draw on top.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < projected.size(); i++) {
            order.add(i);
        }
        // distances runs parallel to projected, so indices are sorted instead of the spots
        // themselves.
        order.sort(java.util.Comparator.comparingDouble((Integer index) -> distances.get(index)).reversed());
        List<Spot> sorted = new ArrayList<>();
        for (int index : order) {
            sorted.add(projected.get(index));
        }
        spots = sorted;
        bubbled = clickable;
    }

    /**
     * Where a bubble's tail points: just above the store (centered on both halves of a double chest), or, when the
     * block above is solid, beside the store on the camera's side.
     */
    private static Vec3 tip(Minecraft minecraft, BlockPos origin, Vec3 camera) {
        net.minecraft.world.level.block.state.BlockState chestState = minecraft.level.getBlockState(origin);
        double tipX = origin.getX() + 0.5;
        double tipZ = origin.getZ() + 0.5;
        boolean covered = solid(minecraft, origin.above());
        if (chestState.getBlock() instanceof net.minecraft.world.level.block.ChestBlock
                && chestState.getValue(net.minecraft.world.level.block.ChestBlock.TYPE)
                != net.minecraft.world.level.block.state.properties.ChestType.SINGLE) {
            BlockPos neighbor = origin.relative(
                    net.minecraft.world.level.block.ChestBlock.getConnectedDirection(chestState));
            // Midpoint of the pair. For example, x 10 and 11 give 10.5 + 0.5 = 11.0, the seam
            // between the halves.
            tipX = (origin.getX() + neighbor.getX()) / 2.0 + 0.5;
            tipZ = (origin.getZ() + neighbor.getZ()) / 2.0 + 0.5;
            // The bubble moves aside only when both halves are covered; otherwise it stays above.
            covered = covered && solid(minecraft, neighbor.above());
        }
        if (!covered) {
            return new Vec3(tipX, origin.getY() + 1.04, tipZ);
        }
        // Off whichever side faces the camera.
        Direction side = Direction.getApproximateNearest(camera.x - tipX, 0.0, camera.z - tipZ);
        // For a single block, 0.7 from the center is 0.2 past the face, at about mid-height.
        return new Vec3(tipX + side.getStepX() * 0.7, origin.getY() + 0.45, tipZ + side.getStepZ() * 0.7);
    }

    private static boolean solid(Minecraft minecraft, BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState state = minecraft.level.getBlockState(pos);
        // A block counts as covering only if it renders solid and its shape is a full cube.
        return state.isSolidRender() && Block.isShapeFullBlock(state.getShape(minecraft.level, pos));
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        if (spots.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        double guiScale = minecraft.getWindow().getGuiScale();
        // The aimed block decides which bubble shows the take hint.
        BlockPos aiming = minecraft.hitResult instanceof net.minecraft.world.phys.BlockHitResult aim
                && aim.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK ? aim.getBlockPos() : null;
        for (Spot spot : spots) {
            graphics.pose().pushMatrix();
            // Snaps to whole physical pixels. For example, at guiScale 2, x 100.3 becomes 201 / 2
            // = 100.5.
            graphics.pose().translate(
                    (float) (Math.round(spot.x() * guiScale) / guiScale),
                    (float) (Math.round(spot.y() * guiScale) / guiScale));
            graphics.pose().scale(spot.size(), spot.size());
            int top = bubble(graphics, minecraft, spot.items());
            if (aiming != null && spot.blocks().contains(aiming)) {
                // Placed 11 px above the window: the font's 9 px line plus a small gap.
                graphics.centeredText(minecraft.font,
                        Component.translatable("hud.allayfolks.builder_store.take",
                                minecraft.options.keyShift.getTranslatedKeyMessage(),
                                minecraft.options.keyUse.getTranslatedKeyMessage()),
                        0, top - 11, 0xFFFFFFFF);
            }
            graphics.pose().popMatrix();
        }
    }

    /** Draws one bubble with its tail ending at the current origin and returns the bubble's top edge, so callers can
     *  place text above it. */
    private static int bubble(GuiGraphicsExtractor graphics, Minecraft minecraft, List<ItemStack> items) {
        int shown = Math.min(items.size(), MAX_ITEMS);
        // For example, 7 items show 5 icons and "+2".
        String overflow = items.size() > MAX_ITEMS ? "+" + (items.size() - MAX_ITEMS) : "";
        int window = 29;
        // Items start 29 px in: PAD 5, face 16, gap 4, divider gap 4. Each icon takes 17 px, and
        // the last gap is dropped. For example, 3 items end at 29 + 51 - 1 = 79, and totalW adds
        // PAD for 84.
        int iconsEnd = window + shown * 17 - 1;
        int windowW = iconsEnd + (overflow.isEmpty() ? 0 : minecraft.font.width(overflow) + 3);
        int windowH = 26;
        int totalW = windowW + PAD;
        int bubbleLeft = -totalW / 2;
        // The window ends at -3. The tail rows then cover y -4 to -1, sharing the window's last
        // row, so the tail tip ends one pixel above the origin.
        int bubbleTop = -TAIL - windowH + 1;

        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(skin, "window"),
                bubbleLeft, bubbleTop, totalW, windowH);
        // Tail under the window, narrowing row by row.
        for (int row = 0; row < TAIL; row++) {
            // Row 0 spans x -3 to 4 (7 px), and row 3 spans x 0 to 1 (1 px), so the tail narrows
            // toward the anchor.
            int leftEdge = -(TAIL - 1 - row);
            int rightEdge = TAIL - row;
            graphics.fill(leftEdge, bubbleTop + windowH - 1 + row, rightEdge, bubbleTop + windowH + row, TAIL_EDGE);
        }

        // The allay's face first, then the needed items.
        int cursorX = bubbleLeft + PAD;
        int cursorY = bubbleTop + PAD;
        // Draws the 16×16 region at (5, 5) of a 26×26 face texture.
        graphics.blit(RenderPipelines.GUI_TEXTURED, face(minecraft), cursorX, cursorY, 5.0F, 5.0F, 16, 16, 16, 16, 26, 26);
        cursorX += 16 + 4;
        // A divider between the face and the items.
        graphics.fill(cursorX, cursorY + 1, cursorX + 1, cursorY + 15, 0x608A7A63);
        cursorX += 4;
        for (int i = 0; i < shown; i++) {
            graphics.fakeItem(items.get(i), cursorX + i * 17, cursorY);
        }
        if (!overflow.isEmpty()) {
            // Count of the items that didn't fit.
            graphics.text(minecraft.font, overflow, cursorX + shown * 17 + 2, cursorY + 4,
                    ARGB.opaque(AllayGui.TEXT), false);
        }
        return bubbleTop;
    }

    private static Identifier face(Minecraft minecraft) {
        Identifier face = AllayFolks.id("textures/gui/allay_face/" + skin + ".png");
        // Falls back to the basic face when the skin has no face texture. The lookup runs on every
        // bubble draw.
        return minecraft.getResourceManager().getResource(face).isPresent()
                ? face : AllayFolks.id("textures/gui/allay_face/basic.png");
    }
}
