package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.build.Blueprint;
import com.renronix.allayfolks.build.BuilderPayloads;
import com.renronix.allayfolks.build.Placement;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.entity.job.BuilderJob;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class BuilderGameTests {

    /** The spot the shed is built at, turned and mirrored as asked. */
    private static Placement shedSpot(GameTestHelper helper, Rotation rotation, Mirror mirror) {
        // The site's origin is given relative to the test structure. It is turned into a world
        // position, so tests running side by side build in their own areas.
        return new Placement(helper.absolutePos(new BlockPos(12, 2, 5)), rotation, mirror,
                helper.getLevel().dimension());
    }

    /**
     * The whole job: it clears cobblestone and dirt out of the way, keeps what it cleared, and builds
     * exactly what the blueprint says from the materials in its chest.
     */
    @GameTest(template = "platform", batch = "builder_build", timeoutTicks = 2400)
    public static void builderClearsAndBuilds(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        // The array has one slot so the chest position can be passed in to shedBuilder and read
        // back inside the lambdas below.
        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, player, chest,
                new ItemStack(Items.OAK_PLANKS, 11), new ItemStack(Items.TORCH),
                new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
        // A wooden pickaxe is put in its backpack so it has a tool to clear the cobblestone with.
        allay.getBackpack().setItem(0, new ItemStack(Items.WOODEN_PICKAXE));

        Placement at = shedSpot(helper, Rotation.CLOCKWISE_90, Mirror.LEFT_RIGHT);
        check(job.place(level, at) == Placement.Check.OK,
                "the shed can't be placed: " + job.place(level, at));

        // Both positions are blueprint-relative and are passed through the placement's rotation
        // and mirror. That keeps the cobblestone and the dirt inside the site however it is
        // turned.
        BlockPos rock = at.world(new BlockPos(1, 1, 2));
        BlockPos soil = at.world(BlockPos.ZERO);
        level.setBlockAndUpdate(rock, Blocks.COBBLESTONE.defaultBlockState());
        level.setBlockAndUpdate(soil, Blocks.DIRT.defaultBlockState());
        // The blueprint is read once, before building starts. The finished site is compared
        // against it.
        Blueprint blueprint = job.blueprint(level);

        helper.succeedWhen(() -> {
            check(job.built(), "not built: " + job.done() + " / " + job.total()
                    + ", waiting for " + job.waitingFor() + ", " + job.inTheWay() + " in the way; "
                    + job.describeForTests() + ", hand " + allay.getMainHandItem()
                    + ", backpack " + allay.getBackpack());
            String wrong = wrongBlock(level, blueprint, at);
            check(wrong == null, "built, but " + wrong);
            check(level.getBlockState(rock).isAir(), "the cobblestone in the way is still there");
            // Eleven planks went in and the floor takes nine, so 11 - 9 = 2 must be left over.
            // They are counted wherever they ended up: in the chest, carried, or in the backpack.
            check(count(level, chest[0], Items.OAK_PLANKS)
                            + job.carriedNow().stream().filter(s -> s.is(Items.OAK_PLANKS)).mapToInt(ItemStack::getCount).sum()
                            + allay.getBackpack().countItem(Items.OAK_PLANKS) == 2,
                    "planks left: " + count(level, chest[0], Items.OAK_PLANKS));
            // One torch and one sand went in, and each is needed once. Neither may be left in the
            // chest.
            check(count(level, chest[0], Items.TORCH) == 0 && count(level, chest[0], Items.SAND) == 0,
                    "the torch or the sand wasn't used");
            // What it cleared is kept, not thrown away.
            check(kept(level, allay, chest[0], Items.COBBLESTONE) && kept(level, allay, chest[0], Items.DIRT),
                    "what it cleared is lost: cobblestone " + kept(level, allay, chest[0], Items.COBBLESTONE)
                            + ", dirt " + kept(level, allay, chest[0], Items.DIRT)
                            + "; " + job.describeForTests() + ", backpack " + allay.getBackpack());
            // Its Blueprint line says Built.
            check(BuilderPayloads.state(level, job).built(), "its Blueprint line doesn't say Built");
            // Twelve blocks of four kinds need no more than two chest trips.
            check(job.chestTripsForTests() <= 2, "it went to its chest "
                    + job.chestTripsForTests() + " times for 12 blocks of 4 kinds");
        });
    }

    /**
     * A pickaxe out of its own backpack leaves it a builder, a save taken while it holds that pickaxe
     * comes back a builder, and a pickaxe put in its hand once it is done leaves it a builder too.
     */
    @GameTest(template = "platform", batch = "builder_tool", timeoutTicks = 2400)
    public static void builderDiggingStaysABuilder(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, player, chest,
                new ItemStack(Items.OAK_PLANKS, 11), new ItemStack(Items.TORCH),
                new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
        allay.getBackpack().setItem(0, new ItemStack(Items.WOODEN_PICKAXE));
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        level.setBlockAndUpdate(at.world(new BlockPos(1, 1, 2)), Blocks.COBBLESTONE.defaultBlockState());
        AllayGameTests.keepAreaRunning(helper);

        // Arrays let the tick lambda swap in the reloaded copy and move between stages. Stage 0
        // waits for the pickaxe in hand, stage 1 follows the reloaded copy, and stage 2 means it
        // is built and holds a handed iron pickaxe.
        AbstractModAllay[] now = {allay};
        int[] stage = {0};
        helper.onEachTick(() -> {
            // The pickaxe in hand shows it drew it from its backpack to clear the cobblestone.
            // That is the moment to check its job and to save it.
            if (stage[0] == 0 && now[0].getMainHandItem().is(Items.WOODEN_PICKAXE)) {
                check("builder".equals(now[0].getChosenJob()),
                        "a pickaxe out of its own backpack made it a " + now[0].getChosenJob());
                // A save taken while it holds the pickaxe must come back a builder.
                CompoundTag saved = EntityNbt.saveWithoutId(now[0]);
                // The live allay is discarded before the copy is loaded. The save keeps its UUID,
                // so two allays must never hold that UUID at once.
                now[0].discard();
                AbstractModAllay back = AllayGameTests.allay(helper);
                EntityNbt.load(back, saved);
                now[0] = back;
                stage[0] = 1;
            } else if (stage[0] == 1 && now[0].tickCount > 5) {
                check("builder".equals(now[0].getChosenJob()),
                        "after a rejoin holding its pickaxe it's a " + now[0].getChosenJob());
                BuilderJob working = now[0].getJob(BuilderJob.class);
                if (working.built()) {
                    // Built: its pickaxe is put away. Hand it a better one.
                    check(!now[0].getMainHandItem().is(Items.WOODEN_PICKAXE), "built, still holding its pickaxe");
                    now[0].setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
                    stage[0] = 2;
                }
            }
        });

        helper.succeedWhen(() -> {
            check(stage[0] == 2, "not built: " + now[0].getJob(BuilderJob.class).describeForTests());
            check("builder".equals(now[0].getChosenJob()),
                    "a pickaxe handed over made it a " + now[0].getChosenJob());
            // The iron pickaxe it was given is in its hand or its backpack.
            check(now[0].getMainHandItem().is(Items.IRON_PICKAXE)
                            || now[0].getBackpack().countItem(Items.IRON_PICKAXE) == 1,
                    "the handed pickaxe was lost: hand " + now[0].getMainHandItem()
                            + ", backpack " + now[0].getBackpack());
        });
    }

    /**
     * Put right under a solid block it is about to place over open air, it gets out of the way so the
     * block goes down within 200 ticks.
     */
    @GameTest(template = "platform", batch = "builder_room", timeoutTicks = 1200)
    public static void builderGetsOutFromUnderItsBlock(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, player, chest,
                new ItemStack(Items.OAK_PLANKS, 11), new ItemStack(Items.TORCH),
                new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        // A hole under the site.
        level.setBlockAndUpdate(at.world(new BlockPos(1, -1, 1)), Blocks.AIR.defaultBlockState());
        AllayGameTests.keepAreaRunning(helper);

        BlockPos[] under = new BlockPos[1];
        long[] since = new long[1];
        helper.onEachTick(() -> {
            // Only the first such block is used. After that the allay is left alone.
            if (under[0] != null) {
                return;
            }
            BlockPos next = job.placingSolidForTests(level);
            // Air below means the block is over open air. Air at the block itself means it isn't
            // placed yet.
            if (next != null && level.getBlockState(next.below()).isAir() && level.getBlockState(next).isAir()) {
                under[0] = next;
                since[0] = helper.getTick();
                // Put it where that block goes, to see whether it gets out.
                allay.snapTo(next.getX() + 0.5, next.getY() - 0.35, next.getZ() + 0.5,
                        allay.getYRot(), allay.getXRot());
                // Its speed is zeroed so it doesn't drift out on its own momentum. Any way out has
                // to come from its own choice to move.
                allay.setDeltaMovement(Vec3.ZERO);
            }
        });

        helper.succeedWhen(() -> {
            check(under[0] != null, "it never came to a solid block over open air: " + job.describeForTests());
            check(!level.getBlockState(under[0]).isAir(), "the block over its head isn't down after "
                    + (helper.getTick() - since[0]) + " ticks: " + job.describeForTests()
                    + ", allay at " + allay.position());
            // The time is counted from the tick it was put under the block.
            check(helper.getTick() - since[0] < 200, "it took "
                    + (helper.getTick() - since[0]) + " ticks to get out from under it");
        });
    }

    /**
     * Shut in by glass round the site, it still builds the shed without breaking any of the glass.
     */
    @GameTest(template = "platform", batch = "builder_shut", timeoutTicks = 2400)
    public static void builderBuildsWhatItCantReachAnyway(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, player, chest,
                new ItemStack(Items.OAK_PLANKS, 11), new ItemStack(Items.TORCH),
                new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        // Glass walls round the site and a glass roof over it.
        List<BlockPos> shell = new ArrayList<>();
        // The site fills 0..2 in x and z with two layers, at y 0 and 1. The walls sit at -1 and 3
        // on x and z, and the roof at y = 2 covers the whole 5 x 5. That makes 16 + 16 + 25 = 57
        // glass blocks.
        for (int x = -1; x <= 3; x++) {
            for (int y = 0; y <= 2; y++) {
                for (int z = -1; z <= 3; z++) {
                    if (x == -1 || x == 3 || z == -1 || z == 3 || y == 2) {
                        BlockPos pos = at.world(new BlockPos(x, y, z));
                        level.setBlockAndUpdate(pos, Blocks.GLASS.defaultBlockState());
                        shell.add(pos);
                    }
                }
            }
        }
        Blueprint blueprint = job.blueprint(level);
        helper.succeedWhen(() -> {
            check(job.built(), "not built: " + job.describeForTests() + ", allay at " + allay.position());
            String wrong = wrongBlock(level, blueprint, at);
            check(wrong == null, "built, but " + wrong);
            check(shell.stream().allMatch(pos -> level.getBlockState(pos).is(Blocks.GLASS)),
                    "the glass round the site was broken");
        });
    }

    /**
     * Out of materials it waits and says what it is waiting for, then builds once they are in its
     * chest, even after a rejoin while waiting; a copy loaded from its save still knows it is built.
     */
    @GameTest(template = "platform", batch = "builder_wait", timeoutTicks = 3000)
    public static void builderWaitsForWhatItMisses(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        BlockPos[] chest = new BlockPos[1];
        // Nine planks cover the floor only. The torch, the sand and the stairs are missing, so it
        // has to stop and wait.
        BuilderJob job = shedBuilder(helper, allay, player, chest, new ItemStack(Items.OAK_PLANKS, 9));
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");

        AbstractModAllay[] now = {allay};
        int[] stage = {0};
        helper.onEachTick(() -> {
            // This runs once. After the reload, stage 1 leaves the rest to succeedWhen.
            if (stage[0] != 0) {
                return;
            }
            BuilderJob working = now[0].getJob(BuilderJob.class);
            // Nine or more placed means the floor is down, and a non-empty wait map means it has
            // stopped for materials.
            if (working.done() >= 9 && !working.waitingFor().isEmpty()) {
                check(working.waitingFor().getOrDefault(Items.TORCH, 0) == 1
                                && working.waitingFor().getOrDefault(Items.SAND, 0) == 1,
                        "waiting for " + working.waitingFor());
                BuilderPayloads.StatePayload state = BuilderPayloads.state(level, working);
                check(!state.waitingItem().isEmpty() && state.waitingCount() == 1 && !state.built(),
                        "its Blueprint line: " + state);
                check(!working.built(), "Built with things missing");
                // Bring what it asked for, and reload it while it is still waiting.
                fill(level, chest[0], new ItemStack(Items.TORCH), new ItemStack(Items.SAND),
                        new ItemStack(Items.OAK_STAIRS));
                CompoundTag saved = EntityNbt.saveWithoutId(now[0]);
                now[0].discard();
                AbstractModAllay back = AllayGameTests.allay(helper);
                EntityNbt.load(back, saved);
                now[0] = back;
                stage[0] = 1;
            }
        });

        Blueprint blueprint = job.blueprint(level);
        helper.succeedWhen(() -> {
            check(stage[0] == 1, "never waited: " + now[0].getJob(BuilderJob.class).done()
                    + " / " + now[0].getJob(BuilderJob.class).total()
                    + ", waiting for " + now[0].getJob(BuilderJob.class).waitingFor());
            BuilderJob working = now[0].getJob(BuilderJob.class);
            check(working.built(), "not built after the things came: "
                    + working.done() + " / " + working.total() + ", waiting for " + working.waitingFor()
                    + "; " + working.describeForTests() + ", chest has torch "
                    + count(level, chest[0], Items.TORCH) + ", tick " + now[0].tickCount
                    + " / " + helper.getTick());
            check(wrongBlock(level, blueprint, at) == null, "built, but " + wrongBlock(level, blueprint, at));
            // A copy loaded from its save still knows it is built.
            CompoundTag saved = EntityNbt.saveWithoutId(now[0]);
            // The UUID is dropped because the allay it was saved from is still in the world, so
            // the copy does not share its UUID. The copy is only a probe and is discarded before
            // the check.
            saved.remove("UUID");
            AbstractModAllay again = AllayGameTests.allay(helper);
            EntityNbt.load(again, saved);
            boolean built = again.getJob(BuilderJob.class).built();
            // The probe copy is discarded right after its built flag is read.
            again.discard();
            check(built, "Built forgotten after a rejoin");
        });
    }

    /**
     * What is left to place, and what its owner, a stranger and a bad id hear when watching it, both
     * in the world and out of it, and after its job is cleared.
     */
    @GameTest(template = "platform", batch = "builder_watch", timeoutTicks = 2400)
    public static void builderIsWatchedFromAfar(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, player, chest, new ItemStack(Items.OAK_PLANKS, 9));
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");

        // Before it starts: nine planks to place, all of them at hand; one torch, none at hand;
        // four kinds in the bill.
        Map<Item, BuilderJob.Left> first = new HashMap<>();
        job.leftToPlace(level).forEach(left -> first.put(left.item(), left));
        // "Have" counts what its chest holds. The nine planks given make have equal left for
        // planks, while no torch was given.
        check(first.containsKey(Items.OAK_PLANKS)
                        && first.get(Items.OAK_PLANKS).left() == 9 && first.get(Items.OAK_PLANKS).have() == 9,
                "planks before it starts: " + first.get(Items.OAK_PLANKS));
        check(first.containsKey(Items.TORCH)
                        && first.get(Items.TORCH).left() == 1 && first.get(Items.TORCH).have() == 0,
                "torch: " + first.get(Items.TORCH));
        check(job.kindsInBill(level) == 4, "kinds in its bill: " + job.kindsInBill(level));

        AbstractModAllay[] now = {allay};
        helper.succeedWhen(() -> {
            BuilderJob working = now[0].getJob(BuilderJob.class);
            check(working.done() >= 9 && !working.waitingFor().isEmpty(),
                    "not waiting yet: " + working.done() + " / " + working.total());
            // Once the floor is down the planks are gone from what is left; the other three kinds remain.
            Map<Item, BuilderJob.Left> left = new HashMap<>();
            working.leftToPlace(level).forEach(row -> left.put(row.item(), row));
            if (left.containsKey(Items.OAK_PLANKS)) {
                throw new GameTestAssertException(Component.literal("planks still listed after the floor: " + left), 0);
            }
            check(left.containsKey(Items.TORCH) && left.containsKey(Items.SAND)
                            && left.containsKey(Items.OAK_STAIRS), "left: " + left);

            // The watch request takes the id as a string. That is also what lets a malformed id be
            // tested below.
            String id = now[0].getUUID().toString();
            // Its owner gets its state, and the rows only when asking for them.
            BuilderPayloads.WatchedPayload owner = BuilderPayloads.watchAnswer(player, id, true);
            // An entity id of -1 means it was answered without a loaded entity. Both that and its
            // own id are accepted. The three rows are the torch, the sand and the stairs, once the
            // planks are gone.
            check(owner.status() == 0 && owner.state() != null && owner.state().placed()
                            && owner.rows().size() == 3 && owner.kinds() == 4
                            && (owner.entityId() == now[0].getId() || owner.entityId() == -1),
                    "its owner hears: " + owner);
            // With the rows not asked for, the same answer carries no rows.
            check(BuilderPayloads.watchAnswer(player, id, false).rows().isEmpty(),
                    "rows sent when not asked for");

            // A stranger and a bad id hear status 2; an allay nobody knows is status 1.
            ServerPlayer stranger = AllayGameTests.mockPlayer(helper);
            check(!stranger.getUUID().equals(player.getUUID()), "the stranger is its owner");
            check(BuilderPayloads.watchAnswer(stranger, id, true).status() == 2,
                    "a stranger hears about it");
            check(BuilderPayloads.watchAnswer(player, UUID.randomUUID().toString(), true).status() == 1,
                    "an allay nobody knows isn't away");
            check(BuilderPayloads.watchAnswer(player, "not a uuid", true).status() == 2,
                    "a bad id isn't gone");

            // Out of the world it is still answered from the roster, and again after a rejoin.
            now[0].updateRoster(level, "world");
            now[0].saveToRoster();
            CompoundTag saved = EntityNbt.saveWithoutId(now[0]);
            now[0].discard();
            BuilderPayloads.WatchedPayload resting = BuilderPayloads.watchAnswer(player, id, true);
            // With the allay discarded, the answer has to come from the roster. So the entity id
            // must be -1 while the rows and the placed state are still there.
            check(resting.status() == 0 && resting.entityId() == -1 && resting.rows().size() == 3
                            && resting.state() != null && resting.state().placed(),
                    "out of the world: " + resting);
            AbstractModAllay back = AllayGameTests.allay(helper);
            EntityNbt.load(back, saved);
            now[0] = back;
            BuilderPayloads.WatchedPayload again = BuilderPayloads.watchAnswer(player, id, true);
            check(again.status() == 0 && (again.entityId() == back.getId() || again.entityId() == -1)
                            && again.rows().size() == 3, "after a rejoin: " + again);
            // With its job cleared it is no longer watched as a builder.
            back.chooseJob(null, player);
            back.saveToRoster();
            check(BuilderPayloads.watchAnswer(player, id, true).status() == 2,
                    "still watched as a builder after its job changed");
        });
    }

    /** Packed block positions a FakePlayer may not break, or may not place at. */
    private static final Set<Long> NO_BREAK = ConcurrentHashMap.newKeySet();
    private static final Set<Long> NO_PLACE = ConcurrentHashMap.newKeySet();
    private static boolean claimsOn;

    /**
     * Closes or opens a position to a FakePlayer breaking or placing there. The listeners are
     * registered once and only stop FakePlayers.
     */
    private static void claimed(BlockPos pos, boolean noBreak, boolean noPlace) {
        // The listeners are added on the first call only. Adding them on every call would stack
        // duplicate handlers on the bus for the rest of the run.
        if (!claimsOn) {
            claimsOn = true;
            NeoForge.EVENT_BUS.addListener(
                    (BlockEvent.BreakEvent event) -> {
                        if (event.getPlayer() instanceof FakePlayer
                                && NO_BREAK.contains(event.getPos().asLong())) {
                            event.setCanceled(true);
                        }
                    });
            NeoForge.EVENT_BUS.addListener(
                    (BlockEvent.EntityPlaceEvent event) -> {
                        if (event.getEntity() instanceof FakePlayer
                                && NO_PLACE.contains(event.getPos().asLong())) {
                            event.setCanceled(true);
                        }
                    });
        }
        // Each call sets both sets. A call with both flags false reopens the position completely.
        if (noBreak) {
            NO_BREAK.add(pos.asLong());
        } else {
            NO_BREAK.remove(pos.asLong());
        }
        if (noPlace) {
            NO_PLACE.add(pos.asLong());
        } else {
            NO_PLACE.remove(pos.asLong());
        }
    }
}
