/*
 * Builds eight game tests in which a pet meets a Quark toretoise or stoneling placed with NoAI on
 * one platform spot, then checks what it mined, left alone or pointed out. In all but one test the
 * pet holds an iron pickaxe. everyTest wraps each scenario in a TestFunction through test. Each
 * scenario spawns its creature at SHELL, adds walls or a diamond ore block where needed, and waits
 * through succeedWhen or runAfterDelay. On passing, each test calls note, which adds a line to the
 * shared sorted REPORT and rewrites ores.txt with every line noted so far.
 */
package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.compat.QuarkStonelings;
import com.renronix.allayfolks.compat.QuarkToretoises;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.AllayJob;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Tests the miner pet against Quark's toretoises and stonelings, and writes
 * what it got to ores.txt.
 */
public class ModOreSweep {

    /**
     * Platform-relative spot where every toretoise and stoneling is placed; the walls in
     * outOfSight and the hidden stoneling test are built around it, and absoluteVec turns it into
     * world coordinates.
     */
    private static final BlockPos SHELL = new BlockPos(12, 2, 11);
    /**
     * Shared by every test in the run, so note locks it; as a TreeSet it keeps lines sorted and
     * drops exact duplicates, e.g. an 'at home: ...' line is written above a 'following: ...' line
     * whatever order the tests finish in.
     */
    private static final TreeSet<String> REPORT = new TreeSet<>();

    @GameTestGenerator
    public static Collection<TestFunction> everyTest() {
        // Timeouts are in ticks and exceed the waits the bodies use: no_ore and no_pickaxe check
        // at 300 within 400, outOfSight opens its box at 400 within 1500, and stoneling_hidden
        // removes its walls at 300 within 800.
        List<TestFunction> tests = new ArrayList<>();
        tests.add(test("following", 1200, ModOreSweep::following));
        tests.add(test("at_home", 1200, ModOreSweep::atHome));
        tests.add(test("no_ore", 400, ModOreSweep::noOreOnItsBack));
        tests.add(test("better_ore_first", 1600, ModOreSweep::betterOreFirst));
        tests.add(test("no_pickaxe", 400, ModOreSweep::noPickaxe));
        tests.add(test("out_of_sight", 1500, ModOreSweep::outOfSight));
        tests.add(test("stoneling_seen", 400, h -> stoneling(h, false)));
        tests.add(test("stoneling_hidden", 800, h -> stoneling(h, true)));
        return tests;
    }

    private static TestFunction test(String name, int timeout, Consumer<GameTestHelper> body) {
        // Every test here uses the allayfolks_ores:platform structure, and its name is prefixed
        // with ore_, e.g. following becomes ore_following.
        return new TestFunction("ore_" + name, "ore" + name, "allayfolks_ores:platform",
                timeout, 0L, true, body);
    }

