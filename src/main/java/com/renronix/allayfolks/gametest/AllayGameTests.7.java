package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.colony.AllayRoster;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.JobSettings;
import com.renronix.allayfolks.entity.job.MinerJob;
import com.renronix.allayfolks.entity.job.MinerSettings;
import com.renronix.allayfolks.entity.job.OreHarvest;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    // A two-block iron vein, one ore in sight and one walled in by stone: it mines both, wears its
    // pickaxe and keeps none of the stone it digs
    @GameTest(template = "platform", timeoutTicks = 1200)
    public static void minerBringsItsPlayerTheVein(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        ItemStack pickaxe = new ItemStack(Items.f_42385_);
        allay.m_21008_(InteractionHand.MAIN_HAND, pickaxe);
        BlockPos seen = new BlockPos(12, 1, 10);
        BlockPos hidden = new BlockPos(13, 2, 11);
        // Wall the hidden ore in with stone on every side
        for (Direction side : Direction.values()) {
            // The walls go in before the ore, so hidden is never exposed, not even for a tick.
            helper.m_177245_(hidden.m_121945_(side), Blocks.f_50069_);
        }
        helper.m_177245_(seen, Blocks.f_49996_);
        helper.m_177245_(hidden, Blocks.f_49996_);
        helper.m_177361_(() -> {
            helper.m_177208_(Blocks.f_50016_, hidden);
            // This asserts at least two raw iron rather than exactly two, so a third raw iron in
            // the backpack still passes.
            helper.m_246336_(allay.getBackpack().m_18947_(Items.f_151050_) >= 2,
                "both raw iron aren't in its inventory yet: "
                    + allay.getBackpack().m_18947_(Items.f_151050_) + ", its player has "
                    + player.m_150109_().m_18947_(Items.f_151050_) + ", load " + allay.getJobLoad()
                    + ", holds " + held(allay));
            // Its pickaxe is in its hand or somewhere in its backpack
            ItemStack worn = held(allay).m_150930_(Items.f_42385_) ? held(allay) : ItemStack.f_41583_;
            // The loop runs only while worn is empty, so it stops at the first backpack slot
            // holding the pickaxe. A slot without one sets worn back to empty and the search goes
            // on.
            for (int i = 0; worn.m_41619_() && i < allay.getBackpack().m_6643_(); i++) {
                ItemStack slot = allay.getBackpack().m_8020_(i);
                worn = slot.m_150930_(Items.f_42385_) ? slot : ItemStack.f_41583_;
            }
            helper.m_246336_(worn.m_41773_() > 0, "mining didn't wear its pickaxe");
            helper.m_246336_(!inventoryHas(allay, Items.f_42594_),
                "it kept the stone it dug, though \"keep stone\" is off");
        });
    }

    // One gold ore and three iron ores in a row: it gets every drop and leaves nothing on the ground
    @GameTest(template = "platform", timeoutTicks = 1200)
    public static void minerGetsEveryOreItMines(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.chooseJob("miner", player);
        allay.setWorkTool(new ItemStack(Items.f_42385_));
        helper.m_177245_(new BlockPos(11, 1, 10), Blocks.f_152467_);
        for (int x = 12; x <= 14; x++) {
            helper.m_177245_(new BlockPos(x, 1, 10), Blocks.f_49996_);
        }
        // How many of an item it, its player and its job load hold
        java.util.function.Function<Item, Integer> got = item -> allay.getBackpack().m_18947_(item)
            + player.m_150109_().m_18947_(item)
            + (allay.getJobLoad().m_150930_(item) ? allay.getJobLoad().m_41613_() : 0);
        helper.m_177361_(() -> {
            for (int x = 11; x <= 14; x++) {
                helper.m_177208_(Blocks.f_50016_, new BlockPos(x, 1, 10));
            }
            helper.m_246336_(got.apply(Items.f_151053_) == 1,
                    "raw gold: " + got.apply(Items.f_151053_));
            helper.m_246336_(got.apply(Items.f_151050_) == 3,
                    "3 iron ores gave " + got.apply(Items.f_151050_) + " raw iron");
            helper.m_246336_(nothingDropped(helper),
                    "something was left on the ground: " + droppedItems(helper));
        });
    }

    // After a pig breaks the ore as a player, an emerald dropped at the spot a tick later is handed
    // back as a late drop and isn't left on the ground, while the item spawned as a reward is not
    // handed back
    @GameTest(template = "platform", batch = "ledger_latedrops", timeoutTicks = 200)
    public static void minerGetsLateDropsButNoRewards(GameTestHelper helper) {
        net.minecraft.server.level.ServerLevel level = helper.m_177100_();
        // Positions handed to the level and to OreHarvest directly go through this conversion
        // first. Positions handed to helper do not.
        BlockPos ore = helper.m_177449_(new BlockPos(11, 2, 10));
        level.m_46597_(ore, Blocks.f_50069_.m_49966_());
        net.minecraft.world.entity.animal.Pig breaker = helper.m_177329_(
                net.minecraft.world.entity.EntityType.f_20510_, new BlockPos(11, 2, 8));
        java.util.List<ItemStack> late = new java.util.ArrayList<>();
        OreHarvest.breakAsPlayer(
                level, ore, breaker, new ItemStack(Items.f_42385_), late::add);
        // One tick after the break, two items spawn at the block's centre, offset 0.5 on each
        // axis, where the broken block's drops would land.
        helper.m_177306_(1L, () -> {
            ItemEntity reward = new ItemEntity(level,
                    ore.m_123341_() + 0.5, ore.m_123342_() + 0.5, ore.m_123343_() + 0.5,
                    new ItemStack(Items.f_42517_));
            // Only the reward gets this call before it is added, and that is all that sets it
            // apart from the emerald spawned next.
            reward.m_32065_();
            level.m_7967_(reward);
            level.m_7967_(new ItemEntity(level,
                    ore.m_123341_() + 0.5, ore.m_123342_() + 0.5, ore.m_123343_() + 0.5,
                    new ItemStack(Items.f_42616_)));
        });
        // Ten ticks later, late must hold exactly one stack, the emerald, so the reward was not
        // handed back.
        helper.m_177306_(10L, () -> {
            helper.m_246336_(late.size() == 1 && late.get(0).m_150930_(Items.f_42616_),
                    "late drops it got: " + late);
            // The search box is grown by 3 around the ore, so an emerald that bounced away is
            // still found.
            helper.m_246336_(level.m_45976_(ItemEntity.class, new net.minecraft.world.phys.AABB(ore)
                    .m_82400_(3)).stream().noneMatch(item -> item.m_32055_().m_150930_(Items.f_42616_)),
                    "the late emerald is on the ground");
            // This test runs on timed callbacks rather than a retried check, so it has to end
            // itself here.
            helper.m_177412_();
        });
    }

    // Galosphere's palladium ore: two ores give it and its player two raw palladium
    @GameTest(template = "platform", timeoutTicks = 1200)
    public static void minerGetsPalladium(GameTestHelper helper) {
        net.minecraft.world.level.block.Block ore = net.minecraftforge.registries.ForgeRegistries.BLOCKS
                .getValue(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                        "galosphere", "palladium_ore"));
        Item raw = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                        "galosphere", "raw_palladium"));
        // Both null and the registry's default entry count as absent, so either lookup result
        // skips the test.
        if (ore == null || ore == Blocks.f_50016_ || raw == null || raw == Items.f_41852_) {
            // The test ends as passed here rather than failing.
            helper.m_177412_(); // without Galosphere there's no palladium to test
            return;
        }
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.chooseJob("miner", player);
        allay.setWorkTool(new ItemStack(Items.f_42385_));
        BlockPos a = new BlockPos(12, 1, 10);
        BlockPos b = new BlockPos(13, 1, 10);
        helper.m_177245_(a, ore);
        helper.m_177245_(b, ore);
        // What the loot table alone gives for one block, logged and shown beside a failure
        String known = "ore " + com.renronix.allayfolks.entity.job.Ores.isOre(ore.m_49966_())
                + ", its loot table alone gives " + net.minecraft.world.level.block.Block
                        .m_49874_(ore.m_49966_(), helper.m_177100_(), helper.m_177449_(a), null, allay,
                                new ItemStack(Items.f_42385_));
        com.renronix.allayfolks.AllayFolks.LOGGER.info("palladium test: {}", known);
        // Items may sit in any of the three places when the check runs. The job load counts only
        // while it holds that item.
        java.util.function.Function<Item, Integer> got = item -> allay.getBackpack().m_18947_(item)
                + player.m_150109_().m_18947_(item)
                + (allay.getJobLoad().m_150930_(item) ? allay.getJobLoad().m_41613_() : 0);
        helper.m_177361_(() -> {
            helper.m_177208_(Blocks.f_50016_, a);
            helper.m_177208_(Blocks.f_50016_, b);
            helper.m_246336_(got.apply(raw) == 2,
                    "2 palladium ores gave " + got.apply(raw) + " raw palladium (" + known + ")");
            com.renronix.allayfolks.AllayFolks.LOGGER.info("palladium test: got {} raw palladium", got.apply(raw));
        });
    }

    // With its backpack and its player's inventory full, it stops mid-vein without dropping any raw
    // iron; once its player has room, it finishes the vein and its player gets some of the iron
    @GameTest(template = "platform", timeoutTicks = 3000)
    public static void minerWaitsMidVeinWhenEveryonesFull(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.chooseJob("miner", player);
        allay.setWorkTool(new ItemStack(Items.f_42385_));
        // Fill nine backpack slots and its player's whole inventory
        Item[] things = { Items.f_42410_, Items.f_42406_, Items.f_42398_, Items.f_42401_, Items.f_42402_,
            Items.f_42500_, Items.f_42484_, Items.f_42454_, Items.f_42516_ };
        // Each of the nine slots gets a full stack of 64 of a different item.
        for (int i = 0; i < things.length; i++) allay.getBackpack().m_6836_(i, new ItemStack(things[i], 64));
        // Every slot in this list of its player's inventory is overwritten with a stack of 64.
        for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
            player.m_150109_().f_35974_.set(i, new ItemStack(Items.f_42594_, 64));
        }
        java.util.List<BlockPos> vein = new java.util.ArrayList<>();
        for (int x = 11; x <= 13; x++) {
            for (int y = 1; y <= 2; y++) {
                BlockPos at = new BlockPos(x, y, 10);
                helper.m_177245_(at, Blocks.f_49996_);
                vein.add(at);
            }
        }
        // Raw iron lying on the ground near the test
        java.util.function.IntSupplier onGround = () -> helper.m_177100_().m_6443_(ItemEntity.class,
                new net.minecraft.world.phys.AABB(helper.m_177449_(BlockPos.f_121853_)).m_82400_(24),
                item -> item.m_32055_().m_150930_(Items.f_151050_)).stream()
            .mapToInt(item -> item.m_32055_().m_41613_()).sum();
        // Raw iron held by it, its player and its job load
        java.util.function.IntSupplier kept = () -> allay.getBackpack().m_18947_(Items.f_151050_)
            + player.m_150109_().m_18947_(Items.f_151050_)
            + (allay.getJobLoad().m_150930_(Items.f_151050_) ? allay.getJobLoad().m_41613_() : 0);
        // Fails on the first tick any raw iron lies on the ground
        helper.m_177423_(() -> {
            if (onGround.getAsInt() > 0) {
                helper.m_177284_("dropped on the ground at tick " + helper.m_177436_() + ": "
                    + helper.m_177100_().m_6443_(ItemEntity.class,
                            new net.minecraft.world.phys.AABB(helper.m_177449_(BlockPos.f_121853_)).m_82400_(24),
                            item -> item.m_32055_().m_150930_(Items.f_151050_))
                        .stream().map(item -> item.m_32055_() + " thrown by " + item.m_19749_()).toList()
                    + " (it kept " + kept.getAsInt() + " raw iron, holds " + held(allay) + ")");
            }
        });
        // This check runs at tick 800 of a 3000-tick timeout. The check it registers is retried
        // for the rest of that time.
        helper.m_177306_(800L, () -> {
            int mined = (int) vein.stream().filter(at -> helper.m_177232_(at).m_60795_()).count();
            helper.m_246336_(mined > 0, "it mined nothing");
            // Nothing may have been dropped or lost, so every ore mined so far must still be held
            // somewhere.
            helper.m_246336_(kept.getAsInt() == mined,
                    mined + " iron ores mined, it kept " + kept.getAsInt() + " raw iron");
            // Its player's inventory was full, so all raw iron so far must be with it or in its
            // job load.
            helper.m_246336_(player.m_150109_().m_18947_(Items.f_151050_) == 0,
                    "its player's inventory was full, but they got raw iron");
            // Free nine slots in its player's inventory
            for (int i = 0; i < 9; i++) player.m_150109_().f_35974_.set(i, ItemStack.f_41583_);
            helper.m_177361_(() -> {
                for (BlockPos at : vein) helper.m_177208_(Blocks.f_50016_, at);
                helper.m_246336_(kept.getAsInt() == vein.size(),
                        vein.size() + " iron ores, it and its player have " + kept.getAsInt() + " raw iron");
                helper.m_246336_(player.m_150109_().m_18947_(Items.f_151050_) > 0,
                        "its player was never given any");
            });
        });
    }

    // Its pickaxe wears out mid-vein: it keeps the raw iron it mined, drops none on the ground, and
    // finishes the vein with a fresh pickaxe
    @GameTest(template = "platform", timeoutTicks = 2400)
    public static void minerKeepsItsOreWhenItsPickaxeWearsOut(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.chooseJob("miner", player);
        // A pick with 3 durability left, and a vein longer than that
        ItemStack pickaxe = new ItemStack(Items.f_42385_);
        // Damage is set to the maximum less 3, which leaves three uses. The vein below has 3
        // columns by 2 rows, so 6 ores, and it must run out partway through.
        pickaxe.m_41721_(pickaxe.m_41776_() - 3);
        allay.setWorkTool(pickaxe);
        // Fill eight backpack slots
        Item[] things = { Items.f_42410_, Items.f_42406_, Items.f_42398_, Items.f_42401_, Items.f_42402_,
            Items.f_42500_, Items.f_42484_, Items.f_42454_ };
        // Only eight slots are filled, one fewer than in the full-inventory test, so the backpack
        // keeps room for what it mines.
        for (int i = 0; i < things.length; i++) allay.getBackpack().m_6836_(i, new ItemStack(things[i], 64));
        java.util.List<BlockPos> vein = new java.util.ArrayList<>();
        for (int x = 11; x <= 13; x++) {
            for (int y = 1; y <= 2; y++) {
                BlockPos at = new BlockPos(x, y, 10);
                helper.m_177245_(at, Blocks.f_49996_);
                vein.add(at);
            }
        }
        // Raw iron lying on the ground near the test
        java.util.function.IntSupplier onGround = () -> helper.m_177100_().m_6443_(ItemEntity.class,
                new net.minecraft.world.phys.AABB(helper.m_177449_(BlockPos.f_121853_)).m_82400_(24),
                item -> item.m_32055_().m_150930_(Items.f_151050_)).stream()
            .mapToInt(item -> item.m_32055_().m_41613_()).sum();
        // Raw iron held by it, its player and its job load
        java.util.function.IntSupplier kept = () -> allay.getBackpack().m_18947_(Items.f_151050_)
            + player.m_150109_().m_18947_(Items.f_151050_)
            + (allay.getJobLoad().m_150930_(Items.f_151050_) ? allay.getJobLoad().m_41613_() : 0);
        // Fails on the first tick any raw iron lies on the ground
        helper.m_177423_(() -> {
            if (onGround.getAsInt() > 0) {
                helper.m_177284_("raw iron dropped on the ground: " + onGround.getAsInt()
                    + " (it kept " + kept.getAsInt() + ")");
            }
        });
        // This check runs at tick 900 of 2400, which leaves time to finish the vein after the new
        // pickaxe.
        helper.m_177306_(900L, () -> {
            // Ores mined are counted from the state of the vein's spots rather than from drops, so
            // the count can be set against kept.
            int mined = (int) vein.stream().filter(at -> helper.m_177232_(at).m_60795_()).count();
            // The ore count must lie strictly between 0 and 6. Either end means the pickaxe didn't
            // wear out mid-vein.
            helper.m_246336_(mined > 0 && mined < vein.size(),
                "its pickaxe should have worn out mid-vein: mined " + mined);
            // Each iron ore gives exactly one raw iron, as minerGetsEveryOreItMines checks, so
            // kept must equal the number of spots mined.
            helper.m_246336_(kept.getAsInt() == mined,
                mined + " iron ores mined, it kept " + kept.getAsInt() + " raw iron");
            // A fresh pickaxe, and it has the rest
            allay.setWorkTool(new ItemStack(Items.f_42385_));
            helper.m_177361_(() -> {
                for (BlockPos at : vein) helper.m_177208_(Blocks.f_50016_, at);
                helper.m_246336_(kept.getAsInt() == vein.size(),
                    vein.size() + " iron ores, it and its player have " + kept.getAsInt() + " raw iron");
            });
        });
    }

    // With iron ore set to mode 1 it mines the coal and leaves the iron
    @GameTest(template = "platform", timeoutTicks = 1200)
    public static void minerLeavesSkippedOresAlone(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        // The mode is set before any ore is placed, so the iron is never a candidate.
        allay.getJob(MinerJob.class).settings().set(MinerSettings.keyOf(Blocks.f_49996_.m_49966_()), 1);
        BlockPos iron = new BlockPos(11, 1, 10);
        BlockPos coal = new BlockPos(13, 1, 12);
        helper.m_177245_(iron, Blocks.f_49996_);
        helper.m_177245_(coal, Blocks.f_49997_);
        // Once the coal is gone, the iron is still there 200 ticks later
        helper.m_177425_()
            .m_177552_(() -> helper.m_177208_(Blocks.f_50016_, coal))
            .m_177544_(200)
            .m_177562_(() -> helper.m_177208_(Blocks.f_49996_, iron))
            .m_177543_();
    }

    // Iron ore set to mode 1 once it has started on an iron vein: it mines no more of that vein
    @GameTest(template = "platform", timeoutTicks = 1200)
    public static void minerDropsAVeinSkippedOnTheWay(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        BlockPos first = new BlockPos(11, 1, 10);
        BlockPos second = new BlockPos(12, 1, 10);
        BlockPos third = new BlockPos(13, 1, 10);
        helper.m_177245_(first, Blocks.f_49996_);
        helper.m_177245_(second, Blocks.f_49996_);
        helper.m_177245_(third, Blocks.f_49996_);
        // The first step passes as soon as any of the three ores is gone, and only then is iron
        // switched to mode 1.
        helper.m_177425_()
            .m_177552_(() -> helper.m_246336_(helper.m_177232_(first).m_60795_()
                    || helper.m_177232_(second).m_60795_() || helper.m_177232_(third).m_60795_(),
                "it hasn't started on the iron"))
            .m_177562_(() -> allay.getJob(MinerJob.class).settings()
                .set(MinerSettings.keyOf(Blocks.f_49996_.m_49966_()), 1))
            .m_177544_(200)
            .m_177562_(() -> {
                // Only the ore it had already mined is gone
                int left = (helper.m_177232_(first).m_60713_(Blocks.f_49996_) ? 1 : 0)
                    + (helper.m_177232_(second).m_60713_(Blocks.f_49996_) ? 1 : 0)
                    + (helper.m_177232_(third).m_60713_(Blocks.f_49996_) ? 1 : 0);
                // Exactly two left means it stopped after the one ore it had already mined. The
                // test assumes the mode change lands before a second ore goes.
                helper.m_246336_(left == 2,
                    "it went on with the vein after iron was skipped: " + left + " of 3 left");
            })
            .m_177543_();
    }

    // With coal ore set to mode 2 the coal goes first, and then the iron
    @GameTest(template = "platform", timeoutTicks = 1200)
    public static void minerGoesForTopPicksFirst(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        allay.getJob(MinerJob.class).settings().set(MinerSettings.keyOf(Blocks.f_49997_.m_49966_()), 2);
        BlockPos iron = new BlockPos(11, 1, 9);
        BlockPos coal = new BlockPos(14, 1, 13);
        helper.m_177245_(iron, Blocks.f_49996_);
        helper.m_177245_(coal, Blocks.f_152469_);
        helper.m_177425_()
            .m_177552_(() -> {
                // In this step the iron must still be there while the coal is gone, which enforces
                // that the coal goes first.
                helper.m_177208_(Blocks.f_49996_, iron);
                helper.m_177208_(Blocks.f_50016_, coal);
            })
            .m_177552_(() -> helper.m_177208_(Blocks.f_50016_, iron))
            .m_177543_();
    }

    // Miner settings survive a round trip through its saved tag, list each ore once, and are back to
    // default once every ore is set to 0
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void minerSettingsStayThroughARejoin(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        String iron = MinerSettings.keyOf(Blocks.f_152468_.m_49966_());
        String diamond = MinerSettings.keyOf(Blocks.f_50089_.m_49966_());
        MinerSettings before = allay.getJob(MinerJob.class).settings();
        // Setting 1, then 0, then 1 again checks that toggling doesn't leave a second row or a
        // stray count.
        before.set(iron, 1);
        before.set(iron, 0);
        before.set(iron, 1);
        before.set(diamond, 2);
        // The job is cleared before the round trip, so the settings read afterwards come back
        // through the saved tag.
        allay.chooseJob(null, player);
        edit(allay, tag -> {});
        MinerSettings after = allay.getJob(MinerJob.class).settings();
        helper.m_246336_(after.modeOf(iron) == 1 && after.modeOf(diamond) == 2,
            "its settings weren't kept");
        // Exactly one ore at each of modes 1 and 2 means the toggle on iron counted once.
        helper.m_246336_(after.count(2) == 1 && after.count(1) == 1, "its counts are off");
        List<JobSettings.Entry> irons = after.entries().stream().filter(e -> e.key().equals(iron)).toList();
        helper.m_246336_(irons.size() == 1, "iron is listed " + irons.size() + " times");
        helper.m_246336_(irons.get(0).id().m_135815_().equals("iron_ore") && irons.get(0).mode() == 1,
            "iron's row: " + irons.get(0));
        // Every vanilla ore is listed even at mode 0, so there are at least ten rows.
        helper.m_246336_(after.entries().size() >= 10, "not every vanilla ore is listed: " + after.entries().size());
        // Setting every row to 0 must bring the settings back to default after another round trip.
        for (JobSettings.Entry entry : after.entries()) after.set(entry.key(), 0);
        edit(allay, tag -> {});
        helper.m_246336_(allay.getJob(MinerJob.class).settings().isDefault(), "Mine all didn't put it back as it came");
        helper.m_177412_();
    }

    // Updates its entry in the server's allay roster
    private static void listed(AbstractModAllay allay) {
        AllayRoster.get(allay.m_20194_()).update(allay, "world");
    }

    // The ids of the allays listed in its sources tag
    private static List<UUID> copySources(AbstractModAllay allay) {
        List<UUID> ids = new java.util.ArrayList<>();
        ListTag list = JobSettings.sourcesTag(allay).m_128437_("Allays", 10);
        for (int i = 0; i < list.size(); i++) ids.add(list.m_128728_(i).m_128342_("Id"));
        return ids;
    }

}
