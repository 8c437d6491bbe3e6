/*
 * Sweeps every registered block outside the mod's own namespace, placing each in turn at one spot
 * and testing it three ways: whether Anvils.isAnvil accepts it, whether its menu provider builds
 * an AnvilMenu for a fake player, and whether its id or class name contains "anvil". Blocks that
 * pass none of the three are dropped. The rest are sorted into two lists that are written to
 * anvils.txt. Each repair test places one anvil by registry id near a pet allay given the repairer
 * job, and passes once the allay is working on its broken sword there.
 */
package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.Anvils;
import com.renronix.allayfolks.entity.job.ChestPermission;
import com.renronix.allayfolks.entity.job.RepairerJob;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/**
 * Sweeps every block outside this mod: which ones count as anvils, which open an anvil screen for a
 * stand-in, and which are only named like anvils, written to {@code anvils.txt}. The other tests
 * check that a repairer works at particular anvils ({@link #repairerUses}).
 */
public class ModAnvilSweep {

    private static final String PLATFORM = "platform";

    @GameTest(template = PLATFORM, timeoutTicks = 2000, batch = "survey")
    public static void survey(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Test-relative coordinates are turned into world ones, because the level calls below need
        // absolute positions.
        BlockPos pos = helper.absolutePos(new BlockPos(4, 3, 4));
        FakePlayer player = FakePlayerFactory.getMinecraft(level);
        List<String> anvils = new ArrayList<>();
        List<String> called = new ArrayList<>();
        int notOpening = 0;
        int mislabelled = 0;

        Anvils.forget();
        for (Block block : BuiltInRegistries.BLOCK) {
            String id = BuiltInRegistries.BLOCK.getKey(block).toString();
            // The mod's own blocks are skipped, so the report only covers blocks from elsewhere.
            if (id.startsWith("allayfolks:")) continue;
            BlockState state = block.defaultBlockState();
            boolean isAnvil, opens, named;
            String entry;
            try {
                // Flags 0x12 combine client updates (2) with the known-shape flag (16), so
                // neighbouring blocks don't reshape around each test placement.
                level.setBlock(pos, state, 0x12);
                BlockState placed = level.getBlockState(pos);
                MenuProvider provider = placed.getMenuProvider(level, pos);
                // When the state gives no menu provider, the block entity is tried as one, since
                // some containers provide their menu only that way.
                if (provider == null && level.getBlockEntity(pos) instanceof MenuProvider be) provider = be;
                String kind = "no screen";
                opens = false;
                if (provider != null) {
                    var menu = provider.createMenu(0, player.getInventory(), player);
                    kind = (menu == null ? "null menu" : menu.getClass().getSimpleName());
                    opens = menu instanceof net.minecraft.world.inventory.AnvilMenu;
                    // The menu is closed straight away, as a real screen close would, so it
                    // doesn't stay attached to the fake player for the next block.
                    if (menu != null) menu.removed(player);
                }
                isAnvil = Anvils.isAnvil(level, pos, placed);
                // For example, an id ending in "_anvil" counts as named even when neither of the
                // other two checks accepts the block.
                named = id.contains("anvil") || block.getClass().getSimpleName().toLowerCase().contains("anvil");
                if (!isAnvil && !opens && !named) {
                    try {
                        // The spot is cleared before skipping. A crash here is swallowed so that
                        // one bad block can't stop the sweep.
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 0x12);
                    } catch (Throwable ignored) {
                    }
                    continue;
                }
                entry = id + " [" + block.getClass().getSimpleName() + ", " + kind
                        + (placed.is(BlockTags.ANVIL) ? ", #anvil" : "")
                        + ", top " + String.format("%.2f", Anvils.height(level, pos)) + "]";
            } catch (Throwable crashed) {
                // A throw from placing, building the menu or checking records the exception and
                // its top stack frame. All three flags are set false, so the block lands in the
                // second list with no prefix.
                entry = id + " CRASHED " + crashed
                        + (crashed.getStackTrace().length > 0 ? " at " + crashed.getStackTrace()[0] : "");
                isAnvil = opens = named = false;
            }
            try {
                // Removal is tried even after a crash, so the next block is placed over air.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 0x12);
            } catch (Throwable removalCrash) {
                entry += " (CRASHED on removal: " + removalCrash + ")";
            }
            // If isAnvil is true but no AnvilMenu opens, the entry is marked "NO ANVIL SCREEN" in
            // the first list. If an AnvilMenu opens but isAnvil is false, it is marked "MISSED" in
            // the second list. A match by name alone goes unmarked into the second list.
            if (isAnvil) {
                if (!opens) {
                    notOpening++;
                    entry = "NO ANVIL SCREEN " + entry;
                }
                anvils.add(entry);
            } else {
                if (opens) {
                    mislabelled++;
                    entry = "MISSED " + entry;
                }
                called.add(entry);
            }
        }

