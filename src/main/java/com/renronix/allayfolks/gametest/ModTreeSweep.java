/*
 * Game tests that grow trees on a flat or sloped platform, give a tamed allay a diamond axe and a
 * work chest, and record how its lumberjack work turns out. everyTree filters the list built by
 * allTrees, where each test runs fell, burn or structures. fell and burn lay ground with
 * clearGround, grow trees with growFeature or growSapling, then poll block counts from count or
 * burnt on a tick callback until a stop condition holds. structures instead places each foreign
 * structure template in turn and asks the lumberjack's sweepCheck about its logs. Results are not
 * asserted: each test calls succeed, and findings go through note into the shared REPORT, which is
 * rewritten to trees.txt.
 */
package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.AllayTime;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.LumberjackJob;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

public class ModTreeSweep {

    // Ars Nouveau tree features.
    private static final String[] TREES = {
            "ars_nouveau:natural_vexing_tree",
            "ars_nouveau:natural_cascading_tree",
            "ars_nouveau:natural_blazing_tree",
            "ars_nouveau:natural_flourishing_tree"
    };

    // Tree features from other mods.
    private static final String[] OTHER_TREES = {
            "biomesoplenty:palm_tree",
            "biomesoplenty:mahogany_tree",
            "biomesoplenty:redwood_tree_large",
            "biomesoplenty:willow_tree",
            "biomesoplenty:hellbark_tree",
            "biomesoplenty:umbran_tree",
            "biomesoplenty:big_magic_tree",
            "biomesoplenty:fir_tree_large",
            "biomesoplenty:cypress_tree",
            "biomesoplenty:bayou_tree",
            "biomesoplenty:giant_tree",
            "biomesoplenty:big_origin_tree",
            "biomesoplenty:big_flowering_oak_tree_bees",
            "biomesoplenty:dead_tree_wasteland",
            "twilightforest:tree/canopy_tree",
            "twilightforest:tree/firefly_canopy_tree",
            "twilightforest:tree/mega_canopy_tree",
            "twilightforest:tree/darkwood_tree",
            "twilightforest:tree/darkwood_lantern_tree",
            "twilightforest:tree/mangrove_tree",
            "twilightforest:tree/large_twilight_oak_tree",
            "twilightforest:tree/rainbow_oak",
            "twilightforest:tree/time_tree",
            "twilightforest:tree/mining_tree",
    };

    // Ars Nouveau trees grown from a sapling.
    private static final String[] SAPLINGS = {
            "ars_nouveau:blue_archwood_sapling",
            "ars_nouveau:red_archwood_sapling",
            "ars_nouveau:purple_archwood_sapling",
            "ars_nouveau:green_archwood_sapling"
    };

    // Vanilla trees for the burn tests.
    private static final String[] BURN_TREES = {
            "minecraft:oak",
            "minecraft:birch",
            "minecraft:fancy_oak",
    };

    // Where the grid of burning trees starts, on both axes.
    private static final int BURN_FROM = 18;
    // How long the allay works after the fire before a burn test ends.
    private static final int BURN_WATCH = 10_000;

    /**
     * Stop limits for fell. A run ends after MAX_TICKS, or after STUCK_TICKS with no change in the
     * log count. These are tested only on checks every CHECK_EVERY ticks, so only on multiples of
     * 100. The player test chops once at PLAYER_CUTS_AT.
     */
    private static final int MAX_TICKS = 40_000;
    private static final int STUCK_TICKS = 8_000;
    private static final int CHECK_EVERY = 100;
    private static final int PLAYER_CUTS_AT = 1_000;

    /**
     * The scanned area is relative to the test origin: FROM to TO on x and z, and 0 to TOP in y.
     * That is 55 × 65 × 55 = 196,625 positions for each full scan.
     */
    private static final int FROM = -10;
    private static final int TO = 44;
    private static final int TOP = 64;

    /**
     * Static, so it is shared by every test in the run. As a TreeSet it keeps lines in text order
     * and drops exact duplicates.
     */
    private static final TreeSet<String> REPORT = new TreeSet<>();

