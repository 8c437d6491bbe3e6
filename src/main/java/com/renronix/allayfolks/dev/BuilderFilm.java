package com.renronix.allayfolks.dev;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.AllayTime;
import com.renronix.allayfolks.build.Blueprint;
import com.renronix.allayfolks.build.BlueprintUploads;
import com.renronix.allayfolks.build.Blueprints;
import com.renronix.allayfolks.build.BuilderPayloads;
import com.renronix.allayfolks.build.Placement;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.BuilderJob;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

/**
 * Films a builder allay putting up a cottage, for the {@code builderfilm}
 * page: stocks its chests with everything the build needs, places the
 * blueprint and takes shots from above until it's built or time runs out.
 */
final class BuilderFilm {

    /** The blueprint filmed unless a sidecar file names another. */
    private static final String COTTAGE = "t:allayfolks:bellflower_cherry";
    /** A shot every 15 s. */
    private static final int SHOT_EVERY = 300;
    /** Where the tester is flown to before the yard is built. */
    private static final int SPOT_X = 2700, SPOT_Z = -150;
    /** 2 h of ticks at most. */
    private static final int MOST_TICKS = 144_000;

    @Nullable private static ServerPlayer player;
    @Nullable private static AbstractModAllay allay;
    private static int ticks, shot;

    private BuilderFilm() {}

