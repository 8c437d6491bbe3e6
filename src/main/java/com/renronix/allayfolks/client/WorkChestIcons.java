package com.renronix.allayfolks.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Floats an icon over each chest allays work from, one per job that uses it, spinning and bobbing. The jobs come
 * from the allays nearby and from the work chests their homes report for residents.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class WorkChestIcons {

    /** Scale of each icon. */
    private static final float SIZE = 0.3f;
    /** Height of the icons above the chest's floor. */
    private static final double HEIGHT = 1.2;
    /** How far the icons bob up and down. */
    private static final double BOB = 0.04;
    /** Apart by this much, along the top of the chest. */
    private static final double SPACING = 0.3;
    /** How near the player must be to a chest to see its icons. */
    private static final double RANGE = 48;

    private WorkChestIcons() {}

    /** One position for a whole double chest: the lower of its two halves by x, then z. */
    private static net.minecraft.core.BlockPos wholeChest(net.minecraft.client.multiplayer.ClientLevel level,
            net.minecraft.core.BlockPos pos) {
        net.minecraft.core.BlockPos other = otherHalf(level, pos);
        // Both halves pick the smaller position by x, then z, so a double chest gets one key.
        // Example: (10,64,5) and (11,64,5) give (10,64,5).
        return other != null && compare(pos, other) > 0 ? other : pos;
    }

    private static boolean isChest(net.minecraft.client.multiplayer.ClientLevel level,
            net.minecraft.core.BlockPos pos) {
        // Counts any non-air block with a block entity, not just chests. Positions with no such
        // block are dropped.
        return com.renronix.allayfolks.entity.job.AllayJob.isStorage(level, pos)
                || (level.getBlockState(pos).hasBlockEntity() && !level.getBlockState(pos).isAir());
    }

    private static net.minecraft.world.phys.Vec3 centreOf(net.minecraft.client.multiplayer.ClientLevel level,
            net.minecraft.core.BlockPos pos) {
        net.minecraft.world.phys.Vec3 centre = net.minecraft.world.phys.Vec3.atBottomCenterOf(pos);
        net.minecraft.core.BlockPos other = otherHalf(level, pos);
        // For a double chest, the midpoint of both halves' bottom centres. Example: (10,64,5) and
        // (11,64,5) give x 11.0, z 5.5.
        return other == null ? centre
                : centre.add(net.minecraft.world.phys.Vec3.atBottomCenterOf(other)).scale(0.5);
    }

    private static @javax.annotation.Nullable net.minecraft.core.BlockPos otherHalf(
            net.minecraft.client.multiplayer.ClientLevel level, net.minecraft.core.BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        // Only a ChestBlock whose TYPE is not SINGLE has another half.
        if (state.getBlock() instanceof net.minecraft.world.level.block.ChestBlock
                && state.getValue(net.minecraft.world.level.block.ChestBlock.TYPE)
                    != net.minecraft.world.level.block.state.properties.ChestType.SINGLE) {
            return pos.relative(net.minecraft.world.level.block.ChestBlock.getConnectedDirection(state));
        }
        return null;
    }

    /** The stone version of a tool — "stone" plus its path from the first underscore on — looked up in the tool's
     *  namespace, then in minecraft's; the tool itself if there is none. */
    private static net.minecraft.world.item.ItemStack iconFor(net.minecraft.world.item.ItemStack tool) {
        net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.ITEM
                .getKey(tool.getItem());
        // The split > 0 test means a path with no underscore, or one starting with one, keeps the
        // tool as it is. Example: x:copper_axe tries x:stone_axe, then minecraft:stone_axe.
        int split = id.getPath().indexOf('_');
        if (split > 0) {
            String stonePath = "stone" + id.getPath().substring(split);
            for (String namespace : new String[] { id.getNamespace(), "minecraft" }) {
                net.minecraft.world.item.Item stone = net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(
                        net.minecraft.resources.Identifier.fromNamespaceAndPath(namespace, stonePath));
                // An unknown id looks up as AIR here, which is why AIR means "no such item".
                if (stone != net.minecraft.world.item.Items.AIR) {
                    return new net.minecraft.world.item.ItemStack(stone);
                }
            }
        }
        // A fresh stack of the item, so the tool's count and components are not shown.
        return new net.minecraft.world.item.ItemStack(tool.getItem());
    }

    private static int compare(net.minecraft.core.BlockPos a, net.minecraft.core.BlockPos b) {
        return a.getX() != b.getX() ? Integer.compare(a.getX(), b.getX()) : Integer.compare(a.getZ(), b.getZ());
    }

    @SubscribeEvent
    static void onSubmit(net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        net.minecraft.client.multiplayer.ClientLevel level = minecraft.level;
        if (level == null || minecraft.player == null) {
            return;
        }

        // chest -> {job id -> its tool}. Ordered by job, so the icons keep their places from frame to frame.
        java.util.Map<net.minecraft.core.BlockPos, java.util.Map<String, net.minecraft.world.item.ItemStack>> jobs =
                new java.util.HashMap<>();

        // The allays in view, by the job they show and the chest they work from.
        for (net.minecraft.world.entity.Entity entity : level.entitiesForRendering()) {
            // The range is measured to the work chest, not to the allay.
            if (entity instanceof com.renronix.allayfolks.entity.AbstractModAllay allay
                    && allay.getWorkChest() != null
                    && isChest(level, allay.getWorkChest())
                    && minecraft.player.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(allay.getWorkChest())) <= RANGE * RANGE) {
                net.minecraft.world.item.ItemStack tool = allay.getItemInHand(InteractionHand.MAIN_HAND);
                String job = allay.getShownJob();
                if (com.renronix.allayfolks.entity.job.AllayJob.worksFromChest(job)) {
                    // The held tool if it belongs to the job, else the job's own icon.
                    net.minecraft.world.item.ItemStack shown = job.equals(com.renronix.allayfolks.entity.job.AllayJob.jobIdFor(tool))
                            ? tool : com.renronix.allayfolks.entity.job.AllayJob.iconFor(job);
                    // The first allay seen for a job sets its icon. Homes below only add jobs not
                    // already present.
                    jobs.computeIfAbsent(wholeChest(level, allay.getWorkChest()), pos -> new java.util.TreeMap<>())
                            .putIfAbsent(job, iconFor(shown));
                }
            }
        }

        // The work chests each home reports for its residents, including those out of sight.
        for (com.renronix.allayfolks.block.AllayHomeBlockEntity home
                : com.renronix.allayfolks.block.AllayHomeBlockEntity.CLIENT_HOMES) {
            // Homes stay in CLIENT_HOMES after removal, hence the check.
            if (home.isRemoved() || home.getLevel() != level) {
                continue;                          // removed, or in another level
            }
            for (com.renronix.allayfolks.block.AllayHomeBlockEntity.WorkChestInfo info : home.residentsWorkChests()) {
                String job = com.renronix.allayfolks.entity.job.AllayJob.jobIdFor(info.tool());
                if (com.renronix.allayfolks.entity.job.AllayJob.worksFromChest(job)
                        && isChest(level, info.chest())
                        && minecraft.player.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(info.chest())) <= RANGE * RANGE) {
                    jobs.computeIfAbsent(wholeChest(level, info.chest()), pos -> new java.util.TreeMap<>())
                            .putIfAbsent(job, iconFor(info.tool()));
                }
            }
        }
        if (jobs.isEmpty()) {
            return;
        }

        com.mojang.blaze3d.vertex.PoseStack poseStack = event.getPoseStack();
        net.minecraft.world.phys.Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        com.renronix.allayfolks.client.renderer.AllayDraw draw =
                new com.renronix.allayfolks.client.renderer.AllayDraw(event.getSubmitNodeCollector());
        // Game time with the partial tick, for a smooth spin and bob.
        double time = level.getGameTime()
                + (double) minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);

        for (java.util.Map.Entry<net.minecraft.core.BlockPos, java.util.Map<String, net.minecraft.world.item.ItemStack>> chest
                : jobs.entrySet()) {
            net.minecraft.core.BlockPos pos = chest.getKey();
            java.util.List<net.minecraft.world.item.ItemStack> stacks =
                    java.util.List.copyOf(chest.getValue().values());
            // Lit by the block above the chest, where the icons float.
            int light = net.minecraft.util.LightCoordsUtil.getLightCoords(level, pos.above());
            // Centred over both halves of a double chest, the icons side by side along x.
            net.minecraft.world.phys.Vec3 centre = centreOf(level, pos);
            for (int i = 0; i < stacks.size(); i++) {
                // The row is centred on the chest. Example: three icons sit at offsets -0.3, 0 and
                // 0.3.
                double x = centre.x + (i - (stacks.size() - 1) / 2.0) * SPACING;
                // Offsetting the phase by i makes icons bob out of step. One bob takes about 78.5
                // ticks.
                double y = pos.getY() + HEIGHT + Math.sin(time * 0.08 + i) * BOB;
                double z = centre.z;
                poseStack.pushPose();
                // Positions are made relative to the camera.
                poseStack.translate(x - camera.x, y - camera.y, z - camera.z);
                // Two degrees per tick, so one full turn every 180 ticks.
                poseStack.rotateDegrees(com.mojang.math.Axis.YP, (float) (time * 2.0 % 360.0));
                poseStack.scale(SIZE, SIZE, SIZE);
                draw.item(stacks.get(i), ItemDisplayContext.FIXED, poseStack, light, null, level, 0);
                poseStack.popPose();
            }
        }
        // Flushed once, after every chest's icons are submitted.
        draw.flush();
    }
}
