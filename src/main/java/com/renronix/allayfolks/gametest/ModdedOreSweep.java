/*
 * Builds gametest functions in which a miner allay holding a netherite pickaxe mines each modded
 * ore, then watches where the drops end up. moddedOres gathers and sorts the ores, tests cuts them
 * into slices, and each slice gets a Run. A Run drives itself through an every-tick callback plus
 * a delayed first call to next. next clears inventories and loose items, places the next ore and
 * rolls its expected loot. tick waits for the block to change, then for the item counts to settle,
 * and both paths end in record and another next until next runs out of ores and succeeds the test.
 */
package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.Ores;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Has a miner allay break every modded ore and compares what ends up with the
 * player and the allay against what a player's netherite pickaxe would get
 * from the block's loot.
 *
 * <p>The tests always pass; each ore's verdict line and a tally per slice are
 * in the server log.
 */
public final class ModdedOreSweep {

    /**
     * Per ore, a Run waits at most BREAK_TICKS before the break and HAND_TICKS after it, so 900
     * ticks; the 940 per ore in the timeout leaves 40 spare.
     */
    private static final int PER_SLICE = 20;
    private static final BlockPos ORE = new BlockPos(12, 1, 11);
    private static final int BREAK_TICKS = 400;
    private static final int HAND_TICKS = 500;
    private static final int STEADY_TICKS = 60;

    private ModdedOreSweep() {
    }

