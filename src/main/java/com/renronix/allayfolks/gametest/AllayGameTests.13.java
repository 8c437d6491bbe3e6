package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.FarmCrops;
import com.renronix.allayfolks.entity.job.GardenerJob;
import com.renronix.allayfolks.registry.ModEntityTypes;
import java.util.List;
import java.util.UUID;
import java.util.function.IntSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Test templates are looked up by the bare name "platform", with no class-name prefix.
 */
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {
    @GameTest(template = "platform", timeoutTicks = 8000)
    public static void gardenerBoneMealsNowAndThen(GameTestHelper helper) {
        setDay(helper);
        AbstractModAllay allay = pet(helper, player(helper), true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42446_));
        IntSupplier sprouted = flowerPatch(helper);
        // The message reports the watering count, so a timeout shows how many waterings passed
        // without any sprouting.
        helper.m_177361_(() -> helper.m_246336_(sprouted.getAsInt() > 0, "no bone meal yet after "
            + allay.getJob(GardenerJob.class).wateredTotal() + " waterings"));
    }

    @GameTest(template = "platform", timeoutTicks = 1200)
    public static void farmerFillsItsChest(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42387_));
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        helper.m_177245_(new BlockPos(11, 0, 9), Blocks.f_49990_);
        // Lays three soil blocks along z = 11 at x = 10, 11 and 12, each with a crop directly on
        // top, and both set to 7.
        for (int x = 10; x <= 12; x++) {
            BlockPos soil = new BlockPos(x, 0, 11);
            helper.m_177252_(soil, (BlockState) Blocks.f_50093_.m_49966_().m_61124_(FarmBlock.f_53243_, 7));
            helper.m_177252_(soil.m_7494_(), (BlockState) Blocks.f_50092_.m_49966_().m_61124_(CropBlock.f_52244_, 7));
        }
        helper.m_177361_(() -> {
            helper.m_246336_(inventoryHas(allay, Items.f_42405_), "no wheat in its inventory yet");
            // Both checks run in the same pass, so the test passes only when the first item is
            // held and the second is not.
            helper.m_246336_(!inventoryHas(allay, Items.f_42404_), "it kept spare seeds, though \"keep seeds\" is off");
        });
    }

    @GameTest(template = "platform")
    public static void homeBiomeTagsLoad(GameTestHelper helper) {
        Registry<Biome> biomes = helper.m_177100_().m_9598_().m_175515_(Registries.f_256952_);
        // Each pair is a home name and a vanilla biome path. For example, "basic" gives the tag
        // allayfolks:has_structure/basic_allay_home, which must hold minecraft:plains.
        String[][] expected = {
            {"basic", "plains"}, {"bee", "flower_forest"}, {"mushroom", "mushroom_fields"},
            {"slime", "swamp"}, {"axolotl", "lush_caves"}, {"blaze", "nether_wastes"},
            {"undead", "soul_sand_valley"}, {"ender", "end_highlands"}, {"golem", "plains"}
        };
        for (String[] pair : expected) {
            TagKey<Biome> tag = TagKey.m_203882_(Registries.f_256952_, ResourceLocation.fromNamespaceAndPath("allayfolks",
                "has_structure/" + pair[0] + "_allay_home"));
            // Presence is checked before membership, so a tag that fails to load is reported as
            // such rather than as a missing biome.
            helper.m_246336_(biomes.m_203431_(tag).isPresent(), "the " + pair[0] + " home's biome tag didn't load");
            helper.m_246336_(biomes.m_246971_(ResourceKey.m_135785_(Registries.f_256952_,
                ResourceLocation.withDefaultNamespace(pair[1]))).m_203656_(tag), pair[0] + " home doesn't spawn in " + pair[1]);
        }
        helper.m_177412_();
    }

    /**
     * World time is shared by every test running at once, so this night test is kept in its own
     * batch, apart from the tests that call setDay.
     */
    @GameTest(template = "platform", batch = "night_hole", timeoutTicks = 400)
    public static void allayFindsItsDoorInAHole(GameTestHelper helper) {
        // Night time, and stone around the door
        helper.m_177100_().m_8615_(18000L);
        BlockPos door = placeDoor(helper);
        // A 5x5 stone roof at y = 3 over x and z 1 to 5. The allay spawns at (3, 4, 3), on top of
        // it, so it has to find a way round into the hole.
        for (int x = 1; x <= 5; x++) {
            for (int z = 1; z <= 5; z++) {
                helper.m_177245_(new BlockPos(x, 3, z), Blocks.f_50069_);
            }
        }
        // These four stones flank x = 3 at z = 2 and 3, walling in the hole on two sides.
        helper.m_177245_(new BlockPos(2, 2, 2), Blocks.f_50069_);
        helper.m_177245_(new BlockPos(4, 2, 2), Blocks.f_50069_);
        helper.m_177245_(new BlockPos(2, 2, 3), Blocks.f_50069_);
        helper.m_177245_(new BlockPos(4, 2, 3), Blocks.f_50069_);
        AbstractModAllay allay = (AbstractModAllay) helper.m_177176_(ModEntityTypes.ALLAY_BASIC.get(), new BlockPos(3, 4, 3));
        allay.skipSpawnAnimation();
        // HomePos is written after spawning, so the allay starts with no home and only learns of
        // the door through this tag.
        edit(allay, tag -> tag.m_128365_("HomePos", NbtUtils.m_129224_(door)));
        helper.m_177361_(() -> helper.m_246336_(allay.m_213877_(), "it never got into its home in the hole"));
    }

    @GameTest(template = "platform", timeoutTicks = 1200)
    public static void workerKeepsWorkingWhileOwnerOffline(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42387_));
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        // A random UUID matches no player in the level, so the owner counts as offline for the
        // rest of the test.
        edit(allay, tag -> tag.m_128362_("Owner", UUID.randomUUID()));
        helper.m_177245_(new BlockPos(11, 0, 9), Blocks.f_49990_);
        for (int x = 10; x <= 12; x++) {
            BlockPos soil = new BlockPos(x, 0, 11);
            helper.m_177252_(soil, (BlockState) Blocks.f_50093_.m_49966_().m_61124_(FarmBlock.f_53243_, 7));
            helper.m_177252_(soil.m_7494_(), (BlockState) Blocks.f_50092_.m_49966_().m_61124_(CropBlock.f_52244_, 7));
        }
        helper.m_177361_(() -> helper.m_246336_(inventoryHas(allay, Items.f_42405_),
            "it stopped working with its owner offline"));
    }

    @GameTest(template = "platform")
    public static void farmerKnowsCropsByTheirFarmland(GameTestHelper helper) {
        // Fire on farmland isn't a crop
        BlockPos spot = new BlockPos(6, 2, 6);
        helper.m_177245_(spot.m_7495_(), Blocks.f_50093_);
        helper.m_177252_(spot, Blocks.f_50083_.m_49966_().m_61124_(FireBlock.f_53408_, 15));
        BlockPos at = helper.m_177449_(spot);
        // kindAt reads the world directly, so it gets the absolute `at`. The same spot is tested
        // twice: first with fire, then with ripe wheat.
        helper.m_246336_(FarmCrops.kindAt(helper.m_177100_(), at, helper.m_177100_().m_8055_(at), true) == null,
            "fire on farmland taken for a crop");
        helper.m_177252_(spot, Blocks.f_50092_.m_49966_().m_61124_(CropBlock.f_52244_, 7));
        helper.m_246336_(FarmCrops.kindAt(helper.m_177100_(), at, helper.m_177100_().m_8055_(at), true)
            == FarmCrops.Kind.REPLANT, "ripe wheat isn't a crop");
        helper.m_177412_();
    }

    @GameTest(template = "platform")
    public static void farmerPicksByHand(GameTestHelper helper) {
        // Picked berries go to the picker, not onto the ground
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        BlockPos bush = new BlockPos(6, 2, 6);
        helper.m_177245_(bush.m_7495_(), Blocks.f_50440_);
        helper.m_177252_(bush, Blocks.f_50685_.m_49966_().m_61124_(SweetBerryBushBlock.f_57244_, 3));
        BlockPos at = helper.m_177449_(bush);
        // harvest is called directly with the allay as picker. The drops must come back in the
        // returned list, and nothing may be spawned nearby.
        List<ItemStack> picked = FarmCrops.harvest(helper.m_177100_(), at, FarmCrops.Kind.PICK, allay, new ItemStack(Items.f_42387_));
        helper.m_246336_(picked.stream().anyMatch(stack -> stack.m_150930_(Items.f_42780_)),
            "picking by hand gave no berries: " + picked);
        helper.m_246336_(helper.m_177100_().m_45976_(ItemEntity.class, new AABB(at).m_82400_(3)).isEmpty(),
            "berries were left lying on the ground");
        // After picking, the bush must be back at 1.
        helper.m_177255_(bush, SweetBerryBushBlock.f_57244_, 1);
        helper.m_177412_();
    }

    @GameTest(template = "platform", timeoutTicks = 3000)
    public static void gardenerFillsAndWaters(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42446_));
        for (int x = 11; x <= 12; x++) {
            for (int z = 9; z <= 10; z++) {
                helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_49990_);
            }
        }
        helper.m_177245_(new BlockPos(11, 1, 12), Blocks.f_50493_);
        helper.m_177245_(new BlockPos(11, 2, 12), Blocks.f_50746_);
        helper.m_177361_(() -> {
            GardenerJob job = allay.getJob(GardenerJob.class);
            helper.m_246336_(job.filledTotal() >= 1, "it never filled its can");
            helper.m_246336_(job.wateredTotal() >= 1, "it never watered anything");
            // Exact equality means any watering that is counted twice, or not counted at all,
            // fails the test.
            helper.m_246336_(unlockCount(helper, allay, "plants_watered") == job.wateredTotal(),
                "watered, counted: " + unlockCount(helper, allay, "plants_watered"));
        });
    }

    @GameTest(template = "platform", timeoutTicks = 1000)
    public static void shepherdFillsItsChest(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42574_));
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        ((Sheep) helper.m_177176_(EntityType.f_20520_, new BlockPos(11, 2, 9))).m_21557_(true);
        helper.m_177361_(() -> {
            helper.m_246336_(inventoryHas(allay, Items.f_41870_), "no wool in its inventory yet");
            // Only one sheep is spawned, so any count other than 1 is a miscount.
            helper.m_246336_(unlockCount(helper, allay, "sheep_sheared") == 1,
                "a sheep sheared, counted: " + unlockCount(helper, allay, "sheep_sheared"));
        });
    }

    @GameTest(template = "platform", timeoutTicks = 1400)
    public static void shepherdFinishesALongCut(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42574_));
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        Sheep sheep = (Sheep) helper.m_177176_(EntityType.f_20520_, new BlockPos(11, 2, 9));
        sheep.m_21557_(true);
        keepAreaRunning(helper);
        // One-element arrays let the tick lambda update values that the lambda must capture as
        // effectively final. -1 means "not seen yet".
        int[] sheared = {-1};
        helper.m_177423_(() -> {
            // Hold the allay away from the sheep for the first 140 ticks
            if (helper.m_177436_() < 140L) {
                // Velocity is zeroed along with the position so the allay doesn't drift toward the
                // sheep between ticks.
                Vec3 off = helper.m_177227_(new Vec3(2.5D, 6.0D, 2.5D));
                allay.m_6027_(off.f_82479_, off.f_82480_, off.f_82481_);
                allay.m_20256_(Vec3.f_82478_);
            }
            // Only the first tick on which the sheep reads as sheared is kept.
            if (sheared[0] < 0 && sheep.m_29875_()) {
                sheared[0] = (int) helper.m_177436_();
            }
        });
        helper.m_177361_(() -> {
            helper.m_246336_(sheared[0] >= 0, "the sheep isn't sheared yet");
            // Held until tick 140 and required to shear after tick 300, the allay has at least 160
            // ticks of its own travel. A quicker cut doesn't exercise the long path.
            helper.m_246336_(sheared[0] > 300,
                "sheared at tick " + sheared[0] + ": too quick to test the long cut (move it further off)");
        });
    }

    @GameTest(template = "platform", timeoutTicks = 1000)
    public static void shepherdWoolKeepsItsColourToTheEnd(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42574_));
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        Sheep sheep = (Sheep) helper.m_177176_(EntityType.f_20520_, new BlockPos(5, 2, 5));
        sheep.m_21557_(true);
        sheep.m_29855_(DyeColor.RED);
        keepAreaRunning(helper);
        int[] loaded = {-1};
        boolean[] redThen = {false};
        int[] cleared = {-1};
        helper.m_177423_(() -> {
            // loaded is set once, on the first tick the job load is non-empty, and redThen is
            // sampled on that same tick.
            if (loaded[0] < 0 && !allay.getJobLoad().m_41619_()) {
                loaded[0] = (int) helper.m_177436_();
                redThen[0] = allay.getSmeltItem().m_150930_(Items.f_41937_);
            }
            // cleared is only looked for after loaded is set, so a smelt item that was empty
            // before the finish doesn't count.
            if (loaded[0] >= 0 && cleared[0] < 0 && allay.getSmeltItem().m_41619_()) {
                cleared[0] = (int) helper.m_177436_();
            }
        });
        helper.m_177361_(() -> {
            helper.m_246336_(loaded[0] >= 0, "the finish isn't over yet");
            helper.m_246336_(redThen[0], "the wool's colour was gone as the finish ended");
            helper.m_246336_(cleared[0] >= 0, "the colour's still kept");
            // The kept colour must last at least 8 ticks after the finish began.
            helper.m_246336_(cleared[0] - loaded[0] >= 8,
                "cleared " + (cleared[0] - loaded[0]) + " ticks after the finish: too soon");
        });
    }

    @GameTest(template = "platform", timeoutTicks = 1000)
    public static void collectorFillsItsChest(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.chooseJob("collector", player);
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        // Dropped at the centre of block (12, 11), just above the floor.
        helper.m_177189_(Items.f_42616_, 12.5F, 1.2F, 11.5F);
        helper.m_177361_(() -> {
            helper.m_246336_(inventoryHas(allay, Items.f_42616_), "no emerald in its inventory yet");
            helper.m_246336_(allay.m_21205_().m_41619_(), "it holds " + allay.m_21205_());
            // A single emerald is dropped, so the count must be exactly 1.
            helper.m_246336_(unlockCount(helper, allay, "items_collected") == 1,
                "picked up, counted: " + unlockCount(helper, allay, "items_collected"));
        });
    }

    @GameTest(template = "platform", timeoutTicks = 1000)
    public static void collectorPutsItsOldHopperAway(GameTestHelper helper) {
        // The old held tools are expected to end up in its backpack
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.chooseJob("collector", player);
        // The allay is given both a held item and a work tool after choosing collector. Both must
        // end up in its inventory, leaving its hand and tool empty.
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42155_));
        allay.setWorkTool(new ItemStack(Items.f_151058_));
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        helper.m_177189_(Items.f_42616_, 12.5F, 1.2F, 11.5F);
        helper.m_177361_(() -> {
            helper.m_246336_("collector".equals(allay.getChosenJob()), "its job is " + allay.getChosenJob());
            helper.m_246336_(allay.m_21205_().m_41619_() && allay.getWorkTool().m_41619_(),
                "still holding its old tool");
            helper.m_246336_(inventoryHas(allay, Items.f_42155_) && inventoryHas(allay, Items.f_151058_),
                "its old hopper and bundle aren't in its backpack");
            helper.m_246336_(inventoryHas(allay, Items.f_42616_), "no emerald in its inventory yet");
        });
    }

    @GameTest(template = "platform")
    public static void jobToolsShowInOneFist(GameTestHelper helper) {
        for (Item item : List.of(Items.f_42590_, Items.f_151059_, Items.f_42655_, Items.f_42446_)) {
            helper.m_246336_(AbstractModAllay.isHeldInOneFist(new ItemStack(item)), item + " isn't held in one fist");
        }
        // Flint and steel isn't shown in the hand
        helper.m_246336_(AbstractModAllay.isHiddenInHand(new ItemStack(Items.f_42409_)), "flint and steel is shown");
        // These keep their usual pose
        for (Item item : List.of(Items.f_42386_, Items.f_42387_, Items.f_42574_, Items.f_42523_, Items.f_42000_)) {
            // Each of these items must report neither pose, and the message names the one that
            // did.
            helper.m_277053_(AbstractModAllay.isHeldInOneFist(new ItemStack(item))
                || AbstractModAllay.isHiddenInHand(new ItemStack(item)), item + " changed how it's held");
        }
        helper.m_177412_();
    }

    @GameTest(template = "platform", timeoutTicks = 1400)
    public static void smelterSmeltsFromItsChest(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42409_));
        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        fill(helper, chest, new ItemStack(Items.f_151050_, 2), new ItemStack(Items.f_42413_, 1),
            new ItemStack(Items.f_42018_, 4));
        helper.m_177245_(new BlockPos(12, 1, 8), Blocks.f_50094_);
        helper.m_177361_(() -> {
            helper.m_246336_(inventoryHas(allay, Items.f_42416_), "no iron ingots in its inventory yet");
            helper.m_246336_(chestHas(helper, chest, Items.f_42018_) || inventoryHas(allay, Items.f_42018_),
                "it burned or cracked the stone bricks");
            helper.m_246336_(unlockCount(helper, allay, "items_smelted") >= 1, "smelted, not counted");
        });
    }

    @GameTest(template = "platform", batch = "lone_smelter", timeoutTicks = 2000)
    public static void smelterTurnsLogsToCharcoalAfterTheOre(GameTestHelper helper) {
        keepAreaRunning(helper);
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42409_));
        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        // The first stack, which the messages call logs, sits ahead of the ore in the chest. So
        // the test only passes if the job does not simply take the first slot.
        fill(helper, chest, new ItemStack(Items.f_41839_, 1), new ItemStack(Items.f_151050_, 1),
            new ItemStack(Items.f_42413_, 2));
        helper.m_177245_(new BlockPos(12, 1, 8), Blocks.f_50094_);
        helper
            .m_177425_()
            .m_177552_(() -> {
                // This step fails if the later product shows up anywhere before the first product
                // does.
                helper.m_277053_(inventoryHas(allay, Items.f_42414_) || chestHas(helper, chest, Items.f_42414_),
                    "the logs went in before the ore");
                helper.m_246336_(inventoryHas(allay, Items.f_42416_) || chestHas(helper, chest, Items.f_42416_),
                    "no iron ingot yet");
            })
            .m_177552_(() -> helper.m_246336_(inventoryHas(allay, Items.f_42414_)
                || chestHas(helper, chest, Items.f_42414_), "no charcoal yet"))
            .m_177543_();
    }

    @GameTest(template = "platform", batch = "lone_smelter_blast", timeoutTicks = 1400)
    public static void smelterUsesABlastFurnace(GameTestHelper helper) {
        keepAreaRunning(helper);
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42409_));
        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        fill(helper, chest, new ItemStack(Items.f_151050_, 2), new ItemStack(Items.f_42413_, 1));
        helper.m_177245_(new BlockPos(12, 1, 8), Blocks.f_50620_);
        helper.m_177361_(() -> helper.m_246336_(inventoryHas(allay, Items.f_42416_)
            || chestHas(helper, chest, Items.f_42416_), "no iron ingots from the blast furnace yet"));
    }
}
