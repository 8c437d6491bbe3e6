/*
 * A survey of mod blocks whose path contains a storage word, with the strictest checks on
 * cabinets, plus a test of a depositing allay whose work chest is a cabinet. storageSurvey places
 * each match at one spot, records whether it counts as storage, pushes ten wheat in and pulls it
 * back out, writes the lines to storage.txt, and fails if any cabinet does not round-trip.
 * allayPutsAwayInACabinet watches the cabinet every tick to see whether it opens, then checks that
 * the wheat arrived, that the allay kept the cabinet, and that the cabinet was closed again.
 */
package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.AllayJob;
import com.renronix.allayfolks.entity.job.Storages;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tries the storage blocks of the mods in the mods folder, cabinets above all, and writes down
 * what happened.
 */
public class ModStorageSweep {

    private static final String PLATFORM = "platform";

    /** Words in a block's path that suggest it stores things. */
    private static final java.util.regex.Pattern STORAGE_WORDS = java.util.regex.Pattern.compile(
            "cabinet|cupboard|drawer|crate|fridge|chest|barrel|storage|shelf|basket|box|counter|pantry");

    @GameTest(template = PLATFORM, timeoutTicks = 100)
    public static void storageSurvey(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(4, 2, 4));
        List<String> lines = new ArrayList<>();
        // cabinets counts only cabinet-path blocks that gave a container; broken collects the ids
        // of cabinets that fail either check.
        int cabinets = 0;
        List<String> broken = new ArrayList<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if ("minecraft".equals(id.getNamespace())) continue;
            if (!STORAGE_WORDS.matcher(id.getPath()).find()) continue;
            BlockState state = block.defaultBlockState();
            if (!state.hasBlockEntity()) continue; // nothing to keep things in
            try {
                level.setBlock(pos, state, Block.UPDATE_ALL);
                // Storage status here comes from AllayJob.isStorage and is reported separately
                // from whether containerAt found a container, so the two can disagree in a line.
                boolean storage = AllayJob.isStorage(level, pos);
                Container container = Storages.containerAt(level, pos);
                String puts = "";
                if (container != null) {
                    // refused holds what the cabinet refused, which is reported as the refused count.
                    ItemStack refused = HopperBlockEntity.addItem(null, container,
                            new ItemStack(Items.WHEAT, 10), null);
                    int kept = Storages.containerAt(level, pos).countItem(Items.WHEAT);
                    int gone = 0;
                    Container box = Storages.containerAt(level, pos);
                    // removeItem takes up to 64 from each wheat slot, so gone totals all the
                    // wheat, e.g. ten in one slot gives 10.
                    for (int i = 0; i < box.getContainerSize(); i++) {
                        if (box.getItem(i).is(Items.WHEAT)) gone += box.removeItem(i, 64).getCount();
                    }
                    puts = " in " + kept + "/10 (" + refused.getCount() + " refused), out " + gone;
                    if (id.getPath().contains("cabinet")) {
                        cabinets++;
                        // A cabinet fails unless exactly 10 went in and 10 came out.
                        if (kept != 10 || gone != 10) broken.add(id.toString());
                    }
                }
                lines.add((storage ? "STORAGE " : "no      ") + id
                        + " [" + block.getClass().getSimpleName() + "]"
                        + (container != null ? " " + container.getContainerSize() + " slots" + puts : "")
                        + (Storages.openProperty(state) != null ? " (opens)" : ""));
                // A cabinet that does not count as storage is flagged even if it had no container
                // and so was never counted in cabinets.
                if (id.getPath().contains("cabinet") && !storage) {
                    broken.add(id + " (not storage)");
                }
            } catch (RuntimeException e) {
                lines.add("ERROR   " + id + ": " + e);
            }
            level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        lines.add("cabinets: " + cabinets + ", broken: " + broken);
        // The report is written before the failure checks, so storage.txt exists even when the
        // test fails.
        try {
            java.nio.file.Files.write(java.nio.file.Path.of("storage.txt"), lines);
        } catch (java.io.IOException e) {
            helper.fail("couldn't write the report: " + e);
        }
        if (!broken.isEmpty()) {
            helper.fail("cabinets that don't work as storage: " + broken);
        }
        helper.assertTrue(cabinets > 0, "no cabinet of any mod found");
        helper.succeed();
    }

    /** A depositing allay whose work chest is a mod's cabinet puts its wheat in, keeps the
     * cabinet, and closes it again if it opens. */
    @GameTest(template = PLATFORM, batch = "mod_storage_deposit", timeoutTicks = 1200)
    public static void allayPutsAwayInACabinet(GameTestHelper helper) {
        // Cabinets from the furniture namespace, or from any namespace starting with candlelight,
        // are tried first; this first pass does not check for a block entity.
        Block cabinet = null;
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if ((id.getNamespace().equals("furniture") && id.getPath().contains("cabinet"))
                    || (id.getNamespace().startsWith("candlelight") && id.getPath().contains("cabinet"))) {
                cabinet = block;
                break;
            }
        }
        if (cabinet == null) {
            // The fallback takes any non-vanilla cabinet that has a block entity.
            for (Block block : BuiltInRegistries.BLOCK) {
                Identifier id = BuiltInRegistries.BLOCK.getKey(block);
                if ("minecraft".equals(id.getNamespace())) continue;
                if (!id.getPath().contains("cabinet")) continue;
                if (!block.defaultBlockState().hasBlockEntity()) continue;
                cabinet = block;
                break;
            }
        }
        helper.assertTrue(cabinet != null, "no cabinet of any mod found");

        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.depositor(helper, player);
        // The cabinet becomes its work chest.
        helper.setBlock(new BlockPos(8, 2, 2), cabinet);
        BlockPos chestPos = helper.absolutePos(new BlockPos(8, 2, 2));
        // The cabinet's position is written into the allay's data as WorkChest, which makes the
        // cabinet its work chest.
        AllayGameTests.edit(allay, t -> t.put("WorkChest", net.minecraft.nbt.NbtUtils.writeBlockPos(chestPos)));
        String desc = BuiltInRegistries.BLOCK.getKey(cabinet).toString();

        // A one-element array lets the tick callback set a flag that the lambda can still change.
        final boolean[] opened = {false};
        // Whether the cabinet was ever open is recorded on every tick, since it should be closed
        // again by the time of the final check.
        helper.onEachTick(() -> {
            BlockState s = helper.getLevel().getBlockState(chestPos);
            if (Storages.openProperty(s) != null && s.getValue(Storages.openProperty(s))) opened[0] = true;
        });

        // Steps run in order: wait for ten wheat in the cabinet, wait until the allay stops
        // handing over, then check 20 ticks later.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        Storages.containerAt(helper.getLevel(), chestPos) != null
                                && Storages.containerAt(helper.getLevel(), chestPos).countItem(Items.WHEAT) == 10,
                        "not put in the " + desc))
                .thenWaitUntil(() -> helper.assertFalse(allay.isHandingOver(), "still at it"))
                // It must still own the cabinet and have closed it again.
                .thenExecuteAfter(20, () -> {
                    helper.assertTrue(chestPos.equals(allay.getWorkChest()), "it let go of the " + desc);
                    BlockState s = helper.getLevel().getBlockState(chestPos);
                    // The open and closed checks apply only to cabinets whose state has an open
                    // property.
                    if (Storages.openProperty(s) != null) {
                        helper.assertTrue(opened[0], "the " + desc + " never opened");
                        helper.assertFalse(s.getValue(Storages.openProperty(s)), "the " + desc + " was left open");
                    }
                })
                .thenSucceed();
    }

}