    // Setting TREE_SWEEP=name,name runs only the tests whose names contain one of them.
    @GameTestGenerator
    public static Collection<TestFunction> everyTree() {
        // allTrees returns a new ArrayList, so removing entries here is allowed.
        List<TestFunction> only = allTrees();
        String pick = System.getenv("TREE_SWEEP");
        if (pick != null) {
            // A test is kept if its name contains any comma-separated piece, matched as a
            // substring. For example, TREE_SWEEP=burn,forest keeps the four burn tests and the
            // five forest tests.
            only.removeIf(test -> Arrays.stream(pick.split(",")).noneMatch(test.name()::contains));
        }
        return only;
    }

    private static List<TestFunction> allTrees() {
        List<TestFunction> tests = new ArrayList<>();
        for (int i = 0; i < TREES.length; i++) {
            String tree = TREES[i];
            // Each Ars tree gets a flat run and a slope run, both rooted at (11,0,11). On the
            // slope that spot has ground height 4.
            tests.add(test("flat" + i, helper -> fell(helper, tree + " flat", 0, List.of(tree), List.of(new BlockPos(11, 0, 11)))));
            tests.add(test("slope" + i, helper -> fell(helper, tree + " slope", 1, List.of(tree), List.of(new BlockPos(11, 0, 11)))));
        }
        // Every structure template, checked for logs the lumberjack would cut.
        tests.add(new TestFunction("tree_structures", "structures", "allayfolks_trees:platform", 60_000, 0, true, ModTreeSweep::structures));

        // Trees from other mods.
        for (String tree : OTHER_TREES) {
            // Test names come from the feature id with ':' and '/' turned into '_', so "a:b/c"
            // becomes a_b_c. These trees are rooted farther out, at (26,0,22), on flat ground.
            tests.add(test(tree.replace(':', '_').replace('/', '_'),
                    helper -> fell(helper, tree, 0, List.of(tree), List.of(new BlockPos(26, 0, 22)))));
        }
        // Trees grown from a sapling.
        for (String sapling : SAPLINGS) {
            // Only the namespace is stripped. fell later sees the _sapling suffix of the full id
            // and bonemeals it instead of placing a feature.
            String id = sapling.replace("ars_nouveau:", "");
            tests.add(test(id, helper -> fell(helper, sapling + " grown", 0, List.of(sapling), List.of(new BlockPos(11, 0, 11)))));
        }
        // Short and long fires, each with or without fresh trees grown near the chest afterwards.
        tests.add(test("burn_short", helper -> burn(helper, "burn_short", 300, true)));
        // The short runs end the fire at tick 300 at the latest and the long runs at tick 3000.
        // The alone variants skip the two trees grown near the chest afterwards.
        tests.add(test("burn_out", helper -> burn(helper, "burn_out", 3_000, true)));
        tests.add(test("burn_short_alone", helper -> burn(helper, "burn_short_alone", 300, false)));
        tests.add(test("burn_out_alone", helper -> burn(helper, "burn_out_alone", 3_000, false)));
        // The same tree, but the player chops at it as well.
        tests.add(test("player", helper -> fell(helper, "player fells it too", 0, List.of(TREES[0]), List.of(new BlockPos(11, 0, 11)))));
        // A forest: four trees close together.
        for (int i = 0; i < 5; i++) {
            // The name is captured per iteration, so each lambda reports its own forest number.
            String name = "mixed forest " + i;
            // fell pairs trees and spots by index, so the four TREES ids land on the corners of a
            // square 7 blocks on a side. All five forest tests share this layout and differ only
            // in their name.
            tests.add(test("forest" + i, helper -> fell(helper, name, 0,
                    List.of(TREES),
                    List.of(new BlockPos(9, 0, 9), new BlockPos(16, 0, 9), new BlockPos(9, 0, 16), new BlockPos(16, 0, 16)))));
        }
        return tests;
    }

    /**
     * Every test is named tree_ plus the given name and uses the allayfolks_trees:platform
     * structure. Its timeout is MAX_TICKS + 100, so fell's own MAX_TICKS stop fires before the
     * framework gives up.
     */
    private static TestFunction test(String name, Consumer<GameTestHelper> run) {
        return new TestFunction("tree_" + name, "tree" + name, "allayfolks_trees:platform", MAX_TICKS + 100, 0, true, run);
    }