    static void start(ServerLevel level, ServerPlayer tester) {
        // The film ends at once, before the tester is moved, when no blueprint can be loaded.
        ScreenPreview.probing = true;
        // server/allayfolks_film_blueprint.txt can name another blueprint,
        // "w:name" for an uploaded one.
        String key = COTTAGE;
        var sidecar = level.getServer().getServerDirectory().resolve("allayfolks_film_blueprint.txt");
        try {
            if (java.nio.file.Files.isRegularFile(sidecar)) {
                key = java.nio.file.Files.readString(sidecar).trim();
            }
        } catch (java.io.IOException e) {
            AllayFolks.LOGGER.info("allayfolks probe: builder film - can't read {}: {}", sidecar, e.getMessage());
        }
        Blueprint cottage;
        try {
            cottage = key.startsWith("w:")
                    ? BlueprintUploads.read(level.getServer(), key.substring("w:".length()))
                    : Blueprints.fromTemplate(level, key.startsWith("t:")
                            ? Identifier.parse(key.substring("t:".length()))
                            : Identifier.fromNamespaceAndPath("allayfolks", "bellflower_cherry"));
        } catch (java.io.IOException e) {
            AllayFolks.LOGGER.info("allayfolks probe: builder film - {} unreadable: {}", key, e.getMessage());
            cottage = null;
        }
        if (cottage == null) {
            AllayFolks.LOGGER.info("allayfolks probe: builder film - no cottage blueprint");
            SkillTour.SHOT.set("quit");
            return;
        }
        // Yard half-width: at least 14, and wide enough for the footprint.
        int half = Math.max(14, Math.max(cottage.size().getX() / 2 + 3, 2 + cottage.size().getZ() + 3));

        // Fly to the filming spot first; the yard is built around the tester.
        tester.teleportTo(level, SPOT_X + 0.5, 202, SPOT_Z + 0.5, Set.of(),
                tester.getYRot(), tester.getXRot(), true);

        AbstractModAllay builder = JobPlayground.buildBuilder(tester, half);
        if (builder == null) { AllayFolks.LOGGER.info("allayfolks probe: builder film - no builder"); SkillTour.SHOT.set("quit"); return; }
        builder.addTag("allayfolks_preview");

        // The yard floor is fixed at height 200, two below where the tester was put.
        BlockPos centre = new BlockPos(tester.getBlockX(), 200, tester.getBlockZ());
        var job = builder.getJob(BuilderJob.class);
        job.pick(level, key);
        // Tools for clearing the plot.
        builder.getBackpack().setItem(0, new ItemStack(Items.DIAMOND_SHOVEL));
        builder.getBackpack().setItem(1, new ItemStack(Items.IRON_PICKAXE));
        builder.getBackpack().setItem(2, new ItemStack(Items.IRON_AXE));
        // Everything the build needs, split into stacks no bigger than the
        // item allows.
        var stock = new java.util.ArrayList<ItemStack>();
        for (var need : job.needs(level)) {
            // Splits each need into full stacks and a remainder: 150 of a 64-stack item gives 64,
            // 64 and 22. The floor of 1 keeps left falling, so the loop always ends.
            for (int left = need.need(), stacked = Math.max(1, need.item().getDefaultMaxStackSize());
                    left > 0; left -= stacked) stock.add(new ItemStack(need.item(), Math.min(stacked, left)));
        }
        int next = 0;
        BlockPos workChest = centre.offset(3, 1, -3);
        // allayfolks_film_far.txt moves the work chest to a corner of the
        // yard, up on a pillar, with two walls across the yard between it
        // and the plot.
        far = java.nio.file.Files.isRegularFile(level.getServer().getServerDirectory()
                .resolve("allayfolks_film_far.txt"));
        if (far) {
            level.removeBlock(workChest, false);
            int wall = half - 2;
            // Two three-high columns under both halves of the double chest, which sits at height 4
            // at x and x - 1.
            for (int ay = 1; ay <= 3; ay++) {
                level.setBlockAndUpdate(centre.offset(wall, ay, -wall), Blocks.STONE_BRICKS.defaultBlockState());
                level.setBlockAndUpdate(centre.offset(wall - 1, ay, -wall), Blocks.STONE_BRICKS.defaultBlockState());
            }
            workChest = centre.offset(wall, 4, -wall);  // corner of the yard, on the pillar
            // A double chest facing south, stocked through its combined
            // container.
            var away = net.minecraft.core.Direction.SOUTH;
            var chestBlock = Blocks.CHEST.defaultBlockState().setValue(net.minecraft.world.level.block.ChestBlock.FACING, away);
            level.setBlock(workChest, chestBlock.setValue(net.minecraft.world.level.block.ChestBlock.TYPE,
                    net.minecraft.world.level.block.state.properties.ChestType.LEFT), Block.UPDATE_ALL);
            level.setBlock(workChest.west(), chestBlock.setValue(net.minecraft.world.level.block.ChestBlock.TYPE,
                    net.minecraft.world.level.block.state.properties.ChestType.RIGHT), Block.UPDATE_ALL);
            // The builder only gets the left half's position.
            builder.setWorkChest(workChest);
            // Both halves are placed before this, so the container found spans both. Without that
            // it would be a single chest.
            var whole = net.minecraft.world.level.block.ChestBlock.getContainer(
                    (net.minecraft.world.level.block.ChestBlock) Blocks.CHEST,
                    level.getBlockState(workChest), level, workChest, true);
            if (whole != null) {
                whole.clearContent();
                for (int slot = 0; slot < whole.getContainerSize() && next < stock.size(); slot++) {
                    whole.setItem(slot, stock.get(next++));
                }
            }
            // Two walls across the yard, at z -5 and -8, 12 high, each with
            // a gap at the opposite end.
            for (int row = 0; row < 2; row++) {
                // With the work chest at z -(half - 2), for example -12, and the plot from z +2,
                // both walls lie between them. Gaps at the west end of one wall and the east end
                // of the other make a zigzag path.
                int wz = row == 0 ? -5 : -8;
                for (int wx = -half + 1; wx <= half - 1; wx++) {
                    boolean gap = row == 0 ? wx <= -half + 2 : wx >= half - 2;
                    for (int wy = 1; wy <= 12 && !gap; wy++) {
                        level.setBlockAndUpdate(centre.offset(wx, wy, wz), Blocks.STONE_BRICKS.defaultBlockState());
                    }
                }
            }
        }
        // At most the work chest and 11 barrels. Stacks left over are not stocked, and the log
        // shows the stocked count next to the total.
        for (int b = 0; next < stock.size() && b < 12; b++) {
            // Far barrels sit two apart, starting at x - 2, just west of the double chest's right
            // half at x - 1.
            var at = b == 0 ? workChest : workChest.offset(far ? -2 * b : b, 0, 0);  // far: barrels run west, past the double chest
            // Barrels replace whatever stands on that spot.
            if (b > 0) level.setBlockAndUpdate(at, Blocks.BARREL.defaultBlockState());
            if (!(level.getBlockEntity(at) instanceof net.minecraft.world.Container box)) continue;
            box.clearContent();
            for (int slot = 0; slot < box.getContainerSize() && next < stock.size(); slot++) box.setItem(slot, stock.get(next++));
        }

        // Centred on the plot east-west, two blocks south of its centre.
        BlockPos origin = centre.offset(-cottage.size().getX() / 2, 0, 2);
        var place = job.place(level, new Placement(origin, Rotation.NONE, Mirror.NONE, level.dimension()));

        // The tester flies, unharmed, to watch.
        tester.setGameMode(GameType.SURVIVAL);
        tester.getAbilities().mayfly = true;
        tester.getAbilities().flying = true;
        tester.getAbilities().invulnerable = true;
        tester.onUpdateAbilities();
        // Look at the middle of the build from above, to the south-east.
        Vec3 middle = net.minecraft.world.phys.Vec3.atCenterOf(origin)
                .add(cottage.size().getX() / 2.0, cottage.size().getY() / 3.0, cottage.size().getZ() / 2.0);
        // From the middle: 0.6 of the width east, 0.4 of the height up and 0.95 of the depth
        // south.
        Vec3 eye = middle.add(cottage.size().getX() * 0.6, cottage.size().getY() * 0.4, cottage.size().getZ() * 0.95);
        Vec3 toward = middle.subtract(eye);
        // Minecraft yaw is 0 towards +z, hence the -90 after atan2(z, x). Pitch is negative
        // looking up. The eye height is taken off so the
        // eyes sit at the eye point.
        tester.connection.teleport(eye.x, eye.y - tester.getEyeHeight(), eye.z,
                (float) (Mth.atan2(toward.z, toward.x) * Mth.RAD_TO_DEG) - 90,
                (float) -(Mth.atan2(toward.y, toward.horizontalDistance()) * Mth.RAD_TO_DEG));

        // Sprint so the build doesn't take real time.
        level.getServer().tickRateManager().requestGameToSprint(MOST_TICKS + 200);

        player = tester;
        allay = builder;
        // Resets the counters for each start.
        ticks = shot = 0;
        builtAt = -1;
        AllayFolks.LOGGER.info("allayfolks probe: builder film - {} {} at {}, place {}, {} stacks stocked of {}, yard half {}, can't build {}, far {}, work chest {}, home {}",
                key, cottage.size(), origin, place, next, stock.size(), half, job.bill(level) == null ? "?" : job.bill(level).cantBuild(), far, workChest, builder.getHomePos());
    }

