package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.block.AllayDoorBlock;
import com.renronix.allayfolks.block.AllayHomeBlockEntity;
import com.renronix.allayfolks.colony.AllayRoster;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.BeekeeperJob;
import com.renronix.allayfolks.event.HomePicking;
import com.renronix.allayfolks.menu.AllayMenu;
import com.renronix.allayfolks.registry.ModBlocks;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Templates are named "platform" as given; with prefixing turned off, the class name is not put in
 * front of the template name.
 */
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {
    /**
     * Relative to the test structure; tests convert it through the helper before comparing it with
     * the pet's home.
     */
    private static final BlockPos DOOR = new BlockPos(3, 2, 3);

    /** Choosing a new home goes through the pet's own menu. */
    @GameTest(template = "platform")
    public static void homeIsPickedFromItsScreen(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);

        BlockPos oldDoor = helper.m_177449_(DOOR);
        // This door is claimed for a random id that no allay in the test has, so the pet must
        // refuse it.
        BlockPos taken = new BlockPos(13, 2, 3);
        helper.m_177245_(taken.m_122019_(), Blocks.f_50069_);
        helper.m_177252_(taken, ((AllayDoorBlock) ModBlocks.ALLAY_DOOR.get()).m_49966_()
                .m_61124_(AllayDoorBlock.FACING, Direction.NORTH));
        ((AllayHomeBlockEntity) helper.m_177100_().m_7702_(helper.m_177449_(taken))).claim(UUID.randomUUID());

        // A second door with no resident, which the pet should take.
        BlockPos free = new BlockPos(13, 2, 7);
        helper.m_177245_(free.m_122019_(), Blocks.f_50069_);
        helper.m_177252_(free, ((AllayDoorBlock) ModBlocks.ALLAY_DOOR.get()).m_49966_()
                .m_61124_(AllayDoorBlock.FACING, Direction.NORTH));

        // The menu is built directly with container id 0. Buttons are pressed by id, with no
        // screen open.
        AllayMenu menu = new AllayMenu(0, player.m_150109_(), allay);
        // Button 4 starts door picking for this pet.
        helper.m_246336_(menu.m_6366_(player, 4), "the home button wasn't taken");
        helper.m_246336_(HomePicking.isChoosing(player, allay), "it isn't asking for a door");

        // A door claimed by another allay is refused, so it keeps its old home.
        rightClickBlock(helper, player, taken);
        // Home positions are compared as converted through the helper, not as structure-relative
        // coordinates.
        helper.m_246336_(oldDoor.equals(allay.getHomePos()), "it moved into another allay's home");

        rightClickBlock(helper, player, free);
        helper.m_246336_(helper.m_177449_(free).equals(allay.getHomePos()),
                "the new home wasn't picked, has " + allay.getHomePos());
        // Moving out must clear the resident of the door it left.
        helper.m_246336_(((AllayHomeBlockEntity) helper.m_177100_().m_7702_(oldDoor)).getResident() == null,
                "the old home is still kept for it");
        // One successful pick ends the choosing state.
        helper.m_246336_(!HomePicking.isChoosing(player, allay), "still asking after the pick");
        helper.m_177412_();
    }

    /** Feeding, giving a costume and taking it off come out of the player's own items. */
    @GameTest(template = "platform")
    public static void screenActionsUseTheOwnersItems(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        AllayMenu menu = new AllayMenu(0, player.m_150109_(), allay);

        // With nothing to feed in the player's inventory, the feed button must be refused.
        helper.m_246336_(!menu.m_6366_(player, 11), "it was fed with nothing to feed it");

        // Two are given and one is fed, so exactly 1 left shows the food came out of the player's
        // inventory.
        player.m_150109_().m_36054_(new ItemStack(Items.f_42410_, 2));
        helper.m_246336_(menu.m_6366_(player, 11), "feeding didn't go through");
        helper.m_246336_(player.m_150109_().m_18947_(Items.f_42410_) == 1,
                "the apple didn't come out of the player's inventory");

        player.m_150109_().m_36054_(new ItemStack(Items.f_42047_));
        helper.m_246336_(menu.m_6366_(player, 14), "the costume didn't go on");
        // The costume item must leave the player's inventory when it goes on.
        helper.m_246336_(!has(player, Items.f_42047_), "it didn't take the pumpkin");

        menu.m_6366_(player, 10);
        // Whether the costume is on is checked on a later tick. The same button 14 then takes it
        // off, and the item must be back with the player.
        helper.m_177425_().m_177552_(() -> helper.m_246336_(allay.hasCostumePumpkin(), "it never put the costume on"))
                .m_177562_(() -> helper.m_246336_(menu.m_6366_(player, 14), "the costume didn't come off"))
                .m_177552_(() -> helper.m_246336_(!allay.hasCostumePumpkin() && has(player, Items.f_42047_),
                        "the pumpkin wasn't given back")).m_177543_();
    }

    private static net.minecraft.nbt.CompoundTag rosterEntry(GameTestHelper helper, ServerPlayer owner,
            AbstractModAllay allay) {
        for (net.minecraft.nbt.Tag t : AllayRoster.get(helper.m_177100_().m_7654_()).listFor(owner.m_20148_())) {
            net.minecraft.nbt.CompoundTag tag = (net.minecraft.nbt.CompoundTag) t;
            // Entries are matched by the UUID stored under "Id".
            if (tag.m_128342_("Id").equals(allay.m_20148_())) {
                return tag;
            }
        }
        // Null means the owner's list has no entry for this allay; the roster-removal tests rely
        // on this.
        return null;
    }

    /** A pet appears in its owner's roster, with its kind and status. */
    @GameTest(template = "platform")
    public static void petIsOnTheRoster(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.updateRoster(helper.m_177100_(), "world");

        net.minecraft.nbt.CompoundTag entry = rosterEntry(helper, player, allay);
        helper.m_246336_(entry != null, "it isn't on the roster");
        // If the entry is missing, the assertion above throws before the entry is read here.
        helper.m_246336_(entry.m_128461_("Variant").equals(allay.getVariantId())
                && !entry.m_128461_("Status").isEmpty(), "its entry is missing things");

        allay.report(Component.m_237113_("first"));
        allay.report(Component.m_237113_("second"));
        allay.report(Component.m_237113_("first"));   // said again, not listed twice
        net.minecraft.nbt.ListTag messages =
                rosterEntry(helper, player, allay).m_128437_("Messages", 10);
        // Saying "first" again moves it to the front instead of adding a third entry, so the list
        // must be [first, second].
        helper.m_246336_(messages.size() == 2 && messages.m_128728_(0).m_128461_("Text").contains("first"),
                "messages not kept newest first, once each: " + messages);
        helper.m_177412_();
    }

    /** An allay missing from the level can still be found, from where it was last seen. */
    @GameTest(template = "platform")
    public static void unloadedPetCanStillBeFound(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.updateRoster(helper.m_177100_(), "world");
        // Read before the allay leaves the level, since this is the position its last roster
        // update stored.
        BlockPos seen = allay.m_20183_();

        // It leaves the level but stays on the roster.
        allay.m_146870_();
        net.minecraft.nbt.CompoundTag places = AllayRoster.get(helper.m_177100_().m_7654_())
            .places(player, java.util.List.of(allay.m_20148_()));
        net.minecraft.nbt.ListTag list = places.m_128437_("Allays", 10);
        helper.m_246336_(list.size() == 1, "it can't be found");
        net.minecraft.nbt.CompoundTag place = list.m_128728_(0);
        // For an allay that is gone from the level, only the block X and Z it was last seen at are
        // given, with no PreciseX.
        helper.m_246336_(place.m_128451_("X") == seen.m_123341_() && place.m_128451_("Z") == seen.m_123343_()
                && !place.m_128441_("PreciseX"), "not where it was last seen: " + place);
        helper.m_177412_();
    }

    /** Dying takes the pet off the roster. */
    @GameTest(template = "platform")
    public static void deadPetLeavesTheRoster(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.updateRoster(helper.m_177100_(), "world");
        allay.m_6074_();
        helper.m_246336_(rosterEntry(helper, player, allay) == null, "it's still on the roster");
        helper.m_177412_();
    }

    @GameTest(template = "platform")
    public static void rosterFavouriteMarkedAndKept(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        AbstractModAllay plain = pet(helper, player, true);
        AllayRoster roster = AllayRoster.get(helper.m_177100_().m_7654_());
        allay.updateRoster(helper.m_177100_(), "world");
        plain.updateRoster(helper.m_177100_(), "world");

        // A newly listed pet starts unmarked.
        helper.m_277053_(rosterEntry(helper, player, allay).m_128471_("Favourite"),
                "a new one is a favourite already");

        // Only its owner can mark a pet.
        helper.m_277053_(roster.setFavourite(UUID.randomUUID(), allay.m_20148_(), true),
                "someone else marked it");
        helper.m_277053_(roster.isFavourite(allay.m_20148_()), "someone else's mark stuck");
        helper.m_246336_(roster.setFavourite(player.m_20148_(), allay.m_20148_(), true),
                "its owner can't mark it");
        // An update from the pet keeps the mark.
        allay.updateRoster(helper.m_177100_(), "world");
        // The pet's own roster update must carry the stored mark rather than reset it.
        helper.m_246336_(rosterEntry(helper, player, allay).m_128471_("Favourite"),
                "the mark wasn't sent with the roster, or its update wiped it");
        helper.m_277053_(rosterEntry(helper, player, plain).m_128471_("Favourite"),
                "the other one was marked too");

        // Unmarking works, marking twice keeps it marked, and the mark is saved.
        roster.setFavourite(player.m_20148_(), allay.m_20148_(), false);
        helper.m_277053_(rosterEntry(helper, player, allay).m_128471_("Favourite"),
                "unmarking didn't take");
        roster.setFavourite(player.m_20148_(), allay.m_20148_(), true);
        roster.setFavourite(player.m_20148_(), allay.m_20148_(), true);
        helper.m_246336_(roster.isFavourite(allay.m_20148_()), "marking again didn't take");
        // Round trip: save into an empty tag, then load. Only the marked pet may come back marked.
        AllayRoster loaded = AllayRoster.load(roster.m_7176_(new net.minecraft.nbt.CompoundTag()));
        helper.m_246336_(loaded.isFavourite(allay.m_20148_()) && !loaded.isFavourite(plain.m_20148_()),
                "the marks weren't saved with the world");
        helper.m_177412_();
    }

    /** A favourite that dies or is removed loses its mark. */
    @GameTest(template = "platform")
    public static void rosterFavouriteGoneWithIt(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay dies = pet(helper, player, false);
        AbstractModAllay removed = pet(helper, player, true);
        AllayRoster roster = AllayRoster.get(helper.m_177100_().m_7654_());
        for (AbstractModAllay allay : java.util.List.of(dies, removed)) {
            allay.updateRoster(helper.m_177100_(), "world");
            roster.setFavourite(player.m_20148_(), allay.m_20148_(), true);
        }

        dies.m_6074_();
        // Killing the pet removes both its mark and its roster entry.
        helper.m_277053_(roster.isFavourite(dies.m_20148_()) || roster.has(dies.m_20148_()),
                "a dead favourite stayed on the list");
        // Once it is off the roster, marking it again is refused.
        helper.m_277053_(roster.setFavourite(player.m_20148_(), dies.m_20148_(), true),
                "a dead one could be marked");

        // Forgetting drops the mark; listing the pet again later brings it back unmarked.
        roster.forget(helper.m_177100_().m_7654_(), removed.m_20148_());
        helper.m_277053_(roster.isFavourite(removed.m_20148_()), "a removed favourite kept its mark");
        // Listed again, it comes back unmarked.
        removed.updateRoster(helper.m_177100_(), "world");
        helper.m_246336_(roster.has(removed.m_20148_()) && !roster.isFavourite(removed.m_20148_()),
                "listed again, it came back marked");
        helper.m_177412_();
    }

    /** The one that replaces a favourite is a favourite straight away. */
    @GameTest(template = "platform")
    public static void rosterFavouriteSurvivesRespawn(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay lost = pet(helper, player, true);
        AllayRoster roster = AllayRoster.get(helper.m_177100_().m_7654_());
        lost.updateRoster(helper.m_177100_(), "world");
        roster.setFavourite(player.m_20148_(), lost.m_20148_(), true);

        UUID id = lost.m_20148_();
        lost.m_146870_();
        AbstractModAllay back = pet(helper, player, true);
        // The lost pet's mark is handed to the new one before the new one's first roster update.
        roster.replace(id, back, false);
        back.updateRoster(helper.m_177100_(), "world");
        helper.m_246336_(roster.isFavourite(back.m_20148_())
                && rosterEntry(helper, player, back).m_128471_("Favourite"),
                "the one in its place isn't a favourite");
        roster.endReplaced(id);
        helper.m_177412_();
    }

    /** Work supplies come from its own inventory. */
    @GameTest(template = "platform", timeoutTicks = 1000)
    public static void suppliesComeFromItsInventory(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42590_));
        // Two bottles in its own inventory.
        allay.getBackpack().m_19173_(new ItemStack(Items.f_42590_, 2));

        BlockPos hive = new BlockPos(12, 1, 8);
        helper.m_177252_(hive, Blocks.f_50718_.m_49966_().m_61124_(BeehiveBlock.f_49564_, 5));

        helper.m_177361_(() -> {
            // One bottle is held and two wait in the backpack. After a harvest, 2 - 1 = 1 must be
            // left there and a bottle must still be its work tool, so the refill came from its own
            // inventory.
            helper.m_246336_(inventoryHas(allay, Items.f_42787_), "no honey in its inventory yet");
            // A bottle out of its own inventory.
            helper.m_246336_(allay.getBackpack().m_18947_(Items.f_42590_) == 1
                    && allay.getWorkTool().m_150930_(Items.f_42590_), "it didn't use one of its own bottles");
        });
    }

    /** With its inventory full, it brings its job's load to its owner. */
    @GameTest(template = "platform", timeoutTicks = 1600)
    public static void fullInventoryIsBroughtToTheOwner(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.setWorkTool(new ItemStack(Items.f_42386_));
        allay.chooseJob("lumberjack", player);

        // Every slot but the last is full of cobblestone.
        for (int i = 0; i < allay.getBackpack().m_6643_() - 1; i++) {
            allay.getBackpack().m_6836_(i, new ItemStack(Items.f_42329_, 64));
        }
        // 74 logs in its job's load.
        edit(allay, tag -> {
            CompoundTag job = new CompoundTag();
            ListTag load = new ListTag();
            load.add(new ItemStack(Items.f_41837_, 64).m_41739_(new CompoundTag()));
            load.add(new ItemStack(Items.f_41837_, 10).m_41739_(new CompoundTag()));
            job.m_128365_("Load", load);
            tag.m_128365_("Lumberjack", job);
        });

        helper.m_177361_(() -> {
            helper.m_246336_(player.m_150109_().m_18947_(Items.f_41837_) >= 64,
                    "it didn't bring its logs over: " + player.m_150109_().m_18947_(Items.f_41837_));
            helper.m_246336_(!allay.isInventoryFull() && allay.getJobLoad().m_41619_(),
                    "it's still stuck full");
            // Logs that didn't reach the owner may sit in the free last slot, but together the two
            // must still come to 74.
            helper.m_246336_(player.m_150109_().m_18947_(Items.f_41837_)
                    + allay.getBackpack().m_18947_(Items.f_41837_) == 74, "logs went missing");
            // The cobblestone filling the other slots must stay with the allay; only the job's
            // load is handed over.
            helper.m_246336_(player.m_150109_().m_18947_(Items.f_42329_) == 0,
                    "it handed over things it didn't gather");
        });
    }

    /** A full inventory stops work until there is room for its load. */
    @GameTest(template = "platform", timeoutTicks = 1600)
    public static void fullInventoryStopsWork(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        // The owner is moved 100 blocks off so the load isn't handed over as in the test above.
        // The total of 67 in the backpack only holds if every log stays there.
        player.m_6021_(player.m_20185_() + 100.0, player.m_20186_(), player.m_20189_());
        allay.setWorkTool(new ItemStack(Items.f_42386_));
        allay.chooseJob("lumberjack", player);

        // Every slot but the last is full of cobblestone; the last holds 63 logs.
        for (int i = 0; i < allay.getBackpack().m_6643_() - 1; i++) {
            allay.getBackpack().m_6836_(i, new ItemStack(Items.f_42329_, 64));
        }
        // 63 logs here plus 4 in the load makes 67. One log tops this slot up to 64 and 3 are left
        // over, so it has to report full and keep them in its load until slot 0 is emptied.
        allay.getBackpack().m_6836_(allay.getBackpack().m_6643_() - 1,
                new ItemStack(Items.f_41837_, 63));
        edit(allay, tag -> {
            CompoundTag job = new CompoundTag();
            ListTag load = new ListTag();
            load.add(new ItemStack(Items.f_41837_, 4).m_41739_(new CompoundTag()));
            job.m_128365_("Load", load);
            tag.m_128365_("Lumberjack", job);
        });

        // A one-element array lets the tick callback change the flag. The slot is cleared only the
        // first time the inventory reports full, and the final check needs that to have happened.
        boolean[] emptied = {false};
        helper.m_177423_(() -> {
            if (!emptied[0] && allay.isInventoryFull()) {
                // It still holds the load that didn't fit.
                helper.m_246336_(!allay.getJobLoad().m_41619_(), "it let go of what didn't fit");
                emptied[0] = true;   // make room once it says it's full
                allay.getBackpack().m_6836_(0, ItemStack.f_41583_);
            }
        });
        helper.m_177361_(() -> {
            helper.m_246336_(emptied[0], "it never said its inventory was full");
            helper.m_246336_(!allay.isInventoryFull() && allay.getJobLoad().m_41619_(),
                    "it didn't put its load away once there was room");
            helper.m_246336_(allay.getBackpack().m_18947_(Items.f_41837_) == 67, "logs went missing");
        });
    }

    /** Which blocks the beekeeper counts as hives, and where it sees produce. */
    @GameTest(template = "platform")
    public static void beekeeperKnowsAnyHive(GameTestHelper helper) {
        BlockState hive = Blocks.f_50718_.m_49966_().m_61124_(BeehiveBlock.f_49564_, 5);
        helper.m_177252_(new BlockPos(4, 2, 4), hive);
        BlockPos at = helper.m_177449_(new BlockPos(4, 2, 4));
        // The hive was set with its honey property at 5, and the job must treat that as full.
        helper.m_246336_(BeekeeperJob.isFull(helper.m_177100_(), at), "a full beehive isn't full");
        helper.m_246336_(BeekeeperJob.honeyLevel(hive) == BeehiveBlock.f_49564_, "no honey level");
        // isHive must accept a null block entity for a block that has none.
        helper.m_277053_(BeekeeperJob.isHive(Blocks.f_50069_.m_49966_(), null), "stone is a hive");

        // A chest's produce is seen, but the chest isn't a hive.
        helper.m_177245_(new BlockPos(6, 2, 4), Blocks.f_50087_);
        BlockPos chest = helper.m_177449_(new BlockPos(6, 2, 4));
        // Three items in the chest: the job must see produce there, but must not count the chest
        // as a hive.
        fill(helper, chest, new ItemStack(Items.f_42784_, 3));
        helper.m_246336_(BeekeeperJob.hasProduce(helper.m_177100_(), chest), "takeable slots not seen");
        helper.m_277053_(BeekeeperJob.keepsProduce(helper.m_177100_().m_8055_(chest),
                helper.m_177100_().m_7702_(chest)), "a chest counts as a hive");
        helper.m_177412_();
    }

    /** A full hive is bottled with bottles from its work chest and left empty. */
    @GameTest(template = "platform", timeoutTicks = 2400)
    public static void beekeeperBottlesHoney(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42590_));

        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        fill(helper, chest, new ItemStack(Items.f_42590_, 2));
        BlockPos hive = new BlockPos(12, 1, 8);
        helper.m_177252_(hive, Blocks.f_50718_.m_49966_().m_61124_(BeehiveBlock.f_49564_, 5));

        helper.m_177361_(() -> {
            helper.m_246336_(inventoryHas(allay, Items.f_42787_), "no honey in its inventory yet");
            // Bottling must leave the hive's honey property at 0.
            helper.m_177255_(hive, BeehiveBlock.f_49564_, 0);
            // There is only one hive, so any count other than 1 means the harvest was counted
            // wrongly.
            helper.m_246336_(unlockCount(helper, allay, "hives_harvested") == 1,
                    "a hive harvested, counted: " + unlockCount(helper, allay, "hives_harvested"));
        });
    }

    /** Comb is cut from a full hive with shears, and the shears come back. */
    @GameTest(template = "platform", timeoutTicks = 2400, batch = "beekeeper_shears")
    public static void beekeeperCutsCombWithShears(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42590_));

        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        fill(helper, chest, new ItemStack(Items.f_42574_));
        helper.m_177252_(new BlockPos(12, 1, 8), Blocks.f_50717_.m_49966_().m_61124_(BeehiveBlock.f_49564_, 5));

        helper.m_177361_(() -> {
            helper.m_246336_(inventoryHas(allay, Items.f_42784_), "no honeycomb in its inventory yet");
            // The shears count as returned whether they end up back in the work chest or in its
            // inventory.
            helper.m_246336_(chestHas(helper, chest, Items.f_42574_) || inventoryHas(allay, Items.f_42574_),
                    "the shears didn't come back");
        });
    }

    private static net.minecraft.world.entity.animal.Cow cow(GameTestHelper helper, BlockPos relative) {
        net.minecraft.world.entity.animal.Cow cow =
                helper.m_177176_(net.minecraft.world.entity.EntityType.f_20557_, relative);
        cow.m_21557_(true);
        return cow;
    }

    /** A pet set to work with a lead. */
    static AbstractModAllay rancher(GameTestHelper helper, ServerPlayer player) {
        AbstractModAllay allay = pet(helper, player, true);
        work(player, allay, new ItemStack(Items.f_42655_));
        return allay;
    }

    /** Working with a lead makes it a rancher in cowhand clothes, until it works with something else. */
    @GameTest(template = "platform", timeoutTicks = 300)
    public static void rancherWearsItsCowhandClothes(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = rancher(helper, player);

        helper.m_177425_().m_177552_(() -> {
            helper.m_246336_("rancher".equals(allay.getShownJob()), "a lead doesn't make it a rancher");
            // Outfit 11 is the value the test expects for the cowhand clothes.
            helper.m_246336_(allay.getOutfit() == 11, "not in its cowhand clothes");
            // On Halloween the clothes are expected not to be drawn, so the expected result
            // follows isHalloween.
            helper.m_246336_(allay.wearsRancherOutfit() != AbstractModAllay.isHalloween(),
                    "its cowhand clothes aren't drawn");
        }).m_177562_(() -> {
            // A save and load keeps the clothes.
            allay.m_20258_(allay.m_20240_(new net.minecraft.nbt.CompoundTag()));
            // Saving into a fresh tag and loading it back must keep outfit 11.
            helper.m_246336_(allay.getOutfit() == 11, "its cowhand clothes were lost on a reload");
            // A chestplate hides them, and they show again once it comes off.
            allay.m_8061_(net.minecraft.world.entity.EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
            helper.m_277053_(allay.wearsRancherOutfit(), "its vest shows through a chestplate");
            allay.m_8061_(net.minecraft.world.entity.EquipmentSlot.CHEST, ItemStack.f_41583_);
            helper.m_246336_(allay.wearsRancherOutfit() != AbstractModAllay.isHalloween(),
                    "its clothes didn't come back with the chestplate off");
            // Working with a different item must move it off the rancher job.
            work(player, allay, new ItemStack(Items.f_42574_));
        }).m_177552_(() -> {
            // After that switch, the test expects outfit 6.
            helper.m_246336_(allay.getOutfit() == 6, "a shepherd still in its cowhand clothes");
            helper.m_277053_(allay.wearsRancherOutfit(), "the cowhand clothes are still drawn");
        }).m_177543_();
    }

}