    /**
     * A toretoise with no AI, carrying the given ore type on its back.
     */
    private static Entity toretoise(GameTestHelper helper, int oreType) {
        // The entity is created but not added to the level until the NBT edits below are done.
        Entity tortoise = BuiltInRegistries.ENTITY_TYPE
                .getValue(Identifier.fromNamespaceAndPath("quark", "toretoise"))
                .create(helper.getLevel(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        // Stops the test with a hint when no entity was made or it isn't recognised as a
        // toretoise, before any NBT is touched.
        helper.assertTrue(tortoise != null && QuarkToretoises.isOne(tortoise),
                "no toretoise: is Quark in run-gametest-ores/mods?");
        // atBottomCenterOf puts the creature on the block's floor, centred at +0.5 on x and z, and
        // absoluteVec moves that point from structure space into world space.
        Vec3 spot = helper.absoluteVec(Vec3.atBottomCenterOf(SHELL));
        tortoise.snapTo(spot.x, spot.y, spot.z);
        // Fields are set by saving the tag, editing it and loading it back: oreType sets the ore
        // it carries, and NoAI keeps it from wandering off SHELL.
        CompoundTag saved = EntityNbt.saveWithoutId(tortoise);
        saved.putInt("oreType", oreType);
        saved.putBoolean("NoAI", true);
        EntityNbt.load(tortoise, saved);
        helper.getLevel().addFreshEntity(tortoise);
        return tortoise;
    }

    /** What the pet has brought in: its backpack, the player's inventory and its job load. */
    private static List<ItemStack> got(AbstractModAllay pet, ServerPlayer to) {
        List<ItemStack> got = new java.util.ArrayList<>();
        // Scans the pet's backpack and then the owner's inventory slot by slot; every stack is
        // copied, so the list is a snapshot that later ticks can't change.
        for (Container bag : List.of(pet.getBackpack(), to.getInventory())) {
            for (int i = 0; i < bag.getContainerSize(); i++) {
                // the pickaxe it came with is the kit, not the haul
                if (!bag.getItem(i).isEmpty() && !bag.getItem(i).is(Items.IRON_PICKAXE)) {
                    got.add(bag.getItem(i).copy());
                }
            }
        }
        // The job's load counts as brought in too, and is added only when not empty.
        if (!pet.getJobLoad().isEmpty()) {
            got.add(pet.getJobLoad().copy());
        }
        return got;
    }

    private static void note(String line) {
        // Locking REPORT keeps the add and the file write together, so two tests noting at once
        // can't interleave; each call rewrites ores.txt in full, and an I/O failure reaches the
        // calling test as an unchecked exception.
        synchronized (REPORT) {
            REPORT.add(line);
            try {
                Files.write(Path.of("ores.txt"), REPORT);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void following(GameTestHelper helper) {
        ServerPlayer owner = AllayGameTests.player(helper);
        AbstractModAllay pet = AllayGameTests.pet(helper, owner, false);
        pet.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        Entity tortoise = toretoise(helper, 1);
        // Health is read once at spawn; any drop by the time the ore is gone means the pet hit the
        // tortoise.
        float health = ((LivingEntity) tortoise).getHealth();
        // succeedWhen reruns these checks each tick until all pass or the 1200-tick timeout ends,
        // so the note is written only on the passing tick.
        helper.succeedWhen(() -> {
            helper.assertTrue(!QuarkToretoises.hasOre(tortoise), "the ore's still on its back");
            helper.assertTrue(!got(pet, owner).isEmpty(), "the ore came off but it has nothing");
            helper.assertTrue(((LivingEntity) tortoise).getHealth() == health,
                    "it hurt the tortoise");
            note("following: got " + got(pet, owner));
        });
    }

    private static void atHome(GameTestHelper helper) {
        ServerPlayer owner = AllayGameTests.player(helper);
        // Differs from following in the pet's flag and the oreType, and doesn't check the
        // tortoise's health.
        AbstractModAllay pet = AllayGameTests.pet(helper, owner, true);
        pet.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        Entity tortoise = toretoise(helper, 2);
        helper.succeedWhen(() -> {
            helper.assertTrue(!QuarkToretoises.hasOre(tortoise), "the ore's still on its back");
            helper.assertTrue(!got(pet, owner).isEmpty(), "the ore came off but it has nothing");
            note("at home: got " + got(pet, owner));
        });
    }

    private static void noOreOnItsBack(GameTestHelper helper) {
        ServerPlayer owner = AllayGameTests.player(helper);
        AbstractModAllay pet = AllayGameTests.pet(helper, owner, false);
        pet.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        // oreType 0 is the case this test treats as an empty shell; after 300 ticks the tortoise
        // must be unhurt and the pet within 12 blocks of its owner.
        Entity tortoise = toretoise(helper, 0);
        float health = ((LivingEntity) tortoise).getHealth();
        helper.runAfterDelay(300L, () -> {
            helper.assertTrue(((LivingEntity) tortoise).getHealth() == health,
                    "it hit a tortoise with no ore");
            helper.assertTrue(pet.distanceTo(owner) < 12.0F,
                    "it went off with nothing to mine");
            note("no ore: left alone");
            helper.succeed();
        });
    }

    private static void betterOreFirst(GameTestHelper helper) {
        ServerPlayer owner = AllayGameTests.player(helper);
        AbstractModAllay pet = AllayGameTests.pet(helper, owner, false);
        pet.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        Entity tortoise = toretoise(helper, 1);
        // diamond ore should be mined before the tortoise's ore
        BlockPos rock = new BlockPos(5, 2, 12);
        helper.setBlock(rock, Blocks.DIAMOND_ORE);
        // the tortoise must keep its ore until the diamond is mined
        boolean[] faithful = {true};
        // The one-element array lets the tick lambda change the flag; with &= it is sticky: on any
        // tick where the ore is gone but the diamond block isn't air yet, it turns false and stays
        // false.
        helper.onEachTick(() -> faithful[0] &= (QuarkToretoises.hasOre(tortoise)
                || helper.getBlockState(rock).isAir()));
        helper.succeedWhen(() -> {
            // All three must hold on the same tick: the diamond spot is air, the shell is bare,
            // and the order was never broken.
            helper.assertBlockPresent(Blocks.AIR, rock);
            helper.assertTrue(!QuarkToretoises.hasOre(tortoise), "the ore's still on its back");
            helper.assertTrue(faithful[0], "it went for the tortoise before the diamond");
            note("better ore first: got " + got(pet, owner));
        });
    }

    private static void outOfSight(GameTestHelper helper) {
        ServerPlayer owner = AllayGameTests.player(helper);
        AbstractModAllay pet = AllayGameTests.pet(helper, owner, false);
        pet.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        Entity tortoise = toretoise(helper, 1);
        // box it shut for a while, then let it out
        java.util.List<BlockPos> walls = new ArrayList<>();
        // The box spans 5×4×5 = 100 positions from SHELL's level up three blocks; the 3×3 columns
        // at heights +0 to +2 (27 positions) stay open, leaving 73 stone blocks: a 16-block ring
        // on each of three layers plus a 25-block lid.
        for (BlockPos p : BlockPos.betweenClosed(SHELL.offset(-2, 0, -2), SHELL.offset(2, 3, 2))) {
            boolean room = Math.abs(p.getX() - SHELL.getX()) <= 1 && Math.abs(p.getZ() - SHELL.getZ()) <= 1
                    && p.getY() < SHELL.getY() + 3;
            if (!room) {
                // betweenClosed reuses one mutable position as it moves, so each must be frozen
                // with immutable before it's kept for the teardown.
                walls.add(p.immutable());
                helper.setBlock(p, Blocks.STONE);
            }
        }
        // Turns false only when the walls come down at tick 400, so succeedWhen can't pass before
        // the box is opened.
        boolean[] boxed = {true};
        helper.runAfterDelay(400L, () -> {
            // At tick 400 the ore must still be there; then every recorded wall is set back to
            // air.
            helper.assertTrue(QuarkToretoises.hasOre(tortoise),
                    "it mined a toretoise shut in a box, out of sight");
            walls.forEach(p -> helper.setBlock(p, Blocks.AIR));
            boxed[0] = false;
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(!boxed[0], "still boxed");
            helper.assertTrue(!QuarkToretoises.hasOre(tortoise), "out in the open, it's still not mined");
            note("out of sight: left alone while boxed, then got " + got(pet, owner));
        });
    }

    private static void stoneling(GameTestHelper helper, boolean hidden) {
        ServerPlayer owner = AllayGameTests.player(helper);
        AbstractModAllay pet = AllayGameTests.pet(helper, owner, false);
        pet.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        net.minecraft.world.entity.Mob stoneling = (net.minecraft.world.entity.Mob)
                BuiltInRegistries.ENTITY_TYPE
                        .getValue(Identifier.fromNamespaceAndPath("quark", "stoneling"))
                        .create(helper.getLevel(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        helper.assertTrue(stoneling != null && QuarkStonelings.isOne(stoneling),
                "no stoneling: is Quark in run-gametest-ores/mods?");
        net.minecraft.world.phys.Vec3 spot = helper.absoluteVec(Vec3.atBottomCenterOf(SHELL));
        stoneling.snapTo(spot.x, spot.y, spot.z);
        // the stoneling carries a diamond, and has no AI
        net.minecraft.nbt.CompoundTag saved = EntityNbt.saveWithoutId(stoneling);
        // carryingItem is written with ItemNbt.save and the level's registry access, and NoAI
        // keeps the stoneling on SHELL.
        saved.put("carryingItem", com.renronix.allayfolks.item.ItemNbt.save(new net.minecraft.world.item.ItemStack(Items.DIAMOND),
                helper.getLevel().registryAccess()));
        saved.putBoolean("NoAI", true);
        EntityNbt.load(stoneling, saved);
        helper.getLevel().addFreshEntity(stoneling);
        // Baseline for the unharmed check at success.
        float health = stoneling.getHealth();

        com.renronix.allayfolks.entity.job.MinerJob[] job = {null};
        java.util.List<BlockPos> walls = new java.util.ArrayList<>();
        if (hidden) {
            // A 3×3×3 cube around SHELL gives 26 stone blocks with SHELL left empty; the block
            // directly above SHELL is one of them, which the success check uses to tell that the
            // walls are down.
            for (BlockPos p : BlockPos.betweenClosed(SHELL.offset(-1, 0, -1), SHELL.offset(1, 2, 1))) {
                if (!p.equals(SHELL)) {
                    walls.add(p.immutable());
                    helper.setBlock(p, Blocks.STONE);
                }
            }
            // while walled in, the stoneling must not be pointed out
            helper.runAfterDelay(300L, () -> {
                AllayJob current = pet.currentJob();
                // The current job must already be a MinerJob, so a pet doing any other job fails
                // here as well as one that counted the stoneling.
                helper.assertTrue(current instanceof com.renronix.allayfolks.entity.job.MinerJob miner
                        && miner.stonelingsPointedOut() == 0,
                        "it pointed out a stoneling shut in stone, out of its sight");
                walls.forEach(p -> helper.setBlock(p, Blocks.AIR));
            });
        }
        helper.succeedWhen(() -> {
            // For the hidden case success waits for the walls to go at tick 300; for the seen case
            // this check passes at once.
            helper.assertTrue(!hidden || helper.getBlockState(SHELL.above()).isAir(),
                    "still boxed");
            AllayJob current = pet.currentJob();
            // The count must be exactly 1: 0 means it never pointed the stoneling out, and 2 or
            // more fails as well.
            helper.assertTrue(current instanceof com.renronix.allayfolks.entity.job.MinerJob miner
                    && miner.stonelingsPointedOut() == 1,
                    "it never pointed out the stoneling in sight");
            // Pointing out must leave the stoneling alive, at its spawn health and still carrying
            // the diamond.
            helper.assertTrue(stoneling.isAlive() && stoneling.getHealth() == health,
                    "it hurt the stoneling");
            helper.assertTrue(QuarkStonelings.carrying(stoneling).is(net.minecraft.world.item.Items.DIAMOND),
                    "the stoneling's diamond is gone");
            note("stoneling " + (hidden ? "hidden" : "seen") + ": pointed out, unharmed, still holding "
                    + QuarkStonelings.carrying(stoneling));
        });
    }

    private static void noPickaxe(GameTestHelper helper) {
        ServerPlayer owner = AllayGameTests.player(helper);
        // No pickaxe is put in this pet's hand, so after 300 ticks the tortoise must still carry
        // its ore.
        AllayGameTests.pet(helper, owner, false);
        Entity tortoise = toretoise(helper, 1);
        helper.runAfterDelay(300L, () -> {
            helper.assertTrue(QuarkToretoises.hasOre(tortoise),
                    "a pet with no pickaxe took the ore");
            note("no pickaxe: left alone");
            helper.succeed();
        });
    }
}
