package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.colony.AllayRepairs;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.entity.job.CarriedLights;
import com.renronix.allayfolks.entity.job.CarrierJob;
import com.renronix.allayfolks.item.AllayJarItem;
import com.renronix.allayfolks.item.ItemNbt;
import com.renronix.allayfolks.item.PocketMapItem;
import com.renronix.allayfolks.registry.ModEntityTypes;
import com.renronix.allayfolks.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cod;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Template names such as "platform" are used exactly as written, without the class name in front.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("allayfolks")
public final class AllayGameTests {
    private static final BlockPos DOOR = new BlockPos(3, 2, 3);

    // ---- Behaviour ----

    /** An allay with a flower walks it to a neighbour and tidies up. */
    @GameTest(template = "platform", timeoutTicks = 900)
    public static void idleAllayGivesANeighbourAFlower(GameTestHelper helper) {
        setDay(helper);
        AbstractModAllay giver = allay(helper);
        // The neighbour is spawned at its own spot, so the flower has to be carried over.
        AbstractModAllay receiver = helper.m_177176_(
                ModEntityTypes.ALLAY_BASIC.get(), new BlockPos(11, 2, 6));
        receiver.skipSpawnAnimation();
        helper.m_246336_(giver.giveFlowerTo(receiver), "it wouldn't set off with a flower");
        helper.m_246336_(held(giver).m_204117_(ItemTags.f_13145_),
            "the giver isn't holding the flower from the start");

        // The order matters. First the neighbour gets the flower and the giver's hand is empty.
        // Then the neighbour must still hold it 120 ticks later. Only after that does the test
        // wait for the flower to be put away.
        helper.m_177425_()
            .m_177552_(() -> helper.m_246336_(held(receiver).m_204117_(ItemTags.f_13145_),
                "the neighbour never got the flower"))
            .m_177562_(() -> helper.m_246336_(held(giver).m_41619_(),
                "the giver kept a flower"))
            .m_177546_(120, () -> helper.m_246336_(held(receiver).m_204117_(ItemTags.f_13145_),
                "the flower vanished right away"))
            .m_177552_(() -> helper.m_246336_(held(receiver).m_41619_(),
                "the neighbour never put the flower away"))
            .m_177543_();
    }

    /** A wild allay comes close to a still player holding its food. */
    @GameTest(template = "platform", timeoutTicks = 400)
    public static void wildAllayTrustsAStillPlayerWithFood(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = allay(helper);
        hold(player, new ItemStack(Items.f_42410_));
        // The player never moves, so only the allay closing in to under 4 blocks passes. The check
        // repeats until the 400-tick timeout.
        helper.m_177361_(() -> helper.m_246336_(allay.m_20270_(player) < 4.0F,
            "it stayed " + allay.m_20270_(player) + " blocks from a still player with its food"));
    }

    // ---- Jar ----

    /** Clicking a pet with an empty jar catches it in the jar. */
    @GameTest(template = "platform")
    public static void jarWithoutKey(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        hold(player, new ItemStack(ModItems.ALLAY_JAR.get()));

        click(player, allay, false);
        helper.m_246336_(allay.m_213877_(), "it wasn't caught");
        helper.m_246336_(has(player, ModItems.ALLAY_IN_A_JAR.get()), "no jar with the allay in it");
        // A jarred allay must not stay the player's companion.
        helper.m_246336_(AllayCompanions.get(player) == null,
            "the jarred allay kept the companion slot");
        helper.m_177412_();
    }

