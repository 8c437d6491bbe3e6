package com.renronix.allayfolks.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renronix.allayfolks.entity.variant.BeeAllay;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * Draws each Bee Allay's honey puddle as boxes over the ground columns around it, using the honey
 * block's own textures. The puddle rises and spreads at first, then thins as it dries.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class HoneyPuddleRenderer {
    private static final Identifier SHELL = Identifier.withDefaultNamespace("textures/block/honey_block_bottom.png");
    private static final Identifier TOP = Identifier.withDefaultNamespace("textures/block/honey_block_top.png");
    private static final Identifier SIDE = Identifier.withDefaultNamespace("textures/block/honey_block_side.png");

    /**
     * Heights in sixteenths of a block: SLAB 0.5, SPLASH 0.1875, DRIED 0.0625.
     */
    private static final float PX = 1f / 16f;
    private static final float SLAB = 8 * PX;
    private static final float SPLASH = 3 * PX;
    private static final float DRIED = 1 * PX;
    // small offset above the ground so the bottom never clips into it
    private static final float LIFT = 0.002f;
    // inset of the outer shell on edges not joined to a neighbouring column
    private static final float INSET = 0.002f;

    // stop drawing puddles this far from the player to bound the ground sampling
    private static final double RANGE = 64;
    // ticks over which the puddle rises and spreads
    private static final int SPREAD_TICKS = 6;
    // last ticks over which the puddle thins and fades
    private static final int DRY_TICKS = 40;

    private HoneyPuddleRenderer() {
    }

    @SubscribeEvent
    static void onSubmit(SubmitCustomGeometryEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.player == null) return;
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        SubmitNodeCollector nodes = event.getSubmitNodeCollector();
        float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);

        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof BeeAllay bee)) continue;
            Vec3 puddle = bee.getHoneyPuddle();
            if (puddle == null) continue;
            if (minecraft.player.distanceToSqr(puddle) > RANGE * RANGE) continue;
            // Ticks left, made smooth by the partial tick and clamped at 0.
            float left = Math.max(0, bee.getHoneyTicksLeft() - partial);

            // rises and spreads outward during the first ticks of its 300-tick life, then stays
            // full until the last ticks, where it thins and fades as it dries
            float rise = Math.min(1f, (300f - left) / SPREAD_TICKS);
            // This stays at 1 until fewer than DRY_TICKS remain. For example, 20 ticks left gives
            // 0.5. The same value is passed as alpha, so the puddle fades as it thins.
            float dry = Math.min(1f, left / DRY_TICKS);
            // Once fully risen, height is SLAB. At 20 ticks left it is lerp(0.5, 0.0625, 0.5) =
            // 0.28125.
            float height = Mth.lerp(dry, DRIED, Mth.lerp(rise, SPLASH, SLAB));
            // Spread goes from 0.4 to 1.0, so the sampled radius grows from 1.0 to 2.5 blocks.
            float spread = 0.4f + 0.6f * rise;
            Map<Long, Double> tops = floors(level, puddle, 2.5 * spread);

            pose.pushPose();
            // Geometry is built in world coordinates, so move the origin to the camera first.
            pose.translate(-camera.x, -camera.y, -camera.z);
            // translucent, like the real block: the ground shows through
            nodes.submitCustomGeometry(pose, RenderTypes.entityTranslucent(SHELL),
                    (p, b) -> draw(level, p, b, tops, height, dry, 0));
            nodes.submitCustomGeometry(pose, RenderTypes.entityTranslucent(TOP),
                    (p, b) -> draw(level, p, b, tops, height, dry, 1));
            nodes.submitCustomGeometry(pose, RenderTypes.entityTranslucent(SIDE),
                    (p, b) -> draw(level, p, b, tops, height, dry, 2));
            pose.popPose();
        }
    }

    /** Floor heights of the ground columns within the radius around the puddle, keyed by column. */
    private static Map<Long, Double> floors(ClientLevel level, Vec3 puddle, double radius) {
        // Only columns whose centre lies inside the radius are kept, and columns with no usable
        // ground (NaN) are left out.
        Map<Long, Double> tops = new HashMap<>();
        int x0 = Mth.floor(puddle.x - radius), x1 = Mth.floor(puddle.x + radius);
        int z0 = Mth.floor(puddle.z - radius), z1 = Mth.floor(puddle.z + radius);
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                double dx = x + 0.5 - puddle.x, dz = z + 0.5 - puddle.z;
                if (dx * dx + dz * dz > radius * radius) continue;
                double top = groundTop(level, x, z, puddle.y);
                if (!Double.isNaN(top)) tops.put(key(x, z), top);
            }
        }
        return tops;
    }

    /** Passes: 0 outer shell, 1 inner top, 2 inner walls; the inner passes are skipped while the puddle is thin. */
    private static void draw(ClientLevel level, PoseStack.Pose pose, VertexConsumer buffer,
                             Map<Long, Double> tops, float height, float alpha, int pass) {
        // 0.15625 is 2.5 pixels. The inner box sits 1 pixel lower, so below this it would be at
        // most 1.5 pixels tall; only the shell is drawn then.
        if (pass > 0 && height <= 0.15625f) return;
        for (Map.Entry<Long, Double> column : tops.entrySet()) {
            // Unpacks key(): x from the high 32 bits; intValue() returns z with its sign intact.
            int x = (int) (column.getKey() >> 32);
            int z = column.getKey().intValue();
            double floor = column.getValue();
            // A neighbour counts as joined only when its floor is at the same height. Joined edges
            // get no inset and no wall, so adjacent columns read as one surface.
            boolean n = joined(tops, x, z - 1, floor), s = joined(tops, x, z + 1, floor);
            boolean w = joined(tops, x - 1, z, floor), e = joined(tops, x + 1, z, floor);
            // Light is sampled just above the floor, in the block the puddle occupies.
            int lightCoords = LightCoordsUtil.getLightCoords(level, BlockPos.containing(x + 0.5, floor + 0.01, z + 0.5));
            float y = (float) floor + LIFT;
            if (pass == 0) {
                new Box(x + (w ? 0 : INSET), y, z + (n ? 0 : INSET),
                        x + 1 - (e ? 0 : INSET), y + height, z + 1 - (s ? 0 : INSET), x, y, z)
                        .faces(buffer, pose, true, true, !n, !s, !w, !e, alpha, lightCoords);
            } else {
                // The inner box is inset by one pixel on open edges and its top is one pixel below
                // the shell. Pass 1 draws only its top, and pass 2 only its walls.
                new Box(x + (w ? 0 : DRIED), y, z + (n ? 0 : DRIED),
                        x + 1 - (e ? 0 : DRIED), y + height - DRIED, z + 1 - (s ? 0 : DRIED), x, y, z)
                        .faces(buffer, pose, pass == 1, pass == 2, !n, !s, !w, !e, alpha, lightCoords);
            }
        }
    }

    private static long key(int x, int z) {
        // Masking z stops a negative z from sign-extending over the x bits. For example, x=1, z=-1
        // gives 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    private static boolean joined(Map<Long, Double> tops, int x, int z, double floor) {
        Double other = tops.get(key(x, z));
        // The 0.01 tolerance absorbs float noise between floors of equal height.
        return other != null && Math.abs(other - floor) < 0.01;
    }

    /**
     * An axis-aligned box whose UVs follow the block-local coordinates, so the honey textures tile
     * across neighbouring columns.
     */
    private record Box(float x0, float y0, float z0, float x1, float y1, float z1, int bx, float by, int bz) {
        void faces(VertexConsumer buffer, PoseStack.Pose pose, boolean top, boolean sides,
                           boolean n, boolean s, boolean w, boolean e, float alpha, int lightCoords) {
            // U comes from block-local x and z, so the texture continues seamlessly across
            // columns.
            float ux0 = x0 - bx, ux1 = x1 - bx, uz0 = z0 - bz, uz1 = z1 - bz;
            // V is flipped so the texture's top row meets the box top. A box of height h spans v
            // from 1-h to 1.
            float v0 = 1 - (y1 - by), v1 = 1 - (y0 - by);
            if (top) {
                quad(buffer, pose, alpha, lightCoords, 0, 1, 0, x0, y1, z0, ux0, uz0, x0, y1, z1, ux0, uz1,
                        x1, y1, z1, ux1, uz1, x1, y1, z0, ux1, uz0);
            }
            if (!sides) return;
            // North and east faces use 1-u, so the texture is not mirrored when seen from outside.
            if (n) quad(buffer, pose, alpha, lightCoords, 0, 0, -1, x1, y1, z0, 1 - ux1, v0, x1, y0, z0, 1 - ux1, v1, x0, y0, z0, 1 - ux0, v1, x0, y1, z0, 1 - ux0, v0);
            if (s) quad(buffer, pose, alpha, lightCoords, 0, 0, 1, x0, y1, z1, ux0, v0, x0, y0, z1, ux0, v1, x1, y0, z1, ux1, v1, x1, y1, z1, ux1, v0);
            if (w) quad(buffer, pose, alpha, lightCoords, -1, 0, 0, x0, y1, z0, uz0, v0, x0, y0, z0, uz0, v1, x0, y0, z1, uz1, v1, x0, y1, z1, uz1, v0);
            if (e) quad(buffer, pose, alpha, lightCoords, 1, 0, 0, x1, y1, z1, 1 - uz1, v0, x1, y0, z1, 1 - uz1, v1, x1, y0, z0, 1 - uz0, v1, x1, y1, z0, 1 - uz0, v0);
        }
    }

    /** Four vertices given as x, y, z, u, v, tinted white with the given alpha. */
    private static void quad(VertexConsumer buffer, PoseStack.Pose pose, float alpha, int lightCoords,
                             float nx, float ny, float nz, float... c) {
        // c must hold at least 20 values: four vertices of x, y, z, u, v each.
        for (int i = 0; i < 20; i += 5) {
            buffer.addVertex(pose, c[i], c[i + 1], c[i + 2])
                    .setColor(1f, 1f, 1f, alpha)
                    .setUv(c[i + 3], c[i + 4])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(lightCoords)
                    .setNormal(pose, nx, ny, nz);
        }
    }

    /**
     * Top of the highest collision shape in the column within a block of {@code y}. NaN when there
     * is none, when it lies too far from {@code y}, or when the space above it is blocked.
     */
    private static double groundTop(ClientLevel level, int x, int z, double y) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Scan three blocks from one above y down to one below. The first non-empty collision
        // shape wins.
        for (int by = Mth.floor(y + 1); by >= Mth.floor(y - 1); by--) {
            pos.set(x, by, z);
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            if (shape.isEmpty()) continue;
            double top = by + shape.max(Direction.Axis.Y);
            // The surface must lie within 1.05 of y, otherwise the column is rejected rather than
            // searched lower.
            if (top > y + 1.05 || top < y - 1.05) return Double.NaN;
            BlockPos above = BlockPos.containing(x + 0.5, top + 0.01, z + 0.5);
            // If top + 0.01 falls inside the same block, as with a partial shape, there is nothing
            // above to check. Otherwise the block above must have no collision, or the column is
            // covered.
            if (above.getY() != by && !level.getBlockState(above).getCollisionShape(level, above).isEmpty()) {
                return Double.NaN;
            }
            return top;
        }
        return Double.NaN;
    }

}
