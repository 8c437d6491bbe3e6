package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.block.AllayChestBlockEntity;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.AllayJob;
import com.renronix.allayfolks.entity.job.RepairerJob;
import com.renronix.allayfolks.entity.variant.BasicAllay;
import com.renronix.allayfolks.entity.variant.MushroomAllay;
import com.renronix.allayfolks.item.ItemNbt;
import com.renronix.allayfolks.registry.ModEntityTypes;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    /** Where the allay chest stands on the test platform. */
    private static final BlockPos DOOR = new BlockPos(3, 2, 3);

    /** Punching the allay chest with an empty hand makes its resident pop out, and it is
     *  let go of the chest afterwards. */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void allayChestKnockedOutPopsOut(GameTestHelper helper) {
        keepAreaRunning(helper);
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        AllayChestBlockEntity chest = placeAllayChest(helper);
        // Taken before it moves in. Later checks find the allay again by this id instead of
        // through the reference.
        UUID id = allay.m_20148_();

        helper.m_246336_(chest.tryAddOccupant(allay), "it didn't move in");

        hold(player, ItemStack.f_41583_);
        punch(helper, DOOR, player);

        // Checked every tick, so a pop-out seen at any moment counts.
        boolean[] popped = {false};
        // A one-element array, because the lambda can only capture effectively final locals. Once
        // set, the flag stays true, so a pop-out seen on an earlier tick still counts when the
        // final check runs.
        helper.m_177423_(() -> {
            Entity found = helper.m_177100_().m_8791_(id);
            if (found instanceof AbstractModAllay out && out.isMovingThroughChest()) popped[0] = true;
        });

        // Both parts must hold at the same check: the flag shows a pop-out happened at some tick,
        // and a fresh lookup by id shows the allay no longer held on the chest.
        helper.m_177361_(() -> {
            helper.m_246336_(popped[0], "it came out without popping out");
            Entity after = helper.m_177100_().m_8791_(id);
            helper.m_246336_(after instanceof AbstractModAllay out && !out.isMovingThroughChest(),
                    "it's still held on the chest");
        });
    }

    /** The allay chest counts as storage to jobs and is a 27-slot container; breaking it with
     *  an allay inside spills its contents and lets the allay out. */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void allayChestStoresAndSpillsWhenBroken(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        AllayChestBlockEntity chest = placeAllayChest(helper);
        BlockPos at = helper.m_177449_(DOOR);

        helper.m_246336_(AllayJob.isStorage(helper.m_177100_().m_8055_(at)), "not storage to jobs");
        Container container = HopperBlockEntity.m_59390_(helper.m_177100_(), at);
        // The 27-slot count and the item in slot 0 set up the spill check after the break.
        helper.m_246336_(container != null && container.m_6643_() == 27, "no 27-slot container");
        container.m_6836_(0, new ItemStack(Items.f_42415_));

        UUID id = allay.m_20148_();
        helper.m_246336_(chest.tryAddOccupant(allay), "it didn't move in");
        // Breaking the block must both drop the stored item and release the allay.
        helper.m_177434_(DOOR);
        helper.m_177361_(() -> {
            helper.m_246336_(itemOnGround(helper, Items.f_42415_), "its things didn't spill out");
            Entity back = helper.m_177100_().m_8791_(id);
            helper.m_246336_(back instanceof AbstractModAllay, "its allay didn't come out");
        });
    }

    /** Only a mushroom allay's saved data counts as capped; a sky allay's or none at all
     *  does not. */
    @GameTest(template = "platform")
    public static void allayChestKnowsCappedSleepers(GameTestHelper helper) {
        MushroomAllay mushroom = (MushroomAllay) ModEntityTypes.ALLAY_MUSHROOM.get().m_20615_(helper.m_177100_());
        BasicAllay basic = (BasicAllay) ModEntityTypes.ALLAY_BASIC.get().m_20615_(helper.m_177100_());
        CompoundTag mushroomData = new CompoundTag(), basicData = new CompoundTag();
        helper.m_246336_(mushroom != null && mushroom.m_20223_(mushroomData)
                && basic != null && basic.m_20223_(basicData), "couldn't make the allays");

        helper.m_246336_(AllayChestBlockEntity.capped(mushroomData), "the mushroom allay isn't capped");
        helper.m_277053_(AllayChestBlockEntity.capped(basicData), "the sky allay counts as capped");
        // A null tag must be accepted and count as not capped.
        helper.m_277053_(AllayChestBlockEntity.capped(null), "an empty chest counts as capped");
        helper.m_177412_();
    }

    /** A working resident is still in the chest at tick 120 and out of it after that. */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void allayChestResidentPeeksThenLeaves(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        work(player, allay, new ItemStack(Items.f_42386_));

        AllayChestBlockEntity chest = placeAllayChest(helper);
        UUID id = allay.m_20148_();
        helper.m_246336_(chest.tryAddOccupant(allay), "it didn't move in");

        // At tick 120 the resident must still be inside.
        helper.m_177306_(120L, () -> helper.m_246336_(chest.getOccupantCount() == 1,
                "it left without peeking first"));
        // From tick 121 on, the check passes once the allay can be found in the world again by its
        // id.
        helper.m_177306_(121L, () -> helper.m_177361_(() -> helper.m_246336_(
                helper.m_177100_().m_8791_(id) != null, "it never came out")));
    }


    // ===== Repairer =====

    /** A new stack of the item with all but one point of its durability spent. */
    static ItemStack brokenItem(Item item) {
        ItemStack stack = new ItemStack(item);
        // Damage is the maximum less one, so one point is left; for a maximum of 250 the damage is
        // 249.
        stack.m_41721_(stack.m_41776_() - 1);
        return stack;
    }

    /** Material counts, repair times and what the repairer takes in. */
    @GameTest(template = "platform")
    public static void repairerTimesAndCosts(GameTestHelper helper) {
        ItemStack iron = brokenItem(Items.f_42383_);
        helper.m_246336_(RepairerJob.materialsNeeded(iron) == 2,
                "a broken iron sword should take 2 ingots");

        // With the third argument 3, a plain broken sword of this kind must come to exactly 6000
        // ticks. Enchanted, it must come to 24000, a full day at 1000 ticks per hour.
        long ironTicks = RepairerJob.repairTicks(iron, new ItemStack(Items.f_42416_), 3);
        helper.m_246336_(ironTicks == 6000L,
                "a plain iron sword should take 6 in-game hours, takes " + ironTicks);

        ItemStack diamond = brokenItem(Items.f_42388_);
        long diamondTicks = RepairerJob.repairTicks(diamond, new ItemStack(Items.f_42415_), 3);
        helper.m_246336_(diamondTicks > ironTicks, "diamond isn't slower than iron");

        // Enchantments make it longer.
        ItemStack enchanted = brokenItem(Items.f_42383_);
        enchanted.m_41663_(Enchantments.f_44977_, 5);
        enchanted.m_41663_(Enchantments.f_44962_, 1);
        long enchantedTicks = RepairerJob.repairTicks(enchanted, new ItemStack(Items.f_42416_), 3);
        helper.m_246336_(enchantedTicks == 24000L,
                "Sharpness V and Mending should make it a whole day, takes " + enchantedTicks);

        // Its prior work on an anvil counts against it too.
        enchanted.m_41742_(7);
        // Adding a prior-work value of 7 raises the enchanted case from 24000 to 38000 ticks,
        // 14000 more.
        helper.m_246336_(RepairerJob.repairTicks(enchanted, new ItemStack(Items.f_42416_), 3) == 38000L,
                "its prior work on an anvil doesn't count");

        ItemStack leather = brokenItem(Items.f_42408_);
        long leatherTicks = RepairerJob.repairTicks(leather, new ItemStack(Items.f_42454_), 3);
        helper.m_246336_(leatherTicks < ironTicks, "leather isn't quicker than iron");

        // What it takes in.
        ItemStack dull = new ItemStack(Items.f_42385_);
        dull.m_41721_(10);
        // A worn tool is taken in, and so are more ingots; the same tool undamaged must not be, so
        // it still leads to its own job.
        helper.m_246336_(RepairerJob.takesIn(dull), "a worn pickaxe would make it a miner");
        helper.m_246336_(RepairerJob.takesIn(new ItemStack(Items.f_42416_)), "more ingots aren't taken in");
        helper.m_277053_(RepairerJob.takesIn(new ItemStack(Items.f_42385_)),
                "a new pickaxe should still give it the miner's job");

        // When the piece shows in the tongs.
        helper.m_277053_(RepairerJob.inTongs(9, 5f), "in the tongs before the grab");
        helper.m_246336_(RepairerJob.inTongs(10, 0f), "not in the tongs while carried");
        helper.m_277053_(RepairerJob.inTongs(12, 20f), "still in the tongs once put back");

        // When it is hidden in the lava.
        helper.m_246336_(RepairerJob.underLava(11, 20f), "not hidden in the lava");
        helper.m_277053_(RepairerJob.underLava(11, 2f), "hidden before it's in the lava");
        helper.m_177412_();
    }

    /** The first stack of the item in the allay's backpack, or an empty stack. */
    static ItemStack inBackpack(AbstractModAllay allay, Item item) {
        for (int i = 0; i < allay.getBackpack().m_6643_(); i++) {
            if (allay.getBackpack().m_8020_(i).m_150930_(item)) return allay.getBackpack().m_8020_(i);
        }
        return ItemStack.f_41583_;
    }

    /** A repairer with a broken iron sword, ingots and an anvil looks the sword over, hammers
     *  at the anvil's long side, uses two ingots, is half done after two in-game hours and
     *  finished after six, and counts the tool as repaired. */
    @GameTest(template = "platform", batch = "repair_days", timeoutTicks = 1500)
    public static void repairerMendsOverDays(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.chooseJob("repairer", player);
        allay.getBackpack().m_19173_(brokenItem(Items.f_42383_));
        allay.getBackpack().m_19173_(new ItemStack(Items.f_42416_, 5));
        helper.m_177245_(new BlockPos(6, 2, 9), Blocks.f_50322_);

        // Set for this test and put back to -1 at the end.
        RepairerJob.finishForTests = 0;
        helper.m_177425_()
                .m_177552_(() -> { helper.m_246336_(RepairerJob.isUnderRepair(
                        inBackpack(allay, Items.f_42383_)), "it hasn't started on "
                        + "the sword: " + allay.getJob(RepairerJob.class).debugState()
                        + " held=" + allay.m_21120_(InteractionHand.MAIN_HAND)
                        + " at=" + allay.m_20182_()); })
                .m_177562_(() -> helper.m_246336_("rp_lineup".equals(
                        allay.getJob(RepairerJob.class).lastMoment()),
                        "it didn't look the sword over first"))
                .m_177552_(() -> {
                    helper.m_246336_(allay.isAtAnvil() && allay.isHammering()
                            && allay.getRepairItem().m_150930_(Items.f_42383_),
                            "it isn't hammering at the sword on its anvil");
                })
                .m_177562_(() -> {
                    float into = allay.smithTicks(0f);
                    // The set's clock must lie in [0, 720).
                    helper.m_246336_(into >= 0f && into < 720f, "its set's clock is off: " + into);
                })
                .m_177552_(() -> {
                    // It should stand 0.51 off the anvil's centre along X and level with it along Z.
                    Vec3 anvil = Vec3.m_82539_(helper.m_177449_(new BlockPos(6, 2, 9)));
                    double dx = allay.m_20185_() - anvil.f_82479_;
                    double dz = allay.m_20189_() - anvil.f_82481_;
                    // Either side of the anvil passes, since only the size of the X offset is
                    // checked, with 0.05 of slack on each axis.
                    helper.m_246336_(Math.abs(Math.abs(dx) - 0.51) < 0.05 && Math.abs(dz) < 0.05,
                            "not at the anvil's long side: " + dx + ", " + dz + " - "
                            + allay.getJob(RepairerJob.class).debugState() + " sides: "
                            + allay.getJob(RepairerJob.class).debugSides(helper.m_177100_(),
                            helper.m_177449_(new BlockPos(6, 2, 9))));
                })
                .m_177562_(() -> {
                    // Five ingots went in, so three left means exactly two were used.
                    helper.m_246336_(allay.getBackpack().m_18947_(Items.f_42416_) == 3,
                            "it should have used 2 ingots, has "
                            + allay.getBackpack().m_18947_(Items.f_42416_) + " left");
                    helper.m_246336_(allay.m_21120_(InteractionHand.MAIN_HAND).m_41619_(),
                            "it works holding something: " + held(allay));
                    // At 1000 ticks per hour, 2000 ticks skip two in-game hours without waiting
                    // them out.
                    helper.m_177100_().m_8615_(helper.m_177100_().m_46468_() + 2000L);
                })
                .m_177546_(30, () -> {
                    ItemStack sword = inBackpack(allay, Items.f_42383_);
                    int damage = sword.m_41773_();
                    int max = sword.m_41776_();
                    // The sword must be partly mended, with neither nearly all nor more than two
                    // thirds of its damage gone. For a maximum of 250, damage must lie between 84
                    // and 189, exclusive.
                    helper.m_246336_(damage < max - 60 && damage > max / 3,
                            "after two hours it should be half mended: " + damage + "/" + max);
                    // 3500 more ticks, with the earlier 2000 and the ticks the test itself ran,
                    // bring the repair to its six-hour mark.
                    helper.m_177100_().m_8615_(helper.m_177100_().m_46468_() + 3500L);
                })
                .m_177552_(() -> {
                    ItemStack sword = inBackpack(allay, Items.f_42383_);
                    helper.m_246336_(!sword.m_41619_() && sword.m_41773_() == 0,
                            "not mended after six hours: " + sword.m_41773_());
                    // A mended item keeps no mark of the repair.
                    helper.m_246336_(!ItemNbt.has(
                            sword, "AllayfolksRepair"), "the repair's mark was left on it");
                })
                .m_177552_(() -> helper.m_246336_("rp_shine".equals(
                        allay.getJob(RepairerJob.class).lastMoment()) && !allay.isRepairMoment()
                        && allay.getSmeltItem().m_41619_(),
                        "no finish after mending: " + allay.getJob(RepairerJob.class).lastMoment()
                        + " - " + allay.getJob(RepairerJob.class).debugState()))
                // One broken sword mended is one tool repaired.
                .m_177562_(() -> helper.m_246336_(unlockCount(helper, allay, "tools_repaired") == 1,
                        "a sword mended, counted: " + unlockCount(helper, allay, "tools_repaired")))
                .m_177562_(() -> RepairerJob.finishForTests = -1)
                .m_177543_();
    }

    /** A repairer takes a worn pickaxe from another allay of the same owner, mends it and
     *  gives it back. */
    @GameTest(template = "platform", batch = "repair_fellow", timeoutTicks = 1500)
    public static void repairerMendsAnotherAllaysWornTool(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.chooseJob("repairer", player);
        allay.getBackpack().m_19173_(new ItemStack(Items.f_42416_, 4));
        helper.m_177245_(new BlockPos(6, 2, 9), Blocks.f_50322_);

        AbstractModAllay mate = (AbstractModAllay) helper.m_177176_(
                ModEntityTypes.ALLAY_BASIC.get(), new BlockPos(11, 2, 6));
        mate.skipSpawnAnimation();
        // The owner is written into the saved data so the mate counts as the same player's allay.
        edit(mate, t -> t.m_128362_("Owner", player.m_20148_()));
        mate.m_21557_(true);
        ItemStack worn = brokenItem(Items.f_42385_);
        worn.m_41663_(Enchantments.f_44984_, 1);
        mate.getBackpack().m_19173_(worn);

        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(allay.getBackpack().m_216874_(
                        RepairerJob::isUnderRepair), "it hasn't started on the other allay's pickaxe"))
                .m_177562_(() -> {
                    helper.m_277053_(mate.getBackpack().m_216874_(
                            stack -> stack.m_150930_(Items.f_42385_)), "the pickaxe is still with its allay");
                    // 24000 ticks is a full day, well past the 6000 a plain broken tool of this
                    // kind needs.
                    helper.m_177100_().m_8615_(helper.m_177100_().m_46468_() + 24000L);
                })
                .m_177552_(() -> helper.m_246336_(mate.getBackpack().m_216874_(stack ->
                        stack.m_150930_(Items.f_42385_) && stack.m_41773_() == 0
                        && !ItemNbt.has(stack, "AllayfolksRepair")),
                        "the mended pickaxe wasn't given back"))
                .m_177543_();
    }

    /** Ingots from the player go into the allay's backpack, not its hand, and give it no
     *  job; choosing the repairer job afterwards leaves them there. */
    @GameTest(template = "platform")
    public static void ironIngotsGoIntoTheInventory(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);

        hold(player, new ItemStack(Items.f_42416_, 5));
        click(player, allay, true);
        // The ingots must land in the backpack with the hand left empty, and must not choose a
        // job.
        helper.m_246336_(held(allay).m_41619_(), "the ingots went into its hand: " + held(allay));
        helper.m_246336_(allay.getBackpack().m_18947_(Items.f_42416_) == 5, "the ingots aren't in its inventory");
        helper.m_246336_(allay.getChosenJob() == null, "an ingot gave it a job");

        allay.chooseJob("repairer", player);
        helper.m_177306_(20L, () -> {
            helper.m_246336_(held(allay).m_41619_(), "the repairer took something in its hand: " + held(allay));
            helper.m_246336_(allay.getBackpack().m_18947_(Items.f_42416_) == 5, "the ingots left its inventory");
            // The job must be active right away, without waiting for a tool, since only ingots are
            // carried.
            helper.m_246336_(allay.hasJob() && !allay.isWaitingForTool() && allay.jobName() != null,
                    "no job without a tool");
            helper.m_177412_();
        });
    }

    // ===== Chef =====

    // The chef's larder and stations on the platform.
    static final BlockPos CHEF_LARDER = new BlockPos(3, 1, 2);
    static final BlockPos CHEF_STATION = new BlockPos(11, 1, 2);
    private static final BlockPos CHEF_STATION_2 = new BlockPos(11, 1, 5);
    /** A recipe id in the default namespace. */
    private static ResourceLocation recipe(String path) {
        return ResourceLocation.withDefaultNamespace(path);
    }

    /** A chef with its station slots cleared, {@code stations} placed, the first one fuelled
     *  when it is one of the two furnace blocks, and the larder filled. */
    private static AbstractModAllay chefWith(GameTestHelper helper, ServerPlayer player,
                                             Block[] stations, ItemStack... larder) {
        AbstractModAllay allay = chefWithLarder(helper, player);
        // Clearing first keeps leftovers in the station slots from counting in this test.
        stationSlots(helper).m_6211_();
        helper.m_177245_(CHEF_STATION, stations[0]);
        if (stations.length > 1) helper.m_177245_(CHEF_STATION_2, stations[1]);
        // Only the first station is fuelled, and only when it is one of those two blocks.
        if (stations[0] == Blocks.f_50094_ || stations[0] == Blocks.f_50619_) fuelUp(helper, CHEF_STATION);
        fill(helper, helper.m_177449_(CHEF_LARDER), larder);
        return allay;
    }

    /** How many of the item the chef has: in its backpack, its job load and its work chest. */
    static int chefMade(GameTestHelper helper, AbstractModAllay allay, Item item) {
        // The job load counts only when it holds this item. A work chest that is unset or not a
        // container adds nothing.
        int count = allay.getBackpack().m_18947_(item)
                + (allay.getJobLoad().m_150930_(item) ? allay.getJobLoad().m_41613_() : 0);
        if (allay.getWorkChest() != null
                && helper.m_177100_().m_7702_(allay.getWorkChest()) instanceof Container chest) {
            count += chest.m_18947_(item);
        }
        return count;
    }

    /** True when something is on the station's campfire or in its furnace input, or the
     *  allay is within two blocks of the station. */
    private static boolean chefNear(AbstractModAllay allay, BlockPos station) {
        if (allay.m_9236_().m_7702_(station) instanceof CampfireBlockEntity fire
                && fire.m_59065_().stream().anyMatch(stack -> !stack.m_41619_())) return true;
        if (allay.m_9236_().m_7702_(station) instanceof AbstractFurnaceBlockEntity oven
                && !oven.m_8020_(0).m_41619_()) return true;
        // Squared distance, so 4 means within 2 blocks.
        return allay.m_20238_(Vec3.m_82512_(station)) < 4;
    }

    /** Merges the item's saved block entity data into the placed block entity. */
    private static void placeFrom(BlockEntity placed, ItemStack item) {
        // An item with no saved block entity data leaves the block entity as it is.
        CompoundTag kept = item.m_41737_("BlockEntityTag");
        if (kept != null) {
            CompoundTag tag = placed.m_187482_();
            // Keys from the item overwrite the same keys in the placed block entity's data.
            tag.m_128391_(kept);
            placed.m_142466_(tag);
        }
    }

    /** True when no item entity that passes {@link #droppedDuring} lies in or around the test
     *  area. */
    static boolean nothingDropped(GameTestHelper helper) {
        AABB[] bounds = new AABB[1];
        helper.m_177292_(rel -> {
            BlockPos pos = helper.m_177449_(rel);
            // The union of one-block boxes for every block in the test area; it stays null only if
            // the area has no blocks.
            bounds[0] = bounds[0] == null ? new AABB(pos) : bounds[0].m_82367_(new AABB(pos));
        });
        return bounds[0] == null || helper.m_177100_()
                .m_6443_(ItemEntity.class, bounds[0].m_82377_(1, 6, 1), e -> droppedDuring(helper, e)).isEmpty();
    }
    private static boolean droppedDuring(GameTestHelper helper, ItemEntity item) {
        // Younger than the test, less its first five ticks.
        return item.m_32059_() < helper.m_177436_() - 5;
    }

    /** The items that {@link #nothingDropped} would find, with where they lie and their age,
     *  for failure messages. */
    static String droppedItems(GameTestHelper helper) {
        AABB[] bounds = new AABB[1];
        helper.m_177292_(rel -> {
            BlockPos pos = helper.m_177449_(rel);
            bounds[0] = bounds[0] == null ? new AABB(pos) : bounds[0].m_82367_(new AABB(pos));
        });
        // Matches what an empty list prints, so messages read the same either way.
        if (bounds[0] == null) return "[]";
        return helper.m_177100_()
                .m_6443_(ItemEntity.class, bounds[0].m_82377_(1, 6, 1), e -> droppedDuring(helper, e)).stream()
                .map(e -> e.m_32055_() + " at " + helper.m_177452_(e.m_20183_()) + " age "
                        + e.m_32059_())
                .toList().toString();
    }

}
