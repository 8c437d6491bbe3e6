/*
 * Game tests that place blocks from other installed mods and check how the allay storage code
 * treats them: whether they count as storage, whether their item counts as a porter's tool, and
 * whether cobblestone goes in and comes out. survey places each candidate in turn at one spot,
 * records one report line per block and writes the lines to storage_mods.txt. The sorting tests
 * build a collector allay with a work chest of ten cobblestone plus a mod container that already
 * holds cobblestone, then count where the cobblestone ends up. portersCarryModStorage gives
 * porters a mod storage block as their tool. firstStorage picks the block these tests use, and
 * whereIs builds the diagnostic text for a failed sort.
 */
package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.CollectorJob;
import com.renronix.allayfolks.entity.job.PorterJob;
import com.renronix.allayfolks.entity.job.StorageIndex;
import com.renronix.allayfolks.entity.job.Storages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tries the storage blocks of the mods in the mods folder with collectors and porters.
 */
public class ModStorageModsSweep {

    /**
     * Name of the structure template that every test in this class loads.
     */
    private static final String PLATFORM = "platform";

    /** Places every mod block that has a block entity, checks whether it is storage and whether
     * items go in and come out of it, and writes the whole list to storage_mods.txt. */
    @GameTest(template = PLATFORM, timeoutTicks = 400, batch = "survey")
    public static void survey(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Every block is placed and removed at this single position, so each pass of the loop has
        // to clear it before the next block goes in.
        BlockPos pos = helper.absolutePos(new BlockPos(4, 2, 4));

        List<String> storage = new ArrayList<>();
        List<String> notStorage = new ArrayList<>();
        // broken counts containers that fail the in-and-out round trip, and gap counts blocks
        // whose storage status and porter's-tool status disagree; both only feed the report
        // header.
        int broken = 0;
        int gap = 0;
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            // Vanilla blocks and this mod's own blocks are skipped, so the report covers only
            // other mods.
            if (id.getNamespace().equals("minecraft") || id.getNamespace().equals("allayfolks")) {
                continue;
            }
            // A block without a block entity has nowhere to hold items, so it is skipped before it
            // is ever placed.
            if (!block.defaultBlockState().hasBlockEntity()) continue;
            BlockState state = block.defaultBlockState();
            String line;
            // isStorage is declared outside the try, so a crash leaves it false and the crash line
            // is filed under NOT STORAGE.
            boolean isStorage = false;
            try {
                level.setBlock(pos, state, Block.UPDATE_ALL);
                isStorage = Storages.isStorage(level, pos);
                // Porter's-tool status comes from the block's item form and does not depend on the
                // placed block.
                boolean porters = PorterJob.isPorterTool(new ItemStack(block.asItem()));
                Container container = Storages.containerAt(level, pos);
                line = id + " [" + block.getClass().getSimpleName()
                        + (porters ? ", porter's tool" : "") + "]";
                if (container != null) {
                    line += " " + container.getContainerSize() + " slots, " + container.getClass().getSimpleName();
                    // Twenty in as a hopper would, through the first container and a fresh one.
                    HopperBlockEntity.addItem(null, container, new ItemStack(Items.COBBLESTONE, 10), null);
                    // If the second lookup returns a wrapper that is not backed by the block's
                    // real contents, the first ten are missed and in ends up short of 30.
                    HopperBlockEntity.addItem(null, Storages.containerAt(level, pos), new ItemStack(Items.COBBLESTONE, 10), null);
                    // Ten more the way a collector puts them in.
                    Container target = Storages.containerAt(level, pos);
                    CollectorJob.insert(target, new ItemStack(Items.COBBLESTONE, 10));
                    target.setChanged();
                    // The expected total is 10 + 10 + 10 = 30; a full container, or one that
                    // refuses cobblestone, reports fewer.
                    int in = Storages.containerAt(level, pos).countItem(Items.COBBLESTONE);
                    // Five out of the first slot holding cobblestone.
                    Container loaded = Storages.containerAt(level, pos);
                    int out = 0;
                    // The loop stops at the first slot that actually gives up items; a cobblestone
                    // slot whose removeItem returns an empty stack leaves out at 0, and the search
                    // moves on.
                    for (int slot = 0; slot < loaded.getContainerSize() && out == 0; slot++) {
                        if (loaded.getItem(slot).is(Items.COBBLESTONE)) {
                            out = loaded.removeItem(slot, 5).getCount();
                        }
                    }
                    int left = Storages.containerAt(level, pos).countItem(Items.COBBLESTONE);
                    // For example, a container that returns 5 but does not lower its contents
                    // reports in 30, out 5, left 30, and is marked BROKEN.
                    boolean ok = in == 30 && out == 5 && left == 25;
                    line += ", in " + in + "/30, out " + out + ", left " + left + "/25";
                    if (!ok) {
                        broken++;
                        line = "BROKEN " + line;
                    }
                }
                // Storage in the world and a porter's tool as an item should go together.
                if (isStorage != porters) {
                    gap++;
                    line = "MISMATCH " + line;
                }
            } catch (Throwable e) {
                // A crash goes into the report as its own line.
                line = id + " CRASHED " + e
                        + (e.getStackTrace().length > 0 ? " at " + e.getStackTrace()[0] : "");
            }
            // Empty it before the block is removed.
            try {
                // This cleanup sits outside the first try, so it runs after a crash as well;
                // emptying the slots first means the removed block has no contents left to drop
                // onto the platform.
                Container leftover = Storages.containerAt(level, pos);
                if (leftover != null) {
                    for (int slot = 0; slot < leftover.getContainerSize(); slot++) {
                        if (!leftover.getItem(slot).isEmpty()) {
                            leftover.removeItem(slot, leftover.getItem(slot).getCount());
                        }
                    }
                }
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            } catch (Throwable e) {
                // line was already set, either by the try or by the crash handler, so appending
                // here cannot hit an unassigned value.
                line += " (CRASHED on removal: " + e + ")";
            }
            (isStorage ? storage : notStorage).add(line);
        }

