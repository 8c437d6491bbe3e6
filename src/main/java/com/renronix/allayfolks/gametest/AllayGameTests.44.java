package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.colony.AllayRoster;
import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayOutfit;
import com.renronix.allayfolks.entity.PetStories;
import com.renronix.allayfolks.entity.job.FarmerJob;
import com.renronix.allayfolks.event.AllayMilestones;
import com.renronix.allayfolks.menu.AllayMenu;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests for the farmer's handling of loose seeds and for look unlocks. The template name
 * "platform" is used as written, not prefixed with the class name. Each seed test has a batch of
 * its own, so it doesn't run beside another test. The unlock tests share the default batch and the
 * server-wide AllayUnlocks, which is keyed by player UUID.
 */
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    /** Puts an item out into the world, where the allay sees it. */
    private static ItemEntity looseItem(GameTestHelper helper, BlockPos relative, ItemStack stack) {
        BlockPos at = helper.m_177449_(relative);
        // The item is centred on the block's x and z, 0.1 above its base.
        ItemEntity item = new ItemEntity(helper.m_177100_(), at.m_123341_() + 0.5, at.m_123342_() + 0.1,
                at.m_123343_() + 0.5, stack);
        item.m_32061_();
        item.m_149678_();
        item.m_20256_(Vec3.f_82478_);
        helper.m_177100_().m_7967_(item);
        return item;
    }

    /** Everything the farmer has kept with it: its backpack, what it carries now and its chest. */
    private static int keptByFarmer(GameTestHelper helper, AbstractModAllay allay, BlockPos chest, Item item) {
        // All three places are summed so an item counts wherever it is mid-trip. The callers check
        // for an exact total, so an item lost or counted twice fails them too.
        int n = allay.getBackpack().m_18947_(item);
        for (ItemStack stack : allay.getJob(FarmerJob.class).carriedNow()) {
            n += stack.m_150930_(item) ? stack.m_41613_() : 0;
        }
        // With no container at the chest position, the chest adds nothing.
        if (helper.m_177100_().m_7702_(chest) instanceof Container box) {
            n += box.m_18947_(item);
        }
        return n;
    }

    @GameTest(template = "platform", timeoutTicks = 1200, batch = "loose_seeds")
    public static void farmerPicksUpSeedsLyingAbout(GameTestHelper helper) {
        // Wheat, beetroot and dirt, all mixed up, all lying loose where the allay can see them.
        AbstractModAllay allay = worker(helper, Items.f_42387_);
        BlockPos chest = helper.m_177449_(new BlockPos(8, 1, 2));
        looseItem(helper, new BlockPos(11, 1, 11), new ItemStack(Items.f_42404_, 3));
        looseItem(helper, new BlockPos(11, 1, 12), new ItemStack(Items.f_42733_, 2));
        // The dirt is kept so the end check can see it is still in the world; the farmer must take
        // only seeds.
        ItemEntity dirt = looseItem(helper, new BlockPos(5, 1, 11), new ItemStack(Items.f_42329_));
        helper.m_177361_(() -> {
            helper.m_246336_(keptByFarmer(helper, allay, chest, Items.f_42404_) == 3,
                    "wheat seeds kept: " + keptByFarmer(helper, allay, chest, Items.f_42404_) + " of 3");
            helper.m_246336_(keptByFarmer(helper, allay, chest, Items.f_42733_) == 2,
                    "beetroot seeds kept: " + keptByFarmer(helper, allay, chest, Items.f_42733_) + " of 2");
            // Holding the seeds in its backpack or hands isn't enough; some wheat seeds must have
            // reached the chest.
            helper.m_246336_(chestHas(helper, chest, Items.f_42404_), "the seeds aren't in its chest yet");
            helper.m_246336_(dirt.m_6084_(), "it picked up dirt too");
        });
    }

    @GameTest(template = "platform", timeoutTicks = 1600, batch = "loose_seeds_crops")
    public static void farmerHarvestsFirstThenPicksUpSeeds(GameTestHelper helper) {
        // A ripe carrot field and seeds lying loose. The ripe carrots go first.
        AbstractModAllay allay = worker(helper, Items.f_42387_);
        BlockPos chest = helper.m_177449_(new BlockPos(8, 1, 2));
        helper.m_177245_(new BlockPos(11, 0, 9), Blocks.f_49990_);
        // Three plots, x 10 to 12 in row 11, each with a crop at age 7 on top. This is the ripe
        // field the allay must see to first.
        for (int x = 10; x <= 12; x++) {
            BlockPos soil = new BlockPos(x, 0, 11);
            helper.m_177252_(soil, Blocks.f_50093_.m_49966_().m_61124_(FarmBlock.f_53243_, 7));
            helper.m_177252_(soil.m_7494_(), Blocks.f_50249_.m_49966_().m_61124_(CropBlock.f_52244_, 7));
        }
        looseItem(helper, new BlockPos(12, 1, 13), new ItemStack(Items.f_42578_, 4));

        // The first wait passes as soon as any carrot is kept. At that moment no melon seed may be
        // kept, which is what proves the harvest came first.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(
                        keptByFarmer(helper, allay, chest, Items.f_42619_) > 0, "no carrots harvested yet"))
                .m_177562_(() -> {
                    helper.m_246336_(keptByFarmer(helper, allay, chest, Items.f_42578_) == 0,
                            "it went for the seeds before the ripe carrots");
                    // Now some pumpkin seeds show up too.
                    looseItem(helper, new BlockPos(9, 1, 13), new ItemStack(Items.f_42577_, 2));
                })
                .m_177552_(() -> {
                    // The pumpkin seeds only appear after the harvest has begun, so this also
                    // checks that seeds dropped later get picked up.
                    helper.m_246336_(keptByFarmer(helper, allay, chest, Items.f_42578_) == 4,
                            "melon seeds kept: " + keptByFarmer(helper, allay, chest, Items.f_42578_) + " of 4");
                    helper.m_246336_(keptByFarmer(helper, allay, chest, Items.f_42577_) == 2,
                            "pumpkin seeds kept: " + keptByFarmer(helper, allay, chest, Items.f_42577_) + " of 2");
                })
                .m_177543_();
    }

    @GameTest(template = "platform", timeoutTicks = 1400, batch = "loose_seeds_off")
    public static void farmerSwitchedOffLeavesSeedsTillOn(GameTestHelper helper) {
        // Switched off, the farmer leaves the seeds lying about alone, and picks them up
        // once it is switched on again.
        AbstractModAllay allay = worker(helper, Items.f_42387_);
        // The cast holds only if the owner is a server-side player.
        ServerPlayer player = (ServerPlayer) allay.getOwner();
        // The menu is built straight on the allay, so the test can send button clicks without
        // opening a screen.
        AllayMenu menu = new AllayMenu(0, player.m_150109_(), allay);
        BlockPos chest = helper.m_177449_(new BlockPos(8, 1, 2));
        // A one-element array, because the lambdas can only capture effectively final locals and
        // the seed is created in a later step.
        final ItemEntity[] seed = new ItemEntity[1];

        // The seed only appears once the allay has taken the farmer job; switching it off earlier
        // would prove nothing.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_("farmer".equals(allay.getChosenJob()),
                        "a hoe doesn't make it a farmer"))
                .m_177562_(() -> {
                    menu.m_6366_(player, 25); // switch the farmer off
                    seed[0] = looseItem(helper, new BlockPos(11, 1, 11), new ItemStack(Items.f_42404_, 5));
                })
                .m_177544_(200)
                .m_177562_(() -> {
                    // After 200 ticks switched off, the seeds must still lie there.
                    helper.m_246336_(seed[0].m_6084_(), "switched off, it picked the seeds up anyway");
                    // A pickup delay makes it a seed just thrown; it must be left alone till that runs out.
                    seed[0].m_32010_(100);
                    menu.m_6366_(player, 24); // and back on
                })
                .m_177544_(60)
                .m_177562_(() -> helper.m_246336_(seed[0].m_6084_(), "it took a seed just thrown"))
                .m_177552_(() -> helper.m_246336_(
                        keptByFarmer(helper, allay, chest, Items.f_42404_) == 5,
                        "switched back on, seeds kept: " + keptByFarmer(helper, allay, chest, Items.f_42404_) + " of 5"))
                .m_177543_();
    }

    /** A helper's allay, owned by the given player and told to stay. */
    private static AbstractModAllay ownedStaying(GameTestHelper helper, UUID owner) {
        AbstractModAllay allay = allay(helper);
        // Owner and stay order are written into the allay's saved data.
        edit(allay, tag -> {
            tag.m_128362_("Owner", owner);
            tag.m_128379_("OrderedToStay", true);
        });
        return allay;
    }

    @GameTest(template = "platform", timeoutTicks = 300)
    public static void unlockGoalSharedByAllTheirAllays(GameTestHelper helper) {
        // One allay can't reach 500 crops alone. Many of a player's allays, between them, can -
        // and someone else's allays never count for the player.
        ServerPlayer player = player(helper);
        AllayUnlocks unlocks = AllayUnlocks.get(helper.m_177100_().m_7654_());
        var goal = AllayUnlocks.FARMER_FINE;
        String crops = "crops_farmed"; // the goal's own counter
        AbstractModAllay first = ownedStaying(helper, player.m_20148_());
        AbstractModAllay second = ownedStaying(helper, player.m_20148_());
        // Owned by a random UUID, so its crops belong to nobody in the test and must never count
        // for the player.
        AbstractModAllay strangers = ownedStaying(helper, UUID.randomUUID());
        AllayMenu menu = new AllayMenu(0, player.m_150109_(), first);
        int fine = lookButton(117);

        // A look still to earn can't be taken - it's locked until its goal is reached.
        helper.m_277053_(menu.m_6366_(player, fine), "a look still to earn was taken");
        // 250 from the player's allay plus 400 from the stranger's must read as 250, still short
        // of the 500 target.
        AllayUnlocks.count(first, crops, 250);
        AllayUnlocks.count(strangers, crops, 400);
        helper.m_246336_(unlocks.count(player.m_20148_(), crops) == 250,
                "one allay's crops: " + unlocks.count(player.m_20148_(), crops));
        // ... but not yet EARNED - the shared total is still short.
        helper.m_277053_(unlocks.isEarned(player.m_20148_(), goal),
                "unlocked at 250 of 500 (or by someone else's allay)");
        // 250 + 250 = 500, the target.
        AllayUnlocks.count(second, crops, 250);
        helper.m_246336_(unlocks.count(player.m_20148_(), crops) == 500,
                "two allays' crops don't add up: " + unlocks.count(player.m_20148_(), crops));
        // EARNED now - but not unlocked until its padlock is clicked.
        helper.m_246336_(unlocks.isEarned(player.m_20148_(), goal),
                "two allays' 500 crops didn't unlock it");
        helper.m_246336_(AllayMilestones.has(player, goal.milestone()), "no advancement for it");
        // A second time unlocks nothing more.
        helper.m_246336_(unlocks.add(player.m_20148_(), crops, 600, 0L).isEmpty(), "unlocked a second time");
        // A look still to open can't be worn. Clicking its padlock, then the look, opens it.
        helper.m_277053_(menu.m_6366_(player, fine), "earned, worn before its padlock was clicked");
        helper.m_246336_(unlocks.isReady(player.m_20148_(), goal), "earned, not ready to unlock");
        // Button 28 is the padlock and is sent before the look button. With &&, the look click is
        // only sent if the padlock click was accepted.
        helper.m_246336_(menu.m_6366_(player, 28)
                && menu.m_6366_(player, fine), "its padlock's click refused");
        helper.m_246336_(unlocks.isUnlocked(player.m_20148_(), goal) && !unlocks.isReady(player.m_20148_(), goal),
                "clicked, not unlocked");
        helper.m_246336_(menu.m_6366_(player, fine), "unlocked, the look wasn't taken");
        helper.m_177361_(() -> {
            // Look 117 is expected to show as outfit 17, even on an allay with no farmer job.
            helper.m_246336_(first.getOutfit() == 17,
                    "not in the farmer's best, though no farmer: " + first.getOutfit());
            helper.m_246336_(first.wearsCostume() || first.bodyLook() == AllayOutfit.Body.WORK_CLOTHES,
                    "its look isn't worn: " + first.bodyLook());
        });
    }

    @GameTest(template = "platform", timeoutTicks = 300)
    public static void unlockEarnedWhileTheOwnerIsAway(GameTestHelper helper) {
        // Earned while its owner is away: the unlock survives a reload, and the advancement
        // waits for the owner to come back.
        MinecraftServer server = helper.m_177100_().m_7654_();
        var goal = AllayUnlocks.FARMER_FINE;
        String crops = "crops_farmed"; // the goal's own counter
        UUID away = UUID.randomUUID();
        AbstractModAllay allay = ownedStaying(helper, away);
        // 499 is one short of the 500 target, so the next single crop must earn it.
        AllayUnlocks.count(allay, crops, 499);
        // Not quite - one more was needed, so this is NOT earned yet.
        AllayUnlocks unlocks = AllayUnlocks.get(server);
        helper.m_277053_(unlocks.isEarned(away, goal), "unlocked at 499");
        AllayUnlocks.count(allay, crops, 1);
        helper.m_246336_(unlocks.isEarned(away, goal),
                "its owner away, the 500th crop didn't unlock it");

        // Survives a reload, and the moment it was earned with it.
        CompoundTag saved = unlocks.m_7176_(new CompoundTag());
        AllayUnlocks reloaded = AllayUnlocks.load(saved);
        helper.m_246336_(reloaded.count(away, crops) == 500 && reloaded.isEarned(away, goal),
                "lost on a reload: " + reloaded.count(away, crops));
        helper.m_246336_(reloaded.earned(away, goal) != null, "when it was earned lost on a reload");

        // The owner comes back: the advancement is given now, and the look can be put on.
        ServerPlayer player = player(helper);
        // The returning player has its own UUID, so its crops are counted for it directly.
        unlocks.add(player.m_20148_(), crops, 500, 0L); // the crops counted while away
        AbstractModAllay theirs = ownedStaying(helper, player.m_20148_());
        // Nothing has checked the milestones yet, so no advancement may be held.
        helper.m_277053_(AllayMilestones.has(player, goal.milestone()), "advancement given with nobody to give it to");
        AllayMilestones.check(theirs);
        helper.m_246336_(AllayMilestones.has(player, goal.milestone()),
                "back, its owner didn't get the advancement");
        helper.m_246336_(unlocks.unlock(player.m_20148_(), goal), "earned, its padlock wouldn't open");
        // Look 117 is set straight in the allay's saved data, skipping the menu. It is expected to
        // show as outfit 17.
        edit(theirs, tag -> tag.m_128405_("Look", 117));
        helper.m_177361_(() -> {
            helper.m_246336_(theirs.getOutfit() == 17,
                    "its earned look wasn't put on after a reload");
            // An edit that changes no tag, after which the look must still read 117.
            edit(theirs, tag -> {});
            helper.m_246336_(theirs.getLook() == 117, "its look was lost on a reload");
        });
    }

    @GameTest(template = "platform", timeoutTicks = 300)
    public static void onesieUnlocksFromPetsOfTwoAllays(GameTestHelper helper) {
        // Cats petted by two allays of one player add up to the cat onesie; wolves count
        // for their own onesie.
        ServerPlayer player = player(helper);
        AllayUnlocks unlocks = AllayUnlocks.get(helper.m_177100_().m_7654_());
        // Cleared first so that counts already on this player's UUID don't leak into the totals
        // below.
        unlocks.clearForTests(player.m_20148_());
        var cat = AllayUnlocks.ONESIE_CAT;
        String cats = AllayUnlocks.petted("cat"); // the goal's own counter
        // The goal counts on petted("cat") and is earned at 20.
        helper.m_246336_(cat.counter().equals(cats) && cat.target() == 20,
                "the cat onesie doesn't wait on 20 cats: " + cat);
        // Every animal in PetStories has its own onesie goal.
        for (PetStories.Kind kind : PetStories.Kind.values()) {
            // Each kind's goal is named "onesie_" plus the kind's id, and counts on petted with
            // that same id.
            var g = AllayUnlocks.goal("onesie_" + kind.id());
            helper.m_246336_(g != null && g.counter().equals(AllayUnlocks.petted(kind.id())) && g.target() == 20,
                    kind.id() + ": no onesie goal on its pets");
        }

        AbstractModAllay first = ownedStaying(helper, player.m_20148_());
        AbstractModAllay second = ownedStaying(helper, player.m_20148_());
        AllayMenu menu = new AllayMenu(0, player.m_150109_(), first);
        int onesie = lookButton(132);
        helper.m_277053_(menu.m_6366_(player, onesie), "the cat onesie taken before it was earned");
        // 12 cats petted by one allay, 30 wolves by another.
        AllayUnlocks.count(first, cats, 12);
        // The 30 wolves must earn the wolf onesie and add nothing to the 12 cats.
        AllayUnlocks.count(second, AllayUnlocks.petted("wolf"), 30);
        // The locked tooltip shows the count over the target, here 12/20.
        String shown = cat.progress(unlocks.count(player.m_20148_(), cats)).getString();
        helper.m_246336_(shown.equals("12/20 cats petted by your allays"),
                "locked tooltip: " + shown);
        helper.m_277053_(unlocks.isEarned(player.m_20148_(), cat), "unlocked at 12 cats (or by wolves)");
        helper.m_246336_(unlocks.isEarned(player.m_20148_(), AllayUnlocks.ONESIE_WOLF),
                "30 wolves didn't unlock the wolf onesie");

        // 12 + 7 = 19, one short.
        AllayUnlocks.count(second, cats, 7); // 19 between them
        helper.m_277053_(unlocks.isEarned(player.m_20148_(), cat), "unlocked at 19");
        AllayUnlocks.count(second, cats, 1); // the 20th
        helper.m_246336_(unlocks.count(player.m_20148_(), cats) == 20,
                "two allays' cats don't add up: " + unlocks.count(player.m_20148_(), cats));
        helper.m_246336_(unlocks.isEarned(player.m_20148_(), cat),
                "20 cats between two allays didn't unlock it");
        helper.m_246336_(AllayMilestones.has(player, cat.milestone()), "no advancement for it");
        // Only the allay that did the 20th pet says so.
        AllayRoster roster = AllayRoster.get(helper.m_177100_().m_7654_());
        // Only the allay whose pet reached 20 should have a message naming the cat onesie; the
        // first allay's message must not name it.
        helper.m_246336_(roster.lastMessageForTests(second.m_20148_()).contains("look.allayfolks.onesie_cat"),
                "the allay that did the 20th pet didn't say so: " + roster.lastMessageForTests(second.m_20148_()));
        helper.m_277053_(roster.lastMessageForTests(first.m_20148_()).contains("look.allayfolks.onesie_cat"),
                "the other allay said it too");
        // A second time unlocks nothing.
        helper.m_246336_(unlocks.add(player.m_20148_(), cats, 40, 0L).isEmpty(), "unlocked a second time");
        // Earned, still not worn - opening it is clicking its padlock.
        helper.m_277053_(menu.m_6366_(player, onesie), "the cat onesie worn before its padlock was clicked");
        helper.m_246336_(menu.m_6366_(player, 28)
                && menu.m_6366_(player, onesie), "its padlock's click refused");
        helper.m_246336_(menu.m_6366_(player, onesie), "unlocked, the cat onesie wasn't taken");
        // Look 132 is expected to show as outfit 32.
        helper.m_177361_(() -> helper.m_246336_(
                first.getOutfit() == 32, "not in its cat onesie: " + first.getOutfit()));
    }

    @GameTest(template = "platform", timeoutTicks = 300)
    public static void onesieProgressKeptOnRejoin(GameTestHelper helper) {
        // A player who has petted nine foxes tonight and comes back tomorrow has still
        // petted nine.
        ServerPlayer player = player(helper);
        MinecraftServer server = helper.m_177100_().m_7654_();
        AllayUnlocks unlocks = AllayUnlocks.get(server);
        unlocks.clearForTests(player.m_20148_());
        var fox = AllayUnlocks.ONESIE_FOX;
        var pig = AllayUnlocks.ONESIE_PIG;
        String foxes = AllayUnlocks.petted("fox");
        String pigs = AllayUnlocks.petted("pig");
        AbstractModAllay allay = ownedStaying(helper, player.m_20148_());
        // 9 foxes stays short of 20, while 20 pigs earns the pig onesie before the save.
        AllayUnlocks.count(allay, foxes, 9);
        AllayUnlocks.count(allay, pigs, 20);

        CompoundTag saved = unlocks.m_7176_(new CompoundTag()); // the next night
        AllayUnlocks reloaded = AllayUnlocks.load(saved);
        helper.m_246336_(reloaded.count(player.m_20148_(), foxes) == 9,
                "fox pets lost on a rejoin: " + reloaded.count(player.m_20148_(), foxes));
        helper.m_277053_(reloaded.isEarned(player.m_20148_(), fox), "the fox onesie unlocked by a rejoin at 9");
        // The one ALREADY earned survived that, too.
        helper.m_246336_(reloaded.isEarned(player.m_20148_(), pig) && reloaded.earned(player.m_20148_(), pig) != null,
                "the earned pig onesie lost on a rejoin");
        helper.m_246336_(reloaded.add(player.m_20148_(), pigs, 5, 0L).isEmpty(),
                "the pig onesie unlocked again after a rejoin");
        // 9 + 10 = 19 after the reload, still short; the next one makes 20 and earns it.
        helper.m_246336_(reloaded.add(player.m_20148_(), foxes, 10, 0L).isEmpty(),
                "unlocked at 19 foxes after a rejoin");
        helper.m_246336_(reloaded.add(player.m_20148_(), foxes, 1, 0L).contains(fox),
                "the 20th fox after a rejoin didn't unlock it");

        // An unlocked onesie survives in the allay, too: its look is kept over a reload.
        unlocks.unlock(player.m_20148_(), pig);
        // Look 137 is expected to show as outfit 37.
        edit(allay, tag -> tag.m_128405_("Look", 137));
        helper.m_177361_(() -> {
            helper.m_246336_(allay.getOutfit() == 37,
                    "its pig onesie wasn't put on after a reload: " + allay.getOutfit());
            edit(allay, tag -> {});
            helper.m_246336_(allay.getLook() == 137, "its onesie look lost on a reload");
        });
    }

    @GameTest(template = "platform", timeoutTicks = 300)
    public static void earnedLookOpensOnlyByItsPadlock(GameTestHelper helper) {
        // Earning a look doesn't unlock it: only its owner's click on its padlock does, and
        // only for that player.
        ServerPlayer player = player(helper);
        // A second player, whose menu below is opened on the same allay.
        ServerPlayer other = player(helper);
        AllayUnlocks unlocks = AllayUnlocks.get(helper.m_177100_().m_7654_());
        unlocks.clearForTests(player.m_20148_());
        unlocks.clearForTests(other.m_20148_());
        var cat = AllayUnlocks.ONESIE_CAT;
        var fox = AllayUnlocks.ONESIE_FOX;
        AbstractModAllay allay = ownedStaying(helper, player.m_20148_());
        AllayMenu menu = new AllayMenu(0, player.m_150109_(), allay);   // this allay's padlocks
        AllayMenu strangers = new AllayMenu(0, other.m_150109_(), allay); // another player's
        int catButton = lookButton(132);
        int foxButton = lookButton(134);

        // Not earned: not yet worn, and nothing to open with its padlock.
        helper.m_277053_(menu.m_6366_(player, 28)
                        && menu.m_6366_(player, foxButton),
                "a look not earned opened by a click");
        // Nor ready or new.
        helper.m_277053_(unlocks.isReady(player.m_20148_(), fox) || unlocks.isNew(player.m_20148_(), fox),
                "not earned, yet ready or new");

        // Earned for this player - but not for another.
        AllayUnlocks.count(allay, AllayUnlocks.petted("cat"), 20);
        helper.m_246336_(unlocks.isEarned(player.m_20148_(), cat) && unlocks.isReady(player.m_20148_(), cat),
                "earned, not ready to unlock");
        helper.m_246336_(unlocks.isNew(player.m_20148_(), cat), "earned, no new mark");
        helper.m_277053_(unlocks.isUnlocked(player.m_20148_(), cat), "earned = unlocked, with no padlock click");
        helper.m_277053_(unlocks.isReady(other.m_20148_(), cat) || unlocks.isNew(other.m_20148_(), cat),
                "another player got it too");
        // And it still isn't worn until its padlock is clicked - and not armed by ANYONE else.
        helper.m_277053_(menu.m_6366_(player, catButton), "worn before its padlock was clicked");
        // Another player's menu on this allay must refuse both the padlock and the look, and leave
        // the player's look ready.
        helper.m_277053_(strangers.m_6366_(other, 28), "another player armed its padlock");
        helper.m_277053_(strangers.m_6366_(other, catButton), "another player picked its look");
        helper.m_246336_(unlocks.isReady(player.m_20148_(), cat), "another player's click opened it");

        // Seeing the looks clears the new mark, but opens nothing.
        helper.m_246336_(menu.m_6366_(player, 29), "looks seen refused");
        helper.m_277053_(unlocks.isNew(player.m_20148_(), cat), "seen, still new");
        helper.m_246336_(unlocks.isReady(player.m_20148_(), cat), "seen = opened, with no padlock click");
        // Clicking its padlock, then the look, unlocks it - once.
        helper.m_246336_(menu.m_6366_(player, 28)
                && menu.m_6366_(player, catButton), "its padlock's click refused");
        // Once opened, a look is unlocked and no longer ready.
        helper.m_246336_(unlocks.isUnlocked(player.m_20148_(), cat) && !unlocks.isReady(player.m_20148_(), cat),
                "clicked, not unlocked");
        // A second unlock on a look already opened returns false.
        helper.m_277053_(unlocks.unlock(player.m_20148_(), cat), "opened a second time");
        helper.m_277053_(unlocks.isUnlocked(other.m_20148_(), cat), "unlocked for another player too");

        // Both survive a rejoin: the cat unlocked and seen, the fox earned, ready and new.
        AllayUnlocks.count(allay, AllayUnlocks.petted("fox"), 20);
        // After the cat is opened, 20 foxes earn the fox too, so the save holds one look in each
        // state.
        CompoundTag saved = unlocks.m_7176_(new CompoundTag());
        AllayUnlocks reloaded = AllayUnlocks.load(saved);
        helper.m_246336_(reloaded.isUnlocked(player.m_20148_(), cat) && !reloaded.isNew(player.m_20148_(), cat),
                "opened or seen lost on a rejoin");
        helper.m_246336_(reloaded.isReady(player.m_20148_(), fox) && reloaded.isNew(player.m_20148_(), fox),
                "earned fox not ready and new after a rejoin");

        // Unlocked, the look can be worn.
        helper.m_246336_(menu.m_6366_(player, catButton), "unlocked, the cat onesie wasn't taken");
        // Look 132 is expected to show as outfit 32.
        helper.m_177361_(() ->
                helper.m_246336_(allay.getOutfit() == 32, "not in its cat onesie: " + allay.getOutfit()));
    }

    @GameTest(template = "platform", timeoutTicks = 300)
    public static void unearnedLookIsNotWorn(GameTestHelper helper) {
        // An allay is told to wear a look it has not earned: it keeps its job's clothes - an
        // unearned look is never worn, whatever it was set to.
        ServerPlayer player = player(helper);
        AbstractModAllay allay = rancher(helper, player);
        edit(allay, tag -> tag.m_128405_("Look", 117)); // the farmer's fine look - not earned
        // Outfit 11 is what this test expects for the rancher's job clothes.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(allay.getOutfit() == 11,
                        "an unearned look: not in its job's clothes: " + allay.getOutfit()))
                .m_177543_();
    }


}