    /**
     * Returns the height of the surface at (x, z). On slope 1 the ground rises along the diagonal:
     * (11,11) gives (22−14)/2 = 4. Integer division makes x+z = 13 give 0, and the clamp keeps
     * heights from 0 to 10, reaching 10 once x+z is 34 or more. Any other slope value gives flat
     * ground at 0.
     */
    private static int groundAt(int slope, int x, int z) {
        return slope == 1 ? Mth.clamp((x + z - 14) / 2, 0, 10) : 0;
    }

    // Bonemeals the sapling until it stops being bonemealable, then reports whether a log stands there.
    private static boolean growSapling(ServerLevel level, BlockPos at, Identifier id) {
        level.setBlockAndUpdate(at, BuiltInRegistries.BLOCK.getValue(id).defaultBlockState());
        // The 200-pass cap stops a block that never leaves the bonemealable state. The state is
        // read again on each pass because each bonemeal may change the block at this spot.
        for (int i = 0; i < 200; i++) {
            if (!(level.getBlockState(at).getBlock() instanceof BonemealableBlock grow)) break;
            grow.performBonemeal(level, level.getRandom(), at, level.getBlockState(at), BonemealSource.INTERACTION);
        }
        // Growth counts as a success only if a log stands at the sapling's own position
        // afterwards.
        return level.getBlockState(at).is(BlockTags.LOGS);
    }

