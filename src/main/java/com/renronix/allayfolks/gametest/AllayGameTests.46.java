package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.block.AllayChestBlockEntity;
import com.renronix.allayfolks.block.AllayHomeBlockEntity;
import com.renronix.allayfolks.block.AllayLanternBlockEntity;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.CollectorJob;
import com.renronix.allayfolks.entity.job.CollectorSettings;
import com.renronix.allayfolks.entity.job.MinerJob;
import com.renronix.allayfolks.entity.job.StorageIndex;
import com.renronix.allayfolks.entity.variant.SpiritAllay;
import com.renronix.allayfolks.event.AllayInteractKey;
import com.renronix.allayfolks.menu.AllayMenu;
import com.renronix.allayfolks.registry.ModEntityTypes;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    /** The door's spot in a `platform` structure. */
    private static final BlockPos DOOR = new BlockPos(3, 2, 3);

    @GameTest(template = "platform")
    public static void workTimeFollowsTheTool(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        // A tool is set before asking for the job, because the test takes a missing MinerJob here
        // to mean the tool gave no miner.
        allay.setWorkTool(new ItemStack(Items.f_42385_));
        MinerJob job = allay.getJob(MinerJob.class);
        if (job == null) {
            helper.m_177284_("no miner from a pickaxe");
            return;
        }
        // The stone goes in the door's spot, and is only timed here, never mined.
        BlockPos stone = helper.m_177449_(new BlockPos(3, 2, 3));
        helper.m_177100_().m_46597_(stone, Blocks.f_50069_.m_49966_());

        // Each measurement first empties the main hand, so the previous tool can't carry over into
        // the next reading; the same job and stone are reused for all six.
        Function<ItemStack, Integer> with = tool -> {
            allay.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            allay.setWorkTool(tool);
            return job.workTicksForTests(helper.m_177100_(), stone);
        };
        int iron = with.apply(new ItemStack(Items.f_42385_));
        int diamond = with.apply(new ItemStack(Items.f_42390_));
        int wood = with.apply(new ItemStack(Items.f_42422_));
        int gold = with.apply(new ItemStack(Items.f_42432_));
        ItemStack fast = new ItemStack(Items.f_42385_);
        // The same iron tool at efficiency level 5, which has to beat even diamond.
        fast.m_41663_(Enchantments.f_44984_, 5);
        int efficient = with.apply(fast);
        // The empty stack is the bare-hand case, which must be slower than wood.
        int hand = with.apply(ItemStack.f_41583_);

        String all = "iron " + iron + ", diamond " + diamond + ", wood " + wood + ", gold " + gold
                + ", efficiency V " + efficient + ", hand " + hand;
        // Pass needs iron at exactly 23 ticks, then strictly diamond < iron < wood, efficiency V
        // below diamond, a bare hand above wood, and gold equal to wood.
        if (iron != 23 || diamond >= iron || iron >= wood || efficient >= diamond || hand <= wood || gold != wood) {
            helper.m_177284_("work ticks on stone: " + all);
            return;
        }
        helper.m_177412_();
    }

    /** Echo shards copy a blaze allay, but never a spirit, wild or owned. */
    @GameTest(template = "platform", batch = "duplicate_spirit", timeoutTicks = 100)
    public static void spiritAllayCantBeCopied(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        BlockPos jukebox = new BlockPos(4, 2, 4);
        helper.m_177245_(jukebox, Blocks.f_50131_);

        // A wild spirit, one owned by this player, and a blaze allay beside them.
        AbstractModAllay wild = (AbstractModAllay) helper.m_177176_((EntityType) ModEntityTypes.ALLAY_SPIRIT.get(),
                new BlockPos(1, 3, 1));
        AbstractModAllay owned = (AbstractModAllay) helper.m_177176_((EntityType) ModEntityTypes.ALLAY_SPIRIT.get(),
                new BlockPos(7, 3, 7));
        AbstractModAllay blaze = (AbstractModAllay) helper.m_177176_((EntityType) ModEntityTypes.ALLAY_BLAZE.get(),
                new BlockPos(1, 3, 7));
        // Only the Owner tag differs between the two spirits, so the owned case tests ownership
        // alone.
        edit(owned, tag -> tag.m_128362_("Owner", player.m_20148_()));
        for (AbstractModAllay allay : List.of(wild, owned, blaze)) {
            // All three must be dancing, so that a spirit left uncopied is down to the spirit rule
            // and not to a still allay.
            allay.m_240101_(helper.m_177449_(jukebox), true);
            helper.m_246336_(allay.m_239559_(), allay.m_6095_().m_20675_() + " isn't dancing");
        }

        // Four shards, so any one spent shows up in the count below.
        hold(player, new ItemStack(Items.f_151049_, 4));
        click(player, wild, false);
        click(player, wild, false);
        // The owned spirit is clicked twice with the interact key held, and the key is released
        // again so the later blaze click is a plain one.
        AllayInteractKey.setHeld(player, true);
        player.m_36157_(owned, InteractionHand.MAIN_HAND);
        player.m_36157_(owned, InteractionHand.MAIN_HAND);
        AllayInteractKey.setHeld(player, false);

        // No shard may be spent on either spirit.
        helper.m_246336_(player.m_21205_().m_41613_() == 4,
                "a shard was used on a spirit: " + player.m_21205_().m_41613_() + " left");
        // The blaze allay is clicked only after the spirit count is checked, so its shard is not
        // counted against the spirits.
        click(player, blaze, false);

        // Two ticks later: still exactly two spirits (wild and owned) within 16 blocks of the
        // structure, and two non-spirit allays within 2 blocks of the first blaze.
        helper.m_177306_(2L, () -> {
            AABB area = new AABB(helper.m_177449_(BlockPos.f_121853_)).m_82400_(16.0);
            List<SpiritAllay> spirits = helper.m_177100_().m_45976_(SpiritAllay.class, area);
            helper.m_246336_(spirits.size() == 2,
                    "after the shards there are " + spirits.size() + " spirits");
            // The blaze allay is copied as usual.
            List<Allay> blazes = helper.m_177100_().m_6443_(Allay.class, blaze.m_20191_().m_82400_(2.0),
                    entity -> !(entity instanceof SpiritAllay));
            helper.m_246336_(blazes.size() == 2,
                    "the blaze beside them didn't copy: " + blazes.size());
            helper.m_177412_();
        });
    }

    // --- The collector, sorting chests ---------------------------------------------------------------------

    /** It empties its work chest into the chests that already hold each kind. */
    @GameTest(template = "platform", batch = "collector_sort", timeoutTicks = 2400)
    public static void collectorSortsItsChest(GameTestHelper helper) {
        setDay(helper);
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.chooseJob("collector", player);

        // Its work chest: cobblestone and dirt to sort, and a torch with nowhere to go.
        BlockPos work = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        // Expected ends: the cobblestone store 1 + 10 + 1 from the ground = 12, the dirt barrel 1
        // + 5 = 6; no store holds torches, so the torch stays.
        fill(helper, work, new ItemStack(Items.f_42594_, 10), new ItemStack(Items.f_42329_, 5),
                new ItemStack(Items.f_42616_));

        // The stores, each already holding the kind that belongs there.
        BlockPos stone = helper.m_177449_(new BlockPos(4, 1, 9));
        helper.m_177245_(new BlockPos(4, 1, 9), Blocks.f_50087_);
        fill(helper, stone, new ItemStack(Items.f_42594_));
        BlockPos dirt = helper.m_177449_(new BlockPos(13, 1, 6));
        helper.m_177245_(new BlockPos(13, 1, 6), Blocks.f_50618_);
        fill(helper, dirt, new ItemStack(Items.f_42329_));
        // An empty chest, which should stay empty.
        BlockPos empty = helper.m_177449_(new BlockPos(10, 1, 13));
        helper.m_177245_(new BlockPos(10, 1, 13), Blocks.f_50087_);

        // A cobblestone lying on the ground too, to be picked up and sorted as well.
        helper.m_177189_(Items.f_42594_, 12.5f, 1.2f, 11.5f);

        helper.m_177361_(() -> {
            helper.m_246336_(countIn(helper, stone, Items.f_42594_) == 12,
                    "cobblestone in its chest: " + countIn(helper, stone, Items.f_42594_));
            helper.m_246336_(countIn(helper, dirt, Items.f_42329_) == 6,
                    "dirt in its barrel: " + countIn(helper, dirt, Items.f_42329_));
            // The torch stays behind.
            helper.m_246336_(chestHas(helper, work, Items.f_42616_) && !chestHas(helper, work, Items.f_42594_)
                    && !chestHas(helper, work, Items.f_42329_), "its work chest isn't sorted");
            // Stores are chosen by what they already hold, so a chest holding nothing must get
            // nothing.
            helper.m_246336_(((Container) helper.m_177100_().m_7702_(empty)).m_7983_(),
                    "it filled the empty chest");
            // Done: no cobblestone left in its backpack and no sorting trip under way.
            helper.m_277053_(inventoryHas(allay, Items.f_42594_)
                            || allay.getJob(CollectorJob.class).isSorting(),
                    "still carrying");
        });
    }

    /** What it picks up goes to its work chest, rather than along on a sorting trip. */
    @GameTest(template = "platform", batch = "collector_sort_keeps", timeoutTicks = 3000)
    public static void collectorPutsAwayWhatItFindsBeforeSorting(GameTestHelper helper) {
        setDay(helper);
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.chooseJob("collector", player);
        BlockPos work = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));

        // Four kinds, 8 of each in the work chest and 1 in each barrel, so every barrel should end
        // at 8 + 1 = 9.
        Item[] kinds = {Items.f_42461_, Items.f_42576_, Items.f_42715_, Items.f_42695_};
        BlockPos[] spots = {new BlockPos(4, 1, 9), new BlockPos(13, 1, 6), new BlockPos(10, 1, 13), new BlockPos(14, 1, 10)};
        BlockPos[] chests = new BlockPos[kinds.length];
        fill(helper, work, new ItemStack(kinds[0], 8), new ItemStack(kinds[1], 8),
                new ItemStack(kinds[2], 8), new ItemStack(kinds[3], 8));
        for (int i = 0; i < kinds.length; i++) {
            helper.m_177245_(spots[i], Blocks.f_50618_);
            chests[i] = helper.m_177449_(spots[i]);
            fill(helper, chests[i], new ItemStack(kinds[i]));
        }
        // Two rabbit hides on the ground for it to pick up.
        helper.m_177189_(Items.f_42649_, 12.5f, 1.2f, 11.5f);
        helper.m_177189_(Items.f_42649_, 5.5f, 1.2f, 12.5f);

        // Set if it is ever seen sorting with a rabbit hide in its backpack.
        boolean[] keptIt = {false};

        // Checked on every tick; the flag only ever turns on, so one tick of sorting with a hide
        // aboard fails the test at the end.
        helper.m_177423_(() -> {
            if (allay.getJob(CollectorJob.class).isSorting() && inventoryHas(allay, Items.f_42649_))
                keptIt[0] = true;
        });

        helper.m_177361_(() -> {
            helper.m_277053_(keptIt[0],
                    "it went sorting with the rabbit hide it found still in its backpack");
            // Both hides picked up and put away: 2 in the work chest.
            helper.m_246336_(countIn(helper, work, Items.f_42649_) == 2,
                    "rabbit hide in its work chest: " + countIn(helper, work, Items.f_42649_));
            for (int i = 0; i < kinds.length; i++)
                helper.m_246336_(countIn(helper, chests[i], kinds[i]) == 9,
                        kinds[i] + " in its barrel: " + countIn(helper, chests[i], kinds[i]));
            helper.m_277053_(inventoryHas(allay, Items.f_42649_), "still carrying the rabbit hide");
        });
    }

    /** With its sort switch off it leaves the work chest alone, and sorts once switched on. */
    @GameTest(template = "platform", batch = "collector_sort_switch", timeoutTicks = 1600)
    public static void collectorSortsOnlyWhenSwitchedOn(GameTestHelper helper) {
        setDay(helper);
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.chooseJob("collector", player);
        CollectorSettings settings = allay.getJob(CollectorJob.class).settings();
        // Switched off before the work chest is set, so it never gets a chance to sort while on.
        settings.setOn(CollectorSettings.SORT, false);
        BlockPos work = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        fill(helper, work, new ItemStack(Items.f_42594_, 10));
        // The cobblestone store starts with 1, so after sorting it holds 1 + 10 = 11.
        BlockPos stone = helper.m_177449_(new BlockPos(4, 1, 9));
        helper.m_177245_(new BlockPos(4, 1, 9), Blocks.f_50087_);
        fill(helper, stone, new ItemStack(Items.f_42594_));

        // Left switched off for a while, then switched on.
        helper.m_177425_().m_177544_(400)
                .m_177562_(() -> helper.m_246336_(countIn(helper, work, Items.f_42594_) == 10,
                        "sorted while switched off"))
                .m_177562_(() -> allay.getJob(CollectorJob.class).settings().setOn(CollectorSettings.SORT, true))
                .m_177552_(() -> helper.m_246336_(countIn(helper, stone, Items.f_42594_) == 11,
                        "not sorted once switched on"))
                .m_177543_();
    }

    /** It doesn't sort into another allay's work chest. */
    @GameTest(template = "platform", batch = "collector_sort_others", timeoutTicks = 800)
    public static void collectorLeavesOtherWorkChestsAlone(GameTestHelper helper) {
        setDay(helper);
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.chooseJob("collector", player);
        BlockPos work = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        fill(helper, work, new ItemStack(Items.f_151047_, 10));

        // Another collector of the same owner, told to stay, not sorting, whose work chest holds the same kind.
        AbstractModAllay other = allay(helper);
        edit(other, tag -> {
            tag.m_128362_("Owner", player.m_20148_());
            tag.m_128379_("OrderedToStay", true);
        });
        other.chooseJob("collector", player);
        other.getJob(CollectorJob.class).settings().setOn(CollectorSettings.SORT, false);
        BlockPos theirs = placeWorkChest(helper, other, new BlockPos(4, 1, 9));
        // Their chest holds the same kind, so it would be picked as a store if other work chests
        // were not left out.
        fill(helper, theirs, new ItemStack(Items.f_151047_));

        // After 500 ticks both counts must be unchanged: 10 at home and 1 in theirs. The message
        // prints both work chest positions, to show whether the chest went to the right allay.
        helper.m_177425_().m_177544_(500)
                .m_177562_(() -> helper.m_246336_(
                        countIn(helper, work, Items.f_151047_) == 10
                        && countIn(helper, theirs, Items.f_151047_) == 1,
                        "it sorted into another allay's work chest: work " + countIn(helper, work, Items.f_151047_)
                        + ", theirs " + countIn(helper, theirs, Items.f_151047_)
                        + ", their work chest " + other.getWorkChest() + " vs " + theirs
                        + ", mine " + allay.getWorkChest()))
                .m_177543_();
    }

    /** A chest upstairs is sorted into as well. */
    @GameTest(template = "platform", batch = "collector_sort_up", timeoutTicks = 1600)
    public static void collectorSortsIntoAStoreroomUpstairs(GameTestHelper helper) {
        setDay(helper);
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.chooseJob("collector", player);
        BlockPos work = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        fill(helper, work, new ItemStack(Items.f_151054_, 10));

        // Six blocks above the floor-level chests; 1 + 10 = 11 once all is sorted up there.
        helper.m_177245_(new BlockPos(8, 7, 10), Blocks.f_50087_);
        BlockPos up = helper.m_177449_(new BlockPos(8, 7, 10));
        fill(helper, up, new ItemStack(Items.f_151054_));

        helper.m_177361_(() -> {
            helper.m_246336_(countIn(helper, up, Items.f_151054_) == 11,
                    "dripstone upstairs: " + countIn(helper, up, Items.f_151054_)
                    + ", in its work chest " + countIn(helper, work, Items.f_151054_)
                    + ", sorting " + allay.getJob(CollectorJob.class).isSorting()
                    + ", carrying " + allay.getJob(CollectorJob.class).getLoadShown()
                    + ", at " + helper.m_247203_(allay.m_20182_())
                    + ", backpack has it " + inventoryHas(allay, Items.f_151054_));
        });
    }

    // --- It remembers what's in the chests, and reads again only the chests that changed -------------------

    @GameTest(template = "platform", batch = "collector_sort_index")
    public static void collectorRemembersWhatsInTheChests(GameTestHelper helper) {
        // No area kept running here: findSort is called directly, so the allay need not move.
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.chooseJob("collector", player);
        BlockPos work = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        fill(helper, work, new ItemStack(Items.f_151048_, 10));

        // Three chests; only the middle one already holds tuff.
        BlockPos[] chests = new BlockPos[3];
        for (int i = 0; i < chests.length; i++) {
            helper.m_177245_(new BlockPos(3 + 4 * i, 1, 10), Blocks.f_50087_);
            chests[i] = helper.m_177449_(new BlockPos(3 + 4 * i, 1, 10));
        }
        fill(helper, chests[1], new ItemStack(Items.f_151048_));

        CollectorJob job = allay.getJob(CollectorJob.class);
        Container workChest = (Container) helper.m_177100_().m_7702_(work);
        // Only the middle chest holds tuff, so the first sort must point there.
        CollectorJob.Sort first = job.findSort(helper.m_177100_(), work, workChest);
        helper.m_246336_(first != null && first.to().equals(chests[1]),
                "tuff's place: " + first);

        // Asked again with nothing changed, it reads no chest.
        int reads = job.storageIndex().reads();
        job.findSort(helper.m_177100_(), work, workChest);
        helper.m_246336_(job.storageIndex().reads() == reads,
                "read the chests again with nothing changed: " + (job.storageIndex().reads() - reads));

        // And when one chest changes, it reads that one again, and finds it.
        fill(helper, chests[0], new ItemStack(Items.f_151048_, 5));
        // Marks only chests[0] as changed, so the next lookup must read exactly one chest (reads +
        // 1).
        StorageIndex.changed(helper.m_177100_(), chests[0]);
        CollectorJob.Sort second = job.findSort(helper.m_177100_(), work, workChest);
        helper.m_246336_(job.storageIndex().reads() == reads + 1,
                "chests read after one changed: " + (job.storageIndex().reads() - reads));
        // Once chests[0] also holds tuff, the sort is expected to go there instead of chests[1].
        helper.m_246336_(second != null && second.to().equals(chests[0]),
                "the changed chest wasn't seen: " + second);
        helper.m_177412_();
    }

    /**
     * -1 when no container stands there, so a missing chest fails the count checks instead of
     * reading as empty.
     */
    private static int countIn(GameTestHelper helper, BlockPos pos, Item item) {
        return helper.m_177100_().m_7702_(pos) instanceof Container container ? container.m_18947_(item) : -1;
    }

    private static ServerPlayer screenPlayer(GameTestHelper helper) {
        return player(helper);
    }

    /**
     * The screen counts as open when the player's current menu is an AllayMenu.
     */
    private static boolean screenOpen(ServerPlayer player) {
        return player.f_36096_ instanceof AllayMenu;
    }

    @GameTest(template = "platform", timeoutTicks = 100)
    public static void homeRightClickOpensItsScreen(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = screenPlayer(helper);
        AbstractModAllay allay = pet(helper, player, true);
        // DOOR is relative for clicks, while the block entity is looked up at its absolute
        // position.
        BlockPos at = helper.m_177449_(DOOR);
        AllayHomeBlockEntity door = (AllayHomeBlockEntity) helper.m_177100_().m_7702_(at);
        UUID id = allay.m_20148_();
        // It must be inside first, so that the click below is what brings it out.
        helper.m_246336_(door.tryAddOccupant(allay), "it didn't move in");
        hold(player, ItemStack.f_41583_);
        helper.m_246440_(DOOR, player);
        // Out means the UUID resolves to a live allay again and the door holds nobody.
        helper.m_246336_(helper.m_177100_().m_8791_(id) instanceof AbstractModAllay,
                "it didn't come out");
        helper.m_246336_(door.getOccupantCount() == 0, "it's still inside too");
        // Its screen opens as well.
        helper.m_246336_(screenOpen(player), "its screen didn't open");
        // Once the screen is closed, it stays out by day.
        player.m_6915_();
        // 30 ticks after the screen closes it must still be out, since it is day.
        helper.m_177306_(30L, () -> {
            helper.m_246336_(door.getOccupantCount() == 0 && helper.m_177100_().m_8791_(id) instanceof AbstractModAllay,
                    "it's gone back in by day");
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void lanternRightClickOpensItsScreen(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = screenPlayer(helper);
        AbstractModAllay allay = pet(helper, player, false);
        AllayLanternBlockEntity lantern = placeLantern(helper, AttachFace.FLOOR);
        UUID id = allay.m_20148_();
        helper.m_246336_(lantern.tryAddOccupant(allay), "it didn't move in");
        hold(player, ItemStack.f_41583_);

        // A punch doesn't open its screen.
        punch(helper, DOOR, player);
        helper.m_277053_(screenOpen(player), "a punch opened its screen");

        // A right-click is what brings it out, and what opens its screen.
        helper.m_246440_(DOOR, player);
        helper.m_246336_(helper.m_177100_().m_8791_(id) instanceof AbstractModAllay,
                "a right-click didn't bring it out");
        helper.m_246336_(screenOpen(player), "its screen didn't open");
        // It stays out while its screen is open.
        helper.m_177306_(60L, () -> {
            helper.m_246336_(lantern.getOccupantCount() == 0, "back inside while its screen's open");
            helper.m_177412_();
        });
    }

    /**
     * A plain click, or a crouching click with something in hand, opens the chest itself and leaves the allay inside;
     * only a crouching click with empty hands brings it out and opens its screen.
     */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void allayChestCrouchClickOpensItsScreen(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = screenPlayer(helper);
        AbstractModAllay allay = pet(helper, player, false);
        AllayChestBlockEntity chest = placeAllayChest(helper);
        UUID id = allay.m_20148_();
        helper.m_246336_(chest.tryAddOccupant(allay), "it didn't move in");
        hold(player, ItemStack.f_41583_);

        // A plain click opens the chest, not its screen.
        helper.m_246440_(DOOR, player);
        // Another menu than the player's own is open, and it isn't the allay's, so the chest
        // itself opened.
        helper.m_246336_(player.f_36096_ != player.f_36095_ && !screenOpen(player),
                "a plain click didn't open the chest");

        // Closed before the next click; the allay must still be the one occupant.
        player.m_6915_();
        helper.m_246336_(chest.getOccupantCount() == 1, "a plain click brought it out");

        // Crouching with a torch opens the chest too.
        player.m_20260_(true);
        hold(player, new ItemStack(Items.f_42000_));
        helper.m_246440_(DOOR, player);
        helper.m_246336_(player.f_36096_ != player.f_36095_ && !screenOpen(player),
                "crouching with a torch didn't open the chest");
        player.m_6915_();
        helper.m_246336_(chest.getOccupantCount() == 1, "crouching with a torch brought it out");

        // Crouching with empty hands brings it out and opens its screen.
        hold(player, ItemStack.f_41583_);
        helper.m_246440_(DOOR, player);
        player.m_20260_(false);
        helper.m_246336_(screenOpen(player), "crouching, empty hands, its screen didn't open");
        helper.m_246336_(helper.m_177100_().m_8791_(id) instanceof AbstractModAllay
                && chest.getOccupantCount() == 0, "it didn't come out");
        helper.m_177412_();
    }

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void homeRightClickOnSomeoneElsesAllayKnocks(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer owner = player(helper);
        // The test treats this as a different player from the owner.
        ServerPlayer stranger = screenPlayer(helper);
        AbstractModAllay allay = pet(helper, owner, true);
        BlockPos at = helper.m_177449_(DOOR);
        AllayHomeBlockEntity door = (AllayHomeBlockEntity) helper.m_177100_().m_7702_(at);
        UUID id = allay.m_20148_();
        // Nobody inside: no screen opens.
        hold(stranger, ItemStack.f_41583_);
        // Before it moves in, a stranger's click finds nobody and must open nothing.
        helper.m_246440_(DOOR, stranger);
        helper.m_277053_(screenOpen(stranger), "nobody in, but a screen opened");
        // Once it has moved in, a stranger's click only knocks.
        helper.m_246336_(door.tryAddOccupant(allay), "it didn't move in");
        helper.m_177306_(40L, () -> {
            // The stranger clicks 40 ticks after it moved in; it must still be inside straight
            // after, and out some time later.
            helper.m_246440_(DOOR, stranger);
            // No screen for the stranger, and the allay doesn't come out at once, but answers the knock later.
            helper.m_277053_(screenOpen(stranger), "a stranger got its screen");
            helper.m_246336_(door.getOccupantCount() == 1, "it came straight out for a stranger");
            helper.m_177361_(() -> helper.m_246336_(helper.m_177100_().m_8791_(id) instanceof AbstractModAllay
                    && door.getOccupantCount() == 0, "the stranger's knock wasn't answered"));
        });
    }

}
