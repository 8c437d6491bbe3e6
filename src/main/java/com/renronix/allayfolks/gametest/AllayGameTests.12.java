package com.renronix.allayfolks.gametest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renronix.allayfolks.Config;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayStatus;
import com.renronix.allayfolks.entity.job.AllayJob;
import com.renronix.allayfolks.entity.job.CarrierJob;
import com.renronix.allayfolks.entity.job.ChefJob;
import com.renronix.allayfolks.entity.job.FarmerJob;
import com.renronix.allayfolks.entity.job.GardenerJob;
import com.renronix.allayfolks.entity.job.MinerJob;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests register under the "allayfolks" namespace, and with template prefixing off every test
 * names the shared "platform" structure directly rather than one prefixed with this class's name.
 */
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    /* ---------- helpers ---------- */

    /** The home door position used by the basic tests. */
    private static final BlockPos DOOR = new BlockPos(3, 2, 3);

    /* ---------- miner ---------- */

    /** A miner wears its outfit and lit cap while it holds its pickaxe, and
     *  takes both off once the pickaxe is taken away. */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void minerWearsItsWorkClothes(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));

        // The outfit and light checks come before the take-away step, so the later checks for 0
        // only pass if both really go away with the item.
        helper.m_177425_()
                .m_177552_(() -> {
                    // The outfit number must read 8 while the item is held and 0 once it is taken
                    // away; renumbering outfits means changing both checks.
                    helper.m_246336_(allay.getOutfit() == 8,
                            "not in its miner's clothes");
                    // The expected results follow isHalloween, so they depend on the date the
                    // server runs on. On those days the outfit is still set, but it is not drawn
                    // and the cap gives no light (0 instead of 15).
                    helper.m_246336_(allay.wearsMinerOutfit() != AbstractModAllay.isHalloween(),
                            "its miner's clothes aren't drawn");
                })
                .m_177562_(() -> helper.m_246336_(allay.heldLightLevel() == (AbstractModAllay.isHalloween() ? 0 : 15),
                        "its candle cap gives light " + allay.heldLightLevel()))
                // Take the pickaxe away again: the outfit and the light must go with it.
                .m_177562_(() -> takeAway(allay, Items.f_42385_))
                .m_177552_(() -> helper.m_246336_(allay.getOutfit() == 0, "still in its miner's clothes"))
                .m_177562_(() -> helper.m_246336_(allay.heldLightLevel() == 0, "still lit without its cap"))
                .m_177543_();
    }

    /** A miner with a full backpack hands its haul over to its player but
     *  keeps its spare pickaxe. */
    @GameTest(template = "platform", timeoutTicks = 1200)
    public static void minerHandsOverWhenFull(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        // A spare pickaxe alongside eight full stacks.
        allay.getBackpack().m_19173_(new ItemStack(Items.f_42385_));
        // Eight stacks of 64 make 512. This matches the amount passed to noteGathered and the
        // exact count the player must end up with, so all three numbers change together.
        for (int i = 0; i < 8; i++) {
            allay.getBackpack().m_19173_(new ItemStack(Items.f_42594_, 64));
        }
        allay.noteGathered(new ItemStack(Items.f_42594_), 512);
        helper.m_177245_(new BlockPos(12, 1, 10), Blocks.f_49996_);
        helper.m_177361_(() -> {
            // The check is for exactly 512, so a partial hand-over fails it, and so does one that
            // gives out more than was gathered.
            helper.m_246336_(player.m_150109_().m_18947_(Items.f_42594_) == 512,
                    "its player wasn't given what it mined");
            // The spare pickaxe stays with it.
            helper.m_246336_(inventoryHas(allay, Items.f_42385_), "its spare pickaxe went too");
        });
    }

    /** A miner with nothing to mine hands over what it gathered and keeps
     *  its pickaxe in hand. */
    @GameTest(template = "platform", timeoutTicks = 800)
    public static void idleMinerHandsOver(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        // Ten in the backpack, ten noted as gathered and ten expected on the player must stay
        // equal.
        allay.getBackpack().m_19173_(new ItemStack(Items.f_151050_, 10));
        allay.noteGathered(new ItemStack(Items.f_151050_), 10);
        helper.m_177361_(() -> {
            helper.m_246336_(player.m_150109_().m_18947_(Items.f_151050_) == 10,
                    "its player wasn't given the raw iron");
            helper.m_246336_(hasTool(allay, Items.f_42385_), "it let go of its pickaxe");
        });
    }

    /** A miner follows a coal vein that reaches down into solid stone. */
    @GameTest(template = "platform", timeoutTicks = 2400)
    public static void minerFollowsAVeinDownAHole(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));

        // A solid block of stone.
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(10, 1, 10), new BlockPos(14, 4, 13))) {
            helper.m_177245_(pos, Blocks.f_50069_);
        }
        // A vein reaching down from the top of the stone.
        List<BlockPos> ores = List.of(
                new BlockPos(12, 4, 11), new BlockPos(12, 3, 11), new BlockPos(13, 3, 11));
        // Only the ore at y 4 shows on the top face. The two at y 3 are buried, so they can only
        // be reached by digging down after the first one.
        ores.forEach(pos -> helper.m_177245_(pos, Blocks.f_49997_));

        Vec3 onTop = helper.m_177227_(new Vec3(10.5, 5.0, 12.5));
        // The player stands at y 5, on top of the stone, in column x 10 z 12, two columns from the
        // exposed ore.
        player.m_6021_(onTop.f_82479_, onTop.f_82480_, onTop.f_82481_);

        helper.m_177361_(() -> {
            ores.forEach(pos -> helper.m_177208_(Blocks.f_50016_, pos));
            // The check uses at least 3 (one per ore) rather than exactly 3, so extra drops do not
            // fail it.
            helper.m_246336_(allay.getBackpack().m_18947_(Items.f_42413_) >= 3,
                    "all the coal isn't in its inventory yet");
        });
    }

    /** The creatures a miner points out come from its config: ids and tags
     *  listed there are pointed out, others and its player's own pets aren't,
     *  and pointing one out does it no harm. */
    @GameTest(template = "platform", timeoutTicks = 400, batch = "miner_spots")
    public static void minerPointsOutTheCreaturesInItsConfig(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        // The config list is global, so the old value is kept here and put back in the delayed
        // check. The test's own batch keeps it from running alongside tests that would see the
        // changed list.
        List<? extends String> before = Config.MINER_SPOTS.get();
        // A leading '#' marks a tag rather than an id. The wolf is listed on purpose: it is tamed
        // below, so the test shows that the player's own pets are skipped even when the config
        // lists them.
        Config.MINER_SPOTS.set(List.of("minecraft:cow", "#minecraft:wolf_food_never", "minecraft:wolf"));
        Mob cow = still(helper, EntityType.f_20557_, 5, 5);
        Mob pig = still(helper, EntityType.f_20510_, 9, 5);
        Wolf wolf = (Wolf) still(helper, EntityType.f_20499_, 5, 9);
        wolf.m_21828_(player);
        // The health is taken before any pointing out, so the later check needs it exactly
        // unchanged.
        float health = cow.m_21223_();

        // The 300 tick delay must stay under the 400 tick timeout, or the config is never
        // restored.
        helper.m_177306_(300L, () -> {
            // Put the config back before anything can fail.
            Config.MINER_SPOTS.set(before);
            helper.m_246336_(allay.currentJob() instanceof MinerJob, "not a miner");
            MinerJob miner = (MinerJob) allay.currentJob();
            helper.m_246336_(miner.hasPointedOut(cow), "it never pointed out the cow in sight");
            helper.m_277053_(miner.hasPointedOut(pig), "it pointed out a pig, not on the list");
            helper.m_277053_(miner.hasPointedOut(wolf), "it pointed out its player's tamed wolf");
            // The cow must be alive and at its starting health, so any damage at all fails.
            helper.m_246336_(cow.m_6084_() && cow.m_21223_() == health, "it hurt the cow");
            helper.m_177412_();
        });
    }

    /** Spawns a mob with no AI standing at the given column. */
    private static Mob still(GameTestHelper helper, EntityType<? extends Mob> type, int x, int z) {
        Mob mob = type.m_20615_(helper.m_177100_());
        // Adding 0.5 to x and z centres the mob on its block column.
        Vec3 at = helper.m_177227_(new Vec3(x + 0.5, 2, z + 0.5));
        mob.m_6027_(at.f_82479_, at.f_82480_, at.f_82481_);
        // With AI off the mobs stay where they were put, so which ones are in sight does not
        // change during the test.
        mob.m_21557_(true);
        helper.m_177100_().m_7967_(mob);
        return mob;
    }

    /** Ore walled in by stone, with only an air pocket beside it, is not
     *  something a miner goes for. */
    @GameTest(template = "platform", timeoutTicks = 300, batch = "miner_walls")
    public static void minerDoesntSeeThroughWalls(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        // The stone box spans x and z 11–15 and y 1–4. The pocket at (13, 2, 13) and the ore
        // beside it are both inside it, so the pocket is the only air touching the ore.
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(11, 1, 11), new BlockPos(15, 4, 15))) {
            helper.m_177245_(pos, Blocks.f_50069_);
        }
        BlockPos pocket = new BlockPos(13, 2, 13);
        BlockPos ore = pocket.m_122029_();
        helper.m_177245_(pocket, Blocks.f_50016_);
        helper.m_177245_(ore, Blocks.f_50089_);

        // The check comes at tick 200 of 300. The ore must still be in place and the allay not
        // mining.
        helper.m_177306_(200L, () -> {
            helper.m_177208_(Blocks.f_50089_, ore);
            helper.m_246336_(!allay.isMining(), "it went for ore it can't see");
            helper.m_177412_();
        });
    }

    /* ---------- work chest ---------- */

    /** A farmer works round its home until it is given a work chest, and
     *  round the chest after that. */
    @GameTest(template = "platform", timeoutTicks = 1200)
    public static void workAreaIsRoundTheWorkChest(GameTestHelper helper) {
        setDay(helper);
        AbstractModAllay allay = pet(helper, player(helper), true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42387_));
        // The job object is fetched before the chest is placed, so the second check shows that the
        // same job follows the new chest.
        FarmerJob farmer = allay.getJob(FarmerJob.class);
        helper.m_246336_(allay.getHomePos().equals(farmer.workCenter()),
                "with no work chest, it doesn't work round its home");
        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(13, 1, 13));
        helper.m_246336_(chest.equals(farmer.workCenter()), "with a work chest, it doesn't work round it");

        // Ripe wheat on wet farmland beside water.
        helper.m_177245_(new BlockPos(13, 0, 10), Blocks.f_49990_);
        BlockPos wheat = new BlockPos(12, 1, 10);
        helper.m_177252_(wheat.m_7495_(), Blocks.f_50093_.m_49966_().m_61124_(FarmBlock.f_53243_, 7));
        helper.m_177252_(wheat, Blocks.f_50092_.m_49966_().m_61124_(CropBlock.f_52244_, 7));

        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(inventoryHas(allay, Items.f_42405_)
                        || chestHas(helper, chest, Items.f_42405_), "no wheat harvested yet"))
                .m_177543_();
    }

    /** A work chest that is removed without the allay being told is let go,
     *  and the allay goes back to working round its home. */
    @GameTest(template = "platform", timeoutTicks = 1200)
    public static void workChestGoneSilentlyIsLetGo(GameTestHelper helper) {
        setDay(helper);
        AbstractModAllay allay = pet(helper, player(helper), true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42387_));
        FarmerJob farmer = allay.getJob(FarmerJob.class);
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        // Placing air over the chest directly is the "without being told" part. Nothing on the
        // allay's side is called about the removal.
        helper.m_177245_(new BlockPos(8, 1, 2), Blocks.f_50016_);

        helper.m_177245_(new BlockPos(11, 0, 9), Blocks.f_49990_);
        BlockPos wheat = new BlockPos(10, 1, 11);
        helper.m_177252_(wheat.m_7495_(), Blocks.f_50093_.m_49966_().m_61124_(FarmBlock.f_53243_, 7));
        helper.m_177252_(wheat, Blocks.f_50092_.m_49966_().m_61124_(CropBlock.f_52244_, 7));

        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(allay.getWorkChest() == null,
                        "it still holds on to a work chest that's gone"))
                .m_177562_(() -> helper.m_246336_(allay.getHomePos().equals(farmer.workCenter()),
                        "it doesn't work round its home again"))
                .m_177552_(() -> helper.m_246336_(inventoryHas(allay, Items.f_42405_),
                        "no wheat harvested after losing its chest"))
                .m_177543_();
    }

    /* ---------- screens and text ---------- */

    @GameTest(template = "platform")
    public static void jobListIconsExist(GameTestHelper helper) {
        for (String name : List.of("star", "cross", "check_small")) {
            // A path with a leading slash is looked up from the classpath root, not from this
            // class's package.
            helper.m_246336_(AllayGameTests.class
                            .getResource("/assets/allayfolks/textures/gui/sprites/icon/" + name + ".png") != null,
                    "no " + name + " icon - run py tools/make_icon_textures.py");
        }
        helper.m_177412_();
    }

    /** Every help page has a first heading, and every heading has its text. */
    @GameTest(template = "platform")
    public static void everyHelpPageIsWritten(GameTestHelper helper) {
        JsonObject lang;
        // A missing file gives a null stream. Try-with-resources accepts that, and the reader then
        // throws a NullPointerException, which is caught below together with parse errors and a
        // non-object root.
        try (InputStream in = AllayGameTests.class.getResourceAsStream("/assets/allayfolks/lang/en_us.json")) {
            lang = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new GameTestAssertException("no lang file: " + e);
        }
        for (String page : List.of("allay", "inventory", "roster")) {
            String prefix = "screen.allayfolks.help." + page;
            // Each page needs both its own key and a first heading ".1". The loop below walks 1,
            // 2, 3… and stops at the first missing number, so a heading after a gap is never
            // checked.
            helper.m_246336_(lang.has(prefix) && lang.has(prefix + ".1"), "no help for the " + page + " page");
            for (int n = 1; lang.has(prefix + "." + n); n++) {
                helper.m_246336_(lang.has(prefix + "." + n + ".text"),
                        "help " + page + " " + n + " has a heading but no text");
            }
        }
        helper.m_177412_();
    }

    /** Only the plain statuses go without a hint, and every trouble has one. */
    @GameTest(template = "platform")
    public static void statusHintsOnlyWhereUseful(GameTestHelper helper) {
        for (AllayStatus.Kind kind : AllayStatus.Kind.values()) {
            boolean says = !kind.hint().getString().isEmpty();
            boolean plain = kind == AllayStatus.Kind.WORKING || kind == AllayStatus.Kind.FOLLOWING
                    || kind == AllayStatus.Kind.GUIDING || kind == AllayStatus.Kind.DAY_OFF;
            // Plain statuses must have an empty hint and every other status must have one.
            helper.m_246336_(says != plain, kind + (plain ? " repeats its line in a tooltip" : " has no hint"));
            // Given the line above, this only adds the rule that no plain status may be marked as
            // trouble.
            helper.m_246336_(!kind.trouble || says, kind + " is a trouble without a hint");
        }
        helper.m_177412_();
    }

    /** Each job's tool icon leads back to the job, and a chosen job shows
     *  even before its tool is in hand. */
    @GameTest(template = "platform")
    public static void workChestIconsKnowEveryJob(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        for (AllayJob job : allay.jobs()) {
            // Chef and carrier jobs are left out of the round trip from id to icon and back to id.
            if (!(job instanceof ChefJob) && !(job instanceof CarrierJob)) {
                helper.m_246336_(job.id().equals(AllayJob.jobIdFor(AllayJob.iconFor(job.id()))),
                        "the " + job.id() + "'s tool doesn't give its icon");
            }
        }
        allay.chooseJob("miner", player);
        // An empty main hand shows that the job is shown from the choice alone, before any tool is
        // given.
        helper.m_246336_(allay.m_21120_(InteractionHand.MAIN_HAND).m_41619_() && "miner".equals(allay.getShownJob()),
                "a miner waiting for its pickaxe doesn't show its job");
        helper.m_177412_();
    }

    /** A miner mining under a roof keeps its torches when placing them is off. */
    @GameTest(template = "platform", timeoutTicks = 1200)
    public static void minerKeepsItsTorchesWhenToldNot(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        // The same 16 must still be in the backpack afterwards, so placing even one fails the
        // test.
        allay.getBackpack().m_19173_(new ItemStack(Items.f_42000_, 16));
        // A stone roof over the whole area.
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(0, 6, 0), new BlockPos(16, 6, 16))) {
            helper.m_177245_(pos, Blocks.f_50069_);
        }
        BlockPos ore = new BlockPos(12, 1, 10);
        helper.m_177245_(ore, Blocks.f_49997_);

        helper.m_177425_()
                .m_177552_(() -> helper.m_177208_(Blocks.f_50016_, ore))
                .m_177544_(40)
                .m_177562_(() -> helper.m_246336_(allay.getBackpack().m_18947_(Items.f_42000_) == 16,
                        "it put torches down with \"torches\" off"))
                .m_177543_();
    }

    /** Water nearby and a patch of grass around a single flower; the returned
     *  supplier counts the spots on the patch that are no longer air. */
    private static IntSupplier flowerPatch(GameTestHelper helper) {
        for (int x = 11; x <= 12; x++) {
            for (int z = 9; z <= 10; z++) {
                helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_49990_);
            }
        }
        BlockPos flower = new BlockPos(12, 2, 14);
        List<BlockPos> patch = new ArrayList<>();
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(9, 1, 12), new BlockPos(15, 1, 15))) {
            helper.m_177245_(pos, Blocks.f_50440_);
            if (!pos.m_7494_().equals(flower)) {
                patch.add(pos.m_7494_().m_7949_());
            }
        }
        helper.m_177245_(flower, Blocks.f_50111_);
        return () -> (int) patch.stream()
                .filter(pos -> !helper.m_177232_(pos).m_60795_())
                .count();
    }

    /* ---------- gardener ---------- */

    /** An oak on dirt at (11, 0, 11): three logs and a crown of leaves.
     *  Returns the position of the lowest log. */
    private static BlockPos oak(GameTestHelper helper) {
        BlockPos base = new BlockPos(11, 0, 11);
        helper.m_177245_(base, Blocks.f_50493_);
        for (int y = 1; y <= 3; y++) {
            helper.m_177245_(base.m_6630_(y), Blocks.f_49999_);
        }
        for (BlockPos pos : BlockPos.m_121940_(base.m_7918_(-2, 3, -2), base.m_7918_(2, 5, 2))) {
            // Leave the top log in place.
            if (pos.m_123341_() == base.m_123341_() && pos.m_123343_() == base.m_123343_()
                    && pos.m_123342_() == base.m_123342_() + 3) {
                continue;
            }
            helper.m_177252_(pos, Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54418_, 1));
        }
        return base.m_7494_();
    }

    /** Walls {@code at} in with glass on all four sides, up to {@code height}
     *  above it, and caps it with glass at that height. */
    private static void sealInGlass(GameTestHelper helper, BlockPos at, int height) {
        // The box is 3 × 3 wide and runs from at's height up to height above it. The centre column
        // is skipped except at the top, so the blocks from at up to just below the cap are left as
        // they were. With height 1 that places 8 panes beside the sapling and 9 above it, 17 in
        // all.
        for (BlockPos pos : BlockPos.m_121940_(at.m_7918_(-1, 0, -1), at.m_7918_(1, height, 1))) {
            if (pos.m_123341_() == at.m_123341_() && pos.m_123343_() == at.m_123343_()
                    && pos.m_123342_() != at.m_123342_() + height) {
                continue;
            }
            helper.m_177245_(pos, Blocks.f_50058_);
        }
    }

    /** Three saplings are sealed in glass and one stands open: the gardener
     *  waters only the open one. */
    @GameTest(template = "platform", batch = "lone_gardener", timeoutTicks = 2000)
    public static void gardenerPassesOverPlantsItCantReach(GameTestHelper helper) {
        keepAreaRunning(helper);
        setDay(helper);
        AbstractModAllay allay = pet(helper, player(helper), true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42446_));
        GardenerJob gardener = allay.getJob(GardenerJob.class);

        // A pool of water.
        for (int x = 11; x <= 12; x++) {
            for (int z = 9; z <= 10; z++) {
                helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_49990_);
            }
        }
        // Saplings on dirt, sealed in glass.
        List<BlockPos> sealed = List.of(new BlockPos(4, 2, 10), new BlockPos(4, 2, 14),
                new BlockPos(14, 2, 5));
        for (BlockPos pos : sealed) {
            helper.m_177245_(pos.m_7495_(), Blocks.f_50493_);
            helper.m_177245_(pos, Blocks.f_50746_);
            sealInGlass(helper, pos, 1);
        }
        BlockPos open = new BlockPos(10, 2, 13);
        helper.m_177245_(open.m_7495_(), Blocks.f_50493_);
        helper.m_177245_(open, Blocks.f_50746_);
        BlockPos at = helper.m_177449_(open);

        // A null is allowed so the check holds before the first watering. After that, the last
        // watered spot must always be the open sapling.
        helper.m_177423_(() -> helper.m_246336_(
                gardener.lastWatered() == null || at.equals(gardener.lastWatered()),
                "it watered a sapling behind glass"));
        // At least two waterings of the one reachable sapling are needed, so a single lucky pass
        // is not enough.
        helper.m_177361_(() -> helper.m_246336_(gardener.wateredTotal() >= 2,
                "it hasn't watered the sapling it can reach twice yet"));
    }

    /** A gardener's work sites include its own owner's lumberjack, but never
     *  another player's. */
    @GameTest(template = "platform", batch = "lone_gardener")
    public static void gardenerIgnoresOtherPlayersAllays(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer owner = player(helper);
        ServerPlayer stranger = player(helper);
        AbstractModAllay gardener = pet(helper, owner, true);
        gardener.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42446_));

        BlockPos home = helper.m_177449_(DOOR);
        AbstractModAllay mine = allay(helper);
        AbstractModAllay theirs = allay(helper);
        BlockPos myChest = helper.m_177449_(new BlockPos(12, 2, 3));
        BlockPos theirChest = helper.m_177449_(new BlockPos(3, 2, 12));
        helper.m_177245_(new BlockPos(12, 2, 3), Blocks.f_50087_);
        helper.m_177245_(new BlockPos(3, 2, 12), Blocks.f_50087_);

        // Both workers share the same home and differ only in owner and chest. This makes
        // ownership the only thing that can keep the stranger's chest out of the sites.
        for (Object[] worker : new Object[][]{{mine, owner, myChest},
                {theirs, stranger, theirChest}}) {
            AbstractModAllay allay = (AbstractModAllay) worker[0];
            allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42386_));
            edit(allay, tag -> {
                tag.m_128362_("Owner", ((ServerPlayer) worker[1]).m_20148_());
                tag.m_128379_("OrderedToStay", true);
                tag.m_128365_("HomePos", NbtUtils.m_129224_(home));
                tag.m_128365_("WorkChest", NbtUtils.m_129224_((BlockPos) worker[2]));
            });
        }
        // The sites are read after 5 ticks, so the edited tags are already in place.
        helper.m_177306_(5L, () -> {
            List<BlockPos> sites = gardener.getJob(GardenerJob.class).sites(helper.m_177100_());
            // The own owner's site must be there, or the exclusion check below
            // would pass for a gardener that finds no sites at all.
            helper.m_246336_(sites.contains(myChest), "setup: its own owner's lumberjack isn't a work site: "
                    + sites + " (mine works round " + (mine.currentJob() != null ? mine.currentJob().workCenter() : null) + ")");
            helper.m_277053_(sites.contains(theirChest),
                    "another player's lumberjack is one of its work sites: " + sites);
            helper.m_177412_();
        });
    }
}
