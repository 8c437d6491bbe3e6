package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.entity.GhostForm;
import com.renronix.allayfolks.entity.variant.SpiritAllay;
import com.renronix.allayfolks.event.SkillToggle;
import com.renronix.allayfolks.registry.ModEntityTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Game tests riding the real game server: real entities, real ticks, real level events. */
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {
    /**
     * Spawn spot, relative to the test structure, shared by the three bedtime tests.
     */
    private static final BlockPos ALLAY = new BlockPos(8, 2, 6);

    /** The allay dozes at the foot of its player's bed in its sleepwear, and wakes when the player gets up. */
    @GameTest(template = "platform", timeoutTicks = 400, batch = "bedtime")
    public static void allaySleepsAtItsPlayersBed(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = helper.m_177176_(ModEntityTypes.ALLAY_BASIC.get(), ALLAY);
        allay.skipSpawnAnimation();
        edit(allay, tag -> { tag.m_128362_("Owner", player.m_20148_()); tag.m_128379_("OrderedToStay", false); });
        AllayCompanions.claim(player, allay);

        BlockPos foot = new BlockPos(5, 2, 4);
        BlockPos head = foot.m_122029_();
        // Both halves share one EAST-facing state and differ only in their part: FOOT at foot and
        // HEAD at head.
        net.minecraft.world.level.block.state.BlockState bed = net.minecraft.world.level.block.Blocks.f_50028_.m_49966_()
                .m_61124_(net.minecraft.world.level.block.BedBlock.f_54117_, net.minecraft.core.Direction.EAST);
        helper.m_177252_(foot, bed.m_61124_(net.minecraft.world.level.block.BedBlock.f_49440_,
                net.minecraft.world.level.block.state.properties.BedPart.FOOT));
        helper.m_177252_(head, bed.m_61124_(net.minecraft.world.level.block.BedBlock.f_49440_,
                net.minecraft.world.level.block.state.properties.BedPart.HEAD));

        BlockPos footAt = helper.m_177449_(foot);
        helper.m_177306_(5, () -> player.m_5802_(helper.m_177449_(head)));
        // One-element arrays hold state changed inside the lambdas, which can only capture
        // effectively final locals.
        boolean[] woke = {false};
        helper.m_177423_(() -> {
            // The player gets up only once, on the first tick every condition holds; woke keeps it
            // from repeating.
            if (!woke[0] && allay.isBedtime() && allay.isInSleepwear() && allay.isSitting()
                    && allay.m_20182_().m_82554_(net.minecraft.world.phys.Vec3.m_82512_(footAt.m_122029_())) < 1.5) {
                woke[0] = true;
                player.m_5796_();
            }
        });
        helper.m_177361_(() -> {
            // woke only turns true after the dozing was seen, so passing here means it slept first
            // and then got up.
            helper.m_246336_(woke[0], "never dozed at the bed's foot in its sleepwear");
            helper.m_246336_(!allay.isBedtime() && !allay.isSitting(), "still asleep after its player got up");
        });
    }

    /** It lies in a little bed flush beside its player's bed, level with its head, facing up it, without drifting. */
    @GameTest(template = "platform", timeoutTicks = 400, batch = "bedtime")
    public static void allayLiesFlushBesideItsPlayersBed(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = helper.m_177176_(ModEntityTypes.ALLAY_BASIC.get(), ALLAY);
        allay.skipSpawnAnimation();
        edit(allay, tag -> { tag.m_128362_("Owner", player.m_20148_()); tag.m_128379_("OrderedToStay", false); });
        AllayCompanions.claim(player, allay);

        BlockPos foot = new BlockPos(5, 2, 4);
        BlockPos head = foot.m_122029_();
        net.minecraft.world.level.block.state.BlockState bed = net.minecraft.world.level.block.Blocks.f_50028_.m_49966_()
                .m_61124_(net.minecraft.world.level.block.BedBlock.f_54117_, net.minecraft.core.Direction.EAST);
        helper.m_177252_(foot, bed.m_61124_(net.minecraft.world.level.block.BedBlock.f_49440_,
                net.minecraft.world.level.block.state.properties.BedPart.FOOT));
        helper.m_177252_(head, bed.m_61124_(net.minecraft.world.level.block.BedBlock.f_49440_,
                net.minecraft.world.level.block.state.properties.BedPart.HEAD));
        // A two-high wall two blocks south of the bed's head, closing in the spot beside the bed.
        for (BlockPos p : new BlockPos[]{head.m_122019_().m_122019_(), head.m_122019_().m_122019_().m_7494_(),
                head.m_122019_().m_122019_().m_122029_(), head.m_122019_().m_122019_().m_122029_().m_7494_()})
            helper.m_177245_(p, net.minecraft.world.level.block.Blocks.f_50069_);

        helper.m_177306_(5, () -> player.m_5802_(helper.m_177449_(head)));
        // Absolute position of the block the wall closes in beside the bed's head; the fit checks
        // below measure from it.
        net.minecraft.core.BlockPos side = helper.m_177449_(head.m_122019_());
        // Same one-element cells as above: held counts ticks spent lying down, first keeps where
        // it first lay.
        int[] held = {0};
        net.minecraft.world.phys.Vec3[] first = {null};
        helper.m_177423_(() -> {
            if (allay.isBedtime() && allay.isSitting()) {
                if (first[0] == null) first[0] = allay.m_20182_();
                held[0]++;
            }
        });
        helper.m_177361_(() -> {
            // Must stay the first check: held above 20 means first was set, so the drift check
            // below never measures from a null.
            helper.m_246336_(held[0] > 20, "never lay down beside the bed");
            // Worked numbers: with side at z 5, the allay must stand at z 5.225, within 0.02.
            double bedSide = side.m_123343_(), littleNear = allay.m_20189_() - 0.225;
            // With side at x 6, headEnd must come to 7, so the allay stands at x 6.45, within
            // 0.02.
            double headEnd = allay.m_20185_() + 0.1 + 0.45;
            helper.m_246336_(Math.abs(littleNear - bedSide) < 0.02,
                    "little bed not flush against the bed: " + (littleNear - bedSide));
            helper.m_246336_(Math.abs(headEnd - (side.m_123341_() + 1)) < 0.02,
                    "little bed's head not level with the bed's: " + (headEnd - side.m_123341_() - 1));
            helper.m_246336_(Math.abs(allay.m_20186_() - player.m_20186_()) < 0.02,
                    "not at its player's height: " + (allay.m_20186_() - player.m_20186_()));
            helper.m_246336_(Math.abs(Mth.m_14177_(allay.m_146908_() - net.minecraft.core.Direction.EAST.m_122435_())) < 1.0F,
                    "not facing up the bed: " + allay.m_146908_());
            helper.m_246336_(allay.m_20182_().m_82554_(first[0]) < 0.01, "drifted after lying down");
            player.m_5796_();
        });
    }

    /** It won't go to bed while the bed is walled in; once the foot is opened it lies down past the foot. */
    @GameTest(template = "platform", timeoutTicks = 400, batch = "bedtime")
    public static void allayBedtimeNeedsRoomRoundTheBed(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = helper.m_177176_(ModEntityTypes.ALLAY_BASIC.get(), ALLAY);
        allay.skipSpawnAnimation();
        edit(allay, tag -> { tag.m_128362_("Owner", player.m_20148_()); tag.m_128379_("OrderedToStay", false); });
        AllayCompanions.claim(player, allay);

        BlockPos foot = new BlockPos(5, 2, 4);
        BlockPos head = foot.m_122029_();
        net.minecraft.world.level.block.state.BlockState bed = net.minecraft.world.level.block.Blocks.f_50028_.m_49966_()
                .m_61124_(net.minecraft.world.level.block.BedBlock.f_54117_, net.minecraft.core.Direction.EAST);
        helper.m_177252_(foot, bed.m_61124_(net.minecraft.world.level.block.BedBlock.f_49440_,
                net.minecraft.world.level.block.state.properties.BedPart.FOOT));
        helper.m_177252_(head, bed.m_61124_(net.minecraft.world.level.block.BedBlock.f_49440_,
                net.minecraft.world.level.block.state.properties.BedPart.HEAD));
        // Walls on every side of the bed.
        for (BlockPos p : new BlockPos[]{head.m_122012_(), head.m_122019_(),
                foot.m_122012_(), foot.m_122019_(), foot.m_122024_(), head.m_122029_()})
            helper.m_177245_(p, net.minecraft.world.level.block.Blocks.f_50069_);

        helper.m_177306_(5, () -> player.m_5802_(helper.m_177449_(head)));
        helper.m_177306_(80, () -> {
            // Checked at 80, well after the player lay down at 5, so the allay had time to try.
            helper.m_246336_(!allay.isBedtime(), "went to bed with no room round the bed");
            helper.m_177245_(foot.m_122024_(), net.minecraft.world.level.block.Blocks.f_50016_); // open the spot past the foot
        });
        net.minecraft.core.BlockPos past = helper.m_177449_(foot.m_122024_());
        helper.m_177361_(() -> {
            // The time part ties success to after the foot was opened at 80, so a pass can't come
            // before the opening.
            helper.m_246336_(helper.m_177436_() > 80 && allay.isBedtime(), "never went to bed past the bed's foot");
            helper.m_246336_(allay.m_20182_().m_82554_(net.minecraft.world.phys.Vec3.m_82512_(past)) < 1.0,
                    "not past the bed's foot");
            player.m_5796_();
        });
    }

    /** A possessed creeper's blast breaks no blocks and spares its owner, but hurts the monster beside it. */
    @GameTest(template = "platform", timeoutTicks = 100, batch = "possess")
    public static void spiritPossessedCreeperBreaksNoBlocks(GameTestHelper h) {
        ServerPlayer player = possessPlayer(h);
        net.minecraft.server.level.ServerLevel level = h.m_177100_();
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        // A creeper with no AI, marked as possessed, with a husk beside it and its owner close by.
        net.minecraft.world.entity.monster.Creeper creeper = EntityType.f_20558_.m_20615_(level);
        creeper.m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        creeper.m_21557_(true);
        level.m_7967_(creeper);
        // The mark is 200 past the level's current time, so it still holds when the blast comes at
        // 5.
        creeper.getPersistentData().m_128356_("allayfolks_possessed_until", level.m_46467_() + 200);
        net.minecraft.world.entity.monster.Husk husk =
                h.m_177176_(EntityType.f_20458_, new BlockPos(3, 2, 2));
        husk.m_21557_(true);
        // The player is one block along x from the creeper, the same step that separates the
        // husk's block from at. Distance alone can't explain why one is hurt and the other isn't;
        // only ownership can.
        player.m_6021_(at.m_123341_() + 1.5, at.m_123342_(), at.m_123343_() + 0.5);
        float playerHealth = player.m_21223_(), huskHealth = husk.m_21223_();

        // The possessed checks all run before the control blast. The plain creeper is only 3
        // blocks away with the same power, so after it fires the player, the husk and the blocks
        // near at could no longer tell the two blasts apart.
        h.m_177306_(5, () -> {
            level.m_254849_(creeper, creeper.m_20185_(), creeper.m_20186_(), creeper.m_20189_(),
                    3.0F, net.minecraft.world.level.Level.ExplosionInteraction.MOB);
            h.m_246336_(!level.m_8055_(at.m_7495_()).m_60795_(), "a possessed creeper broke blocks");
            h.m_246336_(player.m_21223_() >= playerHealth, "a possessed creeper hurt its owner");
            h.m_246336_(husk.m_21223_() < huskHealth, "a possessed creeper's blast didn't hurt the monster beside it");
            // The control: a plain creeper's blast breaks blocks, so the explosion reaches them.
            net.minecraft.world.entity.monster.Creeper plain = EntityType.f_20558_.m_20615_(level);
            BlockPos far = at.m_7918_(0, 0, 3);
            plain.m_6027_(far.m_123341_() + 0.5, far.m_123342_(), far.m_123343_() + 0.5);
            plain.m_21557_(true);
            level.m_7967_(plain);
            level.m_254849_(plain, plain.m_20185_(), plain.m_20186_(), plain.m_20189_(),
                    3.0F, net.minecraft.world.level.Level.ExplosionInteraction.MOB);
            h.m_246336_(level.m_8055_(far.m_7495_()).m_60795_(), "a plain creeper's blast broke nothing either");
            h.m_177412_();
        });
    }

    /** A spirit's possession ends when its monster dies, and it rests before possessing again. */
    @GameTest(template = "platform", timeoutTicks = 200, batch = "possess")
    public static void spiritPossessionEndsWhenTheMonsterDies(GameTestHelper h) {
        ServerPlayer player = possessPlayer(h);
        SpiritAllay allay = variantPet(h, ModEntityTypes.ALLAY_SPIRIT.get(), player);
        huskGang(h, player, 4);

        h.m_177306_(40, () -> {
            h.m_246336_(allay.isPossessing(), "no possession with 4 monsters after its owner");
            allay.possession().possessed().m_6074_(); // the monster dies
        });
        h.m_177306_(43, () -> {
            h.m_246336_(!allay.isPossessing() && !allay.m_20145_(), "still inside a dead monster");
            h.m_246336_(allay.possession().rest() > 0, "no rest after its monster died");
            // Set the husks on the player again.
            for (net.minecraft.world.entity.monster.Husk h2 : h.m_177100_().m_45976_(
                    net.minecraft.world.entity.monster.Husk.class, player.m_20191_().m_82400_(16)))
                h2.m_6710_(player);
        });
        // The husks were set on the player again at 43, so a missing possession here comes from
        // the rest, not from a lack of targets. This relies on the rest outlasting the 77 ticks
        // from 43 to 120.
        h.m_177306_(120, () -> {
            h.m_246336_(!allay.isPossessing(), "possessed again while resting");
            h.m_177412_();
        });
    }

    /** Possession ends for an allay loaded from a save and when skills go off, and its rest is saved. */
    @GameTest(template = "platform", timeoutTicks = 160, batch = "possess")
    public static void spiritPossessionEndsWithSkillsOffAndAfterARejoin(GameTestHelper h) {
        ServerPlayer player = possessPlayer(h);
        SpiritAllay allay = variantPet(h, ModEntityTypes.ALLAY_SPIRIT.get(), player);
        huskGang(h, player, 3);

        h.m_177306_(56, () -> {
            h.m_246336_(allay.isPossessing(), "no possession with 3 monsters after its owner");
            // A copy loaded from its save comes out of its monster and shows again…
            net.minecraft.nbt.CompoundTag saved = allay.m_20240_(new net.minecraft.nbt.CompoundTag());
            SpiritAllay loaded = (SpiritAllay) h.m_177176_(ModEntityTypes.ALLAY_SPIRIT.get(), new BlockPos(2, 3, 2));
            // The copy is put in the state the check below reads as hidden before the save is
            // read. Passing that check then shows the load itself cleared it.
            loaded.m_6842_(true);
            // The id the copy spawned with is kept and put back after the load. That way it
            // doesn't end up with the original's id while both are in the level.
            java.util.UUID id = loaded.m_20148_();
            loaded.m_20258_(saved);
            loaded.m_20084_(id);
            h.m_246336_(!loaded.isPossessing() && !loaded.m_20145_(), "a loaded allay is still inside or hidden");
            loaded.m_146870_();
            // …then skills go off.
            SkillToggle.set(player, false);
        });
        h.m_177306_(59, () -> {
            // Skills go back on before the checks, so the steps that follow run with them on
            // whatever the checks find.
            SkillToggle.set(player, true);
            h.m_246336_(!allay.isPossessing() && !allay.m_20145_(), "skills off and still inside its monster");
            h.m_246336_(allay.possession().rest() > 0, "no rest after skills went off");
            // The rest comes back from a save.
            net.minecraft.nbt.CompoundTag saved = allay.m_20240_(new net.minecraft.nbt.CompoundTag());
            SpiritAllay loaded = (SpiritAllay) h.m_177176_(ModEntityTypes.ALLAY_SPIRIT.get(), new BlockPos(2, 3, 2));
            // Same id handling as for the copy loaded at 56.
            java.util.UUID id = loaded.m_20148_();
            loaded.m_20258_(saved);
            loaded.m_20084_(id);
            h.m_246336_(loaded.possession().rest() > 0, "its rest wasn't saved");
            loaded.m_146870_();
            h.m_177412_();
        });
    }

    /** Ghosting takes a quarter of the gauge to start and ends when it runs dry; then the gauge fills again. */
    @GameTest(template = "platform")
    public static void spiritGhostGauge(GameTestHelper h) {
        ServerPlayer player = ghostPlayer(h);
        SpiritAllay allay = variantPet(h, ModEntityTypes.ALLAY_SPIRIT.get(), player);

        h.m_177306_(15, () -> {
            // The start threshold sits between 99 and 100: 99 must be refused and 100 accepted, so
            // any change to it shows up here.
            allay.setGhostEnergyForTests(99);   // just under a quarter
            SkillToggle.doubleTap(player);      // refused
            h.m_246336_(!GhostForm.isGhosting(player), "a ghost with too little in the gauge");
            allay.setGhostEnergyForTests(100);  // a quarter
            SkillToggle.doubleTap(player);
            h.m_246336_(GhostForm.isGhosting(player), "no ghost with a quarter gauge");
            // With only 5 left, the ghost must be over by the check at 25, 10 later.
            allay.setGhostEnergyForTests(5);    // almost dry
        });
        h.m_177306_(25, () -> {
            h.m_246336_(!GhostForm.isGhosting(player), "still a ghost with the gauge dry");
            h.m_246336_(!allay.isGhosting(), "its allay thinks they're still a ghost");
            h.m_246336_(!player.m_150110_().f_35936_, "flying kept");
        });
        h.m_177306_(40, () -> {
            h.m_246336_(allay.ghostEnergy() > 0, "the gauge doesn't fill again");
            h.m_177412_();
        });
    }

    /** While its player is a ghost the spirit allay roams its own area instead of following, and follows again after. */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void spiritAllayRoamsFreeWhileTheyreAGhost(GameTestHelper h) {
        ServerPlayer player = ghostPlayer(h);
        SpiritAllay allay = variantPet(h, ModEntityTypes.ALLAY_SPIRIT.get(), player);
        net.minecraft.world.phys.Vec3[] start = new net.minecraft.world.phys.Vec3[1];

        h.m_177306_(15, () -> SkillToggle.doubleTap(player));
        h.m_177306_(20, () -> {
            h.m_246336_(GhostForm.isGhosting(player), "no ghost after a double tap");
            start[0] = allay.m_20182_();
            // The player moves 14 along x and 3 up, and a following allay would close in. The
            // checks at 80 read a gap over 5 as roaming, and staying under 11 from start as
            // keeping to its area.
            player.m_6021_(player.m_20185_() + 14, player.m_20186_() + 3, player.m_20189_());
        });
        h.m_177306_(80, () -> {
            h.m_246336_(GhostForm.isGhosting(player), "the ghost ended with its allay left behind");
            h.m_246336_(allay.m_20182_().m_82554_(start[0]) < 11, "its allay wandered off past its area");
            h.m_246336_(allay.m_20270_(player) > 5, "its allay still followed them");
            h.m_246336_(!allay.f_19794_, "its allay goes through walls while alive");
            // At 1 the next tick empties the gauge; the check at 84 allows a few ticks for it.
            allay.setGhostEnergyForTests(1); // almost dry: the tick ends the ghost
        });
        h.m_177306_(84, () -> h.m_246336_(!GhostForm.isGhosting(player),
                "still a ghost with its time run out"));
        // The allay gets 96 ticks after the check at 84 to come back within 8 of the player.
        h.m_177306_(180, () -> {
            // With the ghost over, the allay follows again.
            h.m_246336_(allay.m_20270_(player) < 8, "its allay doesn't follow them again after the ghost");
            h.m_177412_();
        });
    }

    /** An allay's ghost ends the moment their allay is gone — never a stuck ghost. */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void spiritGhostEndsWithoutItsAllay(GameTestHelper h) {
        ServerPlayer player = ghostPlayer(h);
        SpiritAllay allay = variantPet(h, ModEntityTypes.ALLAY_SPIRIT.get(), player);
        h.m_177306_(15, () -> SkillToggle.doubleTap(player));
        h.m_177306_(20, () -> {
            h.m_246336_(GhostForm.isGhosting(player), "no ghost after a double tap");
            // Their allay is removed without the form having been ended.
            allay.m_146870_();
        });
        h.m_177306_(90, () -> {
            h.m_246336_(!GhostForm.isGhosting(player), "still a ghost with its allay gone");
            h.m_246336_(!player.m_150110_().f_35936_ && !player.m_150110_().f_35935_,
                    "flying kept with its allay gone");
            h.m_246336_(!player.f_19794_, "still through blocks with its allay gone");
            h.m_177412_();
        });
    }

    /** Ghost flight never eats creative mode's own flying — and ghost ends when skills go off. */
    @GameTest(template = "platform")
    public static void spiritGhostKeepsCreativeFlightAndStopsWhenSkillsOff(GameTestHelper h) {
        ServerPlayer player = ghostPlayer(h);
        variantPet(h, ModEntityTypes.ALLAY_SPIRIT.get(), player);

        h.m_177306_(15, () -> SkillToggle.doubleTap(player)); // survival: ghost on
        h.m_177306_(20, () -> SkillToggle.set(player, false)); // skills off
        h.m_177306_(23, () -> {
            h.m_246336_(!GhostForm.isGhosting(player), "skills off and still a ghost");
            SkillToggle.set(player, true);
            player.m_143403_(GameType.CREATIVE);
            SkillToggle.doubleTap(player);        // creative: ghost on
        });
        h.m_177306_(28, () -> {
            h.m_246336_(GhostForm.isGhosting(player), "no ghost in creative");
            // Skills go off while still in creative, so the next check sees whether ending the
            // ghost took creative's own flying.
            SkillToggle.set(player, false);
            h.m_246336_(player.m_150110_().f_35936_, "creative flying lost after a ghost");
            SkillToggle.set(player, true);
            // Skills back on and survival again, as the player was before this step changed them.
            player.m_143403_(GameType.SURVIVAL);
            h.m_177412_();
        });
    }

    /** A ghost started in creative that ends after dropping to survival leaves no flying behind. */
    @GameTest(template = "platform")
    public static void spiritGhostCreativeToSurvivalLosesFlight(GameTestHelper h) {
        ServerPlayer player = ghostPlayer(h);
        SpiritAllay allay = variantPet(h, ModEntityTypes.ALLAY_SPIRIT.get(), player);
        h.m_177306_(15, () -> {
            player.m_143403_(GameType.CREATIVE);
            SkillToggle.doubleTap(player);
        });
        h.m_177306_(20, () -> {
            h.m_246336_(GhostForm.isGhosting(player), "no ghost in creative");
            // Dropping to survival before the gauge runs out makes the ghost end in survival,
            // which is the case the checks at 24 are about.
            player.m_143403_(GameType.SURVIVAL);
            allay.setGhostEnergyForTests(1);  // time's run out: the tick ends the ghost
        });
        h.m_177306_(24, () -> {
            h.m_246336_(!GhostForm.isGhosting(player), "still a ghost with its time run out");
            h.m_246336_(!player.m_150110_().f_35936_ && !player.m_150110_().f_35935_,
                    "creative's flying kept in survival after the ghost");
            h.m_177412_();
        });
    }

    /**
     * The allay must fetch the item hidden in the last slot of the last of 64 junk-packed chests;
     * the long timeout covers the search.
     */
    @GameTest(template = "platform", batch = "lone_smelter_storeroom", timeoutTicks = 1600)
    public static void smelterFindsTheOreInABigStoreroom(GameTestHelper h) {
        setDay(h);
        keepAreaRunning(h);
        ServerPlayer player = player(h);
        AbstractModAllay allay = pet(h, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42409_));
        // Its work chest with a little in it, and a furnace nearby.
        BlockPos chest = placeWorkChest(h, allay, new BlockPos(8, 1, 2));
        fill(h, chest, new ItemStack(Items.f_42413_, 2));
        h.m_177245_(new BlockPos(12, 1, 2), Blocks.f_50094_);
        // A storeroom of chests packed with junk; the last one gets the ore in its last slot.
        Item[] junk = {Items.f_42415_, Items.f_42398_, Items.f_42500_, Items.f_42401_,
                Items.f_42402_, Items.f_42403_, Items.f_42484_, Items.f_42516_};
        BlockPos last = null;
        // x takes 8 values (0 to 14 by 2), z takes 4 (6, 9, 12, 15) and y takes 2, so 64 chests of
        // 27 stacks each.
        for (int x = 0; x < 16; x += 2) {
            for (int z = 6; z < 16; z += 3) {
                for (int y = 1; y <= 2; y++) {
                    BlockPos rel = new BlockPos(x, y, z);
                    h.m_177245_(rel, Blocks.f_50618_);
                    ItemStack[] stacks = new ItemStack[27];
                    for (int i = 0; i < stacks.length; i++)
                        stacks[i] = new ItemStack(junk[(i + x + y + z) % junk.length], 16);
                    // last is overwritten on every pass. After the loops it is the chest at x 14,
                    // y 2, z 15, the one whose slot 26 gets the storeroom item.
                    last = h.m_177449_(rel);
                    fill(h, last, stacks);
                }
            }
        }
        ((net.minecraft.world.Container) h.m_177100_().m_7702_(last))
                .m_6836_(26, new ItemStack(Items.f_151050_, 3));
        BlockPos furnace = h.m_177449_(new BlockPos(12, 1, 2));
        // Four outcomes pass: f_42416_ with the allay, in its work chest or in furnace slot 2, or
        // the item type placed in the last chest sitting in furnace slot 0.
        h.m_177361_(() -> h.m_246336_(
                inventoryHas(allay, Items.f_42416_) || chestHas(h, chest, Items.f_42416_)
                        || ((net.minecraft.world.Container) h.m_177100_().m_7702_(furnace))
                        .m_8020_(2).m_150930_(Items.f_42416_)
                        || ((net.minecraft.world.Container) h.m_177100_().m_7702_(furnace))
                        .m_8020_(0).m_150930_(Items.f_151050_),
                "it never found the iron in the storeroom"));
    }

    static final int[] SONG_A = {0, 3, 2, 4, 1};
    static final int[] SONG_B = {4, 4, 0, 1, 2};

}
