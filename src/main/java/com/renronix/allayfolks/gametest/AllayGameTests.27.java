package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.colony.RosterPayloads;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.AllayJob;
import com.renronix.allayfolks.entity.job.LumberjackJob;
import com.renronix.allayfolks.entity.job.Ores;
import com.renronix.allayfolks.entity.variant.UndeadAllay;
import com.renronix.allayfolks.event.AllayTraderSpawner;
import com.renronix.allayfolks.menu.AllayMenu;
import com.renronix.allayfolks.registry.ModEntityTypes;
import com.renronix.allayfolks.registry.ModItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {
    private static final BlockPos ALLAY = new BlockPos(8, 2, 6);

    /** The roster of an allay opens only for its owner, and only near it or while it follows them. */
    @GameTest(template = "platform", timeoutTicks = 400)
    public static void rosterOpensOnlyNearOwnAllays(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);

        // canOpen gives back the allay itself when its roster may be opened, and null when it may
        // not.
        helper.m_246336_(RosterPayloads.canOpen(player, allay.m_20148_()) == allay,
            "it can't be opened close by");

        ServerPlayer stranger = player(helper);
        helper.m_246336_(RosterPayloads.canOpen(stranger, allay.m_20148_()) == null,
            "a stranger can open it");

        // 40 blocks away is too far for an allay that lives at home.
        allay.m_6021_(allay.m_20185_() + 40.0, allay.m_20186_(), allay.m_20189_());
        helper.m_246336_(RosterPayloads.canOpen(player, allay.m_20148_()) == null,
            "it can be opened 40 blocks away");

        // An allay following its owner can still be managed 40 blocks off.
        AbstractModAllay follower = pet(helper, player, false);
        // Force-load the chunk 40 blocks off so the follower keeps ticking there.
        ChunkPos away = new ChunkPos(follower.m_20183_().m_7918_(-40, 0, 0));
        // The chunk 40 blocks off is forced loaded before the follower is moved there. Otherwise
        // it would stop ticking and could not be found for the check.
        helper.m_177100_().m_8602_(away.f_45578_, away.f_45579_, true);
        giveServerTime(helper);
        BlockPos there = follower.m_20183_().m_7918_(-40, 0, 0);
        // The order matters: wait until the far spot is loaded, move the follower, check, and only
        // then release the forced chunk.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(
                        helper.m_177100_().m_143340_(there), "the spot 40 blocks off isn't running yet"))
                .m_177562_(() -> follower.m_6021_(
                        follower.m_20185_() - 40.0, follower.m_20186_(), follower.m_20189_()))
                .m_177552_(() -> helper.m_246336_(
                        RosterPayloads.canOpen(player, follower.m_20148_()) == follower,
                        "an allay following them 40 blocks off can't be managed (found: "
                                + helper.m_177100_().m_8791_(follower.m_20148_()) + ", with them: "
                                + follower.isWithPlayer(player) + ")"))
                .m_177562_(() -> helper.m_177100_().m_8602_(away.f_45578_, away.f_45579_, false))
                .m_177543_();
    }

    /** An allay is immune to fire, and lava doesn't hurt it. */
    @GameTest(template = "platform")
    public static void allaysNeverBurn(GameTestHelper helper) {
        AbstractModAllay allay = allay(helper);
        allay.m_20254_(5);
        allay.m_6469_(helper.m_177100_().m_269111_().m_269233_(), 4.0f);

        // Health equal to its maximum means the burning and the hit did no damage at all.
        helper.m_246336_(allay.m_5825_() && allay.m_21223_() == allay.m_21233_(),
                "lava hurt it");
        helper.m_177412_();
    }

    /** An idle allay empties what it gathered into its work chest, then goes back to work. */
    @GameTest(template = "platform", batch = "idle_trip", timeoutTicks = 800)
    public static void idleAllayEmptiesIntoItsChest(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42387_));
        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        allay.getBackpack().m_19173_(new ItemStack(Items.f_42405_, 10));
        // The gathered count matches the 10 in the backpack, and the chest must end up with
        // exactly those 10.
        allay.noteGathered(new ItemStack(Items.f_42405_), 10);

        helper.m_177361_(() -> {
            Container container = HopperBlockEntity.m_59390_(helper.m_177100_(), chest);
            // The container may be null while there is no chest at that spot yet.
            helper.m_246336_(container != null
                            && container.m_18947_(Items.f_42405_) == 10,
                    "the wheat isn't in its chest yet");
            helper.m_246336_(!allay.hasGathered()
                            && AllayGameTests.hasTool(allay, Items.f_42387_),
                    "it didn't go back to work");
        });
    }

    /** A backpack saved bigger than it is now loses nothing: what doesn't fit goes to the chest. */
    @GameTest(template = "platform")
    public static void oldBigBackpackLosesNothing(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);

        SimpleContainer big = new SimpleContainer(27);
        for (int i = 0; i < 12; i++) {
            big.m_6836_(i, new ItemStack(Items.f_41837_, 64));
        }
        ListTag saved = big.m_7927_();
        edit(allay, tag -> tag.m_128365_("Backpack", saved));

        // The backpack now holds 9 slots. The 12 saved stacks of 64 are read back as 9 × 64 = 576,
        // and the other 3 must not be dropped.
        helper.m_246336_(allay.getBackpack().m_18947_(Items.f_41837_) == 576,
                "not 9 full slots");

        SimpleContainer chest = new SimpleContainer(27);
        // Only the 3 stacks that didn't fit come out here: 3 × 64 = 192.
        helper.m_246336_(allay.depositGathered(chest) == 192,
                "the 3 that didn't fit didn't go to the chest");
        helper.m_177412_();
    }

    /** Work wears a tool, work never breaks one. */
    @GameTest(template = "platform")
    public static void toolsWearButNeverBreak(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);

        ItemStack axe = new ItemStack(Items.f_42423_);
        // The axe starts 3 short of breaking. Two wears bring it to one use left, and the other
        // three calls must switch to the spare instead of breaking it.
        axe.m_41721_(axe.m_41776_() - 3);
        allay.setWorkTool(axe);
        allay.chooseJob("lumberjack", player);
        allay.getBackpack().m_19173_(new ItemStack(Items.f_42428_));

        for (int i = 0; i < 5; i++) {
            // The work tool is fetched again on each call, so once the axe is set aside, the
            // remaining wears land on the spare.
            AllayJob.wear(helper.m_177100_(), allay, allay.getWorkTool());
        }

        helper.m_246336_(allay.getWorkTool().m_150930_(Items.f_42428_),
                "its spare isn't in its work slot: " + allay.getWorkTool());

        // Starting empty means a missing axe fails the check below instead of throwing. If there
        // are several axes, the last one found is kept.
        ItemStack kept = ItemStack.f_41583_;
        for (int i = 0; i < allay.getBackpack().m_6643_(); i++) {
            if (allay.getBackpack().m_8020_(i).m_150930_(Items.f_42423_)) {
                kept = allay.getBackpack().m_8020_(i);
            }
        }
        // Max damage minus one is the last use. Work stops the axe there, so it is never
        // destroyed.
        helper.m_246336_(!kept.m_41619_() && kept.m_41773_() == kept.m_41776_() - 1,
                "the worn-out axe isn't kept at its last use: " + kept);
        helper.m_177412_();
    }

    /** An allay names an ore in a word. */
    @GameTest(template = "platform")
    public static void minerNamesTheOreInAWord(GameTestHelper helper) {
        // The same word for both gold ore blocks.
        helper.m_246336_("gold".equals(Ores.shortName(Blocks.f_152467_.m_49966_()).getString())
                        && "gold".equals(Ores.shortName(Blocks.f_49995_.m_49966_()).getString()),
                "not \"gold\": " + Ores.shortName(Blocks.f_152467_.m_49966_()).getString());
        helper.m_177412_();
    }

    /** A Mending tool is mended by its own work. */
    @GameTest(template = "platform")
    public static void mendingToolsAreMendedByTheirWork(GameTestHelper helper) {
        ItemStack pickaxe = new ItemStack(Items.f_42385_);
        pickaxe.m_41721_(10);
        // The copy is taken before Mending is added, so it keeps the same damage of 10 without the
        // enchantment.
        ItemStack plain = pickaxe.m_41777_();
        pickaxe.m_41663_(Enchantments.f_44962_, 1);

        // A Mending tool is mended back, two durability for each worked block...
        int left = AllayJob.mend(helper.m_177100_(), pickaxe, 3);
        helper.m_246336_(pickaxe.m_41773_() == 4 && left == 0,
                "Mending didn't mend 6: damage " + pickaxe.m_41773_() + ", left " + left);
        // ...and no more than it needs.
        left = AllayJob.mend(helper.m_177100_(), pickaxe, 5);
        helper.m_246336_(pickaxe.m_41773_() == 0 && left == 3,
                "it didn't stop when mended: damage " + pickaxe.m_41773_() + ", left " + left);

        // One without Mending is not, and the blocks pass over it.
        helper.m_246336_(AllayJob.mend(helper.m_177100_(), plain, 5) == 5 && plain.m_41773_() == 10,
                "a tool without Mending was mended");
        helper.m_177412_();
    }

    /** A worker takes a worn-out tool from its backpack to the repairer. */
    @GameTest(template = "platform", timeoutTicks = 1200)
    public static void workerTakesWornToolToTheRepairer(GameTestHelper helper) {
        keepAreaRunning(helper);
        setDay(helper);
        ServerPlayer player = player(helper);

        AbstractModAllay worker = pet(helper, player, true);
        worker.setWorkTool(new ItemStack(Items.f_42386_));
        worker.chooseJob("lumberjack", player);
        ItemStack worn = new ItemStack(Items.f_42386_);
        // The worn axe has one use left.
        worn.m_41721_(worn.m_41776_() - 1);
        worker.getBackpack().m_19173_(worn);

        AbstractModAllay smith = pet(helper, player, true);
        smith.chooseJob("repairer", player);
        smith.getBackpack().m_19173_(new ItemStack(Items.f_42416_, 4));

        helper.m_177361_(() -> {
            // The worker's fresh axe sits in its work slot, not its backpack. A count of 0 there
            // means the worn axe left, and the smith must hold exactly that one.
            helper.m_246336_(worker.getBackpack().m_18947_(Items.f_42386_) == 0
                            && smith.getBackpack().m_18947_(Items.f_42386_) == 1,
                    "the worn-out axe wasn't taken to the repairer");
        });
    }

    /** An undead allay doesn't go after an animal its owner hurts. */
    @GameTest(template = "platform")
    public static void undeadAllayLeavesAnimalsAlone(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        UndeadAllay allay = variantPet(helper, ModEntityTypes.ALLAY_UNDEAD.get(), player);
        Cow cow = helper.m_177176_(EntityType.f_20557_, new BlockPos(3, 2, 3));

        helper.m_177306_(10, () -> {
            // The hit is only 0.5 so the cow lives. The check runs right after the hit.
            cow.m_6469_(player.m_269291_().m_269075_(player), 0.5f);
            helper.m_246336_(allay.getFoe() == null, "it went after a cow");
            helper.m_177412_();
        });
    }