        List<String> all = new ArrayList<>();
        all.add("== STORAGE (" + storage.size() + ", broken: " + broken + ", storage in the world"
                + " but not a porter's tool or back: " + gap + ")");
        all.addAll(storage);
        all.add("");
        all.add("== NOT STORAGE (" + notStorage.size() + ")");
        all.addAll(notStorage);
        try {
            // The relative path resolves against the server process's working directory.
            Files.write(Path.of("storage_mods.txt"), all);
        } catch (IOException e) {
            helper.fail("couldn't write the report: " + e);
        }
        helper.succeed();
    }

    /**
     * Each mod runs in its own batch; 2400 ticks is the time the collector gets to move all ten
     * cobblestone.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 2400, batch = "sort_sophisticated")
    public static void collectorSortsIntoSophisticatedStorage(GameTestHelper helper) {
        collectorSortsInto(helper, "sophisticatedstorage");
    }

    @GameTest(template = PLATFORM, timeoutTicks = 2400, batch = "sort_metalbarrels")
    public static void collectorSortsIntoMetalBarrels(GameTestHelper helper) {
        collectorSortsInto(helper, "metalbarrels");
    }

    /** A collector sorting towards a Supplementaries safe must neither lose nor make items, and
     * must not keep trying the safe. */
    @GameTest(template = PLATFORM, timeoutTicks = 1400, batch = "sort_supplementaries")
    public static void collectorLosesNothingAtASafe(GameTestHelper helper) {
        // The lookup falls back to null so a missing mod gives a clear failure message instead of
        // an exception.
        Block safe = BuiltInRegistries.BLOCK
                .getOptional(Identifier.parse("supplementaries:safe")).orElse(null);
        if (safe == null) {
            helper.fail("no Supplementaries safe in the mods folder");
            return;
        }
        AllayGameTests.setDay(helper);
        AllayGameTests.keepAreaRunning(helper);
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        allay.chooseJob("collector", player);
        // The work chest at (8,1,2) is filled with ten cobblestone, which the collector is
        // expected to sort.
        BlockPos work = AllayGameTests.placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        AllayGameTests.fill(helper, work, new ItemStack(Items.COBBLESTONE, 10));

        helper.setBlock(new BlockPos(4, 2, 9), safe);
        BlockPos box = helper.absolutePos(new BlockPos(4, 2, 9));
        // Seed it with one cobblestone so it is a place to sort cobblestone into.
        HopperBlockEntity.addItem(null, Storages.containerAt(helper.getLevel(), box),
                new ItemStack(Items.COBBLESTONE), null);
        // The seed is read back rather than assumed to be 1, so the balance below still holds if
        // the safe refused it (seeded 0).
        int seeded = Storages.containerAt(helper.getLevel(), box).countItem(Items.COBBLESTONE);
        // StorageIndex is told about the direct insert at box before the collector starts looking
        // for a place to sort into.
        StorageIndex.changed(helper.getLevel(), box);

        // Every cobblestone must still be somewhere: in the safe, in the work chest or carried.
        helper.runAfterDelay(1200, () -> {
            int into = Storages.containerAt(helper.getLevel(), box).countItem(Items.COBBLESTONE);
            int left = Storages.containerAt(helper.getLevel(), work).countItem(Items.COBBLESTONE);
            int carried = 0;
            for (int s = 0; s < allay.getBackpack().getContainerSize(); s++) {
                if (allay.getBackpack().getItem(s).is(Items.COBBLESTONE)) {
                    carried += allay.getBackpack().getItem(s).getCount();
                }
            }
            // For example, seeded 1, safe 3, work chest 5, carried 3 gives 11 = 10 + 1; any other
            // total means items were lost or duplicated.
            helper.assertTrue(into + left + carried == 10 + seeded,
                    "cobblestone lost or made: safe " + into + ", work chest " + left
                            + ", carried " + carried + " (seeded " + seeded + ")");
            // isSorting still being true after 1200 ticks counts as the collector never giving up
            // on the safe.
            helper.assertFalse(allay.getJob(CollectorJob.class).isSorting(), "still trying the safe");
            helper.succeed();
        });
    }

    /** A porter given the storage block of a mod as its tool has to open its pack on a click. */
    @GameTest(template = PLATFORM, timeoutTicks = 200, batch = "porters")
    public static void portersCarryModStorage(GameTestHelper helper) {
        List<String> carried = new ArrayList<>();
        // Mods that are not installed, or that have no storage block, are skipped; the test fails
        // only if none of them gives a block.
        for (String mod : List.of("sophisticatedstorage", "metalbarrels", "supplementaries",
                "colossalchests", "lootr")) {
            Block block = firstStorage(helper, mod);
            if (block == null) continue;
            ItemStack which = new ItemStack(block.asItem());
            helper.assertTrue(PorterJob.isPorterTool(which),
                    "not a porter's tool: " + BuiltInRegistries.BLOCK.getKey(block));
            // Each mod gets a fresh player and porter, so one block's result cannot carry over to
            // the next.
            ServerPlayer player = AllayGameTests.player(helper);
            AbstractModAllay allay = AllayGameTests.pet(helper, player, false);
            allay.chooseJob("porter", player);
            allay.setWorkTool(which);
            // The click is made with an empty hand; the test expects it to open the porter's pack
            // as a ChestMenu.
            AllayGameTests.hold(player, ItemStack.EMPTY);
            AllayGameTests.click(player, allay, false);
            helper.assertTrue(player.containerMenu instanceof ChestMenu,
                    "a click didn't open the pack of a porter with "
                            + BuiltInRegistries.BLOCK.getKey(block) + ": " + player.containerMenu);
            player.closeContainer();
            carried.add(BuiltInRegistries.BLOCK.getKey(block).toString());
        }
        helper.assertTrue(!carried.isEmpty(), "no mod storage found");
        System.out.println("allayfolks storage: porters carried " + carried);
        helper.succeed();
    }

    /**
     * Shared body of the two sorting tests: the target holds 40 cobblestone and the work chest
     * holds 10, so success means 50 in the target and 0 left behind.
     */
    private static void collectorSortsInto(GameTestHelper helper, String mod) {
        Block chest = firstStorage(helper, mod);
        if (chest == null) {
            helper.fail("no storage of " + mod + " in the mods folder");
            return;
        }
        String name = BuiltInRegistries.BLOCK.getKey(chest).toString();
        AllayGameTests.setDay(helper);
        AllayGameTests.keepAreaRunning(helper);
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        allay.chooseJob("collector", player);
        BlockPos work = AllayGameTests.placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        AllayGameTests.fill(helper, work, new ItemStack(Items.COBBLESTONE, 10));
        helper.setBlock(new BlockPos(4, 2, 9), chest);
        BlockPos box = helper.absolutePos(new BlockPos(4, 2, 9));
        Container target = Storages.containerAt(helper.getLevel(), helper.absolutePos(new BlockPos(4, 2, 9)));
        // The test stops here if the placed block yields no container, before anything is
        // inserted.
        helper.assertTrue(target != null, name + " isn't storage placed");
        // Forty already in it, so the collector has a reason to sort cobblestone there.
        HopperBlockEntity.addItem(null, target, new ItemStack(Items.COBBLESTONE, 40), null);
        StorageIndex.changed(helper.getLevel(), box);

        // succeedWhen repeats the assertion every tick until it passes or the timeout ends the
        // test; the last failure message, including whereIs, is the one reported.
        helper.succeedWhen(() -> {
            int inBox = Storages.containerAt(helper.getLevel(), box).countItem(Items.COBBLESTONE);
            int left = Storages.containerAt(helper.getLevel(), work).countItem(Items.COBBLESTONE);
            helper.assertTrue(inBox == 50 && left == 0, "cobblestone in the " + name + ": "
                    + inBox + "/50, left in its work chest: " + left
                    + ", sorting " + allay.getJob(CollectorJob.class).isSorting()
                    + " | " + whereIs(helper, allay, player, Items.COBBLESTONE));
            System.out.println("allayfolks storage: a collector sorted into " + name);
        });
    }

    /** Where the item is: on the allay, with the owner, on the ground and in containers nearby. */
    private static String whereIs(GameTestHelper helper, AbstractModAllay allay, ServerPlayer player, Item item) {
        StringBuilder out = new StringBuilder();
        // Items the allay holds in its main hand are added to its backpack count.
        int onAllay = allay.getBackpack().countItem(item)
                + (allay.getMainHandItem().is(item) ? allay.getMainHandItem().getCount() : 0);
        out.append("allay ").append(onAllay).append(", owner ").append(player.getInventory().countItem(item));
        BlockPos center = helper.absolutePos(new BlockPos(8, 2, 8));
        int dropped = 0;
        for (net.minecraft.world.entity.item.ItemEntity entity : helper.getLevel().getEntitiesOfClass(
                net.minecraft.world.entity.item.ItemEntity.class, new net.minecraft.world.phys.AABB(center).inflate(40))) {
            if (entity.getItem().is(item)) dropped += entity.getItem().getCount();
        }
        out.append(", ground ").append(dropped);
        for (BlockPos where : BlockPos.betweenClosed(center.offset(-40, -8, -40), center.offset(40, 8, 40))) {
            // Positions without a block entity are skipped before containerAt is called, which
            // keeps the scan of about 110,000 positions cheap.
            if (helper.getLevel().getBlockEntity(where) == null) continue;
            Container container = Storages.containerAt(helper.getLevel(), where);
            if (container == null || container.countItem(item) == 0) continue;
            out.append(", ").append(BuiltInRegistries.BLOCK.getKey(helper.getLevel().getBlockState(where).getBlock()))
                    .append(" at ").append(where.subtract(center).toShortString())
                    .append(": ").append(container.countItem(item));
        }
        return out.toString();
    }

    /** The first block of the given mod that is storage once placed, or null. */
    private static Block firstStorage(GameTestHelper helper, String namespace) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(1, 2, 1));
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if (!id.getNamespace().equals(namespace) || !block.defaultBlockState().hasBlockEntity()
                    || block.asItem() == net.minecraft.world.item.Items.AIR) continue;
            try {
                level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
                boolean storage = Storages.isStorage(level, pos);
                level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                if (storage) return block;
            } catch (Throwable ignored) { // a block that fails to place is skipped
            }
        }
        return null;
    }

}