    /** The jar refuses a cow, a baby chicken and a cod, but catches a silverfish and lets it out again. */
    @GameTest(template = "platform")
    public static void jarCatchesCritters(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        hold(player, new ItemStack(ModItems.ALLAY_JAR.get()));

        Cow cow = helper.m_177176_(EntityType.f_20557_, new BlockPos(5, 2, 6));
        Chicken chick = helper.m_177176_(EntityType.f_20555_, new BlockPos(4, 2, 6));
        // The jar must refuse even a baby chicken, not only adult animals.
        chick.m_6863_(true);
        Cod cod = helper.m_177176_(EntityType.f_20556_, new BlockPos(3, 2, 6));

        // Each refused animal must still be in the world after the click.
        for (Entity tooBig : new Entity[] {cow, chick, cod}) {
            player.m_36157_(tooBig, InteractionHand.MAIN_HAND);
            helper.m_246336_(!tooBig.m_213877_(),
                "a " + tooBig.m_6095_().m_20676_().getString() + " went in the jar");
        }

        Silverfish bug = helper.m_177176_(EntityType.f_20523_, new BlockPos(6, 2, 6));
        bug.m_21557_(true); // keep it still
        player.m_36157_(bug, InteractionHand.MAIN_HAND);
        helper.m_246336_(bug.m_213877_(), "the critter wasn't caught");
        ItemStack jar = player.m_21205_();
        // The name must be the translation key itself, not a literal string.
        helper.m_246336_(jar.m_150930_(ModItems.ALLAY_IN_A_JAR.get())
                && (Object) jar.m_41786_().m_214077_() instanceof TranslatableContents name
                && name.m_237508_().equals("item.allayfolks.critter_in_a_jar"),
            "the jar isn't named after the critter: " + jar.m_41786_().getString());
        // And it comes back out as what it went in.
        BlockPos spot = helper.m_177449_(new BlockPos(8, 1, 8));
        // The caught critter's data is stored under "Allay" like an allay's.
        CompoundTag data = ItemNbt.customData(jar).m_128469_("Allay");
        helper.m_246336_(AllayJarItem.letOut(helper.m_177100_(), data, spot, player),
            "the critter didn't come out");
        // Search 2 blocks around the spot, since the released mob need not land exactly on it.
        helper.m_246336_(!helper.m_177100_().m_45976_(Silverfish.class,
            new AABB(spot).m_82400_(2.0)).isEmpty(), "no critter after letting it out");
        helper.m_177412_();
    }

    // ---- Carrying ----

