package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.block.CloudBlock;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.LumberjackJob;
import com.renronix.allayfolks.event.AllayInteractKey;
import com.renronix.allayfolks.event.AllayMilestones;
import com.renronix.allayfolks.event.AllayTips;
import com.renronix.allayfolks.event.SkillToggle;
import com.renronix.allayfolks.menu.AllayMenu;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModEntityTypes;
import java.util.Set;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Template names such as "platform" are used as written, without the class name in front.
 */
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    /**
     * Feeding it an apple makes its face happy for a while, and then the happy face goes.
     */
    @GameTest(template = "platform", batch = "faces", timeoutTicks = 200)
    public static void faceIsHappyWhenFed(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var allay = allay(helper);
        feedApple(player, allay);

        // The apple is what it is eating now.
        helper.m_246336_(allay.getEatingItem().m_150930_(Items.f_42410_), "it isn't eating the apple");
        helper.m_177425_()
                .m_177546_(2, () -> helper.m_246336_(allay.getFace() == 1,
                        "fed and not happy: " + allay.getFace()))
                // Long after the meal the happy face has to be gone.
                .m_177546_(110, () -> helper.m_246336_(allay.getFace() != 1,
                        "still beaming long after"))
                .m_177543_();
    }

    /**
     * A job that can't be done yet reads as a sad allay waiting for the tool it still needs.
     */
    @GameTest(template = "platform", batch = "faces", timeoutTicks = 100)
    public static void faceIsSadWaitingForItsTool(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var allay = pet(helper, player, true);

        var menu = new AllayMenu(0, player.m_150109_(), allay);
        // The job button id is 100 plus the job's index in jobs(). If the lumberjack job sits at
        // index 2, the button pressed is 102. If the order of jobs() changes, this still picks the
        // right job.
        int lumberjack = allay.jobs().indexOf(allay.getJob(LumberjackJob.class));
        menu.m_6366_(player, 100 + lumberjack);

        helper.m_177425_()
                .m_177546_(3, () -> {
                    helper.m_246336_(allay.getFace() == 4,
                            "waiting for its axe and not sad: " + allay.getFace());

                    // Its axe comes, and the sad face goes with it.
                    allay.getBackpack().m_19173_(new ItemStack(Items.f_42386_));
                })
                .m_177552_(() -> helper.m_246336_(allay.getFace() != 4,
                        "still sad with its axe"))
                .m_177543_();
    }

    /**
     * The sad face shows only once it is stuck with a full inventory and a full work chest.
     */
    @GameTest(template = "platform", batch = "faces_full", timeoutTicks = 800)
    public static void faceIsSadOnlyOnceStuckFull(GameTestHelper helper) {
        var player = player(helper);
        var allay = depositor(helper, player);

        // A work chest packed solid, so that it has nowhere to put a single thing.
        var chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        // Every slot of the work chest gets a stack of 64, so it has no room for what the allay
        // brings.
        var boxOfEverything = HopperBlockEntity.m_59390_(helper.m_177100_(), chest);
        for (int slot = 0; slot < boxOfEverything.m_6643_(); slot++) {
            boxOfEverything.m_6836_(slot, new ItemStack(Items.f_41905_, 64));
        }

        // It is a one-element array so the lambdas below can change it, since a captured local has
        // to stay effectively final.
        boolean[] handed = { false };

        // Remember once it has started handing over; until then it must not look sad.
        helper.m_177423_(() -> {
            // The flag is or-ed so it stays true once seen. isHandingOver() drops back to false
            // after the hand-over, and the later check needs exactly that: a hand-over that
            // happened and has ended.
            handed[0] |= allay.isHandingOver();
            if (!handed[0]) {
                helper.m_246336_(allay.getFace() != 4,
                        "sad before it even got to the chest");
            }
        });

        // isInventoryFull() guards the sad check. If the allay still has room once the chest turns
        // out full, the check passes without asking for the sad face.
        helper.m_177425_()
                // Wait until it has handed over and found the work chest full.
                .m_177552_(() -> helper.m_246336_(handed[0] && !allay.isHandingOver() && allay.isWorkChestFull(),
                        "no shrug yet"))
                // A little later, if it is still full, it looks sad.
                .m_177546_(5, () -> helper.m_246336_(!allay.isInventoryFull() || allay.getFace() == 4,
                        "stuck full and not sad: " + allay.getFace()))
                .m_177543_();
    }

    /**
     * Idle at night it grows sleepy after a while, and stops being sleepy once it is day.
     */
    @GameTest(template = "platform", batch = "faces_night", timeoutTicks = 200)
    public static void faceIsSleepyOnlyIdleAtNight(GameTestHelper helper) {
        // Night, and an allay that does nothing.
        helper.m_177100_().m_8615_(18000L);
        AbstractModAllay allay = allay(helper);
        allay.m_21557_(true);

        helper.m_177425_()
                // Not sleepy straight away.
                .m_177546_(10, () -> helper.m_246336_(allay.getFace() == 0,
                        "sleepy at once: " + allay.getFace()))
                // Idle for a while at night, it is.
                .m_177546_(70, () -> {
                    helper.m_246336_(allay.getFace() == 3,
                            "still at night and not sleepy: " + allay.getFace());
                    // Then it is day again.
                    helper.m_177100_().m_8615_(1000L);
                })
                .m_177546_(2, () -> helper.m_246336_(allay.getFace() == 0,
                        "sleepy by day: " + allay.getFace()))
                .m_177543_();
    }

    /**
     * The milestones follow what the allay has: tamed, homed, working. Once given, they aren't taken back.
     */
    @GameTest(template = "platform")
    public static void milestonesFromWhatItHas(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var allay = pet(helper, player, true);

        // Owning one is a milestone in its own right.
        AllayMilestones.check(allay);
        helper.m_246336_(AllayMilestones.has(player, "tame"), "its owner hasn't tamed one");

        // A pet that lives at home counts for the home milestone, but not yet for a job.
        helper.m_246336_(AllayMilestones.has(player, "home"), "a home didn't count");
        helper.m_246336_(!AllayMilestones.has(player, "job"), "a job counted without one");

        allay.chooseJob("lumberjack", player);
        AllayMilestones.check(allay);
        helper.m_246336_(AllayMilestones.has(player, "job"), "a job didn't count");

        // Losing the job and the home doesn't lose what was got.
        allay.chooseJob(null, player);
        edit(allay, tag -> tag.m_128473_("HomePos"));

        AllayMilestones.check(allay);
        helper.m_246336_(AllayMilestones.has(player, "job")
                && AllayMilestones.has(player, "home"),
                "a milestone was taken back");

        // And the advancement itself reached the player.
        var advancement = helper.m_177100_().m_7654_().m_129889_()
                .m_136041_(AllayFolks.id("home"));
        helper.m_246336_(advancement != null, "no Home Sweet Home advancement");
        helper.m_246336_(player.m_8960_().m_135996_(advancement).m_8193_(),
                "Home Sweet Home wasn't granted");
        helper.m_177412_();
    }

    /**
     * Tips follow the steps still to do, stop once nothing is left, and stay quiet while tips are off.
     */
    @GameTest(template = "platform", batch = "allay_tips", timeoutTicks = 100)
    public static void tipsFollowTheStepsStillToDo(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        // Tips on, with no waiting between them.
        AllayMilestones.setTipsOff(player, false);
        // Tips come on every tick here instead of after a wait, so each tick() call below can give
        // the next one.
        AllayTips.noWaiting = true;
        var allay = pet(helper, player, false);
        allay.m_21557_(true);
        // Lift it four blocks up.
        allay.m_6021_(allay.m_20185_(), allay.m_20186_() + 4.0, allay.m_20189_());

        // Keep the owner near it, looking at it.
        helper.m_177423_(() -> {
            // This keeps the player one block below the raised allay and three blocks behind it on
            // z, facing its eyes. The tips are checked while the player stays there.
            player.m_6021_(allay.m_20185_(), allay.m_20186_() - 1.0, allay.m_20189_() + 3.0);
            player.m_7618_(EntityAnchorArgument.Anchor.EYES, allay.m_146892_());
        });

        helper.m_177306_(5, () -> {
            try {
                helper.m_246336_("open".equals(AllayTips.tick(player)),
                        "no 'open my screen' tip first");

                // Seeing the screen is the step that moves the tips on from "open" to the home
                // tip.
                AllayMilestones.award(player, "screen");
                helper.m_246336_("home".equals(AllayTips.tick(player)),
                        "no home tip once the screen was seen");
                // The home tip comes three times in a row, on this tick and the two before. The
                // fourth tick must give nothing.
                helper.m_246336_("home".equals(AllayTips.tick(player)) && "home".equals(AllayTips.tick(player)),
                        "the home tip wasn't said again");
                helper.m_246336_(AllayTips.tick(player) == null,
                        "the home tip was said more than 3 times");

                // Now it has a home, so the next thing to teach is the job.
                var door = placeDoor(helper);
                edit(allay, tag -> tag.m_128365_("HomePos", NbtUtils.m_129224_(door)));

                // Tip state is reset before each new expectation, so this check starts fresh
                // rather than from what the home tip left behind.
                AllayMilestones.resetTips(player);
                helper.m_246336_("job".equals(AllayTips.tick(player)),
                        "no job tip once it had a home");

                // And once both are done, there's nothing left to tell.
                allay.chooseJob("lumberjack", player);
                helper.m_246336_(AllayTips.tick(player) == null, "a tip with nothing left to do");

                // Once a home was given, the home tip doesn't come back. And tips can be turned off.
                edit(allay, tag -> tag.m_128473_("HomePos"));
                // The home milestone is awarded while HomePos is gone. A null tip here shows the
                // tip follows the milestone, not whether a home is set right now.
                AllayMilestones.award(player, "home");
                helper.m_246336_(AllayTips.tick(player) == null,
                    "a home tip after a home was given once");

                AllayMilestones.resetTips(player);
                // The reset comes first, so the null that follows can only come from tips being
                // off.
                AllayMilestones.setTipsOff(player, true);
                helper.m_246336_(AllayTips.tick(player) == null, "a tip while tips are off");
                helper.m_177412_();
            } finally {
                // noWaiting is static and shared by every test. The finally puts it back even when
                // a check fails part way, so later tests wait between tips as usual.
                AllayTips.noWaiting = false;
            }
        });
    }

    /**
     * A tab's pointers are shown once per player, and not at all while tips are off.
     */
    @GameTest(template = "platform")
    public static void screenPointersOncePerTab(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        AllayMilestones.setTipsOff(player, false);
        var allay = pet(helper, player, false);
        var menu = new AllayMenu(0, player.m_150109_(), allay);

        // Nothing seen yet.
        helper.m_246336_(!menu.screenTipsSeen(0) && !menu.screenTipsSeen(1),
                "pointers seen before they were shown");

        // Showing the Job tab, twice.
        menu.m_6366_(player, 41);
        menu.m_6366_(player, 41);

        // Seen stays seen on another allay, for that tab only.
        var other = pet(helper, player, false);
        // A second menu with its own container id, on another allay. Seen is kept per player, so
        // it carries over.
        var again = new AllayMenu(1, player.m_150109_(), other);
        helper.m_246336_(again.screenTipsSeen(1),
                "the Job tab's pointers came back on another allay");
        helper.m_246336_(!again.screenTipsSeen(0)
                && !again.screenTipsSeen(2),
                "seeing one tab's pointers counted for the others");

        // With tips off, every tab counts as seen.
        AllayMilestones.setTipsOff(player, true);
        helper.m_246336_(again.screenTipsSeen(0)
                && again.screenTipsSeen(2),
                "pointers with tips off");
        helper.m_177412_();
    }

    /**
     * Strength makes it buff and Strength II bigger; a weaker potion doesn't shrink it, the buff survives a reload, and it wears off.
     */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void strengthPotionMakesItBuff(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var allay = pet(helper, player, false);

        var strength = PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43590_);
        var strong = PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43592_);

        // Only its owner's.
        var stranger = player(helper);
        hold(stranger, strength.m_41777_());
        click(stranger, allay, false);
        helper.m_246336_(stranger.m_21205_().m_150930_(Items.f_42589_), "a stranger's potion was drunk");

        // The owner's potion is taken and the bottle comes back; the buff waits for the gulps.
        hold(player, strength.m_41777_());
        click(player, allay, false);
        helper.m_246336_(player.m_21205_().m_150930_(Items.f_42590_), "no bottle back after a plain click");
        // Right after the click the bottle is back but the buff is still 0. It only comes after
        // the gulps.
        helper.m_246336_(allay.getBuff() == 0, "buff before the gulps were done");

        helper.m_177306_(40, () -> {
            helper.m_246336_(allay.getBuff() == 1,
                    "not buff after drinking Strength: " + allay.getBuff());

            // Strength II, given with the key held.
            hold(player, strong.m_41777_());
            // True here is the key held, so the potion goes in through the screen rather than by a
            // plain click.
            click(player, allay, true);
            helper.m_246336_(player.m_21205_().m_150930_(Items.f_42590_),
                "no bottle back from the screen");

            helper.m_177306_(40, () -> {
                helper.m_246336_(allay.getBuff() == 2,
                    "Strength II didn't make it bigger: " + allay.getBuff());

                // A weaker potion doesn't make it smaller.
                hold(player, strength.m_41777_());
                click(player, allay, false);
                helper.m_177306_(40, () -> {
                    helper.m_246336_(allay.getBuff() == 2,
                            "a weaker potion made it smaller");

                    // The buff and its time left survive a save and load.
                    int left = allay.buffTicksLeft();
                    edit(allay, tag -> {});
                    helper.m_246336_(allay.getBuff() == 2
                                    && Math.abs(allay.buffTicksLeft() - left) <= 1,
                            "buff lost on a save and load");
                    helper.m_246336_(AllayMilestones.has(player, "buff"), "no advancement");

                    // Nearly out of time, it deflates.
                    edit(allay, tag -> tag.m_128469_("Buff").m_128405_("Ticks", 3));

                    helper.m_177306_(10, () -> {
                        helper.m_246336_(allay.getBuff() == 0
                                        && allay.buffTicksLeft() == 0,
                                "never deflated");
                        helper.m_177412_();
                    });
                });
            });
        });
    }

    /**
     * The skill key switches the skills off and on, and off stays off across a rejoin.
     */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void skillsSwitchOnAndOff(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var allay = variantPet(helper, ModEntityTypes.ALLAY_BASIC.get(), player);

        helper.m_177306_(15, () -> {
            helper.m_246336_(SkillToggle.isOn(player), "skills start off");

            SkillToggle.toggle(player);
            helper.m_277053_(SkillToggle.isOn(player), "the key didn't switch them off");
            SkillToggle.toggle(player);
            helper.m_246336_(SkillToggle.isOn(player), "the key didn't switch them back on");

            // Switched off, they stay off after a save and load of the player.
            SkillToggle.toggle(player);
            // The player's data is saved and then loaded into a fresh player.
            CompoundTag saved = player.m_20240_(new CompoundTag());
            // UUID is dropped first so the fresh player keeps its own id and doesn't take the
            // first player's.
            saved.m_128473_("UUID");
            var again = player(helper);
            again.m_20258_(saved);
            helper.m_277053_(SkillToggle.isOn(again), "skills came back on after a rejoin");

            // A double tap while off gives no reminder and uses no puff.
            SkillToggle.doubleTap(player);
            helper.m_277053_(SkillToggle.wasReminded(player), "a reminder for a skill that isn't tapped");
            helper.m_246336_(allay.getCloudPuff() == 32,"a double tap used its puff");
            helper.m_177412_();
        });
    }

    /**
     * A skill's slowdown wears off once nothing asks for it again.
     */
    @GameTest(template = "platform", timeoutTicks = 60)
    public static void skillSlowdownWearsOff(GameTestHelper helper) {
        var player = player(helper);
        helper.m_177306_(5, () -> {
            SkillToggle.slow(player);
            helper.m_246336_(SkillToggle.isSlowed(player), "not slowed");
        });
        helper.m_177306_(6, player::m_9240_);
        helper.m_177306_(9, player::m_9240_);
        helper.m_177306_(10, () -> {
            helper.m_277053_(SkillToggle.isSlowed(player), "still slowed with nothing asking");
            helper.m_177412_();
        });
    }

    /**
     * Crouching over a gap in its cloud pad takes the player down to a lower cloud.
     */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void skyAllaySinksOverAGapInItsPad(GameTestHelper helper) {
        var player = player(helper);

        // A one-element array so the per-tick lambda can record the pad's layer for the check at
        // the end.
        int[] layer = { 0 };
        cloudsInTheAir(helper, player, tick -> {
            if (tick == 30) {
                // Half a block down from the feet gives the pad block under the player, not the
                // block the player stands in.
                BlockPos standing = BlockPos.m_274561_(player.m_20185_(),
                        player.m_20186_() - 0.5, player.m_20189_());
                layer[0] = standing.m_123342_();
                // A hole in the pad under where the player stands.
                player.m_284548_().m_7471_(standing, false);
                // Moved toward the edge of that spot, still over the hole.
                player.m_6021_(standing.m_123341_() + 0.9, player.m_20186_(),
                        standing.m_123343_() + 0.5);
            }
            // Crouching starts two ticks after the hole is made, so the pad has already lost that
            // block first.
            player.m_20260_(tick >= 32);
        });

        helper.m_177306_(43, () -> {
            // A lower cloud at the pad's old layer means crouching took them down.
            boolean lower = cloudsNear(player).stream().anyMatch(pos ->
                    pos.m_123342_() == layer[0]
                    && !player.m_284548_().m_8055_(pos).m_61143_(CloudBlock.UPPER));
            helper.m_246336_(lower, "over a gap in its pad, crouching didn't take them down");
            helper.m_177412_();
        });
    }

    /**
     * A cloud pad has no hole where its allay is.
     */
    @GameTest(template = "platform")
    public static void cloudPadFillsWhereItsAllayIs(GameTestHelper helper) {
        var player = player(helper);
        var spot = helper.m_177449_(new BlockPos(4, 5, 4));
        // The allay sits right at the pad's centre.
        var allay = helper.m_177176_(ModEntityTypes.ALLAY_BASIC.get(), new BlockPos(4, 5, 4));
        allay.m_21557_(true);
        // The allay sits at the centre of the pad's middle block, 0.6 above its floor. The pad is
        // then placed around it.
        allay.m_6027_(spot.m_123341_() + 0.5, spot.m_123342_() + 0.6, spot.m_123343_() + 0.5);

        helper.m_246336_(CloudBlock.placePad(
                helper.m_177100_(), spot, true, player), "no pad made");
        helper.m_246336_(helper.m_177100_().m_8055_(spot).m_60713_(ModBlocks.CLOUD.get()),
                "a hole in the pad where its allay is");

        helper.m_177412_();
    }

    /**
     * Crouching on a cloud pad at the ground clears the pad away.
     */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void skyAllayCloudGoesAtTheGround(GameTestHelper helper) {
        var player = player(helper);
        variantPet(helper, ModEntityTypes.ALLAY_BASIC.get(), player);

        var pad = helper.m_177449_(new BlockPos(4, 2, 4));
        Vec3 at = helper.m_177227_(new Vec3(4.5, 2.5, 4.5));
        player.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);

        helper.m_177423_(() -> {
            player.m_6853_(true);
            // The pad is placed at tick 15, checked at 18, and crouching starts at 20, so the
            // cloud exists before the crouch.
            if (helper.m_177436_() == 15) {
                CloudBlock.placePad(helper.m_177100_(), pad, false, player);
            }
            // Crouch from tick 20 on.
            player.m_20260_(helper.m_177436_() >= 20);
        });

        helper.m_177306_(18, () -> helper.m_246336_(
                helper.m_177100_().m_8055_(pad).m_60713_(ModBlocks.CLOUD.get()),
                "no cloud to stand on"));

        helper.m_177306_(35, () -> {
            // The box runs 2 blocks out on x and z and 1 block up and down from the pad, so 5 × 3
            // × 5 = 75 positions must all be free of cloud.
            for (var spot : BlockPos.m_121940_(pad.m_7918_(-2, -1, -2), pad.m_7918_(2, 1, 2))) {
                helper.m_277053_(helper.m_177100_().m_8055_(spot).m_60713_(ModBlocks.CLOUD.get()),
                        "crouching at the ground, the cloud stayed: " + spot);
            }
            helper.m_177412_();
        });
    }

    /**
     * A player crouching and walking on at an edge gets a cloud over the gap.
     */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void skyAllayCloudCrouchingAtAnEdge(GameTestHelper helper) {
        var player = player(helper);
        variantPet(helper, ModEntityTypes.ALLAY_BASIC.get(), player);

        // A gap three blocks deep in front of the player.
        var gap = new BlockPos(8, 1, 10);
        // The gap is cleared at y 1, 0 and -1, three blocks deep.
        for (int down = 0; down < 3; down++) {
            helper.m_177245_(gap.m_6625_(down), Blocks.f_50016_);
        }

        // z = 9.6 keeps the player in block z 9, 0.4 short of the gap at z 10.
        Vec3 at = helper.m_177227_(new Vec3(8.5, 2.0, 9.6));
        player.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
        player.m_146922_(0f);
        player.m_20260_(true);

        // Walking from tick 20 on.
        helper.m_177423_(() -> {
            player.m_6853_(true);
            AllayInteractKey.setMoving(player, helper.m_177436_() >= 20);
        });

        // The check runs at tick 19, one tick before walking starts, so any cloud found then came
        // before the walk.
        helper.m_177306_(19, () -> helper.m_246336_(helper.m_177232_(gap).m_60795_(),
                "a cloud before walking"));
        helper.m_177306_(40, () -> {
            helper.m_246336_(helper.m_177232_(gap).m_60713_(ModBlocks.CLOUD.get()),
                    "no cloud for a player crouching at the edge: "
                    + helper.m_177232_(gap) + " below " + helper.m_177232_(gap.m_7495_()) + " / "
                    + helper.m_177232_(gap.m_6625_(2)) + " under them "
                    + helper.m_177232_(new BlockPos(8, 1, 9)) + " at "
                    + helper.m_247203_(player.m_20182_()) + " clouds " + cloudsNear(player));
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 100)
    public static void blazeAllayCrustWhileCrouching(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);

        // Lava beside the player.
        var lava = new BlockPos(4, 1, 9);
        helper.m_177245_(lava, Blocks.f_49991_);
        Vec3 at = helper.m_177227_(new Vec3(3.5, 2.0, 9.5));
        player.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);

        variantPet(helper, ModEntityTypes.ALLAY_BLAZE.get(), player);
        helper.m_177423_(() -> {
            player.m_6853_(true);
            player.m_20260_(true);
        });

        helper.m_177306_(40, () -> {
            helper.m_246336_(helper.m_177232_(lava).m_60713_(ModBlocks.LAVA_CRUST.get()),
                    "no crust for a player crouching beside lava");
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 100)
    public static void skyAllayCloudForAJumpIntoNothing(GameTestHelper helper) {
        var player = player(helper);
        variantPet(helper, ModEntityTypes.ALLAY_BASIC.get(), player);

        // Nothing ahead, three blocks deep.
        for (int z = 10; z <= 12; z++) {
            for (int down = 0; down < 3; down++) {
                helper.m_177245_(new BlockPos(8, -down, z), Blocks.f_50016_);
            }
        }

        // A jump from the edge, one point of its arc per tick from tick 20, then landing level with the take-off.
        Vec3 at = helper.m_177227_(new Vec3(8.5, 1.0, 9.6));
        player.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
        // One height per tick above the take-off, rising to 1.25 at the fifth step and coming down
        // to 0.49 at the ninth.
        double[] arc = { 0.42, 0.75, 1.0, 1.17, 1.25, 1.17, 1.02, 0.79, 0.49 };
        helper.m_177423_(() -> {
            // Step 0 is tick 20, so ticks 20 to 28 are in the air. Each step moves 0.15 along z,
            // from 9.75 to 11.1.
            int step = (int) helper.m_177436_() - 20;
            boolean flying = step >= 0 && step < arc.length;
            player.m_6853_(!flying);
            if (flying) {
                Vec3 spot = helper.m_177227_(new Vec3(8.5, 1.0 + arc[step], 9.6 + 0.15 * (step + 1)));
                player.m_6021_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
            } else if (step == arc.length) {
                Vec3 spot = helper.m_177227_(new Vec3(8.5, 1.0, 9.6 + 0.15 * arc.length));
                player.m_6021_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
            }
        });

        // Tick 19 is one tick before the jump, so no cloud may be there yet.
        helper.m_177306_(19, () -> helper.m_246336_(helper.m_177232_(new BlockPos(8, 0, 11)).m_60795_(),
                "a cloud before the jump"));
        helper.m_177306_(35, () -> {
            // The cloud goes level with the take-off, in the upper half of its block.
            var lower = helper.m_177232_(new BlockPos(8, 0, 11));
            helper.m_246336_(lower.m_60713_(ModBlocks.CLOUD.get())
                            && lower.m_61143_(CloudBlock.UPPER),
                    "no cloud level with the take-off for a jump out over nothing: " + lower);

            helper.m_177412_();
        });
    }

    private static final Set<Item> ONE_DROP = Set.of(
            Items.f_42413_,
            Items.f_151050_,
            Items.f_151053_,
            Items.f_42415_,
            Items.f_42616_,
            Items.f_42692_,
            Items.f_42792_);
}