    /**
     * Grows one tree per entry in spots and hands the area to an allay. Every CHECK_EVERY ticks it
     * recounts, until every log in the area is gone, the count stalls for STUCK_TICKS, or
     * MAX_TICKS passes. It then notes one summary line. trees must have at least as many entries
     * as spots.
     */
    private static void fell(GameTestHelper helper, String name, int slope, List<String> trees, List<BlockPos> spots) {
        AllayGameTests.setDay(helper);
        ServerLevel level = helper.getLevel();
        // The surface is picked by substring of the test name: names containing palm get sand,
        // names containing hellbark get netherrack, and all others get grass.
        Block surface = name.contains("palm") ? Blocks.SAND
                : name.contains("hellbark") ? Blocks.NETHERRACK : Blocks.GRASS_BLOCK;
        clearGround(helper, slope, surface);

        Registry<ConfiguredFeature<?, ?>> features = level.registryAccess().lookupOrThrow(Registries.CONFIGURED_FEATURE);
        for (int i = 0; i < spots.size(); i++) {
            Identifier id = Identifier.parse(trees.get(i));
            BlockPos spot = spots.get(i);
            // The root is one block above the surface at that spot, for example relative (11,5,11)
            // on the slope.
            BlockPos root = helper.absolutePos(spot.above(groundAt(slope, spot.getX(), spot.getZ()) + 1));
            if (id.getPath().endsWith("_sapling")) {
                if (!growSapling(level, root, id)) note(name + ": the sapling wouldn't grow");
                // A sapling that fails to grow is only noted, and the test goes on with whatever
                // logs exist.
                continue;
            }
            ConfiguredFeature<?, ?> feature = features.getValue(id);
            if (feature == null) {
                note(name + ": no such feature " + id);
                // A feature missing from the registry ends the test as a success after a note, so
                // an absent mod does not fail the sweep.
                helper.succeed();
                return;
            }
            // growFeature has already tried eight seeds by this point. A failure is noted but does
            // not stop the test.
            if (!growFeature(level, feature, name, root)) {
                note(name + ": the feature wouldn't grow at " + spot);
            }
        }

        // A fake player owns the allay, which gets a diamond axe and a work chest.
        ServerPlayer player = FakePlayerFactory.getMinecraft(level);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        allay.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_AXE));
        // The chest at (8,1,2) is also the reference point for the distance checks in burnt and
        // noteLogsInReach.
        AllayGameTests.placeWorkChest(helper, allay, new BlockPos(8, 1, 2));

        // These are the baseline counts from count: index 0 logs, 1 leaves, 2 saplings, 3 cocoa
        // pods, 4 holes.
        int[] start = count(helper);
        // The counters are one-element arrays so the tick lambda can change them.
        int[] tick = {0};
        int[] lastCut = {0};
        // Starting at the initial log count means the first change, whether by the allay or the
        // player, moves lastCut.
        int[] lastLogs = {start[0]};

        helper.onEachTick(() -> {
            // Day time and clear weather are forced on every tick, not only on check ticks.
            AllayTime.setDayTime(level, 6_000);
            level.getServer().setWeatherParameters(24_000, 0, false, false);
            // Because of the pre-increment, the first check falls on tick 100.
            if (++tick[0] % CHECK_EVERY != 0) return;
            int[] now = count(helper);
            if (tick[0] == PLAYER_CUTS_AT && name.startsWith("player")) {
                // The returned counts replace now, so the player's chop counts as a change in the
                // log count.
                now = playerChops(helper, player, name, now);
            }
            // Any change, up or down, resets the stall timer. For example, if logs last changed at
            // tick 4200 and nothing changes after, the run ends at tick 12200.
            if (now[0] != lastLogs[0]) {
                lastLogs[0] = now[0];
                lastCut[0] = tick[0];
            }
            // now[0] == 0 needs every log in the whole scanned area to be gone, including those of
            // neighbouring trees.
            if (now[0] == 0 || tick[0] - lastCut[0] >= STUCK_TICKS || tick[0] >= MAX_TICKS) {
                // Details on leftover logs and the allay's state are added only when logs remain.
                note(name + ": logs " + start[0] + " -> " + now[0]
                        + " (last cut at " + lastCut[0] + "), leaves " + start[1] + " -> " + now[1]
                        + ", pods " + start[3] + " -> " + now[3]
                        + ", saplings " + now[2] + ", holes " + start[4] + " -> " + now[4]
                        + (now[0] > 0 ? ", left " + logsLeft(helper) + ", allay at " + helper.relativePos(allay.blockPosition())
                        + " sleeping " + allay.isSleeping() + " hand " + allay.getMainHandItem().getItem()
                        + " tool " + allay.getWorkTool().getItem() + " rain " + level.isRaining() : ""));
                helper.succeed();
            }
        });
    }

    // Grows a grid of trees and sets them alight. Once burnTicks have passed or no fire is left,
    // the remaining fire is put out, fresh trees may be grown near the chest, and an allay
    // works until BURN_WATCH ticks have passed or no logs are left.
    private static void burn(GameTestHelper helper, String name, int burnTicks, boolean newTrees) {
        AllayGameTests.setDay(helper);
        ServerLevel level = helper.getLevel();
        clearGround(helper, 0, Blocks.GRASS_BLOCK);
        level.getGameRules().set(GameRules.FIRE_SPREAD_RADIUS_AROUND_PLAYER, -1, level.getServer());

        Registry<ConfiguredFeature<?, ?>> features = level.registryAccess().lookupOrThrow(Registries.CONFIGURED_FEATURE);
        int grown = 0;
        // The grid runs x and z from 18 to 38 in steps of 5, giving 25 spots, all inside the area
        // that burnt treats as burning (14 and up).
        for (int x = BURN_FROM; x <= BURN_FROM + 20; x += 5) {
            for (int z = BURN_FROM; z <= BURN_FROM + 20; z += 5) {
                BlockPos spot = new BlockPos(x, 1, z);
                // grown++ cycles through BURN_TREES in order. Its incremented value goes into the
                // seed name on the next line, so the names run from name1 to name25.
                ConfiguredFeature<?, ?> tree = features.getValue(Identifier.parse(BURN_TREES[grown++ % BURN_TREES.length]));
                // Fire is lit only beside trees that actually grew.
                if (!growFeature(level, tree, name + grown, helper.absolutePos(spot))) continue;
                for (int up = 0; up < 4; up++) {
                    // Fire goes in the column one block east (+x) of the trunk base, from y 1 to
                    // 4, and only into air.
                    if (helper.getBlockState(spot.offset(1, up, 0)).isAir()) helper.setBlock(spot.offset(1, up, 0), Blocks.FIRE);
                }
            }
        }
        int[] tick = {0};
        // When the chopping began, -1 while the fire is still burning.
        int[] workFrom = {-1};
        AbstractModAllay[] allay = {null};
        helper.onEachTick(() -> {
            AllayTime.setDayTime(level, 6_000);
            level.getServer().setWeatherParameters(24_000, 0, false, false);
            tick[0]++;
            if (workFrom[0] < 0) {
                // During the fire phase the state is checked every 100 ticks.
                if (tick[0] % CHECK_EVERY != 0) return;
                // The fire phase ends at the first check where tick has reached burnTicks or no
                // fire block is left (index 4 of burnt).
                if (tick[0] < burnTicks && burnt(helper)[4] != 0) return;
                // Put out whatever fire is left.
                for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(FROM, 0, FROM), new BlockPos(TO, TOP, TO))) {
                    if (helper.getBlockState(pos).is(Blocks.FIRE)) helper.setBlock(pos, Blocks.AIR);
                }
                if (newTrees) {
                    // Both fresh trees stand at x and z below 14, outside the burn area, so burnt
                    // counts their logs as new logs.
                    growFeature(level, features.getValue(Identifier.parse(BURN_TREES[0])), name + "near", helper.absolutePos(new BlockPos(8, 1, 6)));
                    growFeature(level, features.getValue(Identifier.parse(BURN_TREES[1])), name + "near2", helper.absolutePos(new BlockPos(5, 1, 3)));
                }
                ServerPlayer player = FakePlayerFactory.getMinecraft(level);
                // The allay is spawned only once the fire is out, so it never works among flames.
                allay[0] = AllayGameTests.pet(helper, player, true);
                allay[0].setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_AXE));
                AllayGameTests.placeWorkChest(helper, allay[0], new BlockPos(8, 1, 2));
                // Setting workFrom switches later ticks to the work phase and gives the zero point
                // for worked.
                workFrom[0] = tick[0];
                noteBurn(helper, name, tick[0], allay[0], "burnt for " + tick[0]);
                return;
            }
            int worked = tick[0] - workFrom[0];
            // After the fire, state is logged and checked every 500 ticks of work.
            if (worked % 500 != 0) return;
            noteBurn(helper, name, worked, allay[0], "");
            int[] now = burnt(helper);
            // The test ends after BURN_WATCH ticks of work, or once no log, new or burnt, is left
            // in the area. The longest case is 3000 + 10000 ticks, well inside the timeout.
            if (worked >= BURN_WATCH || now[0] + now[1] == 0) {
                noteLogsInReach(helper, name, allay[0]);
                helper.succeed();
            }
        });
    }

    /**
     * Writes one line from the counts of burnt. %05d pads the tick to five digits so REPORT, which
     * sorts as text, keeps each test's lines in time order: 00500 sorts before 10000.
     */
    private static void noteBurn(GameTestHelper helper, String name, int tick, AbstractModAllay allay, String text) {
        int[] now = burnt(helper);
        note(String.format("%s %05d: new logs %d, burnt logs %d (%d in reach of its chest), burnt leaves %d, ash %d, allay at %s hand %s %s",
                name, tick, now[0], now[1], now[5], now[2], now[3],
                helper.relativePos(allay.blockPosition()).toShortString(),
                allay.getMainHandItem().getItem(), text));
    }

    // Notes every log left within 32 blocks of the chest, with the lumberjack's sweep check answer for it.
    private static void noteLogsInReach(GameTestHelper helper, String name, AbstractModAllay allay) {
        // The allay's LumberjackJob is used here only for its sweepCheck answers.
        LumberjackJob job = allay.getJob(LumberjackJob.class);
        // The TreeSet sorts entries by their answer text first, which groups positions that got
        // the same answer.
        TreeSet<String> left = new TreeSet<>();
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(FROM, 0, FROM), new BlockPos(TO, TOP, TO))) {
            // Distance from the chest at (8,1,2).
            int dx = pos.getX() - 8;
            int dz = pos.getZ() - 2;
            // 1024 is 32 squared, so this is a radius of 32 on x and z around the chest, at any
            // height. A log at (30,5,22) gives 22² + 20² = 884 and is listed.
            if (helper.getBlockState(pos).is(BlockTags.LOGS) && dx * dx + dz * dz <= 1024) {
                left.add(job.sweepCheck(helper.getLevel(), helper.absolutePos(pos.immutable())) + " " + pos.toShortString());
            }
        }
        note(name + " left: " + left);
    }

    // Counts logs outside the burn area, logs inside it, leaves inside it, Supplementaries ash,
    // fire, and logs inside the burn area within 32 blocks of the chest.
    private static int[] burnt(GameTestHelper helper) {
        // Index order: 0 new logs, 1 burnt logs, 2 burnt leaves, 3 ash, 4 fire, 5 burnt logs near
        // the chest.
        int[] counts = new int[6];
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(FROM, 0, FROM), new BlockPos(TO, TOP, TO))) {
            BlockState state = helper.getBlockState(pos);
            if (state.is(BlockTags.LOGS)) {
                // A block is in the burn area when x or z is at least 14, which covers the 18–38
                // tree grid plus a 4-block margin.
                boolean burning = pos.getX() >= BURN_FROM - 4 || pos.getZ() >= BURN_FROM - 4;
                counts[burning ? 1 : 0]++;
                // The chest stands at (8,1,2).
                int dx = pos.getX() - 8;
                int dz = pos.getZ() - 2;
                // An example of the near-chest test: (18,1,18) gives 100 + 256 = 356 and is
                // counted, while (38,1,38) gives 900 + 1296 = 2196 and is not.
                if (burning && dx * dx + dz * dz <= 1024) counts[5]++;
            } else if (state.is(BlockTags.LEAVES)) {
                if (pos.getX() >= BURN_FROM - 4 || pos.getZ() >= BURN_FROM - 4) counts[2]++;
            } else if (BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString().equals("supplementaries:ash")) {
                counts[3]++;
            } else if (state.is(Blocks.FIRE)) {
                // When this count reaches zero, the fire phase of burn ends early.
                counts[4]++;
            }
        }
        return counts;
    }

    /**
     * Tries seeds from name.hashCode() to name.hashCode() + 7 and stops at the first placement
     * that succeeds. The same name always gives the same attempts, while names like name1 and
     * name2 give different trees.
     */
    private static boolean growFeature(ServerLevel level, ConfiguredFeature<?, ?> feature, String name, BlockPos root) {
        for (long seed = 0; seed < 8; seed++) {
            if (feature.place(level, level.getChunkSource().getGenerator(), RandomSource.create(name.hashCode() + seed), root)) {
                return true;
            }
        }
        return false;
    }

    private static void clearGround(GameTestHelper helper, int slope, Block surface) {
        ServerLevel level = helper.getLevel();
        // Keeps the chunks under the area loaded, removes allays left from earlier tests
        // and lays out the ground.
        BlockPos origin = helper.absolutePos(new BlockPos(FROM, 0, FROM));
        BlockPos far = helper.absolutePos(new BlockPos(TO, 0, TO));
        // The >> 4 shift turns block coordinates into chunk coordinates, with one chunk of margin
        // on each side. Using min and max keeps the range correct whichever way absolutePos
        // orients the area.
        for (int cx = (Math.min(origin.getX(), far.getX()) >> 4) - 1; cx <= (Math.max(origin.getX(), far.getX()) >> 4) + 1; cx++) {
            for (int cz = (Math.min(origin.getZ(), far.getZ()) >> 4) - 1; cz <= (Math.max(origin.getZ(), far.getZ()) >> 4) + 1; cz++) {
                level.setChunkForced(cx, cz, true);
            }
        }
        // The search box is the origin block grown by 200 on every axis.
        for (AbstractModAllay stale : level.getEntitiesOfClass(AbstractModAllay.class, new AABB(helper.absolutePos(BlockPos.ZERO)).inflate(200))) {
            stale.discard();
        }
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(FROM, 0, FROM), new BlockPos(TO, TOP, TO))) {
            int ground = groundAt(slope, pos.getX(), pos.getZ());
            // Blocks above the ground become air, the ground block becomes the surface, and blocks
            // below become dirt. On the slope at (11,y,11), y 0–3 is dirt, y 4 is the surface and
            // y 5 and up is air.
            helper.setBlock(pos, pos.getY() > ground ? Blocks.AIR : pos.getY() == ground ? surface : Blocks.DIRT);
        }
    }

    // Places every structure template not from this mod, tallies the logs the lumberjack
    // would cut, and writes the result to structures.txt.
    private static void structures(GameTestHelper helper) {
        AllayGameTests.setDay(helper);
        ServerLevel level = helper.getLevel();
        // Each template is placed with its minimum corner here and may be up to 64 blocks on x and
        // z.
        BlockPos corner = helper.absolutePos(new BlockPos(16, 1, 16));
        int size = 64;
        // + binds tighter than >>, so this is (x + size) >> 4. It keeps two chunks of margin on
        // each side.
        for (int cx = (corner.getX() >> 4) - 2; cx <= (corner.getX() + size >> 4) + 2; cx++) {
            for (int cz = (corner.getZ() >> 4) - 2; cz <= (corner.getZ() + size >> 4) + 2; cz++) {
                level.setChunkForced(cx, cz, true);
            }
        }
        // A grass floor under the placement area.
        for (BlockPos pos : BlockPos.betweenClosed(corner.offset(-8, -1, -8), corner.offset(size + 8, -1, size + 8))) {
            // Only the client-update flag is used, so neighbours get no block updates from the
            // floor.
            level.setBlock(pos, Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        AbstractModAllay allay = AllayGameTests.pet(helper, FakePlayerFactory.getMinecraft(level), true);
        allay.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_AXE));
        // With no AI the allay never moves. It serves only as the owner of the LumberjackJob
        // queried below.
        allay.setNoAi(true);
        LumberjackJob job = allay.getJob(LumberjackJob.class);

        StructureTemplateManager manager = level.getStructureTemplateManager();
        // Every template except this mod's own.
        List<Identifier> ids = manager.listTemplates()
                .filter(id -> !id.getNamespace().startsWith("allayfolks_"))
                .sorted().toList();
        // found holds one line per template that got a positive answer. at is the index of the
        // next template, and last is the size of the template now standing.
        List<String> found = new ArrayList<>();
        int[] at = {0};
        // tally counts templates: 0 with any log, 1 with at least one "yes", 2 with no "yes" but
        // some "leaves", 3 that threw.
        int[] tally = new int[4];
        Vec3i[] last = {null};
        helper.onEachTick(() -> {
            // Each tick handles up to five templates, and a skipped or failing template still uses
            // up one turn.
            for (int turn = 0; turn < 5; turn++) {
                // Clear the previous template first.
                if (last[0] != null) {
                    // The cleared box extends one block past the template's size on each positive
                    // axis.
                    for (BlockPos pos : BlockPos.betweenClosed(corner, corner.offset(last[0]).offset(1, 1, 1))) {
                        if (!level.getBlockState(pos).isAir()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 18);
                    }
                    last[0] = null;
                }
                if (at[0] >= ids.size()) {
                    // The summary line is inserted first, ahead of the per-template lines.
                    found.add(0, ids.size() + " pieces, " + tally[0] + " with logs, " + tally[1]
                            + " with logs it would cut, " + tally[2] + " saved only by having no leaves, " + tally[3] + " couldn't be placed");
                    try {
                        // The relative path resolves against the server process's working
                        // directory.
                        Files.write(Path.of("structures.txt"), found);
                    } catch (IOException io) {
                        throw new IllegalStateException(io);
                    }
                    helper.succeed();
                    return;
                }
                // at advances before placement, so a template that throws is never tried again.
                Identifier id = ids.get(at[0]++);
                try {
                    StructureTemplate template = manager.get(id).orElse(null);
                    // A template wider than 64, or taller than TOP − 4 = 60, is skipped without
                    // being counted anywhere in tally.
                    if (template == null || template.getSize().getX() > size || template.getSize().getZ() > size
                            || template.getSize().getY() > TOP - 4) continue;
                    // last is set before placement, so if placeInWorld throws partway through, the
                    // next turn still clears what it left.
                    last[0] = template.getSize();
                    template.placeInWorld(level, corner, corner, new StructurePlaceSettings().setIgnoreEntities(true), level.getRandom(), 18);

                    int logs = 0;
                    int yes = 0;
                    int leaves = 0;
                    for (BlockPos pos : BlockPos.betweenClosed(corner, corner.offset(last[0]))) {
                        if (!level.getBlockState(pos).is(BlockTags.LOGS)) continue;
                        // logs counts every log, but only the first 300 get a sweepCheck. A
                        // template with 450 logs reports 450 logs and at most 300 answers.
                        if (logs++ >= 300) continue;
                        String answer = job.sweepCheck(level, pos.immutable());
                        // Answers are compared as strings: only "yes" and "leaves" are tallied,
                        // and any other answer is ignored.
                        yes += "yes".equals(answer) ? 1 : 0;
                        leaves += "leaves".equals(answer) ? 1 : 0;
                    }
                    tally[0] += logs > 0 ? 1 : 0;
                    tally[1] += yes > 0 ? 1 : 0;
                    tally[2] += yes == 0 && leaves > 0 ? 1 : 0;
                    // A template whose logs all got other answers counts in tally[0] but gets no
                    // line.
                    if (yes + leaves > 0) found.add(id + ": " + logs + " logs, would cut " + yes + ", saved by no leaves " + leaves);
                } catch (RuntimeException broken) {
                    // Templates that fail to place are only counted.
                    tally[3]++;
                }
            }
        });
    }

    // The fake player breaks the first log found with a diamond axe.
    private static int[] playerChops(GameTestHelper helper, ServerPlayer player, String name, int[] before) {
        // Chops the first log in betweenClosed's iteration order, then stops looking.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(FROM, 0, FROM), new BlockPos(TO, TOP, TO))) {
            if (helper.getBlockState(pos).is(BlockTags.LOGS)) {
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_AXE));
                // The block is broken through the player's game mode rather than set to air
                // directly.
                player.gameMode.destroyBlock(helper.absolutePos(pos.immutable()));
                break;
            }
        }
        // Counting again at once makes the chop show in the returned counts.
        int[] after = count(helper);
        note(name + ": one player's chop took logs " + before[0] + " -> " + after[0]);
        return after;
    }

    /**
     * Each block counts at most once, under the first matching branch; a block tagged both log and
     * leaves counts only as a log.
     */
    private static int[] count(GameTestHelper helper) {
        int[] counts = new int[5];
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(FROM, 0, FROM), new BlockPos(TO, TOP, TO))) {
            BlockState state = helper.getBlockState(pos);
            if (state.is(BlockTags.LOGS)) counts[0]++;
            else if (state.is(BlockTags.LEAVES)) counts[1]++;
            else if (state.is(BlockTags.SAPLINGS)) counts[2]++;
            else if (state.getBlock() instanceof CocoaBlock) counts[3]++;
            // Air under a dirt block: a hole in the ground.
            else if (state.isAir() && helper.getBlockState(pos.above()).is(BlockTags.DIRT)) counts[4]++;
        }
        return counts;
    }

    /**
     * Keeps at most the first six log positions, in relative coordinates, though the scan still
     * covers the whole area.
     */
    private static List<String> logsLeft(GameTestHelper helper) {
        List<String> left = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(FROM, 0, FROM), new BlockPos(TO, TOP, TO))) {
            if (left.size() < 6 && helper.getBlockState(pos).is(BlockTags.LOGS)) {
                left.add(pos.getX() + "," + pos.getY() + "," + pos.getZ());
            }
        }
        return left;
    }

    /**
     * synchronized serialises access to the shared REPORT and the file rewrite. Each call rewrites
     * all of trees.txt. A failed write becomes an IllegalStateException thrown inside the calling
     * test.
     */
    private static synchronized void note(String line) {
        REPORT.add(line);
        try {
            Files.write(Path.of("trees.txt"), REPORT);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
