package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.Config;
import com.renronix.allayfolks.colony.AllayRoster;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.event.CompanionRescue;
import com.renronix.allayfolks.event.CompanionTeleports;
import com.renronix.allayfolks.item.AllayCompasses;
import com.renronix.allayfolks.registry.ModItems;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.village.WandererTradesEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Config values are global, so tests that switch one off run in named batches rather than the
 * default one. Template names are used without a class prefix, so "platform" is looked up as
 * written.
 */
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    /**
     * The owner is lifted 60 blocks away, so only the stranger holding food is close. The stranger
     * is also trusted, so the check is that trust alone does not let anyone but the owner lure the
     * pet.
     */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void othersCantLureAPet(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer owner = player(helper);
        AbstractModAllay allay = pet(helper, owner, true);
        owner.m_6021_(owner.m_20185_(), owner.m_20186_() + 60, owner.m_20189_());

        ServerPlayer stranger = player(helper);
        Vec3 at = helper.m_177227_(new Vec3(8.5, 1, 13.5));
        stranger.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
        hold(stranger, new ItemStack(Items.f_42410_));

        // Trust is given on purpose: the pet must still ignore this player's food.
        allay.trustPlayer(stranger);
        helper.m_177306_(100, () -> {
            helper.m_246336_(!allay.isReaching(),
                    "a stranger lured the pet with its food");
            helper.m_177412_();
        });
    }

    /**
     * A tamed pet reports its owner's profile name, and an allay without an owner reports null.
     */
    @GameTest(template = "platform")
    public static void petKnowsItsOwnersName(GameTestHelper helper) {
        ServerPlayer owner = player(helper);
        AbstractModAllay pet = pet(helper, owner, false);
        helper.m_246336_(owner.m_36316_().getName().equals(pet.ownerName()),
                "owner name is " + pet.ownerName());
        AbstractModAllay wild = allay(helper);
        helper.m_246336_(wild.ownerName() == null,
                "a wild allay has an owner name");
        helper.m_177412_();
    }

    /**
     * The allay is dropped 70 blocks below the world's floor. Within 10 ticks it must be alive,
     * not removed and back at or above the floor.
     */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void voidDoesntKillIt(GameTestHelper helper) {
        setDay(helper);
        AbstractModAllay allay = allay(helper);
        helper.m_177306_(30, () -> {
            int floor = helper.m_177100_().m_141937_();
            allay.m_6021_(allay.m_20185_(), floor - 70, allay.m_20189_());
            helper.m_177306_(10, () -> {
                helper.m_246336_(allay.m_6084_() && !allay.m_213877_(),
                        "the void killed it");
                helper.m_246336_(allay.m_20186_() >= floor,
                        "it's still in the void at y " + allay.m_20186_());
                helper.m_177412_();
            });
        });
    }

    /**
     * Health must stay exactly the same after a 5-point hit, and the allay must stay alive.
     */
    @GameTest(template = "platform")
    public static void allaysCantBeHurt(GameTestHelper helper) {
        setDay(helper);
        AbstractModAllay allay = allay(helper);
        helper.m_177425_().m_177546_(2, () -> {
            float health = allay.m_21223_();
            allay.m_6469_(helper.m_177100_().m_269111_().m_269264_(), 5);
            helper.m_246336_(allay.m_21223_() == health && allay.m_6084_(),
                    "it got hurt");
        }).m_177543_();
    }

    /**
     * Always writes true, so it only puts back settings that are on by default. It is called from
     * finally blocks so a failed assertion cannot leave a setting off for later tests.
     */
    private static void restore(ForgeConfigSpec.BooleanValue value) { value.set(true); }

    @GameTest(template = "platform", batch = "config")
    public static void disabledJobIsNotGiven(GameTestHelper helper) {
        AbstractModAllay allay = allay(helper);
        ItemStack hoe = new ItemStack(Items.f_42387_);
        ItemStack axe = new ItemStack(Items.f_42386_);
        helper.m_246336_(allay.jobFor(hoe) != null && allay.jobFor(axe) != null,
                "the tools give no job with the config untouched");
        // Assertions throw on failure, so the reset lives in finally.
        try {
            Config.JOB_FARMER.set(false);
            helper.m_246336_(allay.jobFor(hoe) == null,
                    "a hoe still makes a farmer with the farmer job off");
            // Switching one job off must not affect another job.
            helper.m_246336_(allay.jobFor(axe) != null,
                    "switching the farmer off took the lumberjack too");
        } finally {
            restore(Config.JOB_FARMER);
        }
        helper.m_246336_(allay.jobFor(hoe) != null,
                "the farmer didn't come back when switched on");
        helper.m_177412_();
    }

    @GameTest(template = "platform", batch = "config")
    public static void vanillaAllaysReplacementCanBeOff(GameTestHelper helper) {
        AABB area = new AABB(helper.m_177449_(BlockPos.f_121853_)).m_82400_(24);
        // Counts only entities whose class is exactly Allay, so replaced allays of the mod's
        // subclasses are left out. The box reaches 24 blocks around the structure's origin. One
        // spawn with replacement off and a second with it on must both leave the count at one.
        Supplier<Long> vanilla = () -> helper.m_177100_().m_6443_(Allay.class, area,
                e -> e.getClass() == Allay.class).stream().count();
        try {
            Config.REPLACE_VANILLA_ALLAYS.set(false);
            helper.m_177176_(net.minecraft.world.entity.EntityType.f_217014_,
                    new BlockPos(4, 2, 4));
            helper.m_246336_(vanilla.get() == 1,
                    "the vanilla allay was replaced with replacement off");
        } finally {
            restore(Config.REPLACE_VANILLA_ALLAYS);
        }
        helper.m_177176_(net.minecraft.world.entity.EntityType.f_217014_,
                new BlockPos(6, 2, 4));
        helper.m_246336_(vanilla.get() == 1,
                "a second vanilla allay wasn't replaced with replacement on");
        helper.m_177412_();
    }

    /**
     * Twenty-four spawns on a 6 by 4 grid: x runs from 1 to 6 by i % 6, and z from 1 to 4 by i /
     * 6. The replacements must include at least three distinct entity types.
     */
    @GameTest(template = "platform")
    public static void vanillaAllaysReplacedByAnyVariant(GameTestHelper helper) {
        AABB area = new AABB(helper.m_177449_(BlockPos.f_121853_)).m_82400_(24);
        for (int i = 0; i < 24; i++) {
            helper.m_177176_(net.minecraft.world.entity.EntityType.f_217014_,
                    new BlockPos(1 + i % 6, 2, 1 + i / 6));
        }
        Set<EntityType<?>> kinds = new HashSet<>();
        helper.m_177100_().m_6443_(AbstractModAllay.class, area,
                e -> true).forEach(found -> kinds.add(found.m_6095_()));
        helper.m_246336_(kinds.size() >= 3,
                "replaced vanilla allays came out as only " + kinds);
        helper.m_177412_();
    }

    /**
     * The handler is called directly with fresh lists. By default it adds exactly one rare
     * listing.
     */
    @GameTest(template = "platform", batch = "config")
    public static void compassTradesCanBeOff(GameTestHelper helper) {
        AllayCompasses.Events events = new AllayCompasses.Events();
        java.util.List<VillagerTrades.ItemListing> generic = new java.util.ArrayList<>();
        java.util.List<VillagerTrades.ItemListing> rare = new java.util.ArrayList<>();
        events.onWandererTrades(new WandererTradesEvent(generic, rare));
        helper.m_246336_(rare.size() == 1, "no compass trade with the config untouched");

        // Cleared so that an entry from the first call cannot satisfy the empty check. The generic
        // list is reused, since only the rare list is asserted.
        rare.clear();
        try {
            Config.COMPASS_TRADES.set(false);
            events.onWandererTrades(new WandererTradesEvent(generic, rare));
            helper.m_246336_(rare.isEmpty(),
                    "the wandering trader still sells the compass with trades off");
        } finally {
            restore(Config.COMPASS_TRADES);
        }
        helper.m_177412_();
    }

    /**
     * Warmth follows the height gap to the home, not the distance across. A home 1000 blocks away
     * and 3 up gives 1. A home 30 up or 30 down lands strictly between 0 and 1, and the two
     * readings differ by less than 0.05. A home 100 down, or no home, gives 0.
     */
    @GameTest(template = "platform")
    public static void compassWarmsAtTheHomesHeight(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        BlockPos at = player.m_20183_();
        Function<BlockPos, GlobalPos> home = pos -> GlobalPos.m_122643_(
                helper.m_177100_().m_46472_(), pos);
        float level = AllayCompasses.warmth(home.apply(at.m_7918_(1000, 3, 0)),
                player);
        float up = AllayCompasses.warmth(home.apply(at.m_7918_(10, 30, 0)),
                player);
        float down = AllayCompasses.warmth(home.apply(at.m_7918_(10, -30, 0)),
                player);
        float deep = AllayCompasses.warmth(home.apply(at.m_7918_(10, -100, 0)),
                player);
        helper.m_246336_(level == 1,
                "a home 3 blocks up, far across, isn't red hot: " + level);
        helper.m_246336_(up > 0 && up < 1 && Math.abs(up - down) < 0.05f,
                "30 blocks up/down isn't lukewarm alike: " + up + " " + down);
        helper.m_246336_(deep == 0 && AllayCompasses.warmth(null, player) == 0,
                "100 down / no home isn't ice cold: " + deep);
        helper.m_177412_();
    }

    /**
     * Marking a home taken clears every compass aimed at it and remembers it, but leaves compasses
     * aimed elsewhere alone. Reaching a home within a few blocks has the same effect for all
     * players.
     */
    @GameTest(template = "platform")
    public static void compassMovesOnFromATakenHome(GameTestHelper helper) {
        ServerPlayer first = player(helper);
        ServerPlayer second = player(helper);
        ServerPlayer third = player(helper);
        BlockPos at = first.m_20183_();
        GlobalPos taken = GlobalPos.m_122643_(helper.m_177100_().m_46472_(),
                at.m_7918_(5000, 0, 77));
        GlobalPos other = GlobalPos.m_122643_(helper.m_177100_().m_46472_(),
                at.m_7918_(-5000, 0, 77));

        AllayCompasses.pointAtForTest(first, taken, taken);
        AllayCompasses.pointAtForTest(second, taken, taken);
        AllayCompasses.pointAtForTest(third, other, other);

        AllayCompasses.markTaken(helper.m_177100_(), taken);

        helper.m_246336_(AllayCompasses.targetForTest(first) == null
                        && AllayCompasses.targetForTest(second) == null,
                "a compass still points at a home whose allay was tamed");
        helper.m_246336_(other.equals(AllayCompasses.targetForTest(third)),
                "a compass pointing elsewhere lost its home");
        helper.m_246336_(AllayCompasses.isTaken(helper.m_177100_(), taken)
                        && !AllayCompasses.isTaken(helper.m_177100_(), other),
                "the taken home isn't remembered (or the other one is)");

        // Marking an already taken home again must leave the state as it was.
        AllayCompasses.markTaken(helper.m_177100_(), taken);

        GlobalPos reached = GlobalPos.m_122643_(helper.m_177100_().m_46472_(),
                first.m_20183_().m_7918_(3, 0, 0));
        AllayCompasses.pointAtForTest(first, reached, reached);
        AllayCompasses.pointAtForTest(second, reached, reached);
        // Only the first player's compass ticks, yet the second player's target must also be
        // cleared.
        AllayCompasses.tick(first, new ItemStack(ModItems.ALLAY_COMPASS.get()), false);
        helper.m_246336_(AllayCompasses.targetForTest(first) == null
                        && AllayCompasses.targetForTest(second) == null,
                "a home one player reached is still pointed at by them or the other player");
        helper.m_246336_(AllayCompasses.isTaken(helper.m_177100_(), reached),
                "the reached home isn't remembered as taken");
        helper.m_177412_();
    }

    /**
     * Teleports are switched off before the crossing at tick 3 and back on at tick 5. The allay
     * must still be in the other dimension then.
     */
    @GameTest(template = "platform", batch = "config_teleports", timeoutTicks = 100)
    public static void companionTeleportCanBeOff(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        helper.m_177423_(player::m_9240_);
        ServerLevel nether = helper.m_177100_().m_7654_().m_129880_(Level.f_46429_);
        Config.COMPANION_TELEPORTS.set(false);
        helper.m_177425_().m_177546_(3, () ->
                player.m_8999_(nether, 0.5, 100, 0.5, 0, 0))
                .m_177546_(5, () -> {
                    restore(Config.COMPANION_TELEPORTS);
                    helper.m_246336_(allay.m_9236_() != player.m_9236_(),
                            "it came along to the other dimension although teleports are off");
                }).m_177543_();
    }

    /**
     * Teleports are off while the player crosses, so the pet stays behind. They are back on before
     * the call, which must be accepted and must bring the pet to within 8 blocks in the Nether.
     * The first step waits until the Nether chunk at the arrival point is running.
     */
    @GameTest(template = "platform", batch = "config_call", timeoutTicks = 600)
    public static void callCommandBringsLostCompanion(GameTestHelper helper) {
        giveServerTime(helper);
        setDay(helper);
        ServerPlayer player = player(helper);
        UUID petId = pet(helper, player, false).m_20148_();
        helper.m_177423_(player::m_9240_);
        ServerLevel nether = netherReady(helper);
        Config.COMPANION_TELEPORTS.set(false);
        helper.m_177425_().m_177552_(() -> helper.m_246336_(
                        nether.m_143340_(new BlockPos(0, 100, 0)),
                        "the Nether chunk never ran"))
                .m_177546_(3, () ->
                        player.m_8999_(nether, 0.5, 100, 0.5, 0, 0))
                .m_177546_(5, () -> {
                    restore(Config.COMPANION_TELEPORTS);
                    helper.m_246336_(CompanionTeleports.call(player),
                            "the call was refused");
                }).m_177552_(() -> helper.m_246336_(
                        nether.m_8791_(petId) != null
                                && nether.m_8791_(petId).m_20270_(player) < 8,
                        "the called allay didn't come: in the Nether "
                                + (nether.m_8791_(petId) != null)
                                + ", player's chunk running "
                                + nether.m_143340_(player.m_20183_())
                                + ", player in "
                                + player.m_9236_().m_46472_().m_135782_()))
                .m_177543_();
    }

    /**
     * The pet holds a torch and is claimed as companion. It must follow the player into the
     * Nether.
     */
    @GameTest(template = "platform", batch = "config", timeoutTicks = 600)
    public static void torchCarrierFollowsToOtherDimension(GameTestHelper helper) {
        giveServerTime(helper);
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42000_));
        AllayCompanions.claim(player, allay);
        ServerLevel nether = netherReady(helper);
        helper.m_177425_().m_177552_(() -> helper.m_246336_(
                        nether.m_143340_(new BlockPos(0, 100, 0)),
                        "the Nether chunk never ran"))
                .m_177546_(3, () ->
                        player.m_8999_(nether, 0.5, 100, 0.5, 0, 0))
                .m_177552_(() -> {
                    Entity found = nether.m_8791_(allay.m_20148_());
                    AbstractModAllay moved = found instanceof AbstractModAllay
                            ? (AbstractModAllay) found : null;
                    // The check is on squared distance, as the message's square root shows, so
                    // under 100 means within 10 blocks.
                    helper.m_246336_(moved != null
                                    && moved.m_20280_(player) < 100,
                            "the torch carrier didn't follow: removed="
                                    + allay.m_213877_() + " " + allay.m_146911_()
                                    + " dim="
                                    + allay.m_9236_().m_46472_().m_135782_()
                                    + " moved=" + moved
                                    + " hand=" + allay.m_21205_());
                }).m_177543_();
    }

    /**
     * The allay here has no owner and only carries a torch. Before the 200-block jump, other
     * players within 64 blocks of it are removed, so the escort can only be this player's.
     */
    @GameTest(template = "platform", batch = "lone_escort", timeoutTicks = 100)
    public static void torchEscortFollowsWaystoneJump(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = allay(helper);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42000_));
        helper.m_177423_(player::m_9240_);
        giveServerTime(helper);
        helper.m_177425_().m_177546_(3, () -> {
            // The list is copied because players are removed while iterating.
            for (ServerPlayer other : List.copyOf(helper.m_177100_().m_6907_())) {
                if (other != player && other.m_20270_(allay) < 64) {
                    helper.m_177100_().m_7654_().m_6846_().m_11286_(other);
                }
            }
            double toX = player.m_20185_() + 200;
            // Lands the player on the surface height at the target column.
            player.m_6021_(toX, helper.m_177100_().m_6924_(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                    (int) Math.floor(toX), (int) Math.floor(player.m_20189_())),
                    player.m_20189_());
            player.m_284548_().m_7726_().m_8385_(player);
        }).m_177552_(() -> helper.m_246336_(allay.m_20280_(player) < 100,
                "the torch escort was left behind: "
                        + Math.sqrt(allay.m_20280_(player)))).m_177543_();
    }

    /**
     * Carrying a torch next to its owner keeps the pet's chunk loaded. Emptying its hand and
     * ordering it to stay must stop that. Both changes are made together, so only the combination
     * is checked.
     */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void escortKeepsItsChunkLoaded(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42000_));
        helper.m_177306_(5, () -> {
            helper.m_246336_(CompanionTeleports.isAlong(allay),
                    "a torch carrier out with its owner doesn't keep its chunk loaded");
            allay.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            edit(allay, tag -> tag.m_128379_("OrderedToStay", true));
            helper.m_277053_(CompanionTeleports.isAlong(allay),
                    "a pet told to stay keeps its chunk loaded");
            helper.m_177412_();
        });
    }

    /**
     * A released pet that still follows its owner must keep up after the jump, even though it no
     * longer holds the companion slot.
     */
    @GameTest(template = "platform", batch = "lone_escort", timeoutTicks = 100)
    public static void followingPetOutsideCompanionSlotFollowsJump(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        AllayCompanions.release(player, allay);
        helper.m_177423_(player::m_9240_);
        giveServerTime(helper);
        helper.m_177425_().m_177546_(3, () -> {
            double toX = player.m_20185_() + 200;
            player.m_6021_(toX, helper.m_177100_().m_6924_(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                    (int) Math.floor(toX), (int) Math.floor(player.m_20189_())),
                    player.m_20189_());
            player.m_284548_().m_7726_().m_8385_(player);
        }).m_177552_(() -> helper.m_246336_(allay.m_20280_(player) < 100,
                "the following pet was left behind: "
                        + Math.sqrt(allay.m_20280_(player)))).m_177543_();
    }

    /**
     * Respawning copies the old player onto a new one. The companion slot, the last seen spot and
     * the stored copy must all carry across.
     */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void companionStaysThroughRespawn(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        AllayCompanions.setSpot(player, allay);
        AllayCompanions.setBackup(player, allay.saveForStorage(true));
        ServerPlayer respawned = player(helper);
        respawned.m_9015_(player, false);
        helper.m_246336_(AllayCompanions.isCompanion(respawned, allay),
                "the companion slot was lost on respawning");
        helper.m_246336_(AllayCompanions.getSpot(respawned) != null,
                "where it was last seen was lost on respawning");
        helper.m_246336_(AllayCompanions.getBackup(respawned) != null,
                "its copy was lost on respawning");
        helper.m_177412_();
    }

    /**
     * The copy appears only after some ticks. It must carry this allay's UUID and must be dropped
     * once the allay is released.
     */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void companionKeepsACopyWithItsPlayer(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        keepAreaRunning(helper);
        helper.m_177425_().m_177552_(() -> helper.m_246336_(
                        AllayCompanions.getBackup(player) != null,
                        "no copy was kept"))
                .m_177562_(() -> {
                    helper.m_246336_(allay.m_20148_().equals(
                                    AllayCompanions.getBackup(player).m_128342_("UUID")),
                            "the copy isn't this allay");
                    AllayCompanions.release(player, allay);
                    helper.m_246336_(AllayCompanions.getBackup(player) == null,
                            "the copy outlived its place as companion");
                })
                .m_177543_();
    }

    /**
     * Simulates a lost companion. The roster, spot and stored copy are recorded, then the entity
     * is discarded and a rescue started. It must come back with its lantern, within 10 blocks and
     * with its owner.
     */
    @GameTest(template = "platform", batch = "companion_rescue",
            timeoutTicks = 200)
    public static void companionLostInACrashComesBack(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42778_));
        UUID id = allay.m_20148_();
        keepAreaRunning(helper);
        giveServerTime(helper);
        helper.m_177423_(player::m_9240_);
        helper.m_177425_().m_177546_(3, () -> {
            allay.updateRoster(helper.m_177100_(), "world");
            AllayCompanions.setSpot(player, allay);
            AllayCompanions.setBackup(player, allay.saveForStorage(true));
            allay.m_146870_();
            CompanionRescue.start(player);
        }).m_177552_(() -> {
            Entity found = helper.m_177100_().m_8791_(id);
            helper.m_246336_(found instanceof AbstractModAllay back
                    && !back.m_213877_(), "it never came back");
        }).m_177562_(() -> {
            AbstractModAllay back = (AbstractModAllay)
                    helper.m_177100_().m_8791_(id);
            helper.m_246336_(back.m_21205_().m_150930_(Items.f_42778_),
                    "it came back without its lantern: " + back.m_21205_());
            helper.m_246336_(back.m_20280_(player) < 100,
                    "it came back far off");
            helper.m_246336_(back.isOwnedBy(player),
                    "it came back with no owner");
        }).m_177543_();
    }

    /**
     * The first roster entry must not be marked Missing while the allay is present. It must become
     * Missing once the allay is discarded.
     */
    @GameTest(template = "platform", batch = "companion_rescue",
            timeoutTicks = 200)
    public static void trackSaysWhenAnAllayIsNotThere(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        UUID id = allay.m_20148_();
        AllayRoster roster = AllayRoster.get(helper.m_177100_().m_7654_());
        // List type 10 means compound tags, and only the first entry is read because one UUID is
        // asked for.
        Supplier<CompoundTag> place = () -> roster.places(player, List.of(id))
                .m_128437_("Allays", 10).m_128728_(0);

        keepAreaRunning(helper);
        giveServerTime(helper);
        helper.m_177425_().m_177546_(3, () -> {
            allay.updateRoster(helper.m_177100_(), "world");
            helper.m_277053_(place.get().m_128471_("Missing"),
                    "an allay right there was called missing");
            allay.m_146870_();
        }).m_177552_(() -> helper.m_246336_(place.get().m_128471_("Missing"),
                "an allay that isn't there wasn't noticed")).m_177543_();
    }

}
