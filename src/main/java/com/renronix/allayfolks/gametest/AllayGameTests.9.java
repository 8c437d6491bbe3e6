package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.BeekeeperJob;
import com.renronix.allayfolks.entity.job.BeekeeperSettings;
import com.renronix.allayfolks.entity.job.CollectorJob;
import com.renronix.allayfolks.entity.job.FisherJob;
import com.renronix.allayfolks.entity.job.FisherSettings;
import com.renronix.allayfolks.entity.job.GardenerJob;
import com.renronix.allayfolks.entity.job.GardenerSettings;
import com.renronix.allayfolks.entity.job.RancherJob;
import com.renronix.allayfolks.entity.job.RancherSettings;
import com.renronix.allayfolks.entity.job.ShearDetection;
import com.renronix.allayfolks.entity.job.ShepherdJob;
import com.renronix.allayfolks.entity.job.ShepherdSettings;
import com.renronix.allayfolks.entity.job.SmelterJob;
import com.renronix.allayfolks.entity.job.SmelterSettings;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    /**
     * A shepherd told to skip white wool leaves a white sheep unshorn
     * while it shears a red one.
     */
    @GameTest(template = "platform", batch = "settings_wool", timeoutTicks = 1000)
    public static void shepherdLeavesSkippedColours(GameTestHelper helper) {
        AbstractModAllay allay = worker(helper, Items.f_42574_); // shears
        // A value of 1 means skip, here and in the other jobs' settings. Sheep rows are keyed by
        // colour name, while registered kinds use the entity id.
        allay.getJob(ShepherdJob.class).settings().set("white", 1); // white, skipped
        net.minecraft.world.entity.animal.Sheep white = helper.m_177176_(EntityType.f_20520_, new BlockPos(10, 2, 9));
        white.m_21557_(true);
        white.m_29855_(DyeColor.WHITE);
        net.minecraft.world.entity.animal.Sheep red = helper.m_177176_(EntityType.f_20520_, new BlockPos(13, 2, 9));
        red.m_21557_(true);
        red.m_29855_(DyeColor.RED);

        // The red wool proves the shepherd is working. The pause after it gives it time to reach
        // the white sheep as well, so an unshorn white sheep is not just one it never got to.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(inventoryHas(allay, Items.f_41937_), "no red wool yet"))
                .m_177544_(100)
                .m_177562_(() -> helper.m_246336_(!white.m_29875_(), "it sheared the white sheep"))
                .m_177543_();
    }

    /**
     * A kind registered for shearing, here the snow golem, is sheared like any
     * animal: its pumpkin ends up in the worker's inventory, not on the ground.
     */
    @GameTest(template = "platform", batch = "shear_modded", timeoutTicks = 1000)
    public static void shepherdShearsAnyModsAnimal(GameTestHelper helper) {
        // The golem kind has to be registered for shearing, and the checks below expect it then to
        // get its own settings row.
        ShearDetection.shearForTests(EntityType.f_20528_); // snow golem
        AbstractModAllay allay = worker(helper, Items.f_42574_);
        net.minecraft.world.entity.animal.SnowGolem golem = (net.minecraft.world.entity.animal.SnowGolem) (Object)
                helper.m_177176_(EntityType.f_20528_, new BlockPos(10, 2, 9));
        golem.m_21557_(true);

        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(inventoryHas(allay, Items.f_42047_), "no pumpkin from the golem yet"))
                .m_177562_(() -> {
                    helper.m_246336_(!golem.m_29930_(), "the golem still has its pumpkin");
                    // Any item entity within 4 blocks of the golem means a drop went to the ground
                    // instead of into the worker's inventory.
                    helper.m_246336_(helper.m_177100_().m_45976_(net.minecraft.world.entity.item.ItemEntity.class,
                            golem.m_20191_().m_82400_(4.0)).isEmpty(), "something was left on the ground");

                    // The golem gets its own settings row and is found in the job's area.
                    ShepherdSettings settings = allay.getJob(ShepherdJob.class).settings();
                    // Rows for registered kinds are keyed by the full entity id.
                    helper.m_246336_(settings.entries().stream().anyMatch(e -> e.key().equals("minecraft:snow_golem")),
                            "no row for the golem");
                    helper.m_246336_(settings.keysIn(helper.m_177100_(), allay.getJob(ShepherdJob.class).settingsArea())
                            .contains("minecraft:snow_golem"), "the golem wasn't found in its area");
                })
                .m_177543_();
    }

    /**
     * Set to skip, a registered kind is left unshorn while the shepherd
     * works on other animals.
     */
    @GameTest(template = "platform", batch = "shear_modded_skip", timeoutTicks = 1000)
    public static void shepherdSkipsAModdedKindWhenToldTo(GameTestHelper helper) {
        ShearDetection.shearForTests(EntityType.f_20528_);
        AbstractModAllay allay = worker(helper, Items.f_42574_);
        // This is the entity id key, as the golem's row uses.
        allay.getJob(ShepherdJob.class).settings().set("minecraft:snow_golem", 1); // leave it
        net.minecraft.world.entity.animal.SnowGolem golem = (net.minecraft.world.entity.animal.SnowGolem) (Object)
                helper.m_177176_(EntityType.f_20528_, new BlockPos(10, 2, 9));
        golem.m_21557_(true);
        // A second golem that has no pumpkin.
        net.minecraft.world.entity.animal.SnowGolem bare = (net.minecraft.world.entity.animal.SnowGolem) (Object)
                helper.m_177176_(EntityType.f_20528_, new BlockPos(8, 2, 12));
        bare.m_21557_(true);
        bare.m_29936_(false);
        net.minecraft.world.entity.animal.Sheep red = helper.m_177176_(EntityType.f_20520_, new BlockPos(13, 2, 9));
        red.m_21557_(true);
        red.m_29855_(DyeColor.RED);

        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(inventoryHas(allay, Items.f_41937_), "no red wool yet"))
                .m_177544_(100)
                .m_177562_(() -> {
                    helper.m_246336_(golem.m_29930_(), "it sheared the golem it was told to skip");
                    helper.m_246336_(!inventoryHas(allay, Items.f_42047_), "it got a pumpkin from somewhere");
                })
                .m_177543_();
    }

    /** A mooshroom turns into a cow when sheared, so the shepherd leaves it alone. */
    @GameTest(template = "platform", batch = "shear_mooshroom", timeoutTicks = 1000)
    public static void shepherdLeavesTheMooshroom(GameTestHelper helper) {
        AbstractModAllay allay = worker(helper, Items.f_42574_);
        net.minecraft.world.entity.animal.MushroomCow cow =
                (net.minecraft.world.entity.animal.MushroomCow) (Object)
                        helper.m_177176_(EntityType.f_20504_, new BlockPos(10, 2, 9));
        cow.m_21557_(true);
        net.minecraft.world.entity.animal.Sheep red = helper.m_177176_(EntityType.f_20520_, new BlockPos(13, 2, 9));
        red.m_21557_(true);
        red.m_29855_(DyeColor.RED);

        // Shearing replaces the mooshroom, so it being alive shows the shepherd left it alone.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(inventoryHas(allay, Items.f_41937_), "no red wool yet"))
                .m_177544_(100)
                .m_177562_(() -> helper.m_246336_(cow.m_6084_() && !inventoryHas(allay, Items.f_41953_),
                        "it sheared the mooshroom"))
                .m_177543_();
    }

    /**
     * Shearability is judged by a dry run: a sheep passes, a mooshroom and a cow
     * don't, and the runs leave nothing behind in the world.
     */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void shepherdJudgesAnimalsByADryRun(GameTestHelper helper) {
        net.minecraft.server.level.ServerLevel level = helper.m_177100_();
        // The box around a single block is grown 4 to each side and 400 up and down: 9 wide, 801
        // high and 9 deep. Any entity the dry runs leave in it changes the count.
        net.minecraft.world.phys.AABB area = new net.minecraft.world.phys.AABB(level.m_220360_())
                .m_82377_(4.0, 400.0, 4.0);
        // Counted before the dry runs, so the check after them compares like with like.
        int before = level.m_6249_(null, area, e -> true).size();

        ShearDetection.Way sheep = ShearDetection.dryRunForTests(level, EntityType.f_20520_);
        ShearDetection.Way mooshroom = ShearDetection.dryRunForTests(level, EntityType.f_20504_);
        ShearDetection.Way cow = ShearDetection.dryRunForTests(level, EntityType.f_20557_);

        // A dry run returns a Way for a shearable kind and null for one that isn't.
        helper.m_246336_(sheep == ShearDetection.Way.API, "a sheep wasn't judged shearable: " + sheep);
        helper.m_246336_(mooshroom == null, "the mooshroom turns into a cow, yet it was judged shearable");
        helper.m_246336_(cow == null, "a cow gives nothing to shears, yet it was judged shearable: " + cow);
        helper.m_246336_(level.m_6249_(null, area, e -> true).size() == before,
                "the dry runs left something in the world");
        // Only kinds that pass the dry run get shepherd rows, so the cow must be absent.
        helper.m_246336_(!ShearDetection.kinds(level).contains(EntityType.f_20557_),
                "the cow is in the shepherd's rows");
        helper.m_177412_();
    }

    /** A fisher throws back only the kinds its settings name. */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void fisherThrowsBackWhatItsToldTo(GameTestHelper helper) {
        // Fresh settings throw nothing back.
        FisherSettings settings = new FisherSettings();
        ItemStack stick = new ItemStack(Items.f_42398_);   // junk
        ItemStack cod = new ItemStack(Items.f_42526_);     // fish
        ItemStack tag = new ItemStack(Items.f_42656_);     // treasure

        helper.m_246336_(!settings.throwsBack(stick) && !settings.throwsBack(cod) && !settings.throwsBack(tag),
                "untouched, it throws something back");

        // Throwing back one kind touches no other.
        settings.set("junk", 1);
        helper.m_246336_(settings.throwsBack(stick) && !settings.throwsBack(cod) && !settings.throwsBack(tag),
                "junk set to Throw back: wrong sort");

        // A plain rod is junk, an enchanted one treasure.
        ItemStack rod = new ItemStack(Items.f_42523_);
        helper.m_246336_(FisherSettings.kindOf(rod).equals("junk"), "a plain rod isn't junk");
        // Enchanting moves the same rod from junk to treasure, so the kind depends on the stack,
        // not only on the item.
        rod.m_41663_(Enchantments.f_44954_, 1);
        helper.m_246336_(FisherSettings.kindOf(rod).equals("treasure"), "an enchanted rod isn't treasure");
        helper.m_246336_(FisherSettings.kindOf(new ItemStack(Items.f_42529_)).equals("fish"), "a pufferfish isn't fish");
        helper.m_177412_();
    }

    /**
     * After a run of catches in a water block, items sort into fish, junk and
     * treasure, also ones that no loot table gives.
     */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void fisherSortsAnyCatch(GameTestHelper helper) {
        net.minecraft.server.level.ServerLevel level = helper.m_177100_();
        BlockPos water = helper.m_177449_(new BlockPos(2, 2, 2));
        // Flag 3 updates neighbours and sends the change to clients.
        level.m_7731_(water, net.minecraft.world.level.block.Blocks.f_49990_.m_49966_(), 3);

        for (int i = 0; i < 40; i++) {
            // A new rod stack is made for every catch, so no wear carries from one catch to the
            // next.
            FisherJob.catchAt(level, water, net.minecraft.world.phys.Vec3.m_82512_(water),
                    new ItemStack(Items.f_42523_), mockPlayer(helper), true);
        }

        String fish = "fish";
        String junk = "junk";
        String treasure = "treasure";
        java.util.function.Function<net.minecraft.world.item.Item, String> kind =
                item -> FisherSettings.kindOf(new ItemStack(item));
        helper.m_246336_(kind.apply(Items.f_42527_).equals(fish) && kind.apply(Items.f_42528_).equals(fish),
                "vanilla's fish aren't fish");
        helper.m_246336_(kind.apply(Items.f_42094_).equals(junk) && kind.apply(Items.f_42109_).equals(junk),
                "vanilla's junk isn't junk");
        helper.m_246336_(kind.apply(Items.f_42715_).equals(treasure), "vanilla's treasure isn't treasure");

        // Items that no loot table gives are sorted too.
        helper.m_246336_(kind.apply(Items.f_42716_).equals(treasure),
                "a rare thing no table gives isn't treasure");
        helper.m_246336_(kind.apply(Items.f_42406_).equals(fish),
                "food no table gives isn't counted with the fish");
        helper.m_246336_(kind.apply(Items.f_42329_).equals(junk),
                "a plain block no table gives isn't junk");

        // Only a fishing rod is a fisher's tool.
        helper.m_246336_(!FisherJob.isFisherTool(new ItemStack(Items.f_42398_))
                && FisherJob.isFisherTool(new ItemStack(Items.f_42523_)),
                "wrong rods");
        helper.m_177412_();
    }

    /**
     * A smelter told to skip raw gold leaves it unsmelted, and with the
     * charcoal switch off it makes no charcoal.
     */
    @GameTest(template = "platform", batch = "lone_smelter_settings", timeoutTicks = 2000)
    public static void smelterSkipsWhatItsToldTo(GameTestHelper helper) {
        keepAreaRunning(helper);
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42409_));
        SmelterSettings settings = allay.getJob(SmelterJob.class).settings();
        settings.set("minecraft:raw_gold", 1); // skip the gold
        settings.setOn(SmelterSettings.CHARCOAL, false); // no charcoal

        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        fill(helper, chest,
                new ItemStack(Items.f_151053_, 1),
                new ItemStack(Items.f_41839_, 1),
                new ItemStack(Items.f_151050_, 1),
                new ItemStack(Items.f_42413_, 3));  // fuel

        helper.m_177245_(new BlockPos(12, 1, 8), net.minecraft.world.level.block.Blocks.f_50094_);

        // Output may be left in the inventory or in the work chest, so both are searched.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(inventoryHas(allay, Items.f_42416_)
                        || chestHas(helper, chest, Items.f_42416_), "no iron ingot yet"))
                .m_177544_(400)
                .m_177562_(() -> {
                    // These checks fail when their condition holds: passing needs no smelted gold
                    // and no charcoal in either place.
                    helper.m_277053_(inventoryHas(allay, Items.f_42417_)
                            || chestHas(helper, chest, Items.f_42417_), "it smelted the skipped gold");
                    helper.m_277053_(inventoryHas(allay, Items.f_42414_)
                            || chestHas(helper, chest, Items.f_42414_), "it made charcoal with the switch off");
                })
                .m_177543_();
    }

    /**
     * A collector leaves an item kind it is told to skip on the ground and
     * still picks up the others.
     */
    @GameTest(template = "platform", timeoutTicks = 1400)
    public static void collectorLeavesWhatItsToldTo(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.chooseJob("collector", player);
        allay.getJob(CollectorJob.class).settings().set("minecraft:emerald", 1); // leave it

        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        net.minecraft.world.entity.item.ItemEntity emerald =
                helper.m_177189_(Items.f_42616_, 12.5f, 1.2f, 11.5f);
        helper.m_177189_(Items.f_42415_, 13.5f, 1.2f, 9.5f);

        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(inventoryHas(allay, Items.f_42415_), "no diamond yet"))
                .m_177544_(200)
                .m_177562_(() -> helper.m_246336_(emerald.m_6084_() && !inventoryHas(allay, Items.f_42616_),
                        "it picked up the emerald"))
                .m_177543_();
    }

    /**
     * Told to skip honey, the beekeeper still takes comb but never bottles honey.
     */
    @GameTest(template = "platform", timeoutTicks = 2400)
    public static void beekeeperSkipsHoneyWhenToldTo(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42590_));
        allay.getJob(BeekeeperJob.class).settings().set("honey", 1); // honey untouched

        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        fill(helper, chest, new ItemStack(Items.f_42590_, 2), new ItemStack(Items.f_42574_));
        helper.m_177252_(new BlockPos(12, 1, 8),
                net.minecraft.world.level.block.Blocks.f_50717_.m_49966_()
                        .m_61124_(net.minecraft.world.level.block.BeehiveBlock.f_49564_, 5));

        // Both checks run on each retry, so passing needs comb in the inventory while no bottled
        // honey is in the inventory or the chest.
        helper.m_177361_(() -> {
            helper.m_246336_(inventoryHas(allay, Items.f_42784_), "no honeycomb yet");
            helper.m_277053_(inventoryHas(allay, Items.f_42787_) || chestHas(helper, chest, Items.f_42787_),
                    "it bottled skipped honey");
        });
    }

    /**
     * With both honey and comb skipped, the hive is left as placed and nothing is harvested.
     */
    @GameTest(template = "platform", timeoutTicks = 700)
    public static void beekeeperLeavesHivesWithBothSkipped(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42590_));
        BeekeeperSettings settings = allay.getJob(BeekeeperJob.class).settings();
        settings.set("honey", 1);
        settings.set("comb", 1);

        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        fill(helper, chest, new ItemStack(Items.f_42590_, 2), new ItemStack(Items.f_42574_));
        BlockPos hive = new BlockPos(12, 1, 8);
        helper.m_177252_(hive, net.minecraft.world.level.block.Blocks.f_50717_.m_49966_()
                .m_61124_(net.minecraft.world.level.block.BeehiveBlock.f_49564_, 5));

        // The 600 must stay below the 700 timeoutTicks, or the test times out before this check
        // runs.
        helper.m_177306_(600, () -> {
            // The hive must keep the value it was placed with, so nothing was taken from it.
            helper.m_177255_(hive, net.minecraft.world.level.block.BeehiveBlock.f_49564_, 5);
            helper.m_277053_(inventoryHas(allay, Items.f_42784_) || inventoryHas(allay, Items.f_42787_),
                    "it harvested with both skipped");
            helper.m_177412_();
        });
    }

    /** Plants are judged waterable and sorted into kinds from their block state alone. */
    @GameTest(template = "platform")
    public static void gardenerKnowsAnyPlant(GameTestHelper helper) {
        // Map.of throws on a duplicate key, so every block listed here must differ. Its iteration
        // order is unspecified, so no check may rely on it.
        java.util.Map<net.minecraft.world.level.block.Block, String> kinds = java.util.Map.of(
                net.minecraft.world.level.block.Blocks.f_271410_, "crops",
                net.minecraft.world.level.block.Blocks.f_50700_, "mushrooms",
                net.minecraft.world.level.block.Blocks.f_220831_, "saplings",
                net.minecraft.world.level.block.Blocks.f_50070_, "flowers",
                net.minecraft.world.level.block.Blocks.f_50358_, "flowers",
                net.minecraft.world.level.block.Blocks.f_50685_, "crops");
        kinds.forEach((block, kind) -> {
            helper.m_246336_(GardenerJob.isWaterable(block.m_49966_()), block + " isn't watered");
            helper.m_246336_(kind.equals(GardenerSettings.kindOf(block.m_49966_())),
                    block + " counts as " + GardenerSettings.kindOf(block.m_49966_()));
        });
        // These blocks are never watered.
        for (net.minecraft.world.level.block.Block not : List.of(
                net.minecraft.world.level.block.Blocks.f_50034_,
                net.minecraft.world.level.block.Blocks.f_50035_,
                net.minecraft.world.level.block.Blocks.f_50276_,
                net.minecraft.world.level.block.Blocks.f_50233_,
                net.minecraft.world.level.block.Blocks.f_50069_,
                net.minecraft.world.level.block.Blocks.f_50036_)) {
            // These checks fail when the block is judged waterable.
            helper.m_277053_(GardenerJob.isWaterable(not.m_49966_()), not + " is watered");
        }
        helper.m_177412_();
    }

    /** With flowers skipped, the gardener waters the sapling but never the poppy. */
    @GameTest(template = "platform", timeoutTicks = 3000)
    public static void gardenerSkipsWhatItsToldTo(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42446_));
        GardenerJob job = allay.getJob(GardenerJob.class);
        job.settings().set("flowers", 1); // skip flowers

        for (int x = 11; x <= 12; x++) {
            for (int z = 9; z <= 10; z++) {
                helper.m_177245_(new BlockPos(x, 1, z), net.minecraft.world.level.block.Blocks.f_49990_);
            }
        }
        // A sapling and a poppy, each on its own block of dirt.
        helper.m_177245_(new BlockPos(11, 1, 12), net.minecraft.world.level.block.Blocks.f_50493_);
        helper.m_177245_(new BlockPos(11, 2, 12), net.minecraft.world.level.block.Blocks.f_50746_);
        helper.m_177245_(new BlockPos(13, 1, 12), net.minecraft.world.level.block.Blocks.f_50493_);
        helper.m_177245_(new BlockPos(13, 2, 12), net.minecraft.world.level.block.Blocks.f_50112_);
        // lastWatered is compared in the same coordinates the world uses, so the poppy's relative
        // position is converted first.
        BlockPos poppy = helper.m_177449_(new BlockPos(13, 2, 12));
        // The array lets the lambda change the flag, and "|=" keeps it true once the poppy is
        // seen, even after lastWatered moves on to another block.
        boolean[] wateredPoppy = {false};
        helper.m_177423_(() -> wateredPoppy[0] |= poppy.equals(job.lastWatered()));

        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(job.wateredTotal() >= 1, "it never watered the sapling"))
                .m_177544_(400)
                .m_177562_(() -> helper.m_277053_(wateredPoppy[0], "it watered the skipped poppy"))
                .m_177543_();
    }

    /**
     * A rancher feeds no cows while their herd is set to none or is already
     * full, and feeds both once the herd size is raised.
     */
    @GameTest(template = "platform", batch = "settings_herd_alone", timeoutTicks = 1400)
    public static void rancherLeavesAnimalsItsToldToTillSetBack(GameTestHelper helper) {
        AbstractModAllay allay = rancher(helper, player(helper));
        setDay(helper);
        keepAreaRunning(helper);
        RancherSettings settings = allay.getJob(RancherJob.class).settings();
        // For the rancher the number is a herd size, not a skip flag; 0 means it feeds none of
        // this kind.
        settings.set("minecraft:cow", 0);

        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        fill(helper, chest, new ItemStack(Items.f_42405_, 4));
        Cow first = cow(helper, new BlockPos(11, 2, 9));
        Cow second = cow(helper, new BlockPos(13, 2, 9));

        helper.m_177425_()
                .m_177544_(160)
                .m_177562_(() -> {
                    // These checks fail if either cow was fed while the herd was set to none.
                    helper.m_246336_(!first.m_27593_() && !second.m_27593_(),
                            "it fed cows it was told to leave alone");
                    // Two cows are present, so a herd of two is already full and neither may be
                    // fed.
                    settings.set("minecraft:cow", 2); // a herd of two, already full
                })
                .m_177544_(160)
                .m_177562_(() -> {
                    helper.m_246336_(!first.m_27593_() && !second.m_27593_(),
                            "it fed a herd that's full");
                    // Sixteen leaves room for both cows, so both must now be fed.
                    settings.set("minecraft:cow", 16);
                })
                .m_177552_(() -> helper.m_246336_(first.m_27593_() && second.m_27593_(),
                        "the cows weren't both fed"))
                .m_177543_();
    }

    /**
     * With the herd set below the number of cows, the rancher culls them down
     * to two and no further.
     */
    @GameTest(template = "platform", batch = "settings_herd_cull", timeoutTicks = 1600)
    public static void rancherCullsByTheHerdItsSet(GameTestHelper helper) {
        AbstractModAllay allay = rancher(helper, player(helper));
        setDay(helper);
        keepAreaRunning(helper);
        RancherSettings settings = allay.getJob(RancherJob.class).settings();
        // A herd of 16 is above the five cows spawned below, so nothing may be culled until the
        // size is lowered.
        settings.set("minecraft:cow", 16);

        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        fill(helper, chest, new ItemStack(Items.f_42383_));

        java.util.List<Cow> cows = new java.util.ArrayList<>();
        for (int i = 0; i < 5; i++) {
            cows.add(cow(helper, new BlockPos(9 + i, 2, 9)));
        }

        helper.m_177425_()
                .m_177544_(160)
                .m_177562_(() -> {
                    helper.m_246336_(cows.stream().allMatch(LivingEntity::m_6084_),
                            "it culled a herd under its size");
                    // With five cows over a herd of 4, culling is expected to stop at 2, half the
                    // set size, and to stay at 2 after the pause that follows.
                    settings.set("minecraft:cow", 4);
                })
                .m_177552_(() -> helper.m_246336_(cows.stream().filter(LivingEntity::m_6084_).count() == 2,
                        "still too many cows"))
                .m_177544_(120)
                .m_177562_(() -> helper.m_246336_(cows.stream().filter(LivingEntity::m_6084_).count() == 2,
                        "it went on past half the herd"))
                .m_177543_();
    }

}