// ------------------------------------------------------------------------

    /** A wild allay made a trader where it stands. */
    private static AbstractModAllay trader(GameTestHelper helper, int despawnDelay) {
        AbstractModAllay allay = allay(helper);
        allay.makeTrader(allay.m_20183_(), despawnDelay);
        return allay;
    }

    /** How many trades a wandering trader has. */
    private static int wanderingTraderTrades(GameTestHelper helper) {
        // A fresh wandering trader is made only to count its offers, so the expected number
        // follows whatever that trader offers.
        WanderingTrader vanilla =
                (WanderingTrader) EntityType.f_20494_.m_20615_(helper.m_177100_());
        return vanilla.m_6616_().size();
    }

    /**
     * Its trades are a wandering trader's plus two allay things sold for emeralds.
     * Clicking opens its trades without taming it, and it wears its trader's outfit.
     */
    @GameTest(template = "platform")
    public static void traderTradesLikeWanderingTrader(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        // A delay of 2000 is long enough that it won't leave during the test.
        AbstractModAllay allay = trader(helper, 2000);

        // The allay's offers must be exactly the wandering trader's count plus its own two.
        int trades = wanderingTraderTrades(helper) + 2;
        helper.m_246336_(allay.getTraderOffers().size() == trades,
                "not the wandering trader's " + trades + " trades: " + allay.getTraderOffers().size());

        hold(player, new ItemStack(Items.f_42780_, 4));
        click(player, allay, false);

        helper.m_246336_(player.f_36096_ instanceof MerchantMenu, "no trading screen");
        helper.m_246336_(allay.isTrading(), "it doesn't know it's trading");
        helper.m_246336_(!allay.isTame(), "a click tamed it");
        helper.m_246336_(allay.wearsCostume(), "not in its trader's outfit");

        // Its own two, last in the list: the allay things, paid for in emeralds.
        List<MerchantOffer> offers = allay.getTraderOffers();
        // The allay's own two offers are expected at the end of the list, after the wandering
        // trader's ones.
        long allayThings = offers.subList(offers.size() - 2, offers.size()).stream()
                .filter(offer -> offer.m_45352_().m_150930_(Items.f_42616_)).count();
        helper.m_246336_(allayThings == 2, "its allay things aren't sold for emeralds");
        helper.m_177412_();
    }

    /**
     * A trader can't be caught in a jar and doesn't take what it is shown;
     * key-clicking opens its trades.
     */
    @GameTest(template = "platform")
    public static void traderCantBeJarredOrGivenThings(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = trader(helper, 2000);

        hold(player, new ItemStack(ModItems.ALLAY_JAR.get()));
        click(player, allay, false);
        // A caught allay would be removed or dead, so both are checked.
        helper.m_246336_(allay.m_6084_() && !allay.m_213877_(), "it was caught in a jar");

        player.m_6915_();
        hold(player, new ItemStack(Items.f_42415_));
        click(player, allay, true);
        // Its hand stays empty and the diamond stays with the player.
        helper.m_246336_(held(allay).m_41619_() && player.m_21205_().m_150930_(Items.f_42415_),
                "it took a diamond");
        helper.m_246336_(player.f_36096_ instanceof MerchantMenu,
                "key + click didn't open its trades");
        helper.m_177412_();
    }

    /** It goes home when its time is up — but not in the middle of a trade. */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void traderLeavesWhenTimeIsUp(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        // A delay of 10 runs out well before the check 30 ticks later.
        AbstractModAllay leaving = trader(helper, 10);

        AbstractModAllay busy = (AbstractModAllay) helper.m_177176_(
                ModEntityTypes.ALLAY_SLIME.get(), new BlockPos(4, 2, 6));
        busy.skipSpawnAnimation();
        busy.makeTrader(busy.m_20183_(), 10);
        // The player is moved 2 blocks from the busy trader so the click reaches it and starts the
        // trade.
        player.m_6021_(busy.m_20185_(), busy.m_20186_(), busy.m_20189_() + 2);
        click(player, busy, false);

        helper.m_177306_(30, () -> {
            helper.m_246336_(leaving.m_213877_(), "still here after its time");
            // A trade in progress isn't interrupted.
            helper.m_246336_(!busy.m_213877_(), "left in the middle of a trade");

            player.m_6915_();
            // Once the trade has ended, the busy trader, whose time is already up, must be gone
            // within 20 ticks.
            helper.m_177306_(20, () -> {
                helper.m_246336_(busy.m_213877_(), "didn't leave once the trade was over");
                helper.m_177412_();
            });
        });
    }

    /** A saved trader keeps its trades, their uses and its time left. */
    @GameTest(template = "platform")
    public static void traderIsSaved(GameTestHelper helper) {
        AbstractModAllay allay = trader(helper, 1234);
        String first = allay.getTraderOffers().get(0).m_45368_().m_41720_().toString();
        // One use is recorded before saving, so the loaded copy must show exactly 1.
        allay.getTraderOffers().get(0).m_45374_();

        // The copy is always made as the basic type. Only the saved tag can make it a trader.
        AbstractModAllay copy = (AbstractModAllay) ModEntityTypes.ALLAY_BASIC.get().m_20615_(helper.m_177100_());
        copy.m_20258_(allay.m_20240_(new CompoundTag()));

        helper.m_246336_(copy.isTrader(), "not a trader after loading");
        helper.m_246336_(copy.getTraderOffers().size() == allay.getTraderOffers().size(),
                "trades not saved");
        helper.m_246336_(copy.getTraderOffers().get(0).m_45368_().m_41720_().toString().equals(first),
                "different trades after loading");
        helper.m_246336_(copy.getTraderOffers().get(0).m_45371_() == 1, "uses not saved");
        helper.m_246336_(copy.getTraderDespawnDelay() == 1234, "its time left isn't saved");

        // And a plain allay is no trader and saves no Trader tag.
        AbstractModAllay plain = allay(helper);
        // A plain allay must not write a Trader key at all, not even an empty one.
        helper.m_246336_(!plain.isTrader() && !plain.m_20240_(new CompoundTag()).m_128441_("Trader"),
                "a plain allay is a trader");
        helper.m_177412_();
    }

    /** The trader spawner sends a wild trader that stays for two days. */
    @GameTest(template = "platform")
    public static void traderSpawnerSendsOne(GameTestHelper helper) {
        BlockPos near = helper.m_177449_(ALLAY);

        // A try may send none; keep asking.
        AbstractModAllay allay = null;
        // At most 40 tries, so a spot where no trader can ever be sent ends the loop with null.
        for (int i = 0; i < 40 && allay == null; i++) {
            allay = AllayTraderSpawner.sendTo(helper.m_177100_(), near,
                    helper.m_177100_().m_213780_());
        }

        helper.m_246336_(allay != null, "nowhere to send a trader");
        helper.m_246336_(allay.isTrader() && !allay.isTame(), "not a wild trader");
        // 24000 ticks is one Minecraft day, so this is two days.
        helper.m_246336_(allay.getTraderDespawnDelay() == 24000 * 2, "not there for 2 days");
        allay.m_146870_();
        helper.m_177412_();
    }

    // ---- Jobs --------------------------------------------------------------------

    /**
     * Picking a job with no tool makes it wait for one; a tool put in its
     * backpack is taken up, and the work begins.
     */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void pickedJobTakesToolFromBackpack(GameTestHelper helper) {
        keepAreaRunning(helper);
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);

        // Ask it to be a lumberjack, empty-handed. (The button is 100 plus the
        // job's place in its own list.)
        AllayMenu menu = new AllayMenu(0, player.m_150109_(), allay);
        // The button id is 100 plus the job's index in this allay's own job list. jobButton below
        // uses the same rule.
        int lumberjack = allay.jobs().indexOf(allay.getJob(LumberjackJob.class));
        helper.m_246336_(menu.m_6366_(player, 100 + lumberjack), "the job button wasn't taken");
        helper.m_246336_("lumberjack".equals(allay.getChosenJob()), "no job picked");
        helper.m_246336_(allay.isWaitingForTool(), "not waiting for its axe");

        // Hand it an axe, then give it a moment to find it.
        allay.getBackpack().m_19173_(new ItemStack(Items.f_42386_));
        helper.m_177361_(() -> {
            // An empty hand or the axe are both accepted, since the axe may be in its work slot or
            // in use.
            helper.m_246336_(held(allay).m_41619_() || held(allay).m_150930_(Items.f_42386_),
                    "it holds something else: " + held(allay));
            helper.m_246336_(!allay.isWaitingForTool() && allay.hasJob(), "still waiting for its tool");
        });
    }

    /**
     * Picking a job puts another job's tool from its hand into the backpack and
     * takes the job's tool from there; with no job, that tool is put away too.
     */
    @GameTest(template = "platform")
    public static void otherJobSwapsToolsWithBackpack(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42387_));
        allay.getBackpack().m_19173_(new ItemStack(Items.f_42386_));

        allay.chooseJob("lumberjack", player);
        helper.m_246336_(held(allay).m_41619_() && allay.hasJob(),
                "it holds something, or can't work: " + held(allay));

        // The hoe stays in the backpack, and the job is kept, after a save and load.
        edit(allay, tag -> {});
        helper.m_246336_(allay.getBackpack().m_18947_(Items.f_42387_) == 1,
                "the hoe didn't go into (or stay in) its backpack");
        helper.m_246336_("lumberjack".equals(allay.getChosenJob()), "its job wasn't saved");

        // A null job clears the job, and the axe must go back to the backpack, not stay in hand.
        allay.chooseJob(null, player);
        helper.m_246336_(held(allay).m_41619_()
                        && allay.getBackpack().m_18947_(Items.f_42386_) == 1,
                "no job: the axe isn't put away");
        helper.m_177412_();
    }

    /**
     * A tool in an allay's hand gives it that tool's job and goes into its work
     * slot, leaving its hand empty.
     */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void toolsAreKeptInTheInventory(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);

        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42386_));
        // 60 ticks lets it notice the axe in hand and take up the job.
        helper.m_177306_(60, () -> {
            // Become a lumberjack, keeping the axe in its work slot, not in its hand.
            helper.m_246336_("lumberjack".equals(allay.getChosenJob()) && allay.hasJob(),
                    "the axe didn't make it a lumberjack");
            helper.m_246336_(held(allay).m_41619_()
                            && allay.getWorkTool().m_150930_(Items.f_42386_),
                    "its axe isn't in its work slot: holds " + held(allay));
            helper.m_177412_();
        });
    }

    /**
     * Taking an allay's tool away doesn't cost it its job: it keeps the job and
     * waits for a tool.
     */
    @GameTest(template = "platform")
    public static void takingToolBackKeepsJob(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);

        // An axe in its backpack goes into its work slot.
        allay.getBackpack().m_19173_(new ItemStack(Items.f_42386_));
        allay.chooseJob("lumberjack", player);
        helper.m_246336_(!allay.isWaitingForTool() && allay.getWorkTool().m_150930_(Items.f_42386_),
                "its axe in its inventory didn't go into its work slot");

        // Take the axe away: it still knows its trade.
        takeAway(allay, Items.f_42386_);

        helper.m_246336_("lumberjack".equals(allay.getChosenJob()) && allay.isWaitingForTool(),
                "it lost its job: " + allay.getChosenJob());
        helper.m_177412_();
    }

    /**
     * A tool worn out at the work is put away, not left in the hand, and the
     * job and work chest survive with it.
     */
    @GameTest(template = "platform")
    public static void brokenToolKeepsJobAndChest(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);

        ItemStack axe = new ItemStack(Items.f_42423_);
        axe.m_41721_(axe.m_41776_() - 1);
        allay.m_21008_(InteractionHand.MAIN_HAND, axe);
        allay.chooseJob("lumberjack", player);

        BlockPos chest = helper.m_177449_(new BlockPos(3, 1, 3));
        helper.m_177245_(new BlockPos(3, 1, 3), Blocks.f_50087_);
        allay.setWorkChest(chest);

        // Wear out the axe at its last use.
        for (int i = 0; i < allay.getBackpack().m_6643_(); i++) {
            if (allay.getBackpack().m_8020_(i).m_150930_(Items.f_42423_)) {
                AllayJob.wear(helper.m_177100_(), allay, allay.getBackpack().m_8020_(i));
            }
        }

        // 25 ticks gives it time to put the worn-out axe away.
        helper.m_177306_(25, () -> {
            helper.m_246336_(allay.getWorkTool().m_41619_()
                            && allay.getBackpack().m_18947_(Items.f_42423_) == 1,
                    "the worn-out axe isn't put away");
            helper.m_246336_("lumberjack".equals(allay.getChosenJob()) && allay.isWaitingForTool(),
                    "it lost its job: " + allay.getChosenJob());
            // The work chest must be the same position set above.
            helper.m_246336_(chest.equals(allay.getWorkChest()), "it lost its work chest");
            helper.m_177412_();
        });
    }

    private static int jobButton(AbstractModAllay allay, String id) {
        for (int i = 0; i < allay.jobs().size(); i++) {
            if (allay.jobs().get(i).id().equals(id)) {
                return 100 + i;
            }
        }
        // An id that is not in this allay's jobs has no button.
        throw new IllegalArgumentException(id);
    }
}
