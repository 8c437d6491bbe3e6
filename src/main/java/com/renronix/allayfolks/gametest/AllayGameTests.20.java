package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.entity.variant.UndeadAllay;
import com.renronix.allayfolks.event.CompanionTeleports;
import com.renronix.allayfolks.registry.ModEntityTypes;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Behaviour tests. Each test spawns a real server entity, drives it through the public API, and
 * asserts an outcome that would break if the behaviour regressed.
 */
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests
{
    /** The spawn point most tests use. */
    private static final BlockPos ALLAY = new BlockPos(8, 2, 6);

    /** Tests whose structure is walled in; kept weakly so finished helpers can be collected. */
    private static final Set<GameTestHelper> ENCASED = Collections.newSetFromMap(new WeakHashMap<>());

    // ===== Ender allays blinking. =====

    /** Idle wild allays blink; ones that are following or working don't. */
    @GameTest(template = "platform")
    public static void enderAllayBlinksOnlyWhenIdle(GameTestHelper helper)
    {
        setDay(helper);
        ServerPlayer owner = player(helper);

        // a wild allay hop-teleports a short way
        AbstractModAllay wild = (AbstractModAllay) helper.m_177176_(
                ModEntityTypes.ALLAY_ENDER.get(), new BlockPos(4, 3, 4));
        wild.skipSpawnAnimation();
        // The position is taken before the blink so the hop length can be measured from it.
        net.minecraft.world.phys.Vec3 before = wild.m_20182_();
        helper.m_246336_(wild.blinkNow(), "an idle wild Ender Allay didn't blink");
        double moved = wild.m_20182_().m_82554_(before);
        // A blink must cover 1.9 to 5.5 blocks: far enough to be a real teleport, short enough to
        // be a hop.
        helper.m_246336_(moved >= 1.9 && moved <= 5.5, "blinked " + moved + " blocks, not a short hop");

        // a following one never blinks out of its owner's sight
        AbstractModAllay follower = (AbstractModAllay) helper.m_177176_(
                ModEntityTypes.ALLAY_ENDER.get(), new BlockPos(6, 3, 6));
        edit(follower, tag ->
        {
            tag.m_128362_("Owner", owner.m_20148_());
            tag.m_128379_("OrderedToStay", false);
        });
        // Owned and not ordered to stay means following, so it must not blink.
        helper.m_246336_(!follower.blinkNow(), "blinked away while following its owner");

        // a working one stays and does its job instead
        AbstractModAllay worker = (AbstractModAllay) helper.m_177176_(
                ModEntityTypes.ALLAY_ENDER.get(), new BlockPos(2, 3, 2));
        edit(worker, tag ->
        {
            tag.m_128362_("Owner", owner.m_20148_());
            tag.m_128379_("OrderedToStay", true);
        });
        // This one is owned, ordered to stay and given a job before the blink attempt.
        work(owner, worker, new ItemStack(Items.f_42387_));
        helper.m_246336_(!worker.blinkNow(), "blinked away while it has a job");

        helper.m_177412_();
    }

    // ===== Stranded sitting. =====

    /** A sitting allay with nobody around gets up on its own instead of waiting to be poked. */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void strandedSitterGetsUp(GameTestHelper helper)
    {
        setDay(helper);
        AbstractModAllay allay = allay(helper);
        // It is made to sit with nobody near. The sequence then waits up to the 100-tick timeout
        // for it to stand by itself.
        allay.setSitting(true);

        helper.m_177425_().m_177552_(() -> helper.m_246336_(!allay.isSitting(), "still stuck sitting"))
                .m_177543_();
    }

    /**
     * An on-foot allay hops on a nearby horse, sits there, and reports
     * {@link AbstractModAllay#isJoyriding()} while it rides.
     */
    @GameTest(template = "platform", timeoutTicks = 400)
    public static void allayRidesAHorse(GameTestHelper helper)
    {
        setDay(helper);
        AbstractModAllay allay = allay(helper);
        Horse horse = (Horse) helper.m_177176_(EntityType.f_20457_, new BlockPos(9, 2, 6));
        horse.m_21557_(true);

        helper.m_177425_()
                .m_177562_(() -> allay.startJoyride(horse))
                .m_177552_(() -> helper.m_246336_(allay.m_20202_() == horse && allay.isSitting(),
                        "it never hopped on the horse"))
                // a few ticks on, it is still riding on its own whim
                .m_177546_(5, () -> helper.m_246336_(allay.isJoyriding(), "not riding on its own whim"))
                .m_177543_();
    }

    /**
     * While riding, the allay holds the reins as a look only, with no real lead tied to the horse,
     * and lets go of them once it dismounts.
     */
    @GameTest(template = "platform", timeoutTicks = 400)
    public static void joyrideHoldsTheReins(GameTestHelper helper)
    {
        setDay(helper);
        AbstractModAllay allay = allay(helper);
        Horse horse = (Horse) helper.m_177176_(EntityType.f_20457_, new BlockPos(9, 2, 6));
        horse.m_21557_(true);

        helper.m_177425_()
                .m_177562_(() -> allay.startJoyride(horse))
                .m_177552_(() -> helper.m_246336_(allay.m_20202_() == horse, "it never hopped on the horse"))
                .m_177562_(() ->
                {
                    helper.m_246336_(allay.isHoldingReins(), "it isn't holding the reins");
                    // the reins are only a look: no real lead on the horse
                    helper.m_246336_(!horse.m_21523_(), "a real lead was tied to the horse");
                })
                // once it dismounts, the reins go
                .m_177562_(allay::m_8127_)
                .m_177552_(() -> helper.m_246336_(!allay.isHoldingReins(), "it kept the reins off the horse"))
                .m_177543_();
    }

    // ===== The sit/stand pose and its persistence. =====

    /** Sitting defaults off and is written to NBT. */
    @GameTest(template = "platform")
    public static void sittingPose(GameTestHelper helper)
    {
        AbstractModAllay allay = (AbstractModAllay) helper.m_177176_(
                ModEntityTypes.ALLAY_BASIC.get(), new BlockPos(4, 2, 4));

        helper.m_246336_(!allay.isSitting(), "sits by default");
        allay.setSitting(true);

        net.minecraft.nbt.CompoundTag saved = new net.minecraft.nbt.CompoundTag();
        // The pose is written into a fresh tag to check the saved key directly.
        allay.m_7380_(saved);
        helper.m_246336_(saved.m_128471_("Sitting"), "sitting isn't saved");

        helper.m_177412_();
    }

    // ===== Never take from your pet — item click-pickup, and changing equipment. =====

    /** A stranger sneak-clicking your pet with an empty hand doesn't take what it holds. */
    @GameTest(template = "platform")
    public static void othersCantTakeFromYourPet(GameTestHelper helper)
    {
        setDay(helper);
        ServerPlayer owner = player(helper);
        ServerPlayer stranger = player(helper);
        AbstractModAllay allay = pet(helper, owner, false);
        allay.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND,
                new ItemStack(net.minecraft.world.item.Items.f_42415_));

        // An empty hand is the case where a sneak-click could take the held item.
        hold(stranger, ItemStack.f_41583_);
        click(stranger, allay, true);

        helper.m_246336_(held(allay).m_150930_(net.minecraft.world.item.Items.f_42415_),
                "a stranger took its diamond");
        helper.m_246336_(!has(stranger, net.minecraft.world.item.Items.f_42415_),
                "the stranger got the diamond");
        helper.m_177412_();
    }

    /** A helmet goes on with a sneak-click and comes back off to the owner. */
    @GameTest(template = "platform")
    public static void helmetOnAndOff(GameTestHelper helper)
    {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);

        hold(player, new ItemStack(net.minecraft.world.item.Items.f_42468_));
        click(player, allay, true);
        helper.m_246336_(allay.m_6844_(net.minecraft.world.entity.EquipmentSlot.HEAD)
                .m_150930_(net.minecraft.world.item.Items.f_42468_), "the helmet didn't go on");

        // A second sneak-click, holding another item, is what takes the helmet off and returns it
        // to the player.
        hold(player, new ItemStack(net.minecraft.world.item.Items.f_42574_));
        click(player, allay, true);
        helper.m_246336_(allay.m_6844_(net.minecraft.world.entity.EquipmentSlot.HEAD).m_41619_(),
                "the helmet didn't come off");
        helper.m_246336_(has(player, net.minecraft.world.item.Items.f_42468_),
                "the helmet wasn't given back");
        helper.m_177412_();
    }

    // ===== Wither skulls transform an undead allay. =====

    /**
     * Only the owner's wither skulls are taken, one at a time and at most three; each changes the
     * look after its burst, and the count survives a save/load.
     */
    @GameTest(template = "platform", timeoutTicks = 340)
    public static void witherSkullsTransformUndeadAllay(GameTestHelper helper)
    {
        setDay(helper);
        ServerPlayer owner = player(helper);
        ServerPlayer stranger = player(helper);
        UndeadAllay allay = (UndeadAllay) helper.m_177176_(ModEntityTypes.ALLAY_UNDEAD.get(), ALLAY);
        allay.skipSpawnAnimation();
        edit(allay, t -> t.m_128362_("Owner", owner.m_20148_()));

        Runnable giveSkull = () ->
        {
            hold(owner, new ItemStack(net.minecraft.world.item.Items.f_42679_));
            click(owner, allay, false);
        };

        // Timeline after the first step. The first burst is checked 62 ticks later, and the second
        // skull goes in then. The third skull comes 62 ticks after that. 62 ticks later, the third
        // transform must still be running and still show form 2. The final look is checked 60
        // ticks after that. In all, 62+62+62+60 = 246 ticks, inside the 340-tick timeout.
        helper.m_177425_()
                // a stranger's skull isn't taken
                .m_177562_(() ->
                {
                    hold(stranger, new ItemStack(net.minecraft.world.item.Items.f_42679_));
                    click(stranger, allay, false);
                    // A refused skull stays in the stranger's hand and the count stays at 0.
                    helper.m_246336_(allay.getWitherHeads() == 0 && stranger.m_21205_()
                                    .m_150930_(net.minecraft.world.item.Items.f_42679_),
                            "it took a stranger's skull");
                    // the owner's first skull is taken, but the look holds until the burst
                    giveSkull.run();
                    helper.m_246336_(allay.getWitherHeads() == 1, "the owner's skull wasn't taken in");
                    helper.m_246336_(owner.m_21205_().m_41619_(), "the skull wasn't used up");
                    helper.m_246336_(allay.isTransforming() && allay.getWitherForm() == 0,
                            "the new look showed before the burst");
                    // it holds the skull up while it transforms
                    helper.m_246336_(allay.getPresentedItem().m_150930_(net.minecraft.world.item.Items.f_42679_),
                            "it doesn't hold the skull up");
                    // and nobody can feed it a second skull mid-transformation
                    giveSkull.run();
                    // While transforming, a second skull is refused: the count stays 1 and the
                    // owner's hand is not emptied.
                    helper.m_246336_(allay.getWitherHeads() == 1 && !owner.m_21205_().m_41619_(),
                            "it took a second skull mid-transformation");
                })
                // the burst lands: the look flips and the transform ends; then the second skull
                .m_177546_(62, () ->
                {
                    helper.m_246336_(!allay.isTransforming() && "undead_wither1".equals(allay.getSkinId()),
                            "one skull didn't blacken it");
                    giveSkull.run();
                })
                // the third skull
                .m_177546_(62, giveSkull)
                .m_177546_(62, () -> helper.m_246336_(allay.isTransforming() && allay.getWitherForm() == 2,
                        "the final form showed before its (later) burst"))
                .m_177546_(60, () ->
                {
                    helper.m_246336_("undead_wither3".equals(allay.getSkinId()),
                            "three skulls didn't give it the three-headed look");
                    // capped at three
                    giveSkull.run();
                    // At the cap of three, a fourth skull is refused and stays in the owner's
                    // hand.
                    helper.m_246336_(allay.getWitherHeads() == 3 && owner.m_21205_()
                                    .m_150930_(net.minecraft.world.item.Items.f_42679_),
                            "it took a fourth skull");
                    // the skulls (and so the look) survive a save/load
                    net.minecraft.nbt.CompoundTag saved = new net.minecraft.nbt.CompoundTag();
                    allay.m_7380_(saved);
                    helper.m_246336_(saved.m_128451_("WitherHeads") == 3, "the skulls aren't saved");
                    // A separate entity loaded from the saved tag must show the same skin. This
                    // proves the look is rebuilt from the saved skull count on load.
                    UndeadAllay reloaded = (UndeadAllay) ModEntityTypes.ALLAY_UNDEAD.get().m_20615_(helper.m_177100_());
                    reloaded.m_7378_(saved);
                    helper.m_246336_("undead_wither3".equals(reloaded.getSkinId()),
                            "a reloaded allay lost its wither look");
                })
                .m_177543_();
    }

    /**
     * A staying undead allay with a home and a full skull count still reaches for a wither skull
     * its owner holds a few blocks away.
     */
    @GameTest(template = "platform", batch = "undead_tempt", timeoutTicks = 120)
    public static void witherSkullTemptsUndeadAllay(GameTestHelper helper)
    {
        setDay(helper);
        ServerPlayer owner = player(helper);
        UndeadAllay allay = (UndeadAllay) helper.m_177176_(ModEntityTypes.ALLAY_UNDEAD.get(), ALLAY);
        allay.skipSpawnAnimation();
        BlockPos door = placeDoor(helper);
        // staying at home with a full skull count
        edit(allay, t ->
        {
            t.m_128362_("Owner", owner.m_20148_());
            t.m_128379_("OrderedToStay", true);
            t.m_128365_("HomePos", net.minecraft.nbt.NbtUtils.m_129224_(door));
            // The count is already at the cap of three, so the skull can't be taken. Any reach
            // here comes from the temptation alone.
            t.m_128405_("WitherHeads", 3);
        });
        // stand a few blocks out, holding the skull
        owner.m_6021_(allay.m_20185_() + 4.0D, owner.m_20186_(), allay.m_20189_());
        hold(owner, new ItemStack(net.minecraft.world.item.Items.f_42679_));
        helper.m_177361_(() -> helper.m_246336_(allay.isReaching(),
                "a held wither skull doesn't tempt it (" + (int) allay.m_20270_(owner) + " blocks off)"));
    }

    /** A following undead allay reaches for its owner's wither skull and comes in close. */
    @GameTest(template = "platform", timeoutTicks = 160)
    public static void witherSkullDrawsFollowingUndeadAllayClose(GameTestHelper helper)
    {
        setDay(helper);
        ServerPlayer owner = player(helper);
        UndeadAllay allay = (UndeadAllay) helper.m_177176_(ModEntityTypes.ALLAY_UNDEAD.get(), ALLAY);
        allay.skipSpawnAnimation();
        edit(allay, t -> t.m_128362_("Owner", owner.m_20148_()));
        // The pet is claimed after the owner is written, so it follows as a companion.
        AllayCompanions.claim(owner, allay);
        // start it a few blocks off its owner
        allay.m_6027_(owner.m_20185_() + 5.0D, owner.m_20186_() + 1.0D, owner.m_20189_());
        hold(owner, new ItemStack(net.minecraft.world.item.Items.f_42679_));
        helper.m_177361_(() ->
        {
            helper.m_246336_(allay.isReaching(), "it doesn't reach for its owner's skull");
            helper.m_246336_(allay.m_20270_(owner) < 3.5F,
                    "it didn't come close to the skull (" + allay.m_20270_(owner) + " blocks)");
        });
    }

    // ===== Undead allays at work and in a fight. =====

    /** An undead allay with a pickaxe deals with the provoking mob first and mines the ore after. */
    @GameTest(template = "platform", timeoutTicks = 1000)
    public static void undeadMinerFightsFirstThenMines(GameTestHelper helper)
    {
        setDay(helper);
        ServerPlayer owner = player(helper);
        UndeadAllay allay = (UndeadAllay) helper.m_177176_(ModEntityTypes.ALLAY_UNDEAD.get(), ALLAY);
        allay.skipSpawnAnimation();
        edit(allay, t -> t.m_128362_("Owner", owner.m_20148_()));
        AllayCompanions.claim(owner, allay);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        allay.getBackpack().m_19173_(new ItemStack(Items.f_42420_));
        BlockPos ore = new BlockPos(12, 1, 10);
        helper.m_177245_(ore, Blocks.f_49996_);
        Zombie foe = (Zombie) helper.m_177176_(EntityType.f_20501_, new BlockPos(4, 1, 12));
        foe.m_21557_(true);
        // The foe can't act or die, so the fight is still on at the 120-tick check. It is then
        // removed by hand to end the fight.
        foe.m_20331_(true);

        helper.m_177425_()
                .m_177546_(5, () -> UndeadAllay.provoke(owner, foe))
                // while the fight lasts the ore is left alone
                .m_177546_(120, () ->
                {
                    helper.m_246336_(allay.isFighting(), "it isn't fighting");
                    // The ore must still be there while the fight lasts, proving the fight takes
                    // priority over mining.
                    helper.m_177208_(Blocks.f_49996_, ore);
                    foe.m_146870_();
                })
                // with the foe gone, it mines
                .m_177552_(() -> helper.m_177208_(Blocks.f_50016_, ore))
                .m_177543_();
    }

    /** A husk killed by an undead allay's sword drops experience. */
    @GameTest(template = "platform", timeoutTicks = 300)
    public static void undeadSwordKillDropsExperience(GameTestHelper helper)
    {
        setDay(helper);
        ServerPlayer owner = player(helper);
        UndeadAllay allay = (UndeadAllay) helper.m_177176_(ModEntityTypes.ALLAY_UNDEAD.get(), ALLAY);
        allay.skipSpawnAnimation();
        edit(allay, t -> t.m_128362_("Owner", owner.m_20148_()));
        AllayCompanions.claim(owner, allay);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42383_));
        Husk foe = husk(helper, new BlockPos(4, 1, 12));
        foe.m_21557_(true);
        // With 1 health, a single sword hit kills the husk, keeping the wait short.
        foe.m_21153_(1.0F);

        helper.m_177425_()
                .m_177546_(5, () -> UndeadAllay.provoke(owner, foe))
                .m_177552_(() ->
                {
                    helper.m_246336_(!foe.m_6084_(), "the husk isn't dead yet");
                    // Orbs are searched in the husk's bounding box widened by 3 blocks each way,
                    // to catch orbs that scatter on drop.
                    helper.m_246336_(!helper.m_177100_().m_45976_(ExperienceOrb.class,
                            foe.m_20191_().m_82400_(3.0)).isEmpty(), "no experience dropped");
                })
                .m_177543_();
    }

    /** A wild undead allay reaches for a held wither skull and comes to it. */
    @GameTest(template = "platform", timeoutTicks = 160)
    public static void witherSkullDrawsWildUndeadAllay(GameTestHelper helper)
    {
        setDay(helper);
        ServerPlayer player = player(helper);
        UndeadAllay allay = (UndeadAllay) helper.m_177176_(ModEntityTypes.ALLAY_UNDEAD.get(), ALLAY);
        allay.skipSpawnAnimation();
        // The allay starts seven blocks off. Passing needs it under 4 blocks, so it must travel to
        // the skull.
        allay.m_6027_(player.m_20185_() + 7.0D, player.m_20186_() + 1.0D, player.m_20189_());
        hold(player, new ItemStack(net.minecraft.world.item.Items.f_42679_));
        helper.m_177361_(() ->
        {
            helper.m_246336_(allay.isReaching(), "a wild one doesn't reach for the skull");
            helper.m_246336_(allay.m_20270_(player) < 4.0F,
                    "a wild one didn't come to the skull (" + allay.m_20270_(player) + " blocks)");
        });
    }

    // ===== Food and taming. =====

    /** Clicking with food it doesn't want neither tames it nor hands it the item. */
    @GameTest(template = "platform")
    public static void wrongFoodIsJustAPat(GameTestHelper helper)
    {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = allay(helper);
        hold(player, new ItemStack(Items.f_42518_));
        // Clicking four times shows the wrong food never tames it or gets taken, not even on a
        // repeat click.
        for (int i = 0; i < 4; i++)
        {
            click(player, allay, false);
        }
        helper.m_246336_(!allay.isTame(), "slimeballs tamed a Basic Allay");
        helper.m_246336_(held(allay).m_41619_(), "it took the slimeball");
        helper.m_177412_();
    }

    /** A trusted player holding its favourite food draws it over. */
    @GameTest(template = "platform", timeoutTicks = 1200)
    public static void favoriteFoodDrawsItOver(GameTestHelper helper)
    {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = allay(helper);
        // The player stands about 7.5 blocks from the spawn point. The pass needs the allay under
        // 3 blocks, so it must come over.
        Vec3 at = helper.m_177227_(new Vec3(8.5, 1.0, 13.5));
        player.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
        hold(player, new ItemStack(Items.f_42410_));
        // Trust is given after the apple is in hand, so the pull comes from a trusted player's
        // favourite food.
        allay.trustPlayer(player);
        helper.m_177361_(() -> helper.m_246336_(allay.m_20270_(player) < 3.0F, "it didn't come over for the apple"));
    }

    // ===== Owners who are offline. =====

    /** A lantern-holding pet whose owner is offline doesn't follow anyone else, and keeps its owner. */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void offlineOwnersLanternPetIgnoresOthers(GameTestHelper helper)
    {
        setDay(helper);
        ServerPlayer stranger = player(helper);
        Vec3 at = helper.m_177227_(new Vec3(8.5, 1.0, 13.5));
        stranger.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
        // A fresh random UUID matches no connected player, so the owner counts as offline for the
        // whole test.
        UUID offlineOwner = UUID.randomUUID();
        AbstractModAllay allay = allay(helper);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42778_));
        edit(allay, t ->
        {
            t.m_128362_("Owner", offlineOwner);
            t.m_128379_("OrderedToStay", false);
        });
        // The check runs at tick 100 of a 200-tick timeout. That gives the pet time to drift
        // toward the stranger, who stands about seven blocks away, if it were going to.
        helper.m_177306_(100L, () ->
        {
            helper.m_246336_(allay.m_20270_(stranger) > 3.0F, "it followed someone else with its lantern");
            helper.m_246336_(offlineOwner.equals(allay.getOwnerId()), "it forgot its owner");
            helper.m_177412_();
        });
    }

    /** A follower stays put while its owner is offline and comes over once the owner is back. */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void followerWaitsForOfflineOwner(GameTestHelper helper)
    {
        setDay(helper);
        AbstractModAllay allay = allay(helper);
        edit(allay, t ->
        {
            t.m_128362_("Owner", UUID.randomUUID());
            t.m_128379_("OrderedToStay", false);
        });
        Vec3 start = allay.m_20182_();
        helper.m_177306_(80L, () ->
        {
            // A 1.5-block allowance tolerates idle bobbing but fails on any real wander.
            helper.m_246336_(allay.m_20182_().m_82554_(start) < 1.5, "it wandered off while its owner was offline");
            // the owner comes back
            ServerPlayer owner = player(helper);
            // The returning owner appears about 12.5 blocks away. The check five ticks later wants
            // the pet within 4 blocks.
            Vec3 at = helper.m_177227_(new Vec3(8.5, 1.0, 18.5));
            owner.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
            edit(allay, t -> t.m_128362_("Owner", owner.m_20148_()));
            helper.m_177306_(5L, () ->
            {
                helper.m_246336_(allay.m_20270_(owner) < 4.0F, "it didn't pop over when its owner came back");
                helper.m_177412_();
            });
        });
    }

    /** A follower whose owner is offline goes back to its nearby home to wait. */
    @GameTest(template = "platform", batch = "home_wait", timeoutTicks = 400)
    public static void followerWaitsAtNearbyHome(GameTestHelper helper)
    {
        setDay(helper);
        AbstractModAllay allay = allay(helper);
        BlockPos door = placeDoor(helper);
        edit(allay, t ->
        {
            t.m_128362_("Owner", UUID.randomUUID());
            t.m_128379_("OrderedToStay", false);
            t.m_128365_("HomePos", NbtUtils.m_129224_(door));
        });
        // Every tick, the chunk at the allay's current position is held. This keeps the allay
        // ticking as it travels away from the structure.
        helper.m_177423_(() -> CompanionTeleports.holdChunk(helper.m_177100_(), allay.m_20183_()));
        // The new spot is about 19 blocks from the door: sqrt(14.5² + 12.5²) = sqrt(366.5) ≈ 19.1.
        // That is outside the 16-block radius checked below, so the test only passes if it
        // actually heads home.
        allay.m_6021_(door.m_123341_() + 14.5, allay.m_20186_(), door.m_123343_() + 12.5);
        // 256.0 is a squared distance, i.e. a 16-block radius. The long message dumps home,
        // navigation and position state so a timeout shows where it got stuck.
        helper.m_177361_(() -> helper.m_246336_(door.equals(allay.m_21534_())
                        && allay.m_20238_(Vec3.m_82512_(door)) < 256.0,
                "it didn't go back home to wait (" + (int) Math.sqrt(allay.m_20238_(Vec3.m_82512_(door)))
                        + " blocks off) heading=" + allay.isHeadingHome() + " restrict=" + String.valueOf(allay.m_21534_())
                        + " door=" + door + " passenger=" + allay.m_20159_() + " nearest="
                        + String.valueOf(allay.m_9236_().m_45930_(allay, 20.0)) + " nav=" + allay.m_21573_().m_26571_()
                        + " pos=" + String.valueOf(allay.m_20183_()) + " held=" + String.valueOf(allay.m_21205_())));
    }

    /** A pet waiting at home that is moved far off comes back to its home. */
    @GameTest(template = "platform", batch = "home_wait_drawn_off", timeoutTicks = 400)
    public static void waitingPetComesBackHomeAfterBeingDrawnOff(GameTestHelper helper)
    {
        setDay(helper);
        // Registering the helper marks this test's structure as walled in. The set holds helpers
        // weakly, so the entry drops out once the finished helper is no longer referenced.
        ENCASED.add(helper);
        giveServerTime(helper);
        AbstractModAllay allay = allay(helper);
        BlockPos door = placeDoor(helper);
        edit(allay, t ->
        {
            t.m_128362_("Owner", UUID.randomUUID());
            t.m_128379_("OrderedToStay", false);
            t.m_128365_("HomePos", NbtUtils.m_129224_(door));
        });
        helper.m_177423_(() -> CompanionTeleports.holdChunk(helper.m_177100_(), allay.m_20183_()));
        // clear the way from the door out to where it gets moved
        for (BlockPos at : BlockPos.m_121940_(door.m_7918_(-2, 0, 2), door.m_7918_(2, 8, 33)))
        {
            // The cleared box runs x -2..+2, y 0..+8 and z +2..+33 from the door. It covers the
            // spot the pet is moved to (z +30.5, four blocks up) and the whole way back, so the
            // structure can't block the return. Blocks that are already air are left untouched.
            if (!helper.m_177100_().m_8055_(at).m_60795_())
            {
                helper.m_177100_().m_46597_(at, Blocks.f_50016_.m_49966_());
            }
        }
        // Five ticks in, the pet is moved about 30 blocks from the door. The test passes only once
        // it is back within 16 blocks (squared distance 256).
        helper.m_177425_()
                .m_177546_(5,
                        () -> allay.m_6021_(door.m_123341_() + 0.5, allay.m_20186_() + 4.0, door.m_123343_() + 30.5))
                .m_177552_(() -> helper.m_246336_(allay.m_20238_(Vec3.m_82512_(door)) < 256.0,
                        "it stayed " + (int) Math.sqrt(allay.m_20238_(Vec3.m_82512_(door))) + " blocks off its home"))
                .m_177543_();
    }
}