    /**
     * -1 until built. Ticks start at 1, so any recorded tick is above 0.
     */
    private static int builtAt = -1;
    // Whether start() set up the far-off work chest.
    private static boolean far;

    /** Each server tick: keeps it daytime, logs progress, takes the shots and
     *  ends the film once built, out of time or the allay is gone. */
    static void tick() {
        if (!"builderfilm".equals(ScreenPreview.page()) || player == null || allay == null) return;
        int t = ++ticks;
        var level = player.level();
        // Once the day passes 10000 of its 24000 ticks, it jumps back to 1000, so every shot is in
        // daylight.
        if (AllayTime.dayTime(level) % 24000L > 10000L) AllayTime.setDayTime(level, 1000L);
        var job = allay.getJob(BuilderJob.class);
        var state = job == null ? null : BuilderPayloads.state(level, job);
        // Records only the first tick the build reads as built.
        if (state != null && state.built() && builtAt < 0) {
            builtAt = t;
            AllayFolks.LOGGER.info("allayfolks probe: builder film - BUILT after {} s", t / 20);
        }
        // A shot every 15 s, and two more one and three seconds after the
        // build is done.
        boolean shoot = t % SHOT_EVERY == 0
                || (builtAt > 0 && (t - builtAt == 20 || t - builtAt == 20 + 40));
        if (shoot) SkillTour.SHOT.set(String.format("buildfilm_%03d", shot++));
        if (shoot || t % 100 == 0) {
            AllayFolks.LOGGER.info("allayfolks probe: builder film t {} s - {}", t / 20, state == null ? "no job"
                    : state.done() + " / " + state.total() + (state.built() ? " built" : "")
                    + (state.waitingCount() > 0 ? ", waits for " + state.waitingCount() + " " + state.waitingItem() : "")
                    + (state.inTheWay() > 0 ? ", " + state.inTheWay() + " in the way" : "")
                    + ", allay at " + allay.blockPosition() + ", job " + allay.getChosenJob()
                    + ", hand " + allay.getMainHandItem()
                    + ", status " + com.renronix.allayfolks.entity.AllayStatus.of(allay.statusFacts(job))
                    + ", time " + AllayTime.dayTime(level) % 24000L
                    + ", out of reach " + job.unreachedForTests + ", from afar " + job.fromAfarForTests
                    + ", safety nets " + job.safetyNetsForTests
                    + " | " + job.describeForTests());
        }
        // 80 ticks after the build, so after the last extra shot at +60.
        if ((builtAt > 0 && t - builtAt > 4 * 20)   // four seconds after it's built
                || t > MOST_TICKS || !allay.isAlive()) {
            AllayFolks.LOGGER.info("allayfolks probe: builder film done ({})", builtAt > 0 ? "built"
                    : allay.isAlive() ? "time's up" : "allay gone");
            player.level().getServer().tickRateManager().stopSprinting();
            SkillTour.SHOT.set("quit");
            // With player cleared, tick() returns at its first check from now on.
            player = null;
        }
    }
}
