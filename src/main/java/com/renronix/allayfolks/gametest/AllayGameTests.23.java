package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.Config;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayBoatPush;
import com.renronix.allayfolks.entity.AllayBoons;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.entity.AllayStatus;
import com.renronix.allayfolks.entity.PushedCart;
import com.renronix.allayfolks.registry.ModEntityTypes;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.Minecart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    @GameTest(template = "platform")
    public static void burningAttackersDontLightTheBlazePlayer(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        Husk husk = helper.m_177176_(EntityType.f_20458_, new BlockPos(3, 2, 12));
        husk.m_20254_(60);
        player.m_143403_(GameType.SURVIVAL);
        helper.m_177423_(player::m_8119_);

        // Lets the burning husk hit the player up to 100 times at normal difficulty
        // and tells whether any hit set the player on fire.
        BooleanSupplier hitsLight = () -> {
            // The difficulty is saved and put back so that each call leaves the level as it found
            // it. The closure runs twice, once without the blaze allay and once with it.
            Difficulty was = helper.m_177100_().m_46791_();
            helper.m_177100_().m_7654_().m_129827_(Difficulty.NORMAL, true);
            boolean lit = false;
            for (int i = 0; i < 100 && !lit; i++) {
                // Both the field and the health are reset on every pass so each of the 100 tries
                // is a fresh hit. Stopping at the first lit hit keeps the loop short.
                player.f_19802_ = 0;
                player.m_21153_(player.m_21233_());
                husk.m_7327_(player);
                lit = player.m_20094_() > 0;
            }
            helper.m_177100_().m_7654_().m_129827_(was, true);
            // Fire and health are reset after the loop so the second call starts from the same
            // state as the first.
            player.m_20095_();
            player.m_21153_(player.m_21233_());
            return lit;
        };

        // The check runs once before the pet arrives, as a control. If no hit lights the player
        // then, the later "never lit" check would pass for any reason, so the test fails early
        // instead.
        helper.m_177306_(65L, () -> {
            helper.m_246336_(hitsLight.getAsBoolean(),
                    "with no blaze allay, 100 burning hits never lit the player: this test shows nothing");
            variantPet(helper, ModEntityTypes.ALLAY_BLAZE.get(), player);
            // The second check runs 10 ticks after the pet is added.
            helper.m_177306_(10L, () -> {
                helper.m_246336_(!hitsLight.getAsBoolean(), "a burning husk lit the player through fire thorns");
                helper.m_177412_();
            });
        });
    }

    @GameTest(template = "platform", timeoutTicks = 100)
    public static void blazeAllayLeavesIceUnderABoat(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay blaze = (AbstractModAllay) helper.m_177176_(ModEntityTypes.ALLAY_BLAZE.get(), ALLAY);
        blaze.skipSpawnAnimation();
        edit(blaze, tag -> tag.m_128362_("Owner", player.m_20148_()));
        AllayCompanions.claim(player, blaze);
        // This row at x 8, z 8 to 13 lies under the boat's start at 8.5, 9.5. After 40 ticks every
        // block of the row must still be the one placed here.
        for (int z = 8; z <= 13; z++) {
            helper.m_177245_(new BlockPos(8, 2, z), Blocks.f_50126_);
        }
        Vec3 start = helper.m_177227_(new Vec3(8.5, 3, 9.5));
        Boat boat = new Boat(helper.m_177100_(), start.f_82479_, start.f_82480_, start.f_82481_);
        helper.m_177100_().m_7967_(boat);
        player.m_7998_(boat, true);

        helper.m_177306_(40L, () -> {
            for (int z = 8; z <= 13; z++) {
                helper.m_177208_(Blocks.f_50126_, new BlockPos(8, 2, z));
            }
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 100)
    public static void deathIsRemembered(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);

        // Steps run 2 ticks apart: first the player dies, then 2 ticks later the checks run, so
        // the allay has a tick or two to react.
        helper.m_177425_().m_177546_(2, player::m_6074_).m_177546_(2, () -> {
            helper.m_246336_(allay.remembersDeathOf(player),
                    "it doesn't remember where its owner fell");
            helper.m_246336_(allay.hasDeathMemory(),
                    "its memory isn't shown as remembered");

            ServerPlayer respawned = helper.m_177100_().m_7654_()
                    .m_6846_().m_11236_(player, false);
            Entity comeBack = respawned.m_284548_().m_8791_(allay.m_20148_());
            // The allay is looked up by UUID in the respawned player's level. It must be found
            // there and be within 8 blocks.
            helper.m_246336_(comeBack != null && comeBack.m_20270_(respawned) < 8,
                    "it didn't come along to the respawn point");
        }).m_177543_();
    }

    /**
     * Tests that flip Config share the "config" batch.
     */
    @GameTest(template = "platform", batch = "config", timeoutTicks = 100)
    public static void deathGuideCanBeOff(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        Config.DEATH_GUIDE.set(false);

        helper.m_177425_().m_177546_(2, player::m_6074_).m_177546_(2, () -> {
            // The config is restored before the assertions. A failing assertion would stop the
            // step, and the setting would stay off for later tests.
            restore(Config.DEATH_GUIDE);
            helper.m_246336_(!allay.remembersDeathOf(player),
                    "it remembers the death although the death guide is off");
        }).m_177543_();
    }

    @GameTest(template = "platform", batch = "config", timeoutTicks = 200)
    public static void deathGuideOffForgetsAnOldDeath(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay offering = pet(helper, player, false);
        // Only the leading pet holds an item of its own, so the test can check that the item is
        // back after guiding is cut off.
        AbstractModAllay leading = pet(helper, player, false);
        leading.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42415_));

        Vec3 spot = helper.m_177227_(new Vec3(2.5, 1, 13.5));
        player.m_6021_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        offering.rememberDeath(player);
        leading.rememberDeath(player);

        Vec3 away = helper.m_177227_(new Vec3(13.5, 1, 2.5));
        // The player is moved from 2.5, 13.5 to 13.5, 2.5, about 15.6 blocks away, so the
        // remembered spot is some way off when the click starts the guiding.
        player.m_6021_(away.f_82479_, away.f_82480_, away.f_82481_);
        hold(player, ItemStack.f_41583_);

        click(player, leading, false);
        helper.m_246336_(leading.isGuiding(), "a plain click didn't have it lead the way");

        // The setting is switched off 20 ticks into the trip, and checked 3 ticks later.
        helper.m_177425_().m_177546_(20, () -> Config.DEATH_GUIDE.set(false)).m_177546_(3, () -> {
            restore(Config.DEATH_GUIDE);
            helper.m_246336_(!offering.hasDeathMemory(),
                    "switched off, it still remembers where its player fell");
            helper.m_246336_(!offering.isBusyWithDeathGuide(),
                    "switched off, it still calls its player over");
            helper.m_246336_(!leading.isGuiding(), "switched off, it still leads the way back");
            helper.m_246336_(!leading.hasDeathMemory(),
                    "switched off mid-trip, it still remembers the spot");
            helper.m_246336_(held(leading).m_150930_(Items.f_42415_),
                    "its own item didn't come back: it holds " + held(leading));

            // This click comes after the restore. It shows that turning the setting off wiped the
            // memory rather than only pausing it.
            click(player, leading, false);
            helper.m_246336_(!leading.isGuiding(),
                    "back on, a click had it lead the way to a forgotten spot");
        }).m_177543_();
    }

    /**
     * Water fills x 6 to 10 and z 5 to 16 at y 2 and 3, which leaves room around the boat's start
     * at 8.5, 9.5.
     */
    private static Boat boatOnWater(GameTestHelper helper, ServerPlayer player) {
        for (int x = 6; x <= 10; x++) {
            for (int z = 5; z <= 16; z++) {
                helper.m_177245_(new BlockPos(x, 2, z), Blocks.f_49990_);
                helper.m_177245_(new BlockPos(x, 3, z), Blocks.f_49990_);
            }
        }
        Vec3 start = helper.m_177227_(new Vec3(8.5, 3, 9.5));
        Boat boat = new Boat(helper.m_177100_(), start.f_82479_, start.f_82480_, start.f_82481_);
        helper.m_177100_().m_7967_(boat);
        player.m_7998_(boat, true);
        return boat;
    }

    private static void pushesTheBoat(GameTestHelper helper, boolean carryingLantern) {
        setDay(helper);
        ServerPlayer player = player(helper);
        // This pet is ordered to stay and serves as the control: only the other pet may push.
        AbstractModAllay staying = pet(helper, player, false);
        edit(staying, tag -> tag.m_128379_("OrderedToStay", true));
        AbstractModAllay allay = (AbstractModAllay) helper.m_177176_(ModEntityTypes.ALLAY_AXOLOTL.get(), ALLAY);
        allay.skipSpawnAnimation();
        edit(allay, tag -> tag.m_128362_("Owner", player.m_20148_()));
        AllayCompanions.claim(player, allay);
        if (carryingLantern) {
            allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42778_));
        }
        Boat boat = boatOnWater(helper, player);
        BlockPos pad = new BlockPos(8, 4, 12);
        helper.m_177245_(pad, Blocks.f_50196_);
        // The boat is nudged 0.2 per tick toward z 14, so it passes the lily pad at z 12 on the
        // way.
        double stop = helper.m_177227_(new Vec3(8.5, 3, 14)).f_82481_;

        helper.m_177361_(() -> {
            if (boat.m_20189_() < stop) {
                boat.m_6034_(boat.m_20185_(), boat.m_20186_(),
                        boat.m_20189_() + 0.2);
            }

            helper.m_246336_(allay.isPushingBoat(), "it isn't pushing the boat");
            helper.m_246336_(allay.m_20189_() < boat.m_20189_(),
                    "it isn't behind the boat");
            helper.m_246336_(!staying.isPushingBoat(), "a pet told to stay pushes");
            helper.m_246336_(AllayBoons.Boon.BOAT_PUSH.isActive(player),
                    "the boat push isn't listed as up in the boons");
            helper.m_177271_(pad, block -> block != Blocks.f_50196_,
                    "the lily pad is still there");
        });
    }

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void offeringAllayFacesItsPlayerWithoutSpinning(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.rememberDeath(player);

        // Single-element arrays let the tick closure keep running totals.
        float[] turned = { 0 };
        float[] last = { Float.NaN };
        helper.m_177423_(() -> {
            // Turning is only counted from tick 80. Up to tick 160 that is 80 ticks, the 4 seconds
            // named in the message.
            if (helper.m_177436_() < 80) {
                return;
            }
            if (!Float.isNaN(last[0])) {
                // The wrapped difference means a yaw crossing between 179 and -179 counts as 2
                // degrees, not 358.
                turned[0] += Math.abs(Mth.m_14177_(allay.m_146908_() - last[0]));
            }
            last[0] = allay.m_146908_();
        });

        helper.m_177306_(160L, () -> {
            // 57.2957763671875 is 180 / pi, which turns radians into degrees. Subtracting 90 moves
            // the atan2 angle onto the entity yaw scale.
            float toPlayer = (float) (Mth.m_14136_(
                    player.m_20189_() - allay.m_20189_(),
                    player.m_20185_() - allay.m_20185_()) * 57.2957763671875) - 90;
            helper.m_246336_(turned[0] < 90,
                    "it turned " + (int) turned[0] + " degrees in 4 s hovering in front of its player");
            helper.m_246336_(Math.abs(Mth.m_14177_(allay.m_146908_() - toPlayer)) < 45,
                    "it isn't facing its player: " + (int) Mth.m_14177_(allay.m_146908_() - toPlayer) + " degrees off");
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void minerStopsMiningWhileItOffersTheWayBack(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        allay.rememberDeath(player);
        // After 160 ticks the block placed here must still be in place, and the allay must not be
        // mining.
        BlockPos ore = new BlockPos(12, 1, 10);
        helper.m_177245_(ore, Blocks.f_49996_);

        helper.m_177306_(160L, () -> {
            helper.m_177208_(Blocks.f_49996_, ore);
            helper.m_246336_(!allay.isMining(),
                    "it went off mining while it remembers where its player fell");
            helper.m_177412_();
        });
    }

    private static Minecart cartOnRails(GameTestHelper helper, ServerPlayer player, double z) {
        // Rails run north-south at x 8 from z 5 to 16. The cart starts at y 2.1, just above the
        // rail block.
        for (int railZ = 5; railZ <= 16; railZ++) {
            helper.m_177252_(new BlockPos(8, 2, railZ),
                    Blocks.f_50156_.m_49966_().m_61124_(RailBlock.f_55392_, RailShape.NORTH_SOUTH));
        }
        Vec3 start = helper.m_177227_(new Vec3(8.5, 2.1, z));
        Minecart cart = new Minecart(helper.m_177100_(), start.f_82479_, start.f_82480_, start.f_82481_);
        helper.m_177100_().m_7967_(cart);
        player.m_7998_(cart, true);
        return cart;
    }

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void allayPushesTheMinecart(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        Minecart cart = cartOnRails(helper, player, 8.5);
        // The cart starts at 0.3 per tick along +z.
        cart.m_20334_(0, 0, 0.3);
        double back = helper.m_177227_(new Vec3(8.5, 2, 8.5)).f_82481_;
        double stop = helper.m_177227_(new Vec3(8.5, 2, 13)).f_82481_;

        helper.m_177361_(() -> {
            // Sends the cart back before it runs out of rail.
            if (cart.m_20189_() > stop) {
                cart.m_6034_(cart.m_20185_(), cart.m_20186_(), back);
            }
            helper.m_246336_(allay.isPushingBoat(), "it isn't pushing the cart");
            // The allay must be 0.5 behind, plus twice the cart's travel this tick. For example,
            // at 0.5 per tick it must be more than 1.5 behind. On the tick of the jump back, the
            // travel is negative, which loosens the check.
            helper.m_246336_(allay.m_20189_() < cart.m_20189_() - 0.5 - (cart.m_20189_() - cart.f_19856_) * 2,
                    "it's in front of the cart as clients draw it (pulling, not pushing)");
            helper.m_246336_(cart.getMaxSpeedWithRail() > 0.5, "the pushed cart is held to the rail's limit");
            // The cart must move more than 0.45 per tick, with the allay pushing.
            helper.m_246336_(cart.m_20189_() - cart.f_19856_ > 0.45,
                    "the pushed cart isn't going faster than a vanilla one");
        });
    }

    @GameTest(template = "platform", timeoutTicks = 100)
    public static void allayLeavesAStoppedMinecart(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        Minecart cart = cartOnRails(helper, player, 10.5);
        double start = cart.m_20189_();

        helper.m_177306_(40L, () -> {
            helper.m_246336_(!allay.isPushingBoat(), "it pushes a stopped cart");
            helper.m_246336_(Math.abs(cart.m_20189_() - start) < 0.1,
                    "the stopped cart moved");
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 80)
    public static void pushedMinecartStaysOnCurves(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Minecart cart = cartOnRails(helper, player, 6.5);
        // The straight rail is cleared from z 12 on. The cart must turn at the corner at z 11 and
        // run east along x 9 to 14.
        for (int z = 12; z <= 16; z++) {
            helper.m_177245_(new BlockPos(8, 2, z), Blocks.f_50016_);
        }
        helper.m_177252_(new BlockPos(8, 2, 11),
                Blocks.f_50156_.m_49966_().m_61124_(RailBlock.f_55392_, RailShape.NORTH_EAST));
        for (int x = 9; x <= 14; x++) {
            helper.m_177252_(new BlockPos(x, 2, 11),
                    Blocks.f_50156_.m_49966_().m_61124_(RailBlock.f_55392_, RailShape.EAST_WEST));
        }
        // A speed of 2 per tick is well above a normal cart speed, so the curve is taken at a high
        // pushed speed.
        cart.m_20334_(0, 0, 2);
        double past = helper.m_177227_(new Vec3(12.5, 2, 11.5)).f_82479_;
        double rail = helper.m_177227_(new Vec3(8.5, 2, 11.5)).f_82481_;

        helper.m_177361_(() -> {
            ((PushedCart) cart).allayfolks$push(helper.m_177100_().m_46467_());
            helper.m_246336_(cart.m_20185_() > past, "it hasn't taken the curve");
            // The cart must stay within 0.1 of the rail's centre line, z 11.5.
            helper.m_246336_(Math.abs(cart.m_20189_() - rail) < 0.1, "it came off the rails");
        });
    }

    @GameTest(template = "platform", timeoutTicks = 100)
    public static void pushedBoatBreaksAnyFloatingPlant(GameTestHelper helper) {
        BlockPos water = new BlockPos(8, 2, 8);
        BlockPos land = new BlockPos(10, 2, 8);
        helper.m_177245_(water, Blocks.f_49990_);
        helper.m_177245_(land, Blocks.f_50069_);
        ServerLevel level = helper.m_177100_();
        // Plants are tested at the block above the water and above the land. That spot is where a
        // floating plant would sit.
        BlockPos onWater = helper.m_177449_(water.m_7494_());
        BlockPos onLand = helper.m_177449_(land.m_7494_());
        BiPredicate<BlockPos, BlockState> floating = (pos, state) -> AllayBoatPush.isFloatingPlant(level, pos, state);

        helper.m_246336_(floating.test(onWater, Blocks.f_50196_.m_49966_()),
                "a lily pad on water isn't a floating plant");
        helper.m_246336_(floating.test(onWater, Blocks.f_220862_.m_49966_()),
                "frogspawn on water isn't a floating plant");
        helper.m_246336_(!floating.test(onLand, Blocks.f_50196_.m_49966_()), "a lily pad on stone counts as floating");
        helper.m_246336_(!floating.test(onWater, Blocks.f_50077_.m_49966_()), "TNT on water counts as a floating plant");
        helper.m_246336_(!floating.test(onWater, Blocks.f_50616_.m_49966_()),
                "scaffolding on water counts as a floating plant");
        helper.m_246336_(!floating.test(onWater, Blocks.f_50167_.m_49966_()),
                "a pressure plate on water counts as a floating plant");
        helper.m_177412_();
    }

    @GameTest(template = "platform")
    public static void statusRuleCoversEverySituation(GameTestHelper helper) {
        // Columns 0 to 9 are the Facts flags, and column 10 is the expected Kind. The final Facts
        // flag is false here and true in the second check below.
        Object[][] cases = {
                { false, false, true, false, true, true, true, true, false, false, AllayStatus.Kind.NEEDS_TOOL },
                { false, false, true, false, true, false, true, true, true, false, AllayStatus.Kind.FULL },
                { false, false, true, false, true, false, true, false, false, false, AllayStatus.Kind.NEEDS_HOME },
                { false, false, true, false, true, false, true, true, false, true, AllayStatus.Kind.DAY_OFF },
                { false, false, true, false, true, false, true, true, false, false, AllayStatus.Kind.WORKING },
                { false, false, true, false, false, false, false, true, false, false, AllayStatus.Kind.IDLE },
                { false, false, true, false, false, false, false, false, false, false, AllayStatus.Kind.NO_HOME },
                { false, false, false, false, true, true, true, false, true, false, AllayStatus.Kind.FOLLOWING },
                { false, false, false, true, false, false, false, false, false, false, AllayStatus.Kind.LIGHTING },
                { false, true, false, false, true, true, false, false, false, false, AllayStatus.Kind.PERCHED },
                { true, true, false, false, true, true, false, false, false, false, AllayStatus.Kind.GUIDING },
        };
        for (Object[] c : cases) {
            AllayStatus.Facts facts = new AllayStatus.Facts((boolean) c[0], (boolean) c[1], (boolean) c[2],
                    (boolean) c[3], (boolean) c[4], (boolean) c[5], (boolean) c[6],
                    (boolean) c[7], (boolean) c[8], (boolean) c[9], false);
            AllayStatus.Kind kind = AllayStatus.of(facts);
            helper.m_246336_(kind == c[10], "expected " + c[10] + " for " + facts + ", got " + kind);

            AllayStatus.Kind off = AllayStatus.of(new AllayStatus.Facts((boolean) c[0], (boolean) c[1], (boolean) c[2],
                    (boolean) c[3], (boolean) c[4], (boolean) c[5], (boolean) c[6],
                    (boolean) c[7], (boolean) c[8], (boolean) c[9], true));
            // With the last flag set, only rows where flags 0 and 1 are false and flags 2 and 4
            // are true turn PAUSED. Those are the first five rows, NEEDS_TOOL through WORKING. The
            // rest keep their kind.
            boolean atHomeWithJob = !(boolean) c[0] && !(boolean) c[1] && (boolean) c[2] && (boolean) c[4];
            helper.m_246336_(off == (atHomeWithJob ? AllayStatus.Kind.PAUSED : c[10]),
                    "switched off, expected " + (atHomeWithJob ? "PAUSED" : c[10]) + " for " + facts + ", got " + off);
        }

        ServerPlayer player = player(helper);
        AbstractModAllay worker = pet(helper, player, true);
        worker.chooseJob("lumberjack", player);
        // Either the tool's name appears in the text, or the status is flagged as trouble.
        helper.m_246336_(worker.rosterStatus().text().getString().contains(
                        new ItemStack(Items.f_42423_).m_41786_().getString())
                        || worker.rosterStatus().trouble(),
                "a worker without its tool isn't shown as needing it: "
                        + worker.rosterStatus().text().getString());

        AbstractModAllay homeless = allay(helper);
        edit(homeless, tag -> {
            tag.m_128362_("Owner", player.m_20148_());
            tag.m_128379_("OrderedToStay", true);
        });
        helper.m_246336_(homeless.rosterStatus().trouble(),
                "staying with no home isn't flagged");

        helper.m_177412_();
    }

    /**
     * This spawn spot is at z 6, behind the boat's start at z 9.5.
     */
    private static final BlockPos ALLAY = new BlockPos(8, 2, 6);
}