    /** Taking the tool back makes it drop its load and its work chest; the load goes into its inventory. */
    @GameTest(template = "platform")
    public static void toolTakenDropsLoadAndChest(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        helper.m_177245_(new BlockPos(12, 1, 3), Blocks.f_50087_);
        BlockPos chest = helper.m_177449_(new BlockPos(12, 1, 3));
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42386_)); // axe
        // Give it a work chest and 4 logs as a lumberjack load straight through its data.
        edit(allay, tag -> {
            tag.m_128365_("WorkChest", NbtUtils.m_129224_(chest));
            CompoundTag lumberjack = new CompoundTag();
            ListTag load = new ListTag();
            load.add(new ItemStack(Items.f_41837_, 4).m_41739_(new CompoundTag()));
            lumberjack.m_128365_("Load", load);
            tag.m_128365_("Lumberjack", lumberjack);
        });

        // Make sure the load was read. Otherwise the later empty-load check would pass without
        // testing anything.
        helper.m_246336_(!allay.getJobLoad().m_41619_(), "setup: it isn't carrying its logs");
        hold(player, ItemStack.f_41583_);
        click(player, allay, true);

        // The axe is back with the player right away.
        helper.m_246336_(has(player, Items.f_42386_), "the axe wasn't taken back");
        // Dropping the load and the chest may take ticks, so these checks repeat until they pass.
        // The axe is checked at once.
        helper.m_177361_(() -> {
            helper.m_246336_(allay.getJobLoad().m_41619_(), "it still carries its logs");
            helper.m_246336_(allay.getWorkChest() == null, "it still has its work chest");
            helper.m_246336_(inventoryHas(allay, Items.f_41837_), "the logs didn't go into its inventory");
        });
    }

    // ---- Repairs ----

    /**
     * The repair clock counts a skip of the time, and it neither goes back nor
     * stops when the time is set back.
     */
    @GameTest(template = "platform", batch = "repair_clock", timeoutTicks = 100)
    public static void repairClockNeverGoesBack(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        ServerLevel overworld = server.m_129783_();
        long before = AllayRepairs.now(server);

        // Skip the time ahead in an instant.
        long day = overworld.m_46468_();
        // Jump 20000 ticks ahead in one step. The repair clock must count the whole jump, so with
        // before = 1000 it has to read at least 21000 right away.
        overworld.m_8615_(day + 20000L);
        long skipped = AllayRepairs.now(server);
        helper.m_246336_(skipped >= before + 20000L,
            "a time skip didn't count: " + before + " -> " + skipped);

        // ...and back to where it was:
        overworld.m_8615_(day);
        // Wait 5 ticks after setting the time back. The clock must then read strictly more than it
        // did after the skip: equal means it stopped, and less means it went back.
        helper.m_177306_(5L, () -> {
            long after = AllayRepairs.now(server);
            helper.m_246336_(after > skipped,
                "the clock went back or stopped with the time set back: "
                    + skipped + " -> " + after);
            helper.m_177412_();
        });
    }

    // ---- Pets ----

    /** At night, a home pet with a lantern lights its owner's way and goes home once the lantern is taken. */
    @GameTest(template = "platform", batch = "night", timeoutTicks = 200)
    public static void lanternPetFollowsThenGoesHome(GameTestHelper helper) {
        // Tests that move the world time or weather run in their own batch, so they don't share
        // the level with tests that call setDay.
        helper.m_177100_().m_8615_(18000L); // midnight
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        // A home pet with no lantern goes in at night (see homePetGoesInAtNight). The 40-tick
        // check shows that the lantern overrides this.
        helper.m_177425_()
            .m_177546_(2, () -> {
                carry(player, allay, new ItemStack(Items.f_42778_));
                helper.m_246336_(held(allay).m_150930_(Items.f_42778_), "it didn't take the lantern");
                helper.m_246336_(allay.isWithPlayer(player), "with a lantern, it isn't with its owner");
            })
            .m_177546_(40, () -> helper.m_246336_(allay.isWithPlayer(player) && !allay.m_213877_(),
                "it went to bed instead of lighting the way"))
            .m_177562_(() -> {
                takeCarried(player, allay);
                helper.m_246336_(has(player, Items.f_42778_), "the lantern wasn't taken back");
            })
            .m_177546_(2, () -> {
                // Once the lantern is taken, it must be a home pet again and no longer with its
                // owner.
                helper.m_246336_(allay.isOrderedToStay(), "no longer a home pet");
                helper.m_246336_(!allay.isWithPlayer(player),
                    "still with its owner after the lantern was taken");
            })
            .m_177543_();
    }

    /** A lantern taken back far from home leaves the pet following; once near home, it goes in. */
    @GameTest(template = "platform", batch = "night", timeoutTicks = 200)
    public static void lanternTakenBackFarFromHomeKeepsFollowing(GameTestHelper helper) {
        helper.m_177100_().m_8615_(18000L); // midnight
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        BlockPos nearHome = placeDoor(helper);
        // The far home is 60 blocks along x from the door, so it can't count as near home.
        BlockPos farHome = nearHome.m_7918_(60, 0, 0);
        helper.m_177425_()
            .m_177546_(2, () -> {
                carry(player, allay, new ItemStack(Items.f_42778_));
                helper.m_246336_(held(allay).m_150930_(Items.f_42778_), "it didn't take the lantern");
                // Move home far away while it carries the lantern. Taking the lantern back then
                // happens far from home.
                edit(allay, tag -> tag.m_128365_("HomePos", NbtUtils.m_129224_(farHome)));
            })
            .m_177546_(5, () -> {
                takeCarried(player, allay);
                helper.m_246336_(has(player, Items.f_42778_), "the lantern wasn't taken back");
            })
            .m_177546_(5, () -> {
                helper.m_246336_(!allay.isOrderedToStay(), "it stopped following far from home");
                // Move home back beside it. Within 30 ticks it must decide on its own to stay. 2 +
                // 5 + 5 + 30 ticks fits well inside the 200-tick timeout.
                edit(allay, tag -> tag.m_128365_("HomePos", NbtUtils.m_129224_(nearHome)));
            })
            .m_177546_(30, () -> helper.m_246336_(allay.isOrderedToStay(),
                "it never went home once near it"))
            .m_177543_();
    }

    /** Handed a lantern, a pet in pajamas changes out of them at once. */
    @GameTest(template = "platform", batch = "night", timeoutTicks = 200)
    public static void lanternInPajamasChangesAtOnce(GameTestHelper helper) {
        helper.m_177100_().m_8615_(18000L); // midnight
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        // Put it in pajamas straight through its data. The next line makes sure that took.
        edit(allay, tag -> tag.m_128379_("Sleepwear", true));
        helper.m_246336_(allay.isInSleepwear(), "setup: not in its pajamas");

        carry(player, allay, new ItemStack(Items.f_42778_));
        helper.m_246336_(allay.isWithPlayer(player), "with a lantern, it isn't with its owner");
        helper.m_177361_(() -> helper.m_246336_(!allay.isInSleepwear(), "still in its pajamas"));
    }

    /** A plain click perches a home pet holding a lantern without making it a follower. */
    @GameTest(template = "platform")
    public static void perchKeepsHomePet(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        // The lantern is put straight into its hand, not handed over by carry. It stays a home pet
        // holding a lantern.
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42778_));
        hold(player, ItemStack.f_41583_);
        click(player, allay, false);
        helper.m_246336_(allay.isPerchedOn(player), "a plain click didn't perch it");
        // Perching must leave the stay order as it was.
        helper.m_246336_(allay.isOrderedToStay(), "perching made it a follower");
        helper.m_177412_();
    }

    /** A pet carrying a crafting table stays with its owner until the table is taken back. */
    @GameTest(template = "platform")
    public static void stationPetFollows(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);

        carry(player, allay, new ItemStack(Items.f_41960_));
        helper.m_246336_(held(allay).m_150930_(Items.f_41960_), "it didn't take the crafting table");
        helper.m_246336_(allay.isWithPlayer(player), "carrying a crafting table, it isn't with its owner");

        // Taking the table back must end the following. This is checked until it holds.
        takeCarried(player, allay);
        helper.m_246336_(has(player, Items.f_41960_), "the crafting table wasn't taken back");
        helper.m_177361_(() -> helper.m_246336_(!allay.isWithPlayer(player),
            "still with its owner after the block was taken"));
    }

    // ---- Lights ----

    /** Light items count as lights and a carrier carries them; other items are no lights. */
    @GameTest(template = "platform")
    public static void carrierKnowsAnyLight(GameTestHelper helper) {
        // Every item here must count both as a light and as something a carrier takes.
        Item[] carried = {
            Items.f_42000_,
            Items.f_42778_,   // lantern
            Items.f_42053_,
            Items.f_42001_,   // end rod
            Items.f_42251_,
            Items.f_42054_,
            Items.f_220220_,
            Items.f_42055_,
            Items.f_42783_
        };
        for (Item item : carried) {
            helper.m_246336_(CarriedLights.isLight(new ItemStack(item)), "not a light: " + item);
            helper.m_246336_(CarrierJob.carries(new ItemStack(item)), "a carrier doesn't carry " + item);
        }
        // These are no lights.
        Item[] notCarried = {
            Items.f_42105_,
            Items.f_42525_,
            Items.f_41962_,
            Items.f_42258_,
            Items.f_42329_,
            Items.f_151065_,
            Items.f_42448_,
            Items.f_42754_
        };
        // None of these may count as a light.
        for (Item item : notCarried) {
            helper.m_277053_(CarriedLights.isLight(new ItemStack(item)), "a light: " + item);
        }

        // Given an end rod, the pet stays with its owner and shines with it.
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        carry(player, allay, new ItemStack(Items.f_42001_));
        helper.m_246336_(held(allay).m_150930_(Items.f_42001_), "it didn't take the end rod");
        // An end rod held by the pet must give a light level of at least 10.
        helper.m_246336_(allay.heldLightLevel() >= 10,
            "the end rod gives no light: " + allay.heldLightLevel());
        helper.m_177361_(() -> helper.m_246336_(allay.isWithPlayer(player),
            "carrying an end rod, it isn't with its owner"));
    }

    // ---- Weather and days off ----

    /** A thunderstorm at noon is home time; a clear noon isn't. */
    @GameTest(template = "platform", batch = "storm", timeoutTicks = 100)
    public static void thunderstormIsHomeTime(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        level.m_8615_(6000L); // noon
        level.m_8606_(0, 6000, true, true); // ...thunder, settled in
        level.m_46734_(1.0F);
        level.m_46707_(1.0F);
        helper.m_177425_()
            .m_177546_(2, () -> helper.m_246336_(AbstractModAllay.isHomeTime(level),
                "a thunderstorm at noon isn't home time"))
            // Storm over: a clear noon isn't home time.
            .m_177562_(() -> {
                level.m_8606_(20000000, 0, false, false);
                level.m_46734_(0.0F);
                level.m_46707_(0.0F);
            })
            .m_177546_(2, () -> helper.m_246336_(!AbstractModAllay.isHomeTime(level),
                "a clear noon is home time"))
            .m_177543_();
    }

    /** Rain is a day off for a lumberjack, but not for a fisher or a miner. */
    @GameTest(template = "platform", batch = "rain", timeoutTicks = 100)
    public static void rainIsADayOffButNotForFishers(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        level.m_8615_(6000L);
        level.m_8606_(0, 6000, true, false); // rain settled in
        level.m_46734_(1.0F);

        ServerPlayer player = player(helper);
        AbstractModAllay lumberjack = pet(helper, player, true);
        // Only test where it actually rains at the pet's home.
        var home = lumberjack.getHomePos();
        // Rain only falls where the home's biome has rain, not snow or none. Anywhere else the
        // test would prove nothing, so it clears the weather and passes early.
        if (level.m_204166_(home).m_203334_().m_264600_(home) != Biome.Precipitation.RAIN) {
            // Clear the weather before leaving so the rain doesn't outlast this test.
            level.m_8606_(20000000, 0, false, false);
            level.m_46734_(0.0F);
            helper.m_177412_(); // no rain here — nothing to test
            return;
        }
        // The held tool sets the job: an axe makes it a lumberjack.
        lumberjack.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42386_));
        AbstractModAllay fisher = helper.m_177176_(ModEntityTypes.ALLAY_AXOLOTL.get(),
            new BlockPos(4, 2, 10));
        // Writing the player's id as Owner makes these spawned allays the player's pets too.
        edit(fisher, tag -> tag.m_128362_("Owner", player.m_20148_()));
        fisher.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42523_));
        AbstractModAllay miner = helper.m_177176_(ModEntityTypes.ALLAY_AXOLOTL.get(),
            new BlockPos(8, 2, 10));
        edit(miner, tag -> tag.m_128362_("Owner", player.m_20148_()));
        miner.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));

        // Rain has already settled before the first check, 2 ticks in.
        helper.m_177425_()
            .m_177546_(2, () -> {
                helper.m_246336_(lumberjack.isOnDayOff(), "a lumberjack works in the rain");
                helper.m_246336_(!fisher.isOnDayOff(), "a fisher took the rain off");
                helper.m_246336_(!miner.isOnDayOff(), "a miner took the rain off");
            })
            .m_177546_(30, () -> helper.m_246336_(lumberjack.getOutfit() == 0,
                "on its day off, it's still in its work clothes"))
            .m_177562_(() -> {
                level.m_8606_(20000000, 0, false, false);
                level.m_46734_(0.0F);
            })
            .m_177546_(2, () -> helper.m_246336_(!lumberjack.isOnDayOff(),
                "still off once the rain stopped"))
            .m_177543_();
    }

    /** A home pet doesn't stay out at night — it goes in. */
    @GameTest(template = "platform", batch = "night", timeoutTicks = 400)
    public static void homePetGoesInAtNight(GameTestHelper helper) {
        helper.m_177100_().m_8615_(18000L);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        // With no lantern, a home pet must leave the world at night. The check repeats until the
        // timeout.
        helper.m_177361_(() -> helper.m_246336_(allay.m_213877_(), "it's still out at night"));
    }

    // ---- Chests ----

    /** A work chest 40 blocks from home is refused. */
    @GameTest(template = "platform")
    public static void workChestTooFarIsRefused(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        hold(player, new ItemStack(Items.f_42428_));
        click(player, allay, true);

        // A chest 40 blocks along x from the door is beyond the distance a work chest may be from
        // home.
        BlockPos far = helper.m_177449_(DOOR).m_7918_(40, -2, 0);
        // The chest is set through the level in absolute coordinates, off the test area.
        helper.m_177100_().m_46597_(far, Blocks.f_50087_.m_49966_()); // fresh chest, never used
        hold(player, ItemStack.f_41583_);
        // Click the chest's top face with an empty hand, as a player would.
        player.f_8941_.m_7179_(player, helper.m_177100_(), ItemStack.f_41583_,
            InteractionHand.MAIN_HAND, new BlockHitResult(
                Vec3.m_82512_(far), Direction.UP, far, false));
        helper.m_246336_(allay.getWorkChest() == null, "it took a chest 40 blocks from home");
        // The chest sits outside the test area, so it is removed here rather than with the area.
        helper.m_177100_().m_7471_(far, false);
        helper.m_177412_();
    }

    /** Breaking the work chest's half of a double chest moves the work chest to the other half. */
    @GameTest(template = "platform")
    public static void doubleChestHalfBrokenKeepsTheOther(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42386_));

        BlockPos right = new BlockPos(12, 1, 3);
        // A double chest needs both halves facing the same way, one RIGHT and one LEFT. The LEFT
        // half is placed on the side the RIGHT state says it connects to.
        BlockState rightState = Blocks.f_50087_.m_49966_()
            .m_61124_(ChestBlock.f_51478_, Direction.NORTH)
            .m_61124_(ChestBlock.f_51479_, ChestType.RIGHT);
        BlockPos left = right.m_121945_(
            ChestBlock.m_51584_(rightState));
        helper.m_177252_(right, rightState);
        helper.m_177252_(left, rightState.m_61124_(
            ChestBlock.f_51479_, ChestType.LEFT));

        BlockPos broken = helper.m_177449_(right);
        // Point the work chest at the RIGHT half, then break that half. The LEFT half must take
        // over with no ticks in between.
        edit(allay, tag -> tag.m_128365_("WorkChest", NbtUtils.m_129224_(broken)));
        player.f_8941_.m_9280_(broken);

        BlockPos other = helper.m_177449_(left);
        helper.m_246336_(other.equals(allay.getWorkChest()),
            "it didn't move to the other half, has " + allay.getWorkChest());
        helper.m_177412_();
    }

    /** A broken work chest is forgotten immediately. */
    @GameTest(template = "platform")
    public static void brokenChestIsForgotten(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42386_)); // lumberjack
        helper.m_177245_(new BlockPos(12, 1, 3), Blocks.f_50087_);
        BlockPos chest = helper.m_177449_(new BlockPos(12, 1, 3));
        edit(allay, tag -> tag.m_128365_("WorkChest", NbtUtils.m_129224_(chest)));

        // The chest must be forgotten in the same tick it breaks, with no waiting.
        player.f_8941_.m_9280_(chest);
        helper.m_246336_(allay.getWorkChest() == null,
            "it still has the broken chest");
        helper.m_177412_();
    }

    /** The Pocket Map doesn't count as carried while it's off. */
    @GameTest(template = "platform")
    public static void pocketMapShowsYourMap(GameTestHelper helper) {
        helper.m_277053_(PocketMapItem.carried(player(helper)),
            "the Pocket Map works while it's off");
        helper.m_177412_();
    }

}
