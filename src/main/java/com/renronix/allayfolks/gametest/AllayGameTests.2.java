package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.Config;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.entity.AllayFlyNodeEvaluator;
import com.renronix.allayfolks.entity.ItemLight;
import com.renronix.allayfolks.event.SleepVisits;
import com.renronix.allayfolks.worldgen.AllayHomeSpacing;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {
    /**
     * The grass and leaves tests build at this cell and the one above it, then put the allay at
     * 8.5, 6.5, which is the middle of this column (8 + 0.5, 6 + 0.5).
     */
    private static final BlockPos ALLAY = new BlockPos(8, 2, 6);

    /**
     * A sleeping player draws the nightmare visitor: it rises from the floor, stands at the foot of
     * the bed, blinds the sleeper and vanishes once they get up.
     */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void nightmareVisitorStandsAtTheBedsFoot(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        BlockPos head = new BlockPos(4, 2, 4);
        helper.m_177252_(head.m_122019_(), (BlockState) ((BlockState) Blocks.f_50028_.m_49966_()
                .m_61124_((Property) BedBlock.f_54117_, Direction.NORTH)).m_61124_(BedBlock.f_49440_, BedPart.FOOT));
        helper.m_177252_(head, (BlockState) ((BlockState) Blocks.f_50028_.m_49966_()
                .m_61124_((Property) BedBlock.f_54117_, Direction.NORTH)).m_61124_(BedBlock.f_49440_, BedPart.HEAD));
        player.m_5802_(helper.m_177449_(head));

        AbstractModAllay visitor = SleepVisits.begin(player);
        // Every later check reads the visitor directly, so this one must come first to report an
        // empty result by its message.
        helper.m_246336_(visitor != null, "nothing came");
        // it starts below the floor, three blocks from the head of the bed
        helper.m_246336_(visitor.m_20186_() < helper.m_177449_(head).m_123342_() - 0.5
                        && visitor.m_20183_().m_123343_() == helper.m_177449_(head.m_122020_(3)).m_123343_(),
                "it didn't start in the floor further off");

        // The last check in this test runs 80 + 25 = 105 later, because the inner waits start only
        // when the outer callback runs. That must stay under timeoutTicks 200.
        helper.m_177306_(72, () -> {
            // at the foot of the bed
            BlockPos stands = visitor.m_20183_();
            // The foot spot is two steps out from the head. The bed's two halves fill the head
            // cell and the one next to it.
            helper.m_246336_(stands.equals(helper.m_177449_(head.m_122020_(2))),
                    "it didn't reach the foot of the bed: " + helper.m_177452_(stands));
        });
        // This check is outside the delayed callback, so the costume and nightmare flags must
        // already hold as soon as begin returns.
        helper.m_246336_(visitor.m_21525_() && visitor.m_20147_()
                && visitor.wearsCostume() && visitor.isNightmare(), "it isn't the nightmare's vision");

        // All three files must exist for the costume to render. A missing one fails here instead
        // of showing up only in a client.
        String[] art = {"geo/costume/halloween_nightmare.geo.json", "textures/entity/costume/halloween_nightmare.png",
                "textures/entity/costume/halloween_nightmare_e.png"};
        for (String path : art) {
            // The leading slash makes the path absolute from the classpath root. A missing file
            // gives null.
            helper.m_246336_(AbstractModAllay.class.getResource("/assets/allayfolks/" + path) != null,
                    path + " is missing");
        }

        helper.m_177306_(5 * 16, () -> {
            helper.m_246336_(!visitor.m_213877_(), "it left before five seconds were up");
            helper.m_246336_(player.m_21023_(MobEffects.f_19610_), "the sleeper isn't blinded");
            player.m_5796_();
            // getting up ends the blindness, and the visitor leaves soon after
            helper.m_177306_(2, () -> helper.m_246336_(
                    !player.m_21023_(MobEffects.f_19610_) && !player.m_21023_(MobEffects.f_216964_),
                    "still blind after getting up"));
            helper.m_177306_(25, () -> {
                // The visitor is only removed after the sleeper gets up, because it was still
                // present at the five-second check.
                helper.m_246336_(visitor.m_213877_(), "it never vanished after they got up");
                helper.m_177412_();
            });
        });
    }

    /**
     * No room where the foot should be: it comes to the side of the bed, over the slab.
     */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void nightmareComesFromTheSideWhenTheFootIsBlocked(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        BlockPos head = new BlockPos(4, 2, 4);
        helper.m_177252_(head.m_122019_(), (BlockState) ((BlockState) Blocks.f_50028_.m_49966_()
                .m_61124_((Property) BedBlock.f_54117_, Direction.NORTH)).m_61124_(BedBlock.f_49440_, BedPart.FOOT));
        helper.m_177252_(head, (BlockState) ((BlockState) Blocks.f_50028_.m_49966_()
                .m_61124_((Property) BedBlock.f_54117_, Direction.NORTH)).m_61124_(BedBlock.f_49440_, BedPart.HEAD));
        // the foot and one side are blocked; a slab lies beside the other side
        helper.m_177245_(head.m_122020_(2), Blocks.f_50069_);
        helper.m_177245_(head.m_122019_().m_122029_(), Blocks.f_50069_);
        helper.m_177245_(head.m_122019_().m_122024_(), Blocks.f_50404_);
        player.m_5802_(helper.m_177449_(head));

        AbstractModAllay visitor = SleepVisits.begin(player);
        helper.m_246336_(visitor != null, "nothing came");
        helper.m_177306_(72, () -> {
            BlockPos stands = visitor.m_20183_();
            helper.m_246336_(stands.equals(helper.m_177449_(head.m_122019_().m_122024_())),
                    "it isn't beside the bed, over the slab: " + helper.m_177452_(stands));
            helper.m_177412_();
        });
    }

    /**
     * A cake held by a pet is eaten from its hands a slice at a time; seven slices finish it.
     */
    @GameTest(template = "platform")
    public static void cakeEatenFromItsHands(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42502_));
        // The check after the first slice expects 8, so one slice is worth 2 from this starting
        // value of 6.
        player.m_36324_().m_38705_(6);

        hold(player, ItemStack.f_41583_);
        click(player, allay, false);
        helper.m_246336_(player.m_36324_().m_38702_() == 8, "a slice fed " + player.m_36324_().m_38702_());
        helper.m_246336_(held(allay).m_150930_(Items.f_42502_), "the cake vanished after one slice");
        // The bite count is kept on the stack itself, which is how a partly eaten cake stays in
        // its hands.
        helper.m_246336_(AbstractModAllay.bitesOf(held(allay)) == 1, "the bite wasn't counted on the cake");

        // One slice above plus six here makes seven, which must use up the cake exactly.
        for (int i = 0; i < 6; i++) {
            click(player, allay, false);
        }
        helper.m_246336_(held(allay).m_41619_(), "cake left after seven slices");
        helper.m_177412_();
    }

    /** An allay gives the light of what it holds; none when empty-handed or invisible. */
    @GameTest(template = "platform")
    public static void heldLightLevelFollowsTheItem(GameTestHelper helper) {
        AbstractModAllay allay = allay(helper);
        helper.m_246336_(allay.heldLightLevel() == 0, "empty-handed allay gives light");

        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42778_));
        helper.m_246336_(allay.heldLightLevel() == 15, "lantern light is " + allay.heldLightLevel());
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42779_));
        helper.m_246336_(allay.heldLightLevel() == 10, "soul lantern light is " + allay.heldLightLevel());

        // Invisibility alone must drop the light to 0 even while it holds a lantern.
        allay.m_6842_(true);
        helper.m_246336_(allay.heldLightLevel() == 0, "an invisible allay still gives light");
        // This is reset so that the axe check measures the item, not the invisibility.
        allay.m_6842_(false);

        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42386_));
        helper.m_246336_(allay.heldLightLevel() == 0, "an axe gives light");
        helper.m_177412_();
    }

    /** Glowing items that aren't blocks give light, flames flicker, and some go out underwater. */
    @GameTest(template = "platform")
    public static void glowingItemsThatArentBlocksGiveLight(GameTestHelper helper) {
        // items that aren't blocks
        helper.m_246336_(ItemLight.of(new ItemStack(Items.f_42448_), false) == 15, "lava bucket isn't 15");
        // A water bucket must give 0, so the lava result comes from the contents and not from
        // being a bucket.
        helper.m_246336_(ItemLight.of(new ItemStack(Items.f_42447_), false) == 0, "water bucket glows");
        helper.m_246336_(ItemLight.of(new ItemStack(Items.f_42525_), false) == 10, "glowstone dust isn't 10");
        helper.m_246336_(ItemLight.of(new ItemStack(Items.f_151079_), false) == 14, "glow berries aren't 14");

        // flames flicker; steady lights don't
        helper.m_246336_(ItemLight.flickers(new ItemStack(Items.f_42000_))
                        && ItemLight.flickers(new ItemStack(Items.f_42778_))
                        && ItemLight.flickers(new ItemStack(Items.f_151065_))
                        && ItemLight.flickers(new ItemStack(Items.f_42779_)),
                "a flame doesn't flicker");
        // The four are joined with ||, so any one steady light that flickers fails the test.
        helper.m_277053_(ItemLight.flickers(new ItemStack(Items.f_41978_))
                        || ItemLight.flickers(new ItemStack(Items.f_42525_))
                        || ItemLight.flickers(new ItemStack(Items.f_151079_))
                        || ItemLight.flickers(new ItemStack(Items.f_42251_)),
                "a steady light flickers");

        // underwater, torches and lava go out
        helper.m_246336_(ItemLight.of(new ItemStack(Items.f_42000_), false) == 14, "torch isn't 14");
        helper.m_246336_(ItemLight.of(new ItemStack(Items.f_42000_), true) == 0, "a torch burns underwater");
        helper.m_246336_(ItemLight.of(new ItemStack(Items.f_42448_), true) == 0, "lava glows underwater");
        // The sea lantern keeps 15 underwater, so the underwater flag must not zero every item.
        helper.m_246336_(ItemLight.of(new ItemStack(Items.f_42251_), true) == 15, "sea lantern went out underwater");

        // a jack o'lantern worn on the head gives light too
        AbstractModAllay allay = allay(helper);
        // The hand is empty here, so the 15 can only come from the head slot.
        allay.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42055_));
        helper.m_246336_(allay.heldLightLevel() == 15,
                "a jack o'lantern on its head gives " + allay.heldLightLevel());
        helper.m_177412_();
    }

    /** Things given to a pet go into its inventory instead of its hand. */
    @GameTest(template = "platform")
    public static void givenThingsGoIntoTheInventory(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        // what it already holds must stay in its hand
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42398_));

        hold(player, new ItemStack(Items.f_42415_));
        click(player, allay, true);
        hold(player, new ItemStack(Items.f_42778_));
        click(player, allay, true);

        // Two gifts in a row must both skip the hand, and the first must not push out the held
        // item.
        helper.m_246336_(held(allay).m_150930_(Items.f_42398_), "what it held changed: " + held(allay));
        // Each gift is counted once, so a gift must be neither duplicated nor dropped.
        helper.m_246336_(allay.getBackpack().m_18947_(Items.f_42415_) == 1
                        && allay.getBackpack().m_18947_(Items.f_42778_) == 1,
                "the diamond and the lantern aren't in its inventory");
        helper.m_177412_();
    }

    /** Clicking a pet with an empty hand takes back what it holds. */
    @GameTest(template = "platform")
    public static void takeBackWithEmptyHand(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42415_));

        hold(player, ItemStack.f_41583_);
        click(player, allay, true);

        helper.m_246336_(held(allay).m_41619_(), "it still holds " + held(allay));
        helper.m_246336_(has(player, Items.f_42415_), "the player didn't get the diamond back");
        helper.m_177412_();
    }

    /**
     * Three apples tame a wild allay without the key, and it belongs to the one who fed it.
     */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void foodTamesWithoutKey(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = allay(helper);

        // The last check runs 0 + 40 + 40 + 5 = 85 after the start, well inside timeoutTicks 200.
        helper.m_177425_()
                .m_177562_(() -> feedApple(player, allay))
                .m_177546_(40, () -> feedApple(player, allay))
                .m_177546_(40, () -> feedApple(player, allay))
                .m_177546_(5, () -> {
                    helper.m_246336_(allay.isTame(), "three apples didn't tame it");
                    helper.m_246336_(allay.isOwnedBy(player), "it's tame, but not the feeder's");
                })
                .m_177543_();
    }

    /** A wild allay holding something tames all the same, and lets go of what it held. */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void wildAllayHoldingSomethingStillTames(GameTestHelper helper) {
        keepAreaRunning(helper);
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = allay(helper);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42415_));

        // The first feeding waits 25, so the last check lands at 25 + 40 + 40 + 5 = 110.
        helper.m_177425_()
                .m_177546_(25, () -> feedApple(player, allay))
                .m_177546_(40, () -> feedApple(player, allay))
                .m_177546_(40, () -> feedApple(player, allay))
                .m_177546_(5, () -> {
                    helper.m_246336_(allay.isTame(), "three apples didn't tame it while it held " + held(allay));
                    helper.m_246336_(allay.isOwnedBy(player), "it's tame, but not the feeder's");
                    // Taming must empty its hand, so the diamond must not stay held.
                    helper.m_277053_(held(allay).m_150930_(Items.f_42415_), "the wild one kept holding the diamond");
                })
                .m_177543_();
    }

    /** A wild allay takes no gifts. */
    @GameTest(template = "platform")
    public static void wildAllayRefusesGifts(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = allay(helper);

        hold(player, new ItemStack(Items.f_42415_));
        click(player, allay, true);

        // Both sides are checked: the wild allay takes nothing, and the player keeps the diamond.
        helper.m_246336_(held(allay).m_41619_(), "the wild one took " + held(allay));
        helper.m_246336_(has(player, Items.f_42415_), "the player lost the diamond");
        helper.m_177412_();
    }

    /** A fed treat is eaten, and is gone a while later. */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void fedTreatIsEatenUp(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = allay(helper);

        feedApple(player, allay);
        helper.m_246336_(allay.getEatingItem().m_150930_(Items.f_42410_), "it isn't eating the apple");
        // 50 is inside timeoutTicks 100. The treat must be gone by then, not merely started.
        helper.m_177306_(50, () -> {
            helper.m_246336_(allay.getEatingItem().m_41619_(), "still eating long after");
            helper.m_177412_();
        });
    }

    /**
     * A pet comes reaching for the food its owner holds, and stops once the food is put away.
     */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void petComesForItsOwnersFood(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay pet = pet(helper, player, false);
        // It starts 7 blocks away along x and must end up under 3.5, so it has to cover at least
        // half the gap by itself.
        Vec3 off = pet.m_20182_().m_82520_(7, 0, 0);
        player.m_6021_(off.f_82479_, off.f_82480_, off.f_82481_);

        hold(player, new ItemStack(Items.f_42410_));
        // The steps run in order. The reaching check must pass before the apple is put away, or
        // the last step would prove nothing.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(pet.isReaching() && pet.m_20270_(player) < 3.5F,
                        "it didn't come reaching for the apple (" + (int) pet.m_20270_(player) + " blocks off)"))
                .m_177562_(() -> hold(player, ItemStack.f_41583_))
                .m_177552_(() -> helper.m_277053_(pet.isReaching(), "still reaching with the apple put away"))
                .m_177543_();
    }

    /**
     * A newly tamed allay takes the companion slot from the old companion, along with its boons.
     */
    @GameTest(template = "platform", timeoutTicks = 250)
    public static void tamedWildAllayTakesCompanionSlot(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        // the current companion
        AbstractModAllay old = pet(helper, player, false);
        // The old allay holds the slot first, so the test sees the slot move rather than being
        // filled for the first time.
        AllayCompanions.claim(player, old);

        AbstractModAllay wild = allay(helper);
        helper.m_177425_()
                .m_177562_(() -> feedApple(player, wild))
                .m_177546_(40, () -> feedApple(player, wild))
                .m_177546_(40, () -> feedApple(player, wild))
                .m_177546_(25, () -> {
                    helper.m_246336_(wild.isOwnedBy(player), "three apples didn't tame it");
                    helper.m_246336_(AllayCompanions.isCompanion(player, wild),
                            "the newly tamed allay didn't get the companion slot");
                    helper.m_246336_(wild.isWithPlayer(player), "the newly tamed allay isn't following");
                    helper.m_246336_(!old.isWithPlayer(player), "the old companion still follows too");
                    // Boons follow the slot: the new companion has the player, and the old one has
                    // none.
                    helper.m_246336_(wild.getPowerPlayer() == player && old.getPowerPlayer() == null,
                            "boons aren't the new companion's");
                })
                .m_177543_();
    }

    /** A fence in the way: the allay hops over it. */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void allayHopsOverFence(GameTestHelper helper) {
        setDay(helper);
        AbstractModAllay allay = allay(helper);
        // fence along z=4 from x=6 to x=10, with air above it
        for (int dy = 1; dy <= 2; dy++) {
            for (int dx = 0; dx < 5; dx++) {
                helper.m_177245_(new BlockPos(6 + dx, 2 + dy - 1, 4),
                        dy == 1 ? Blocks.f_50132_ : Blocks.f_50016_);
            }
        }
        // It starts at z 6.5, two and a half blocks in front of the fence row at z 4.
        allay.m_20219_(helper.m_177227_(new Vec3(8.5, 2.0, 6.5)));

        // every tick, drop its own walk target and push it toward the fence
        helper.m_177425_().m_177562_(() -> {
        }).m_177552_(() -> {
            allay.m_6274_().m_21936_(MemoryModuleType.f_26370_);
            allay.m_21573_().m_26573_();
            allay.m_21566_().m_6849_(allay.m_20185_(), allay.m_20186_(), allay.m_20189_(), 1.0);
            // The x speed is zeroed so it stays between x 6 and 10. The vertical speed is kept so
            // a hop is not cancelled. The -0.12 on z moves it toward the fence.
            allay.m_20334_(0, allay.m_20184_().f_82480_, -0.12);
            // The fence block spans z 4 to 5, so a position under 3.5 means it has fully crossed
            // to the far side.
            helper.m_246336_(helper.m_247203_(allay.m_20182_()).f_82481_ < 3.5,
                    "it never got past the fence (rel pos " + helper.m_247203_(allay.m_20182_())
                            + ", hCol=" + allay.f_19862_ + ")");
        }).m_177543_();
    }

    /** Put down in grass, it rises up out of it. */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void allayRisesOutOfGrass(GameTestHelper helper) {
        setDay(helper);
        AbstractModAllay allay = allay(helper);
        // The grass is at the allay's own cell with air above, so it starts inside the plant and
        // has room to rise.
        helper.m_177245_(ALLAY, Blocks.f_50034_);
        helper.m_177245_(ALLAY.m_7494_(), Blocks.f_50016_);
        allay.m_20219_(helper.m_177227_(new Vec3(8.5, 2.1, 6.5)));

        // It has to climb from inside the grass at y 2 to at least 2 + 1 = 3, the top of the grass
        // cell.
        helper.m_177425_().m_177552_(() -> helper.m_246336_(
                allay.m_20186_() >= helper.m_177449_(ALLAY).m_123342_() + 1.0,
                "it's still down in the grass (y=" + allay.m_20186_() + ")"
        )).m_177543_();
    }

    /**
     * Leaves don't count as soft plants, so an allay in vines under leaves isn't lifted into them
     * and doesn't stay pinned against them.
     */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void allayNotLiftedIntoLeaves(GameTestHelper helper) {
        // Leaves must not count as soft plants, or the grass-lifting that the grass test relies on
        // would push it up into them.
        helper.m_277053_(AllayFlyNodeEvaluator.isSoftPlant(Blocks.f_220838_.m_49966_()),
                "mangrove leaves count as grass");
        helper.m_277053_(AllayFlyNodeEvaluator.isSoftPlant(Blocks.f_50050_.m_49966_()),
                "oak leaves count as grass");
        helper.m_246336_(AllayFlyNodeEvaluator.isSoftPlant(Blocks.f_50034_.m_49966_()), "grass no longer counts");

        setDay(helper);
        AbstractModAllay allay = allay(helper);
        // vines where it stands, persistent leaves above
        helper.m_177252_(ALLAY, (BlockState) Blocks.f_50191_.m_49966_().m_61124_((Property) VineBlock.f_57833_, true));
        helper.m_177252_(ALLAY.m_7494_(),
                (BlockState) Blocks.f_220838_.m_49966_().m_61124_((Property) LeavesBlock.f_54419_, true));
        allay.m_20219_(helper.m_177227_(new Vec3(8.5, 2.2, 6.5)));

        // counts the ticks in a row it spends pressed against something above while not on the ground
        int[] pinned = {0};
        helper.m_177423_(() -> {
            // The count resets on any tick it isn't pinned, so only an unbroken run over 60 fails
            // and brief touches are allowed.
            pinned[0] = allay.f_19863_ && !allay.f_201939_ ? pinned[0] + 1 : 0;
            helper.m_246336_(pinned[0] <= 60, "it stayed pinned against the leaves (y=" + allay.m_20186_() + ")");
        });
        // 8 * 20 = 160 gives the pinned counter time to pass 60 and still ends under timeoutTicks
        // 200.
        helper.m_177306_(8 * 20, helper::m_177412_);
    }

    /** No two allay homes around the test lie closer than the configured minimum distance. */
    @GameTest(template = "platform")
    public static void allayHomesKeepApart(GameTestHelper helper) {
        int min = Config.allayHomeMinDistance();
        List<BlockPos> homes = AllayHomeSpacing.homesAround(helper.m_177100_(), helper.m_177449_(BlockPos.f_121853_),
                1200);
        for (int i = 0; i < homes.size(); i++) {
            for (int j = i + 1; j < homes.size(); j++) {
                BlockPos a = homes.get(i);
                BlockPos b = homes.get(j);
                double dx = a.m_123341_() - b.m_123341_();
                double dz = a.m_123343_() - b.m_123343_();
                // Squared distances avoid a square root. min is widened to double before squaring,
                // so a large setting can't overflow int. Only x and z count, so height never keeps
                // two homes apart.
                helper.m_246336_(dx * dx + dz * dz >= (double) min * min,
                        "two homes " + (int) Math.sqrt(dx * dx + dz * dz) + " blocks apart: " + a + " and " + b);
            }
        }
        AllayFolks.LOGGER.info("allayHomesKeepApart: {} homes checked", homes.size());
        helper.m_177412_();
    }

    /**
     * Home variants come up evenly in the overworld and the nether. Slow, so it only runs when
     * ALLAYFOLKS_HOME_STATS is set.
     */
    @GameTest(template = "platform")
    public static void allayHomeVariantsEven(GameTestHelper helper) {
        // Without the variable the test passes at once and does no counting.
        if (System.getenv("ALLAYFOLKS_HOME_STATS") == null) {
            helper.m_177412_();
            return;
        }
        long started = System.currentTimeMillis();
        Map<String, Integer> overworld = homeCounts(helper, NoiseGeneratorSettings.f_64432_,
                MultiNoiseBiomeSourceParameterLists.f_273878_);
        Map<String, Integer> nether = homeCounts(helper, NoiseGeneratorSettings.f_64434_,
                MultiNoiseBiomeSourceParameterLists.f_273830_);
        AllayFolks.LOGGER.info("allayHomeVariantsEven: overworld {} nether {} ({} s)",
                overworld, nether, (System.currentTimeMillis() - started) / 1000L);
        // The overworld has five variants and the nether has two, and each set must come up evenly
        // within its own dimension.
        assertEven(helper, overworld, "axolotl", "basic", "bee", "mushroom", "slime");
        assertEven(helper, nether, "undead", "blaze");
        helper.m_177412_();
    }
}
