package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.block.CloudBlock;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayPowers;
import com.renronix.allayfolks.entity.variant.BasicAllay;
import com.renronix.allayfolks.event.AllayInteractKey;
import com.renronix.allayfolks.event.SkillToggle;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModEntityTypes;
import java.util.List;
import java.util.function.IntConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    private static final BlockPos ALLAY = new BlockPos(8, 2, 6);

    @GameTest(template = "platform", timeoutTicks = 120)
    public static void skyAllayPadsFollowADiagonalWalk(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        BasicAllay allay = variantPet(helper, ModEntityTypes.ALLAY_BASIC.get(), player);
        // Half-block coordinates put the player in the middle of a block, so block edges fall on
        // whole numbers.
        Vec3 start = helper.m_177227_(new Vec3(4.5D, 5D, 4.5D));
        player.m_6021_(start.f_82479_, start.f_82480_, start.f_82481_);
        // Moving from tick 20; from tick 25 to 65 the player walks 0.07 blocks
        // a tick along both x and z.
        helper.m_177423_(() -> {
            player.m_6853_(true);
            // Moving from tick 20 while the walk starts at 25, so a pad can be laid before the
            // first step.
            AllayInteractKey.setMoving(player, helper.m_177436_() >= 20L);
            if (helper.m_177436_() >= 25L && helper.m_177436_() < 65L) {
                player.m_6021_(player.m_20185_() + 0.07D, player.m_20186_(),
                        player.m_20189_() + 0.07D);
            }
        });
        helper.m_177306_(70L, () -> {
            BlockPos under = BlockPos.m_274561_(player.m_20185_(),
                    player.m_20186_() - 0.5D, player.m_20189_());
            for (BlockPos spot : BlockPos.m_121940_(under.m_7918_(-1, 0, -1),
                    under.m_7918_(1, 0, 1))) {
                helper.m_246336_(player.m_284548_().m_8055_(spot)
                                .m_60713_(ModBlocks.CLOUD.get()),
                        "a gap in the pad round the player at "
                                + spot.m_121996_(under).m_123344_());
            }
            // The tests take 32 as a full store of puff, so 32 minus what is left is what was
            // spent.
            int used = 32 - allay.getCloudPuff();
            // Starting at 4.5 and gaining 40 × 0.07 = 2.8 on each axis, x and z end at 7.3,
            // crossing into blocks 5, 6 and 7 on the same ticks. Three new blocks means exactly
            // three puff.
            helper.m_246336_(used == 3,
                    "a 2.8-block diagonal walk cost " + used + " puff, not 3");
            helper.m_246336_(SkillToggle.isSlowed(player), "not slowed on its clouds");
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 120)
    public static void skyAllayPuffGoesByWholeBlocks(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        BasicAllay allay = variantPet(helper, ModEntityTypes.ALLAY_BASIC.get(), player);
        Vec3 start = helper.m_177227_(new Vec3(4.5D, 5D, 4.5D));
        player.m_6021_(start.f_82479_, start.f_82480_, start.f_82481_);
        // From tick 25 to 85 the player shuffles between two spots 0.4 apart
        // inside one block, switching every 6 ticks.
        helper.m_177423_(() -> {
            player.m_6853_(true);
            AllayInteractKey.setMoving(player, helper.m_177436_() >= 20L);
            if (helper.m_177436_() >= 25L && helper.m_177436_() < 85L) {
                // Integer division makes the spot flip every 6 ticks: ticks 24 to 29 give 0.4, 30
                // to 35 give 0. The x stays at 4.5 or 4.9, always inside block 4.
                double off = (helper.m_177436_() / 6L) % 2L == 0 ? 0D : 0.4D;
                player.m_6021_(start.f_82479_ + off, start.f_82480_, start.f_82481_);
            }
        });
        helper.m_177306_(90L, () -> {
            int used = 32 - allay.getCloudPuff();
            // At most one puff may be spent, however many times the player changes spot inside the
            // block.
            helper.m_246336_(used <= 1, "shuffling inside a block cost puff: " + used + " used");
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void skyAllayRecoversPuffWhileAway(GameTestHelper helper) {
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        BasicAllay resting = variantPet(helper, ModEntityTypes.ALLAY_BASIC.get(), player);
        edit(resting, tag -> {
            tag.m_128379_("OrderedToStay", true);
            tag.m_128405_("CloudPuff", 9);
            tag.m_128379_("CloudTired", true);
        });
        // A second allay of the same player, told to stay, low on puff.
        BasicAllay low = (BasicAllay) helper.m_177176_(ModEntityTypes.ALLAY_BASIC.get(),
                ALLAY.m_122030_(2));
        edit(low, tag -> {
            tag.m_128362_("Owner", player.m_20148_());
            tag.m_128379_("OrderedToStay", true);
            tag.m_128405_("CloudPuff", 10);
        });
        // This check does not end the test; the test succeeds only at tick 170.
        helper.m_177306_(50L, () -> {
            helper.m_246336_(resting.getPowerPlayer() == null,
                    "an allay told to stay still has its power on its player");
            // Starts at 9 puff and tired; by tick 50 it must have gained exactly one puff and
            // stopped being tired.
            helper.m_246336_(!resting.isCloudTired() && resting.getCloudPuff() == 10,
                    "not rested at a third away from its player: tired "
                            + resting.isCloudTired() + ", puff " + resting.getCloudPuff());
        });
        helper.m_177306_(170L, () -> {
            // Starts at 10 with no tiredness set, and must reach exactly 14 by tick 170, no faster
            // and no slower.
            helper.m_246336_(low.getCloudPuff() == 14,
                    "puff didn't come back at the usual pace away from its player: "
                            + low.getCloudPuff());
            helper.m_177412_();
        });
    }

    /** Puts the player in the air with a sky allay; the player is moving from
     *  tick 20 to 25, and every tick is handed to {@code then}. */
    private static BasicAllay cloudsInTheAir(GameTestHelper helper, ServerPlayer player,
            IntConsumer then) {
        BasicAllay allay = variantPet(helper, ModEntityTypes.ALLAY_BASIC.get(), player);
        Vec3 start = helper.m_177227_(new Vec3(4.5D, 5D, 4.5D));
        player.m_6021_(start.f_82479_, start.f_82480_, start.f_82481_);
        helper.m_177423_(() -> {
            player.m_6853_(true);
            AllayInteractKey.setMoving(player,
                    helper.m_177436_() >= 20L && helper.m_177436_() < 25L);
            then.accept((int) helper.m_177436_());
        });
        return allay;
    }

    @GameTest(template = "platform", timeoutTicks = 100)
    public static void skyAllayCloudsStepUp(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        double[] y = {0D};
        BasicAllay allay = cloudsInTheAir(helper, player, tick -> {
            // The height before the jump, kept so every later height is measured from the same
            // ground.
            if (tick == 39) y[0] = player.m_20186_();
            // A jump over four ticks, off the ground
            double[] jump = {0.42D, 0.75D, 1.0D, 1.2D};
            if (tick >= 40 && tick < 44) {
                player.m_6853_(false);
                player.m_6021_(player.m_20185_(), y[0] + jump[tick - 40], player.m_20189_());
            }
            // then lands a block up
            if (tick == 44) player.m_6021_(player.m_20185_(), y[0] + 1D, player.m_20189_());
        });
        helper.m_177306_(50L, () -> {
            BlockPos above = BlockPos.m_274561_(player.m_20185_(), y[0], player.m_20189_());
            BlockState state = player.m_284548_().m_8055_(above);
            helper.m_246336_(state.m_60713_(ModBlocks.CLOUD.get())
                            && state.m_61143_(CloudBlock.UPPER),
                    "no pad a block up after the jump: " + state);
            // The whole test, first pad and step up together, may spend only one puff.
            helper.m_246336_(32 - allay.getCloudPuff() == 1,
                    "a step up cost more than a level pad: used "
                            + (32 - allay.getCloudPuff()));
            // Friction above 0.9 is required, so a pad must be at least as slippery as this.
            helper.m_246336_(state.getFriction(player.m_284548_(), above, player) > 0.9F,
                    "clouds aren't slippery");
            // the layer below is gone
            for (BlockPos spot : BlockPos.m_121940_(above.m_7918_(-3, -1, -3),
                    above.m_7918_(3, -1, 3))) {
                helper.m_277053_(player.m_284548_().m_8055_(spot)
                                .m_60713_(ModBlocks.CLOUD.get()),
                        "a cloud of the layer it jumped from is still there");
            }
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 120)
    public static void skyAllayCloudsSinkWhileStill(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        cloudsInTheAir(helper, player, tick -> {
            // A quick tap of crouch at ticks 30 and 31, then crouching from 40
            player.m_20260_(tick == 30 || tick == 31 || tick >= 40);
            if (tick >= 45) AllayInteractKey.setMoving(player, true);
            // Once a lower cloud is under them, puts the player on it
            BlockPos under = BlockPos.m_274561_(player.m_20185_(),
                    player.m_20186_() - 0.5D, player.m_20189_());
            BlockState state = player.m_284548_().m_8055_(under);
            if (state.m_60713_(ModBlocks.CLOUD.get())
                    && !state.m_61143_(CloudBlock.UPPER)
                    && player.m_20186_() - under.m_123342_() > 0.9D) {
                // The player is set half a block above the lower cloud's position, on top of the
                // half-sunk cloud.
                player.m_6021_(player.m_20185_(), under.m_123342_() + 0.5D,
                        player.m_20189_());
            }
        });
        helper.m_177306_(38L, () -> {
            BlockPos under = BlockPos.m_274561_(player.m_20185_(),
                    player.m_20186_() - 0.5D, player.m_20189_());
            BlockState state = player.m_284548_().m_8055_(under);
            helper.m_246336_(state.m_60713_(ModBlocks.CLOUD.get())
                            && state.m_61143_(CloudBlock.UPPER),
                    "a quick tap of crouch sank it: " + state);
        });
        helper.m_177306_(48L, () -> {
            BlockPos under = BlockPos.m_274561_(player.m_20185_(),
                    player.m_20186_() - 0.5D, player.m_20189_());
            BlockState state = player.m_284548_().m_8055_(under);
            helper.m_246336_(state.m_60713_(ModBlocks.CLOUD.get())
                            && !state.m_61143_(CloudBlock.UPPER),
                    "crouching, the cloud under them didn't sink half a block: "
                            + state);
            // After sinking, no full-height cloud may be left anywhere in the 7 by 7 layer around
            // the player.
            for (BlockPos spot : BlockPos.m_121940_(under.m_7918_(-3, 0, -3),
                    under.m_7918_(3, 0, 3))) {
                BlockState left = player.m_284548_().m_8055_(spot);
                helper.m_277053_(left.m_60713_(ModBlocks.CLOUD.get())
                                && left.m_61143_(CloudBlock.UPPER),
                        "a cloud of the layer it sank from is still there");
            }
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 140)
    public static void skyAllayCloudsGiveWayOutOfPuff(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        BasicAllay allay = cloudsInTheAir(helper, player, tick -> {});
        helper.m_177306_(30L, () -> {
            helper.m_277053_(cloudsNear(player).isEmpty(), "no clouds to stand on");
            // out of puff and tired
            edit(allay, tag -> {
                tag.m_128405_("CloudPuff", 0);
                tag.m_128379_("CloudTired", true);
            });
        });
        helper.m_177306_(90L, () -> {
            helper.m_246336_(cloudsNear(player).isEmpty(),
                    "out of puff, its clouds still hold them up: "
                            + cloudsNear(player).size());
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 100)
    public static void skyAllayCatchesAFall(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        BasicAllay allay = variantPet(helper, ModEntityTypes.ALLAY_BASIC.get(), player);
        SkillToggle.set(player, false);
        Vec3 start = helper.m_177227_(new Vec3(4.5D, 7D, 4.5D));
        player.m_6021_(start.f_82479_, start.f_82480_, start.f_82481_);
        // From tick 20 the player falls, crouching, with some fall distance
        // already behind them.
        helper.m_177423_(() -> {
            if (helper.m_177436_() < 20L) return;
            player.m_6853_(false);
            player.m_20260_(true);
            // Set on tick 20 only, so the fall starts as if 6 blocks were already behind them.
            if (helper.m_177436_() == 20L) player.f_19789_ = 6F;
        });
        helper.m_177306_(40L, () -> {
            List<BlockPos> clouds = BlockPos.m_121990_(player.m_20183_().m_7918_(-2, -12, -2),
                            player.m_20183_().m_7918_(2, 0, 2))
                    .filter(p -> player.m_284548_().m_8055_(p).m_60713_(ModBlocks.CLOUD.get()))
                    .map(BlockPos::m_7949_).toList();
            // The 5 by 5 column reaching 12 blocks below must hold exactly 9 clouds, one 3 by 3
            // cushion.
            helper.m_246336_(clouds.size() == 9,
                    "no 3x3 cushion under the falling player: " + clouds.size() + " clouds");
            BlockPos cushion = clouds.get(0);
            // The cushion must rest on a block with a solid collision shape, not hang in the air.
            helper.m_246336_(!player.m_284548_().m_8055_(cushion.m_7495_())
                    .m_60812_(player.m_284548_(), cushion.m_7495_()).m_83281_(),
                    "the cushion isn't on the ground");
            helper.m_246336_(player.f_19789_ < 1F, "the fall wasn't forgiven: " + player.f_19789_);
            helper.m_246336_(allay.getCloudPuff() == 0 && allay.isCloudTired(),
                    "a rescue didn't take all its puff");
            // Five minutes is 300 s; requiring more than 290 leaves room for the ticks since the
            // rescue.
            helper.m_246336_(allay.getCloudExhaustedSeconds() > 290,
                    "not exhausted for 5 minutes: " + allay.getCloudExhaustedSeconds() + " s");
            // landing on a cloud does no harm
            float health = player.m_21223_();
            ((CloudBlock) ModBlocks.CLOUD.get()).m_142072_(player.m_284548_(),
                    player.m_284548_().m_8055_(cushion), cushion, player, 20F);
            helper.m_246336_(player.m_21223_() == health, "landing on a cloud from 20 blocks hurt");
        });
        helper.m_177306_(90L, () -> {
            // Still at 0 at tick 90: no puff comes back while exhausted.
            helper.m_246336_(allay.getCloudPuff() == 0,
                    "puff came back while exhausted: " + allay.getCloudPuff());
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform")
    public static void fadingCloudsLetYouSlipThrough(GameTestHelper helper) {
        BlockPos at = helper.m_177449_(new BlockPos(4, 4, 4));
        BlockState fresh = ModBlocks.CLOUD.get().m_49966_();
        var none = CollisionContext.m_82749_();
        double full = fresh.m_60742_(helper.m_177100_(), at, none).m_83297_(Direction.Axis.Y);
        double sinking = fresh.m_61124_(CloudBlock.AGE, 2)
                .m_60742_(helper.m_177100_(), at, none).m_83297_(Direction.Axis.Y);
        // A fresh cloud is a full block high; at age 2 its top must be lower.
        helper.m_246336_(full == 1D && sinking < full,
                "a nearly faded cloud doesn't give: " + full + " / " + sinking);
        // At age 3 the collision shape must be empty, so nothing can stand on it.
        helper.m_246336_(fresh.m_61124_(CloudBlock.AGE, 3)
                        .m_60742_(helper.m_177100_(), at, none).m_83281_(),
                "you can't slip through a cloud at its last");
        helper.m_177412_();
    }

    @GameTest(template = "platform", timeoutTicks = 100)
    public static void skyAllayMakesCloudsFromTheShoulder(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = cloudEdge(helper, player, true);
        helper.m_177306_(50L, () -> {
            helper.m_246336_(allay.isPerchedOn(player), "it isn't on the shoulder");
            helper.m_277053_(cloudsNear(player).isEmpty(), "no cloud from the shoulder");
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 140)
    public static void skyAllayTiresOfClouds(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        // One puff left, one cloud paid
        BasicAllay allay = cloudEdge(helper, player, false);
        // One puff left, so exactly one cloud can be paid for before the allay is out.
        edit(allay, tag -> tag.m_128405_("CloudPuff", 1));
        helper.m_177306_(50L, () -> {
            helper.m_277053_(cloudsNear(player).isEmpty(), "no cloud with its last puff");
            helper.m_246336_(allay.getCloudPuff() == 0,
                    "puff left after its last cloud: " + allay.getCloudPuff());
            // clears the clouds it made
            cloudsNear(player).forEach(p -> player.m_284548_().m_7471_(p, false));
        });
        helper.m_177306_(90L, () -> {
            // With the clouds cleared and the allay resting, none may come back by tick 90.
            helper.m_246336_(cloudsNear(player).isEmpty(), "a cloud while it rests");
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 120)
    public static void noCloudsWhereThePlayerCantBuild(GameTestHelper helper) {
        // An adventure player gets no clouds.
        ServerPlayer player = player(helper);
        cloudEdge(helper, player, false);
        // Switched after the setup, so the mode must stop clouds that would otherwise be made.
        player.m_143403_(GameType.ADVENTURE);
        helper.m_177306_(60L, () -> {
            helper.m_246336_(cloudsNear(player).isEmpty(), "a cloud in adventure mode");
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform")
    public static void noJellyBootsWhenLeftWaiting(GameTestHelper helper) {
        ServerPlayer player = hurtable(player(helper));
        AbstractModAllay allay = variantPet(helper, ModEntityTypes.ALLAY_SLIME.get(), player);
        edit(allay, tag -> tag.m_128379_("OrderedToStay", true));
        helper.m_177306_(80L, () -> {
            float full = player.m_21223_();
            // A 10-block fall normally does 7 damage, since the first 3 blocks are free, so losing
            // more than 6 means nothing softened it.
            player.m_142535_(10F, 1F, player.m_269291_().m_268989_());
            helper.m_246336_(full - player.m_21223_() > 6F, "jelly boots from an allay told to stay");
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform")
    public static void sculkBlindsAHostileMobOnce(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        variantPet(helper, ModEntityTypes.ALLAY_SCULK.get(), player);
        Husk husk = husk(helper, new BlockPos(2, 2, 9));
        // Without its own AI the husk keeps only targets set here, so only the blindness can clear
        // them.
        husk.m_21557_(true);
        husk.m_6710_(player);
        helper.m_177306_(15L, () -> {
            helper.m_246336_(AllayPowers.isBlinded(husk), "the husk wasn't blinded");
            helper.m_246336_(husk.m_5448_() == null, "a blinded husk kept its target");
            // A blinded husk must refuse a new target, not just drop its old one.
            husk.m_6710_(player);
            helper.m_246336_(husk.m_5448_() == null,
                    "a blinded husk took the player as its target");
            // being hurt ends the blindness
            husk.m_6469_(husk.m_269291_().m_269264_(), 1F);
            helper.m_277053_(AllayPowers.isBlinded(husk), "still blind after being hurt");
            husk.m_6710_(player);
            helper.m_246336_(husk.m_5448_() == player,
                    "a husk that can see again can't target the player");
            helper.m_177306_(10L, () -> {
                // Ten ticks later it must not be blinded again: the sculk allay blinds a mob only
                // once.
                helper.m_277053_(AllayPowers.isBlinded(husk), "blinded a second time");
                helper.m_177412_();
            });
        });
    }

    @GameTest(template = "platform")
    public static void blindedMobSeesAPlayerUpClose(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Husk husk = husk(helper, new BlockPos(2, 2, 2));
        husk.m_21557_(true);
        AllayPowers.blind(husk);
        helper.m_177306_(5L, () -> {
            helper.m_246336_(AllayPowers.isBlinded(husk), "blindness wore off by itself");
            // the player steps right up to the husk
            player.m_6021_(husk.m_20185_() + 1D, husk.m_20186_(), husk.m_20189_());
            helper.m_177306_(3L, () -> {
                helper.m_277053_(AllayPowers.isBlinded(husk),
                        "still blind with the player right by it: " + husk.m_20270_(player)
                                + " blocks, nearest "
                                + husk.m_9236_().m_45930_(husk, 2D));
                helper.m_177412_();
            });
        });
    }

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void mushroomDrawsAnimals(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        variantPet(helper, ModEntityTypes.ALLAY_MUSHROOM.get(), player);
        Cow cow = (Cow) helper.m_177176_(EntityType.f_20557_, new BlockPos(2, 2, 2));
        Cat cat = (Cat) helper.m_177176_(EntityType.f_20553_, new BlockPos(13, 2, 2));
        // Checked right after spawning, before any tick, so the goal must already be gone when the
        // cat joins.
        helper.m_246336_(cat.f_21345_.m_148105_().stream()
                        .noneMatch(goal -> goal.m_26015_() instanceof AvoidEntityGoal),
                "the cat still has its own running-from-players goal");
        // the cow comes to the player within the timeout
        helper.m_177361_(() -> helper.m_246336_(cow.m_20270_(player) < 4.5F,
                "the cow didn't come: " + cow.m_20270_(player)));
    }

    @GameTest(template = "platform")
    public static void beeAllayKeepsBeesCalm(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        variantPet(helper, ModEntityTypes.ALLAY_BEE.get(), player);
        Bee bee = helper.m_177176_(EntityType.f_20550_, new BlockPos(4, 3, 4));
        helper.m_177306_(10L, () -> {
            // Asked on tick 10, the bee must refuse the bee allay's player as a target.
            bee.m_6710_(player);
            helper.m_246336_(bee.m_5448_() == null, "a bee turned on the bee allay's player");
            helper.m_177412_();
        });
    }
}