    /**
     * Takes blocks outside the minecraft and allayfolks namespaces whose default state Ores.isOre
     * accepts. Sorting by registry id keeps each slice's contents the same as long as the same
     * blocks are registered.
     */
    static List<Block> moddedOres() {
        List<Block> ores = new ArrayList<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if (!id.getNamespace().equals("minecraft")
                    && !id.getNamespace().equals("allayfolks")
                    && Ores.isOre(block.defaultBlockState())) {
                ores.add(block);
            }
        }
        ores.sort(Comparator.comparing(b -> BuiltInRegistries.BLOCK.getKey(b).toString()));
        return ores;
    }

    /** Splits the list so no single test has to carry all of it. */
    public static List<TestFunction> tests() {
        List<Block> ores = moddedOres();
        AllayFolks.LOGGER.info("modded ore sweep: {} modded ores", ores.size());

        List<TestFunction> tests = new ArrayList<>();
        int slice = 0;
        for (int from = 0; from < ores.size(); from += PER_SLICE) {
            // The last slice may be short: 45 ores give slices of 20, 20 and 5, named moddedores0
            // to moddedores2.
            List<Block> part = ores.subList(from, Math.min(ores.size(), from + PER_SLICE));
            // The timeout grows with the slice, for example 20 ores × 940 + 200 = 19000 ticks.
            tests.add(new TestFunction("real", "moddedores" + slice, "allayfolks:platform",
                    Rotation.NONE, part.size() * 940 + 200, 0L, true,
                    helper -> new Run(helper, part).start()));
            slice++;
        }
        return tests;
    }

    private static final class Run {
        private final GameTestHelper helper;
        private final List<Block> ores;
        private ServerPlayer player;
        private AbstractModAllay allay;

        /**
         * Stays at -1 until the first next, so tick ignores the first 20 ticks.
         */
        private int index = -1;
        /**
         * Set to the placement tick, then reset to the break tick, so HAND_TICKS is counted from
         * the break.
         */
        private int stageTick;
        private boolean broken;

        /**
         * before is the count taken at placement. lastSeen and steadySince track when the counts
         * last changed.
         */
        private Map<Item, Integer> before = Map.of();
        private Map<Item, Integer> lastSeen = Map.of();
        private int steadySince;
        /**
         * Registry ids from six loot rolls, plus a marker string for any roll that threw.
         */
        private Set<String> expected = Set.of();
        private final List<String> ground = new ArrayList<>();
        /**
         * A TreeMap, so the slice summary lists the verdicts in sorted order.
         */
        private final Map<String, Integer> tally = new TreeMap<>();

        Run(GameTestHelper helper, List<Block> ores) {
            this.helper = helper;
            this.ores = ores;
        }

        void start() {
            player = AllayGameTests.player(helper);
            allay = AllayGameTests.pet(helper, player, false);
            allay.chooseJob("miner", player);
            allay.setWorkTool(new ItemStack(Items.NETHERITE_PICKAXE));

            helper.onEachTick(this::tick);
            helper.runAfterDelay(20L, this::next);
        }

        /**
         * The unit box at the test origin is stretched 16, 8 and 16 blocks, then grown by 4 on
         * every side, giving 25 × 17 × 25 blocks.
         */
        private AABB area() {
            return new AABB(helper.absolutePos(BlockPos.ZERO))
                    .expandTowards(16, 8, 16).inflate(4);
        }

        private void next() {
            index++;
            // Clears the player and backpack and discards loose items first. This also runs on the
            // final call, which leaves the area empty before success.
            player.getInventory().clearContent();
            for (int i = 0; i < allay.getBackpack().getContainerSize(); i++) {
                allay.getBackpack().setItem(i, ItemStack.EMPTY);
            }
            // Hands over a fresh pickaxe after the backpack clear, so every ore starts with the
            // same tool.
            allay.setWorkTool(new ItemStack(Items.NETHERITE_PICKAXE));
            helper.getLevel().getEntitiesOfClass(ItemEntity.class, area()).forEach(Entity::discard);

            if (index >= ores.size()) {
                AllayFolks.LOGGER.info("modded ore sweep: slice done, {}", tally);
                helper.succeed();
                return;
            }

            Block block = ores.get(index);
            BlockState state = block.defaultBlockState();

            helper.setBlock(ORE.below(), Blocks.STONE);
            helper.setBlock(ORE, state);

            ServerLevel level = helper.getLevel();
            BlockPos at = helper.absolutePos(ORE);
            Set<String> kinds = new TreeSet<>();
            ItemStack pickaxe = new ItemStack(Items.NETHERITE_PICKAXE);
            // Rolls six times because loot can be random, and unions the item kinds. The player is
            // the breaker and an unenchanted netherite pickaxe is the tool.
            for (int roll = 0; roll < 6; roll++) {
                try {
                    for (ItemStack drop : Block.getDrops(level.getBlockState(at),
                            level, at, level.getBlockEntity(at), player, pickaxe)) {
                        kinds.add(BuiltInRegistries.ITEM.getKey(drop.getItem()).toString());
                    }
                } catch (RuntimeException | LinkageError e) {
                    // A failing loot table becomes a kind string, so expected is not empty and the
                    // verdict can still be reached.
                    kinds.add("(loot threw " + e + ")");
                }
            }
            expected = kinds;

            // carriedAndOverflow is not cleared above, so before can hold items; only gains over
            // it count as loot.
            before = counts();
            lastSeen = before;
            broken = false;
            stageTick = (int) helper.getTick();
            ground.clear();
        }

        /**
         * Sums counts per item across the player inventory, the backpack and the allay's carried
         * and overflow stacks, skipping the pickaxe. For example, 3 in the player plus 2 in the
         * backpack gives 5.
         */
        private Map<Item, Integer> counts() {
            Map<Item, Integer> all = new HashMap<>();
            Consumer<ItemStack> add = stack -> {
                if (!stack.isEmpty() && !stack.is(Items.NETHERITE_PICKAXE)) {
                    all.merge(stack.getItem(), stack.getCount(), Integer::sum);
                }
            };
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                add.accept(player.getInventory().getItem(i));
            }
            for (int i = 0; i < allay.getBackpack().getContainerSize(); i++) {
                add.accept(allay.getBackpack().getItem(i));
            }
            allay.carriedAndOverflow().forEach(add);
            return all;
        }

        private void tick() {
            if (index < 0 || index >= ores.size()) {
                return;
            }
            Block block = ores.get(index);
            int now = (int) helper.getTick();

            List<ItemEntity> dropped = helper.getLevel()
                    .getEntitiesOfClass(ItemEntity.class, area());
            // Each ground item is logged and discarded in the tick it is seen, so none is logged
            // twice. This also keeps it from being picked up.
            for (ItemEntity item : dropped) {
                ground.add(item.getItem().toString());
                item.discard();
            }

            if (!broken) {
                // Any state that is not this block counts as broken.
                if (!helper.getBlockState(ORE).is(block)) {
                    broken = true;
                    stageTick = now;
                    steadySince = now;
                } else if (now - stageTick > BREAK_TICKS) {
                    BlockState state = block.defaultBlockState();
                    boolean harvestable = !state.requiresCorrectToolForDrops()
                            || new ItemStack(Items.NETHERITE_PICKAXE).isCorrectToolForDrops(state);
                    record(block, harvestable ? "NOT MINED" : "NOT MINED (netherite can't harvest it)", Map.of());
                    helper.setBlock(ORE, Blocks.AIR);
                    next();
                }
                return;
            }

            Map<Item, Integer> seen = counts();
            if (!seen.equals(lastSeen)) {
                lastSeen = seen;
                steadySince = now;
            }
            boolean allayEmpty = allay.carriedAndOverflow().stream().allMatch(ItemStack::isEmpty)
                    && backpackEmpty();
            // Finishes once the allay holds nothing but the pickaxe and the counts have stayed
            // unchanged for more than 60 ticks and differ from before. For example, a last change
            // at tick 1000 finishes at tick 1061 at the earliest. Otherwise it finishes once 500
            // ticks have passed since the break.
            if ((allayEmpty && now - steadySince > STEADY_TICKS && !seen.equals(before))
                    || now - stageTick > HAND_TICKS) {
                Map<Item, Integer> gained = new HashMap<>();
                seen.forEach((item, count) -> {
                    // Only increases count; items that dropped below their before count are left
                    // out.
                    int delta = count - before.getOrDefault(item, 0);
                    if (delta > 0) {
                        gained.put(item, delta);
                    }
                });
                record(block, verdict(gained), gained);
                next();
            }
        }

        private boolean backpackEmpty() {
            for (int i = 0; i < allay.getBackpack().getContainerSize(); i++) {
                ItemStack stack = allay.getBackpack().getItem(i);
                if (!stack.isEmpty() && !stack.is(Items.NETHERITE_PICKAXE)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * The checks run in order: any ground item wins, even if loot also arrived. Then come
         * empty cases, and a single shared kind is enough for OK. For example, expected {raw_x}
         * and got {raw_x, stone} gives OK.
         */
        private String verdict(Map<Item, Integer> gained) {
            Set<String> got = new TreeSet<>();
            gained.keySet().forEach(item -> got.add(BuiltInRegistries.ITEM.getKey(item).toString()));

            if (!ground.isEmpty()) {
                return "ON THE GROUND";
            }
            if (got.isEmpty()) {
                return expected.isEmpty() ? "OK (a player gets nothing either)" : "LOST";
            }
            if (expected.isEmpty()) {
                return "OK (more than a player's loot)";
            }
            for (String kind : got) {
                if (expected.contains(kind)) {
                    return "OK";
                }
            }
            return "DIFFERENT";
        }

        private void record(Block block, String verdict, Map<Item, Integer> gained) {
            // Drops the bracketed part, so "OK (more than a player's loot)" is tallied with "OK".
            String key = verdict.contains("(") ? verdict.substring(0, verdict.indexOf('(')).trim() : verdict;
            tally.merge(key, 1, Integer::sum);

            Map<String, Integer> got = new TreeMap<>();
            gained.forEach((item, n) -> got.put(BuiltInRegistries.ITEM.getKey(item).toString(), n));
            AllayFolks.LOGGER.info("modded ore: {} {} got {} player's loot {}{}",
                    BuiltInRegistries.BLOCK.getKey(block), verdict, got, expected,
                    ground.isEmpty() ? "" : " ground " + ground);
        }
    }
}