        java.util.List<String> lines = new java.util.ArrayList<>();
        // The header counts match the two counters. notOpening is at most the first list's size,
        // and mislabelled is at most the second's.
        lines.add("== ANVILS TO IT (" + anvils.size() + ", no anvil screen: " + notOpening + ")");
        lines.addAll(anvils);
        lines.add("");
        lines.add("== LEFT (called anvils, not used: " + called.size()
                + ", anvil screen anyway: " + mislabelled + ")");
        lines.addAll(called);
        try {
            // The relative path resolves against the server's working directory, and an existing
            // report is overwritten.
            Files.write(Path.of("anvils.txt"), lines);
        } catch (IOException e) {
            helper.fail("couldn't write the report: " + e);
        }
        helper.succeed();
    }

    // --- repairing at particular anvils ------------------------------------------------------

    @GameTest(template = PLATFORM, timeoutTicks = 1200, batch = "repair_royal")
    public static void royalAnvil(GameTestHelper helper) {
        // Each of these tests has its own batch and names one anvil by registry id.
        repairerUses(helper, "easyanvils:anvilcraft/royal_anvil");
    }

    @GameTest(template = PLATFORM, timeoutTicks = 1200, batch = "repair_ember")
    public static void emberAnvil(GameTestHelper helper) {
        repairerUses(helper, "easyanvils:anvilcraft/ember_anvil");
    }

    @GameTest(template = PLATFORM, timeoutTicks = 1200, batch = "repair_giant")
    public static void giantAnvil(GameTestHelper helper) {
        repairerUses(helper, "anvilcraft:giant_anvil");
    }

    @GameTest(template = PLATFORM, timeoutTicks = 1200, batch = "repair_easy")
    public static void easyAnvil(GameTestHelper helper) {
        repairerUses(helper, "easyanvils:minecraft/anvil");
    }

    private static void repairerUses(GameTestHelper helper, String id) {
        net.minecraft.world.level.block.Block anvil =
                net.minecraft.core.registries.BuiltInRegistries.BLOCK
                        .getOptional(net.minecraft.resources.Identifier.parse(id))
                        .orElse(null);
        // The test fails at once when that id isn't registered in this run.
        if (anvil == null) {
            helper.fail(id + " isn't in the mods folder");
            return;
        }
        AllayGameTests.setDay(helper);
        AllayGameTests.keepAreaRunning(helper);
        net.minecraft.server.level.ServerPlayer owner =
                AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, owner, true);
        // The job is chosen before the backpack is stocked, so the repairer starts with both the
        // sword and the ingots it needs.
        allay.chooseJob("repairer", owner);

        allay.getBackpack().addItem(AllayGameTests.brokenItem(net.minecraft.world.item.Items.IRON_SWORD));
        allay.getBackpack().addItem(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_INGOT, 5));

        // The anvil goes at a fixed test-relative spot, and its absolute position is compared
        // later with the allay's chosen anvil.
        BlockPos at = new BlockPos(6, 2, 9);
        helper.setBlock(at, anvil);
        net.minecraft.core.BlockPos absolute = helper.absolutePos(at);

        // succeedWhen reruns this check each tick until both assertions hold or the 1200-tick
        // timeout ends the test.
        helper.succeedWhen(() -> {
            helper.assertTrue(Anvils.isAnvil(helper.getLevel(), absolute),
                    id + " isn't an anvil to it");
            // The test passes only when the sword in the backpack is under repair, the allay is at
            // an anvil, and that anvil is the placed one. Otherwise the message dumps the job
            // state, permission, positions and ticks.
            helper.assertTrue(RepairerJob.isUnderRepair(AllayGameTests.inBackpack(allay, net.minecraft.world.item.Items.IRON_SWORD))
                            && allay.isAtAnvil()
                            && absolute.equals(allay.getRepairAnvil()),
                    "not at work on " + id + ": " + allay.getJob(RepairerJob.class).debugState()
                            + " | may use "
                            + ChestPermission.mayUse(helper.getLevel(), absolute, allay)
                            + ", centre " + allay.getJob(RepairerJob.class).workCenter()
                            + ", anvil at " + absolute
                            + ", allay at " + allay.blockPosition()
                            + ", ticks " + allay.tickCount + "/" + helper.getTick()
                            + ", job " + allay.currentJob());
        });
    }
}
