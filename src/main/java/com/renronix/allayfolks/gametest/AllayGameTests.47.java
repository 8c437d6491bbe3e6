package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.block.AllayHomeBlockEntity;
import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.colony.RosterPayloads;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayPosing;
import com.renronix.allayfolks.entity.GhostForm;
import com.renronix.allayfolks.entity.SpiritPossession;
import com.renronix.allayfolks.entity.variant.SpiritAllay;
import com.renronix.allayfolks.event.SkillToggle;
import com.renronix.allayfolks.registry.ModEntityTypes;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {
    /**
     * This is the home block's place inside the platform template. Each test turns it into an
     * absolute position.
     */
    private static final BlockPos DOOR = new BlockPos(3, 2, 3);

    @GameTest(template = "platform", timeoutTicks = 100)
    public static void rosterManagesAnAllayInsideItsHome(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = screenPlayer(helper);
        AbstractModAllay allay = pet(helper, player, true);
        BlockPos at = helper.m_177449_(DOOR);
        AllayHomeBlockEntity door = (AllayHomeBlockEntity) helper.m_177100_().m_7702_(at);
        UUID id = allay.m_20148_();
        helper.m_246336_(door.tryAddOccupant(allay), "it didn't move in");
        // far off, Manage neither opens its screen nor brings it out of its home
        Vec3 near = player.m_20182_();
        player.m_6021_(near.f_82479_ + 40.0, near.f_82480_, near.f_82481_);
        RosterPayloads.openAllay(player, id);
        helper.m_277053_(screenOpen(player), "its screen opened from 40 blocks off");
        // One occupant means the allay is still inside its home.
        helper.m_246336_(door.getOccupantCount() == 1, "it came out for a far-off Manage");
        // Up close it comes out of the home and opens its screen
        player.m_6021_(near.f_82479_, near.f_82480_, near.f_82481_);
        RosterPayloads.openAllay(player, id);
        helper.m_246336_(screenOpen(player), "Manage near its home didn't open its screen");
        helper.m_246336_(helper.m_177100_().m_8791_(id) instanceof AbstractModAllay
                && door.getOccupantCount() == 0, "it didn't come out");
        // Manage again, already out: still opens
        player.m_6915_();
        RosterPayloads.openAllay(player, id);
        helper.m_246336_(screenOpen(player), "Manage again, out now, didn't open it");
        helper.m_177412_();
    }

    @GameTest(template = "platform", batch = "night", timeoutTicks = 600)
    public static void homeRightClickAtNightGetsItUp(GameTestHelper helper) {
        // The world time is changed here, so this test runs in its own batch, apart from the tests
        // that set day.
        helper.m_177100_().m_8615_(18000L);   // midnight
        ServerPlayer player = screenPlayer(helper);
        AbstractModAllay allay = pet(helper, player, true);
        BlockPos at = helper.m_177449_(DOOR);
        AllayHomeBlockEntity door = (AllayHomeBlockEntity) helper.m_177100_().m_7702_(at);
        UUID id = allay.m_20148_();
        helper.m_246336_(door.tryAddOccupant(allay), "it didn't move in");
        hold(player, ItemStack.f_41583_);
        helper.m_246440_(DOOR, player);
        helper.m_246336_(screenOpen(player), "its screen didn't open at night");
        helper.m_246336_(helper.m_177100_().m_8791_(id) instanceof AbstractModAllay,
                "it didn't come out at night");
        // once its screen closes it goes back to bed
        helper.m_177306_(20L, () -> player.m_6915_());
        helper.m_177306_(25L, () -> helper.m_177361_(() ->
                helper.m_246336_(door.getOccupantCount() == 1, "it didn't go back to bed")));
    }

    /**
     * This adds up the stack sizes of item over every backpack slot and gives 0 when there are
     * none. The hand and the work slot aren't counted.
     */
    private static int keptCount(AbstractModAllay allay, Item item) {
        int n = 0;
        for (int i = 0; i < allay.getBackpack().m_6643_(); i++) {
            if (allay.getBackpack().m_8020_(i).m_150930_(item)) {
                n += allay.getBackpack().m_8020_(i).m_41613_();
            }
        }
        return n;
    }

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void handedToolPicksNoJob(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        // a hoe handed over picks no job
        hold(player, new ItemStack(Items.f_42387_));
        click(player, allay, true);
        helper.m_246336_(allay.getChosenJob() == null && allay.currentJob() == null,
                "a hoe handed over made it a farmer");
        // an axe handed with a plain click picks no job either
        hold(player, new ItemStack(Items.f_42386_));
        click(player, allay, false);
        helper.m_246336_(allay.currentJob() == null,
                "an axe handed with a plain click made it a lumberjack");
        // a farmer handed an axe keeps its job and keeps the axe
        allay.chooseJob("farmer", player);
        hold(player, new ItemStack(Items.f_42428_));
        click(player, allay, true);
        // The checks wait 10 ticks so the allay's own ticking can sort what it was handed.
        helper.m_177306_(10L, () -> {
            helper.m_246336_("farmer".equals(allay.getChosenJob())
                    && allay.currentJob() != null && "farmer".equals(allay.currentJob().id()),
                    "an axe handed to a farmer changed its job: " + allay.getChosenJob());
            // The axes may have gone into the backpack or still be in its hand, so both are
            // counted. At least one must be kept.
            helper.m_246336_(keptCount(allay, Items.f_42386_) + keptCount(allay, Items.f_42428_)
                    + (held(allay).m_41720_() instanceof AxeItem ? 1 : 0) >= 1, "the axes weren't kept");
            // the hoe went into its work slot
            helper.m_246336_(allay.getWorkTool().m_150930_(Items.f_42387_),
                    "its own job's tool didn't go into its work slot: " + allay.getWorkTool());
            // the job survives a rejoin
            edit(allay, tag -> {});
            helper.m_246336_("farmer".equals(allay.getChosenJob()), "the job changed after a rejoin");
            // an axe left in its hand by an old save is put away and
            // doesn't make the allay a lumberjack
            allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42391_));
            helper.m_177306_(5L, () -> {
                helper.m_246336_("farmer".equals(allay.getChosenJob())
                        && "farmer".equals(allay.currentJob().id()),
                        "an old save's axe in its hand made it a lumberjack");
                helper.m_246336_(!held(allay).m_150930_(Items.f_42391_)
                        && keptCount(allay, Items.f_42391_) == 1,
                        "the old save's axe wasn't put away");
                helper.m_177412_();
            });
        });
    }

    private static ServerPlayer ghostPlayer(GameTestHelper helper) {
        ServerPlayer player = hurtable(player(helper));
        Vec3 at = helper.m_177227_(new Vec3(8.5, 2.0, 9.5));
        player.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
        helper.m_177423_(player::m_9240_);
        return player;
    }

    @GameTest(template = "platform")
    public static void spiritGhostFormThroughWallsAndBack(GameTestHelper helper) {
        ServerPlayer player = ghostPlayer(helper);
        SpiritAllay allay = variantPet(helper, ModEntityTypes.ALLAY_SPIRIT.get(), player);
        // a double tap turns its owner into a ghost that flies through blocks,
        // and the allay shows alive while they ghost
        helper.m_177306_(15L, () -> SkillToggle.doubleTap(player));
        helper.m_177306_(20L, () -> {
            helper.m_246336_(GhostForm.isGhosting(player), "no ghost after a double tap");
            helper.m_246336_(player.f_19794_, "a ghost still bumps into blocks");
            helper.m_246336_(player.m_150110_().f_35935_,
                    "a ghost doesn't fly");
            helper.m_246336_(player.m_146888_() == 0, "vanilla frost on a ghost "
                    + "(its own mist shows instead)");
            helper.m_246336_("spirit_alive".equals(allay.getSkinId()),
                    "its allay not shown alive while they're a ghost");
            // Two stacked blocks fill the space at the player's feet and the block above, walling
            // in the ghost.
            BlockPos feet = player.m_20183_();   // wall the ghost in
            helper.m_177100_().m_46597_(feet, Blocks.f_50069_.m_49966_());
            helper.m_177100_().m_46597_(feet.m_7494_(), Blocks.f_50069_.m_49966_());
        });
        helper.m_177306_(30L, () -> {
            // The player was made hurtable, so full health here shows the wall did no harm.
            helper.m_246336_(player.m_21223_() == player.m_21233_(), "a ghost in a wall got hurt");
            // while still inside blocks a second double tap doesn't end it
            SkillToggle.doubleTap(player);
            helper.m_246336_(GhostForm.isGhosting(player), "a second double tap ended it early");
            // With one unit of energy left, the ghost form ends within the next few ticks while
            // the owner is still walled in. The check comes at tick 33.
            allay.setGhostEnergyForTests(1);   // the energy runs out, mid-wall
        });
        helper.m_177306_(33L, () -> {
            // out of the ghost form it is pushed clear of the wall, stops flying
            // and falls slowly
            helper.m_246336_(!GhostForm.isGhosting(player), "still a ghost with its time run out");
            helper.m_246336_(helper.m_177100_().m_45756_(player, player.m_20191_()),
                    "left inside the wall");
            helper.m_246336_(!player.m_150110_().f_35936_ && !player.m_150110_().f_35935_,
                    "flying kept after the ghost");
            helper.m_246336_(player.m_21023_(MobEffects.f_19591_), "no slow falling after the ghost");
            helper.m_246336_("spirit".equals(allay.getSkinId()),
                    "its allay still shown alive after the ghost");
        });
        helper.m_177306_(37L, () -> {
            helper.m_246336_(!player.f_19794_, "still through blocks after the ghost");
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform")
    public static void spiritGhostTouchesNothing(GameTestHelper helper) {
        ServerPlayer player = ghostPlayer(helper);
        variantPet(helper, ModEntityTypes.ALLAY_SPIRIT.get(), player);
        BlockPos block = helper.m_177449_(new BlockPos(9, 2, 9));
        helper.m_177306_(15L, () -> {
            helper.m_177100_().m_46597_(block, Blocks.f_50493_.m_49966_());
            SkillToggle.doubleTap(player);
        });
        helper.m_177306_(20L, () -> {
            // a ghost can't break a block
            helper.m_246336_(!player.f_8941_.m_9280_(block), "a ghost broke a block");
            helper.m_246336_(helper.m_177100_().m_8055_(block).m_60713_(Blocks.f_50493_),
                    "the block is gone");
            // nor pick up an item
            ItemEntity item = new ItemEntity(helper.m_177100_(), player.m_20185_(),
                    player.m_20186_(), player.m_20189_(), new ItemStack(Items.f_42410_));
            helper.m_177100_().m_7967_(item);
            item.m_32061_();
            item.m_6123_(player);
            helper.m_246336_(item.m_6084_() && player.m_150109_().m_18947_(Items.f_42410_) == 0,
                    "a ghost picked up an item");
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform")
    public static void spiritGhostScaresAndChills(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = ghostPlayer(helper);
        variantPet(helper, ModEntityTypes.ALLAY_SPIRIT.get(), player);
        Husk husk = husk(helper, new BlockPos(9, 2, 9));
        Wolf wolf = (Wolf) helper.m_177176_(EntityType.f_20499_, new BlockPos(7, 2, 9));
        // The wolf is the owner's own, so the chill must pass it by.
        wolf.m_21828_(player);
        wolf.m_21839_(true);
        wolf.m_21837_(true);
        helper.m_177306_(15L, () -> {
            husk.m_6710_(player);   // it locks on the player before becoming a ghost
            SkillToggle.doubleTap(player);
        });
        helper.m_177306_(45L, () -> {
            // the husk loses the ghost as its target and is chilled, its own wolf
            // is not, and hits don't land on the ghost
            helper.m_246336_(husk.m_5448_() != player, "the husk still goes for the ghost");
            // The chill is shown by the husk's health dropping below its maximum.
            helper.m_246336_(husk.m_21223_() < husk.m_21233_(), "a husk by the ghost wasn't chilled");
            helper.m_246336_(wolf.m_21223_() == wolf.m_21233_(),
                    "the ghost chilled its own wolf");
            // The ghost's health is taken before a 4-point hit from the husk, so any loss would
            // show.
            float full = player.m_21223_();
            player.m_6469_(helper.m_177100_().m_269111_().m_269333_(husk), 4.0F);
            helper.m_246336_(player.m_21223_() == full, "a hit landed on the ghost");
            helper.m_177412_();
        });
    }

    /**
     * It runs in a batch of its own.
     */
    @GameTest(template = "platform", timeoutTicks = 300, batch = "spirit_fidget")
    public static void spiritAllayFidgetsWithSpookyPoses(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        SpiritAllay allay = variantPet(helper, ModEntityTypes.ALLAY_SPIRIT.get(), player);
        AbstractModAllay other = variantPet(helper, ModEntityTypes.ALLAY_BASIC.get(), player);
        // told to stay, so the only thing that can change the pose is its own fidget
        edit(allay, tag -> tag.m_128379_("OrderedToStay", true));
        edit(other, tag -> tag.m_128379_("OrderedToStay", true));
        AllayPosing.fidgetForTests = true;
        // This is a one-slot array because the per-tick lambda can't reassign a local. -1 means no
        // spooky pose has been seen yet.
        int[] posedAt = {-1};
        helper.m_177423_(() -> {
            int pose = allay.getCameraPose();
            // the spooky fidget belongs to the Spirit Allay alone
            helper.m_246336_(other.getCameraPose() == 0, "another allay fidgeted a spooky pose");
            if (posedAt[0] < 0) {
                if (pose != 0) {
                    // its fidgets are its own spooky poses (7..13)
                    helper.m_246336_(pose >= 7 && pose <= 13, "an idle fidget that isn't spooky: " + pose);
                    posedAt[0] = (int) helper.m_177436_();
                    // turn fidgeting off so a second fidget can't start before the end check
                    AllayPosing.fidgetForTests = false;
                } else if (helper.m_177436_() > 200L) {   // 10 s of chances
                    // The flag is static and shared by every test in the run, so it is cleared
                    // before failing. Otherwise it would stay forced for later tests.
                    AllayPosing.fidgetForTests = null;
                    throw new GameTestAssertException("the Spirit Allay never fidgeted");
                }
            } else if (helper.m_177436_() > posedAt[0] + 70 + 5) {   // past the fidget's 70 ticks
                // The flag is cleared before the last check so later tests see it unforced whether
                // this check passes or fails.
                AllayPosing.fidgetForTests = null;
                helper.m_246336_(pose == 0, "the fidget didn't end");
                helper.m_177412_();
            }
        });
    }

    // ── possession ──

    private static ServerPlayer possessPlayer(GameTestHelper helper) {
        ServerPlayer player = ghostPlayer(helper);   // hurtable, on the platform
        // The effect lasts 2000 ticks, longer than the 800-tick timeout of the longest possession
        // test.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 2000, 4));
        return player;
    }

    /** Husks around the owner, set on the owner during the first ticks. */
    private static List<Husk> huskGang(GameTestHelper helper, ServerPlayer player, int count) {
        // There are only four spots, so count must be 4 or less or the loop runs off the array.
        BlockPos[] spots = {new BlockPos(5, 2, 9), new BlockPos(12, 2, 9), new BlockPos(8, 2, 13), new BlockPos(8, 2, 5)};
        List<Husk> husks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            husks.add(husk(helper, spots[i]));
        }
        helper.m_177423_(() -> {
            for (Husk husk : husks) {
                // Husks are set on the owner only in the first 12 ticks, and never once possessed.
                // Otherwise this every-tick hook would set the possessed husk back on its owner,
                // or undo target changes made later.
                if (husk.m_5448_() == null && !SpiritPossession.isPossessed(husk)
                        && helper.m_177436_() < 12L) {
                    husk.m_6710_(player);
                }
            }
        });
        return husks;
    }

    @GameTest(template = "platform", timeoutTicks = 200, batch = "chill")
    public static void spiritChillsWhatHitsItsOwner(GameTestHelper helper) {
        ServerPlayer player = hurtable(ghostPlayer(helper));
        SpiritAllay allay = variantPet(helper, ModEntityTypes.ALLAY_SPIRIT.get(), player);
        Husk husk = husk(helper, new BlockPos(5, 2, 9));
        helper.m_177306_(30L, () -> {
            helper.m_246336_(allay.getPowerPlayer() == player, "the spirit isn't out with its owner");
            husk.m_6027_(player.m_20185_() + 1.0, player.m_20186_(), player.m_20189_());
            husk.m_7327_(player);
            // the chill only comes once the spirit's breath reaches the husk
            helper.m_277053_(husk.m_21023_(MobEffects.f_19597_), "chilled before its breath got there");
        });
        helper.m_177306_(49L, () -> {
            helper.m_246336_(husk.m_21023_(MobEffects.f_19597_), "the mob that hit its owner isn't slowed");
            helper.m_246336_(husk.m_146888_() > 0, "the mob that hit its owner isn't frosted");
            // Frost must stay below the level at which freezing does damage.
            helper.m_246336_(husk.m_146888_() < husk.m_146891_(), "the chill freezes for damage");
            husk.m_21195_(MobEffects.f_19597_);
            player.f_19802_ = 0;   // out of its hurt cooldown so the next hit lands
            husk.m_6027_(player.m_20185_() + 1.0, player.m_20186_(), player.m_20189_());
            husk.m_7327_(player);
        });
        // This is 21 ticks after the second hit, too soon for the spirit to breathe again.
        helper.m_177306_(70L, () -> {
            // it doesn't chill again with no rest
            helper.m_277053_(husk.m_21023_(MobEffects.f_19597_), "it breathed again with no rest");
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 200, batch = "chill")
    public static void spiritChillsTheMobsBesideIt(GameTestHelper helper) {
        ServerPlayer player = hurtable(ghostPlayer(helper));
        SpiritAllay allay = variantPet(helper, ModEntityTypes.ALLAY_SPIRIT.get(), player);
        // three husks: the one that hits the owner, one close beside it,
        // one well out of the breath - with no AI so they stay where they're put
        Husk husk = husk(helper, new BlockPos(5, 2, 9));
        // All three start on the same spot and are moved at tick 30. With their AI off, only those
        // moves decide where they stand.
        Husk beside = husk(helper, new BlockPos(5, 2, 9));
        Husk far = husk(helper, new BlockPos(5, 2, 9));
        husk.m_21557_(true);
        beside.m_21557_(true);
        far.m_21557_(true);
        helper.m_177306_(30L, () -> {
            husk.m_6027_(player.m_20185_() + 1.0, player.m_20186_(), player.m_20189_());
            beside.m_6027_(player.m_20185_() + 2.2, player.m_20186_(), player.m_20189_());
            // Offsets from the owner are 1, 2.2 and 5, so the one beside is 1.2 blocks from the
            // hitter and the far one is 4. The breath must reach the first gap but not the second.
            far.m_6027_(player.m_20185_() + 5.0, player.m_20186_(), player.m_20189_());
            husk.m_7327_(player);
        });
        helper.m_177306_(49L, () -> {
            helper.m_246336_(husk.m_21023_(MobEffects.f_19597_), "the mob that hit its owner isn't slowed");
            helper.m_246336_(beside.m_21023_(MobEffects.f_19597_), "the mob beside it isn't slowed");
            helper.m_246336_(beside.m_146888_() > 0, "the mob beside it isn't frosted");
            helper.m_277053_(far.m_21023_(MobEffects.f_19597_), "a mob 4 blocks off was chilled too");
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 800, batch = "possess")
    public static void spiritPossessesOneOfThreeMonsters(GameTestHelper helper) {
        ServerPlayer player = possessPlayer(helper);
        SpiritAllay allay = variantPet(helper, ModEntityTypes.ALLAY_SPIRIT.get(), player);
        List<Husk> husks = huskGang(helper, player, 3);
        int before = AllayUnlocks.get(helper.m_177100_().m_7654_()).count(player.m_20148_(), "mobs_possessed");
        // This is a one-slot array so the per-tick lambda can record the tick when the possession
        // began. -1 means it hasn't begun.
        int[] began = {-1};
        // a few ticks into a possession the possessed monster leaves its owner alone
        helper.m_177423_(() -> {
            if (began[0] < 0 && allay.isPossessing()) {
                began[0] = (int) helper.m_177436_();
            }
            // Three ticks of grace are allowed after the possession begins. From then on, every
            // tick it lasts, the possessed mob must not target the owner.
            if (began[0] >= 0 && allay.isPossessing() && helper.m_177436_() > began[0] + 3) {
                Mob mob = allay.possession().possessed();
                helper.m_246336_(mob.m_5448_() != player, "the possessed monster still goes for its owner");
            }
        });
        helper.m_177306_(56L, () -> {
            helper.m_246336_(allay.isPossessing(), "no possession with 3 monsters after its owner");
            helper.m_246336_(allay.m_20145_(), "the allay shows while inside a monster");
            Mob mob = allay.possession().possessed();
            helper.m_246336_(husks.contains(mob), "it possessed something else");
            helper.m_246336_(mob.m_5448_() instanceof Husk,
                    "the possessed one doesn't go for the others: " + mob.m_5448_());
            helper.m_246336_(husks.stream().noneMatch(h -> h != mob && h.m_5448_() == mob),
                    "a monster turned on the possessed one");
            // This needs at least one husk besides the possessed one, which the three-husk gang
            // gives.
            Mob other = husks.stream().filter(h -> h != mob).findFirst().orElseThrow();
            other.m_6710_(mob);
            helper.m_246336_(other.m_5448_() != mob, "a monster could still take the possessed one for its target");
            helper.m_246336_(allay.possessedId() == mob.m_19879_(),
                    "clients aren't told which mob it's in: " + allay.possessedId());
            float health = other.m_21223_();
            // This clears the other husk's hurt cooldown so the possessed one's hit is sure to
            // land.
            other.f_19802_ = 0;
            mob.m_7327_(other);
            helper.m_246336_(other.m_146888_() > 0, "the possessed one's hit isn't cold");
            helper.m_246336_(other.m_21223_() < health, "the possessed one's hit did nothing");
            helper.m_246336_(allay.m_20270_(mob) < 2.0, "the allay isn't inside its monster");
            // The count is compared with the value read at the start, so possessions counted
            // earlier for this player don't matter. It must rise by exactly one.
            int now = AllayUnlocks.get(helper.m_177100_().m_7654_()).count(player.m_20148_(), "mobs_possessed");
            helper.m_246336_(now == before + 1, "the possession wasn't counted: " + before + " -> " + now);
        });
        // The check at tick 56 proves the possession began by then. Its 30 s (600 ticks) are over
        // by tick 656, so tick 665 leaves a small margin inside the 800-tick timeout.
        helper.m_177306_(665L, () -> {
            helper.m_246336_(!allay.isPossessing(), "still inside after its 30 s");
            helper.m_246336_(!allay.m_20145_(), "still hidden after popping out");
            helper.m_246336_(allay.possession().rest() > 0, "no rest after a possession");
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 200, batch = "possess")
    public static void spiritLeavesOnceNoMonsterIsLeft(GameTestHelper helper) {
        ServerPlayer player = possessPlayer(helper);
        SpiritAllay allay = variantPet(helper, ModEntityTypes.ALLAY_SPIRIT.get(), player);
        List<Husk> husks = huskGang(helper, player, 3);
        helper.m_177306_(56L, () -> {
            helper.m_246336_(allay.isPossessing(), "no possession with 3 monsters after its owner");
            // every monster but the possessed one is removed
            Mob mob = allay.possession().possessed();
            husks.stream().filter(h -> h != mob).forEach(h -> h.m_146870_());
        });
        helper.m_177306_(106L, () -> {
            helper.m_246336_(!allay.isPossessing(), "still inside with no monster left to fight");
            helper.m_246336_(!allay.m_20145_(), "still hidden after popping out");
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 120, batch = "possess")
    public static void spiritNoPossessionWithTwoMonstersOrAsAGhost(GameTestHelper helper) {
        ServerPlayer player = possessPlayer(helper);
        SpiritAllay allay = variantPet(helper, ModEntityTypes.ALLAY_SPIRIT.get(), player);
        // Only two husks come, one short of what a possession needs. The third is added only after
        // the owner is a ghost, so a third husk still brings no possession.
        huskGang(helper, player, 2);
        helper.m_177306_(40L, () -> {
            helper.m_246336_(!allay.isPossessing(), "possessed one of only 2 monsters");
            // a third monster arrives only once its owner is a ghost
            SkillToggle.doubleTap(player);
            helper.m_246336_(allay.isGhosting(), "no ghost after a double tap");
            Husk third = husk(helper, new BlockPos(8, 2, 5));
            third.m_6710_(player);
            // Every husk within 16 blocks is set on the owner, so all three are after them while
            // they ghost.
            for (Husk h : helper.m_177100_().m_45976_(Husk.class, player.m_20191_().m_82400_(16.0))) {
                h.m_6710_(player);
            }
        });
        helper.m_177306_(100L, () -> {
            helper.m_246336_(!allay.isPossessing(), "possessed a monster while its owner was a ghost");
            helper.m_177412_();
        });
    }
}
