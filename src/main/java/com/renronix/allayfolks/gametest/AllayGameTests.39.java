package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.compat.QuicksortChests;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayOutfit;
import com.renronix.allayfolks.entity.job.AllayJob;
import com.renronix.allayfolks.entity.job.ChefJob;
import com.renronix.allayfolks.entity.job.JobPace;
import com.renronix.allayfolks.entity.job.RancherJob;
import com.renronix.allayfolks.entity.job.ShepherdJob;
import com.renronix.allayfolks.entity.job.Storages;
import com.renronix.allayfolks.menu.AllayMenu;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are used without a class prefix, so every test here loads the shared "platform"
 * template under the "allayfolks" namespace.
 */
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    private static final ResourceLocation COOKED_BEEF_RECIPE = ResourceLocation.withDefaultNamespace("cooked_beef");

    /**
     * The rancher sets its pail down, milks for its paced loop, picks the pail up again and then
     * feeds each cow once with wheat in its hand, standing at the right spot by the cow it milks.
     */
    @GameTest(template = "platform", timeoutTicks = 1500)
    public static void rancherWorksInStepWithItsAnimations(GameTestHelper helper) {
        setDay(helper);
        var allay = rancher(helper, player(helper));
        var chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        // The chest holds two wheat, one for each cow.
        fill(helper, chest, new ItemStack(Items.f_42446_), new ItemStack(Items.f_42405_, 2));
        var near = cow(helper, new BlockPos(11, 2, 9));
        var far = cow(helper, new BlockPos(14, 2, 9));
        var runs = new ArrayList<int[]>();
        var farAway = new String[]{null};
        var fed = new boolean[]{false};
        helper.m_177423_(() -> {
            // Latched once, at any tick where it is at an animal with wheat in hand.
            if (allay.isRanching() && allay.getSmeltItem().m_150930_(Items.f_42405_)) fed[0] = true;
            var ready = near.m_27593_() && far.m_27593_();
            // Records a failure the first time the two cows come within 1.5 of each other while
            // they aren't both ready yet. A later failure doesn't overwrite an earlier message.
            if (!ready && near.m_20270_(far) < 1.5F && farAway[0] == null) {
                farAway[0] = "the cows %.2f apart before both were fed".formatted(near.m_20270_(far));
            }
            // 0 idle, 1 at an animal, 2 milking
            var spot = allay.isMilking() ? 2 : allay.isRanching() ? 1 : 0;
            // A new run starts whenever the spot changes. It records {spot, ticks, milk already in
            // inventory as 1/0, any cow ready as 1/0}, with both flags taken at the run's first
            // tick.
            if (runs.isEmpty() || runs.get(runs.size() - 1)[0] != spot) {
                runs.add(new int[]{spot, 0, inventoryHas(allay, Items.f_42455_) ? 1 : 0,
                    (near.m_27593_() || far.m_27593_()) ? 1 : 0});
            }
            // Counts this tick towards the current run, including the run just opened.
            runs.get(runs.size() - 1)[1]++;
            if (spot == 2 && farAway[0] == null) {
                // The nearer of the two cows is taken as the one being milked.
                var cow = allay.m_20280_(near) < allay.m_20280_(far) ? near : far;
                var off = Math.sqrt(Math.pow(allay.m_20185_() - cow.m_20185_(), 2)
                    + Math.pow(allay.m_20189_() - cow.m_20189_(), 2));
                var above = allay.m_20186_() - cow.m_20186_();
                // The milking spot must sit outside the cow: farther out than half of
                // cow.m_20205_() plus 0.1, at most 1.4 out, and from 0.05 below to 0.4 above the
                // cow's height. Only the first miss is kept.
                if (off < cow.m_20205_() / 2 + 0.1 || off > 1.4 || above < -0.05 || above > 0.4) {
                    farAway[0] = "milking %.2f out from the cow, %.2f up".formatted(off, above);
                }
            }
        });
        helper.m_177361_(() -> {
            helper.m_246336_(farAway[0] == null, farAway[0]);
            // This finds the index of the last milking run, or -1 if there was none.
            var milking = -1;
            for (int i = 0; i < runs.size(); i++) {
                if (runs.get(i)[0] == 2) milking = i;
            }
            // Requiring at least 1 also guarantees a run before it for the next check to read.
            helper.m_246336_(milking >= 1, "it never milked");
            // The pail set-down shows as at least 20 ticks at the animal right before milking.
            helper.m_246336_(runs.get(milking - 1)[0] == 1 && runs.get(milking - 1)[1] >= 20,
                "no pail set down (ranch_milk_start) before milking");
            // Milking must last exactly the rancher's paced 40 ticks, no more and no fewer.
            helper.m_246336_(runs.get(milking)[1] == JobPace.RANCHER.t(40),
                "milked " + runs.get(milking)[1] + " ticks");
            // The milk flag was taken when milking began, so it must still be 0 there.
            helper.m_246336_(runs.get(milking)[2] == 0, "milk before milking");
            helper.m_246336_(milking + 1 < runs.size() && runs.get(milking + 1)[0] == 1,
                "no ranch_milk_end after milking");
            helper.m_246336_(near.m_27593_() && far.m_27593_(), "the cows weren't both fed yet");
            for (var run : runs) {
                // One tick over FEED_MOST_TICKS is allowed, because a run's count includes the
                // tick its spot changed.
                helper.m_246336_(run[0] != 1 || run[1] <= RancherJob.FEED_MOST_TICKS + 1,
                    "at an animal " + run[1] + " ticks");
            }
            // the feedings after ranch_milk_end: at the first one no cow may be in love yet
            var fedCows = 0;
            for (int i = milking + 1; i < runs.size(); i++) {
                // The first at-animal run after milking is the pail pick-up, not a feeding, so it
                // is skipped.
                if (runs.get(i)[0] != 1 || i <= milking + 1) continue;
                // The pre-increment makes the love check short-circuit for every feeding after the
                // first.
                helper.m_246336_(++fedCows > 1 || runs.get(i)[3] == 0, "a cow in love before it was fed");
            }
            // Exactly two feedings, one for each cow.
            helper.m_246336_(fedCows == 2, "fed " + fedCows + " times, not once each");
            helper.m_246336_(fed[0], "no wheat in its hand (r_food) while feeding");
            helper.m_246336_(inventoryHas(allay, Items.f_42455_), "no milk in its inventory");
        });
    }


    /** Every one-off rancher animation, and the milking loop, is in basic.animation.json. */
    @GameTest(template = "platform")
    public static void everyRancherAnimationExists(GameTestHelper helper) {
        var names = animationNames("basic");
        for (var anim : RancherJob.ONCE_ANIMATIONS) {
            helper.m_246336_(names.contains(anim), "no " + anim + " in basic.animation.json");
        }
        helper.m_246336_(names.contains("ranch_milk"), "no ranch_milk loop");
        helper.m_177412_();
    }

    /** Every one-off shepherd animation, and the shearing loop, is in basic.animation.json. */
    @GameTest(template = "platform")
    public static void everyShepherdAnimationExists(GameTestHelper helper) {
        var names = animationNames("basic");
        for (var anim : ShepherdJob.ONCE_ANIMATIONS) {
            helper.m_246336_(names.contains(anim), "no " + anim + " in basic.animation.json");
        }
        helper.m_246336_(names.contains("shear_snip"), "no shear_snip loop");
        helper.m_177412_();
    }

    /**
     * In order: read with nothing in hand before the food goes in, feed the furnace with the beef
     * in its fist, wait, and only then take the steak.
     */
    @GameTest(template = "platform", timeoutTicks = 1500, batch = "chef_story")
    public static void chefReadsFeedsWaitsAndTastesInOrder(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var allay = chefWithLarder(helper, player);
        fill(helper, helper.m_177449_(new BlockPos(3, 1, 2)), new ItemStack(Items.f_42579_));
        var oven = helper.m_177449_(new BlockPos(11, 1, 2));
        allay.getJob(ChefJob.class).setOrder(COOKED_BEEF_RECIPE, 1);
        // 0 reading, 1 feeding the furnace, 2 waiting, 3 dish taken and tasted
        var step = new int[]{-1};
        var inHand = new boolean[1];
        var error = new String[]{null};
        helper.m_177423_(() -> {
            var state = allay.getPouring();
            var food = !((Container) helper.m_177100_().m_7702_(oven)).m_8020_(0).m_41619_();
            // Any food in the furnace's first slot before reading is a failure.
            if (step[0] < 0 && food) error[0] = "the food went in before it read";
            var beef = allay.getSmeltItem().m_150930_(Items.f_42579_);
            if (state == 8 && step[0] < 0 && !beef) {
                step[0] = 0;
            } else if (state == 8 && beef && step[0] == 0) {
                step[0] = 1;
            } else if (state == 9 && step[0] == 1) {
                step[0] = 2;
            } else if (state == 8 && step[0] == 2) {
                step[0] = 3;
            }
            // Latched over the whole run: beef in hand at state 8 at any tick counts.
            inHand[0] |= state == 8 && allay.getSmeltItem().m_150930_(Items.f_42579_);
            // The steak showing up in its inventory before step 3 means it was taken too early.
            if (step[0] < 3 && inventoryHas(allay, Items.f_42580_)) {
                error[0] = "it took the dish before it tasted it";
            }
        });
        helper.m_177361_(() -> {
            helper.m_246336_(error[0] == null, String.valueOf(error[0]));
            helper.m_246336_(step[0] == 3, "it got to step " + step[0]);
            helper.m_246336_(inHand[0], "no beef in its fist as it fed the furnace");
            helper.m_246336_(inventoryHas(allay, Items.f_42580_), "no steak in its inventory yet");
            helper.m_246336_(!allay.isChefing() && !allay.isSmelting(), "still at it");
        });
    }

    /** With its station removed mid-order, it stops chefing and smelting. */
    @GameTest(template = "platform", timeoutTicks = 1200, batch = "chef_story")
    public static void chefPutsItsBookAwayIfTheStationGoes(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var allay = chefWithLarder(helper, player);
        fill(helper, helper.m_177449_(new BlockPos(3, 1, 2)), new ItemStack(Items.f_42579_));
        allay.getJob(ChefJob.class).setOrder(COOKED_BEEF_RECIPE, 1);
        var broken = new boolean[1];
        helper.m_177423_(() -> {
            // The station is broken only once, on the first tick at state 9.
            if (broken[0] || allay.getPouring() != 9) return;
            broken[0] = true;
            helper.m_177245_(new BlockPos(11, 1, 2), Blocks.f_50016_);
        });
        helper.m_177361_(() -> {
            helper.m_246336_(broken[0], "it never got to reading on");
            helper.m_246336_(!allay.isChefing() && !allay.isSmelting(), "still at it with no station");
        });
    }

    /** Another job chosen mid-order, and the chef's story ends. */
    @GameTest(template = "platform", timeoutTicks = 1200, batch = "chef_story")
    public static void chefStopsItsStoryWhenItsJobChanges(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var allay = chefWithLarder(helper, player);
        fill(helper, helper.m_177449_(new BlockPos(3, 1, 2)), new ItemStack(Items.f_42579_));
        allay.getJob(ChefJob.class).setOrder(COOKED_BEEF_RECIPE, 1);
        var changed = new boolean[1];
        helper.m_177423_(() -> {
            // The job is switched only once, on the first tick it is chefing.
            if (changed[0] || !allay.isChefing()) return;
            changed[0] = true;
            allay.chooseJob("farmer", player);
        });
        helper.m_177361_(() -> {
            helper.m_246336_(changed[0], "it never started reading");
            helper.m_246336_(!allay.isChefing() && !allay.isSmelting(), "still reading in another job");
        });
    }

    /**
     * The chestplate goes on and off through the menu's chestplate slot, not from the Job tab, and an
     * elytra doesn't fit there. It shows with an outfit and after bed, but not over a costume or
     * pajamas, and counts towards armor together with the helmet.
     */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void chestplateWornByTheOrder(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var allay = pet(helper, player, true);
        // The player's inventory is emptied so that only the elytra (slot 9) and the chestplate
        // (slot 10) are there.
        player.m_150109_().m_6211_();
        player.m_150109_().m_6836_(9, new ItemStack(Items.f_42741_));
        player.m_150109_().m_6836_(10, new ItemStack(Items.f_42469_));
        var menu = new AllayMenu(0, player.m_150109_(), allay);
        int elytra = -1, chestplate = -1;
        // This maps player inventory slots 9 and 10 to their indices among the menu's slots.
        for (int i = 0; i < menu.f_38839_.size(); i++) {
            if (menu.f_38839_.get(i).f_40218_ != player.m_150109_()) continue;
            elytra = menu.f_38839_.get(i).m_150661_() == 9 ? i : elytra;
            chestplate = menu.f_38839_.get(i).m_150661_() == 10 ? i : chestplate;
        }
        menu.m_6366_(player, 33);
        menu.m_7648_(player, chestplate);
        helper.m_246336_(allay.m_6844_(EquipmentSlot.CHEST).m_41619_(), "the chestplate went on from the Job tab");
        menu.m_6366_(player, 32);
        // Slot 49 is its chestplate slot, the same one the chestplate is quick-moved out of later.
        helper.m_277053_(menu.m_38853_(49).m_5857_(new ItemStack(Items.f_42741_)),
            "an elytra fits its chestplate slot");
        menu.m_7648_(player, elytra);
        helper.m_246336_(allay.m_6844_(EquipmentSlot.CHEST).m_41619_(), "the elytra went on as a chestplate");
        menu.m_7648_(player, chestplate);
        helper.m_246336_(allay.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42469_), "the chestplate didn't go on");
        // an outfit, then a pumpkin costume, then sleepwear and back
        var look = new CompoundTag();
        look.m_128405_("Outfit", 3);
        // The worn chestplate is written into the look, so reloading the look keeps it on.
        look.m_128365_("Chestplate", allay.m_6844_(EquipmentSlot.CHEST).m_41739_(new CompoundTag()));
        allay.loadLook(look);
        helper.m_246336_(allay.showsChestplate() && !allay.wearsFishingVest() && allay.wearsFisherHat(),
            "the vest shows over the chestplate (or the hat went)");
        allay.setCostumePumpkin(true);
        helper.m_246336_(allay.bodyLook() == AllayOutfit.Body.COSTUME && !allay.showsChestplate(),
            "the chestplate shows over its costume");
        allay.setCostumePumpkin(false);
        look.m_128379_("Sleepwear", true);
        allay.loadLook(look);
        helper.m_246336_(allay.bodyLook() == AllayOutfit.Body.PAJAMAS, "the chestplate shows over its pajamas");
        look.m_128379_("Sleepwear", false);
        allay.loadLook(look);
        helper.m_246336_(allay.showsChestplate(), "the chestplate didn't come back after bed");
        // armor a few ticks after each helmet change
        helper.m_177306_(3L, () -> {
            helper.m_246336_(allay.m_21230_() == 15,
                "an iron chestplate alone gives " + allay.m_21230_() + " armor, not a full iron set's 15");
            allay.menuSetHelmet(new ItemStack(Items.f_42468_));
        });
        helper.m_177306_(6L, () -> {
            helper.m_246336_(allay.m_21230_() == 15,
                "iron helmet and chestplate give " + allay.m_21230_() + " armor, not 15");
            allay.menuSetHelmet(new ItemStack(Items.f_42407_));
        });
        helper.m_177306_(9L, () -> {
            helper.m_246336_(allay.m_21230_() == 15,
                "a leather helmet over the iron chestplate lowered it to " + allay.m_21230_());
            allay.menuSetHelmet(new ItemStack(Items.f_42472_));
        });
        helper.m_177306_(12L, () -> {
            helper.m_246336_(allay.m_21230_() == 20 && allay.m_21133_(Attributes.f_22285_) == 8.0,
                "a diamond helmet over the iron chestplate gives " + allay.m_21230_()
                    + " armor, not a diamond set's 20 (and 8 toughness)");
            // taken off, back into the player's inventory
            menu.m_7648_(player, 49);
            helper.m_246336_(allay.m_6844_(EquipmentSlot.CHEST).m_41619_() && has(player, Items.f_42469_),
                "the chestplate didn't come back out");
        });
        helper.m_177306_(15L, () -> {
            helper.m_246336_(allay.m_21230_() == 20, "the diamond helmet alone gives " + allay.m_21230_()
                + " armor, not 20");
            helper.m_177412_();
        });
    }

    /**
     * This sets up a pet that has its tool in hand and ten wheat in its backpack, noted as
     * gathered, ready to put away.
     */
    static AbstractModAllay depositor(GameTestHelper helper, ServerPlayer player) {
        setDay(helper);
        keepAreaRunning(helper);
        var allay = pet(helper, player, true);
        // a tool in hand and ten gathered wheat in its backpack to put away
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42387_));
        allay.getBackpack().m_19173_(new ItemStack(Items.f_42405_, 10));
        // The same ten are recorded as gathered, matching what is in the backpack.
        allay.noteGathered(new ItemStack(Items.f_42405_), 10);
        return allay;
    }

    /** The first blocks count as storage with an inventory; the others don't count as storage. */
    @GameTest(template = "platform", timeoutTicks = 20)
    public static void anyBigInventoryIsStorage(GameTestHelper helper) {
        final var storage = new Block[]{Blocks.f_50087_, Blocks.f_50618_, Blocks.f_50456_, Blocks.f_50524_};
        final var notStorage = new Block[]{Blocks.f_50094_, Blocks.f_50619_, Blocks.f_50332_, Blocks.f_50061_,
            Blocks.f_50286_, Blocks.f_50255_, Blocks.f_50265_, Blocks.f_50069_};
        // Storage blocks go in a row at z=1 from x=1, and the others in a row at z=3, so none
        // share a spot.
        int x = 1;
        for (var block : storage) {
            var at = new BlockPos(x++, 2, 1);
            helper.m_177245_(at, block);
            helper.m_246336_(AllayJob.isStorage(helper.m_177100_(), helper.m_177449_(at)), block + " isn't storage");
            helper.m_246336_(Storages.containerAt(helper.m_177100_(), helper.m_177449_(at)) != null,
                block + " has no inventory");
        }
        x = 1;
        for (var block : notStorage) {
            var at = new BlockPos(x++, 2, 3);
            helper.m_177245_(at, block);
            helper.m_277053_(AllayJob.isStorage(helper.m_177100_(), helper.m_177449_(at)), block + " counts as storage");
        }
        helper.m_177412_();
    }

    /** A shulker box as work chest: the wheat goes in, and it keeps the box as its work chest. */
    @GameTest(template = "platform", batch = "any_storage", timeoutTicks = 1000)
    public static void anyStorageWorksAsWorkChest(GameTestHelper helper) {
        var player = player(helper);
        var allay = depositor(helper, player);
        helper.m_177245_(new BlockPos(8, 1, 2), Blocks.f_50456_);
        var box = helper.m_177449_(new BlockPos(8, 1, 2));
        // The box becomes its work chest by writing its position into the saved data.
        edit(allay, tag -> tag.m_128365_("WorkChest", NbtUtils.m_129224_(box)));
        // First wait until all ten wheat are in the box. Then, 40 ticks later, the box must still
        // be its work chest.
        helper.m_177425_()
            .m_177552_(() -> helper.m_246336_(inChest(helper, box, Items.f_42405_) == 10, "not put in the shulker box"))
            .m_177546_(40, () -> helper.m_246336_(box.equals(allay.getWorkChest()), "it let go of its work chest"))
            .m_177543_();
    }

    /** A farmer takes its hoe out of a shulker box used as work chest. */
    @GameTest(template = "platform", batch = "any_storage_tool", timeoutTicks = 600)
    public static void toolIsTakenFromAnyStorage(GameTestHelper helper) {
        setDay(helper);
        keepAreaRunning(helper);
        var player = player(helper);
        var allay = pet(helper, player, true);
        helper.m_177245_(new BlockPos(8, 1, 2), Blocks.f_50456_);
        var box = helper.m_177449_(new BlockPos(8, 1, 2));
        edit(allay, tag -> {
            tag.m_128365_("WorkChest", NbtUtils.m_129224_(box));
            tag.m_128359_("ChosenJob", "farmer");
        });
        // The hoe goes in slot 0 of the box.
        var barrel = (Container) helper.m_177100_().m_7702_(box);
        barrel.m_6836_(0, new ItemStack(Items.f_42387_));
        // The hoe must leave the box and end up as its work tool.
        helper.m_177361_(() -> helper.m_246336_(barrel.m_18947_(Items.f_42387_) == 0
                && allay.getWorkTool().m_150930_(Items.f_42387_),
            "no hoe taken from the shulker box: work slot " + allay.getWorkTool()));
    }

    // how many of the item the container at the given position holds
    private static int inChest(GameTestHelper helper, BlockPos chest, Item item) {
        // Counts the given item in whatever container is at that position.
        return HopperBlockEntity.m_59390_(helper.m_177100_(), chest).m_18947_(item);
    }

    /**
     * The deposit plays out in its story: the wheat shows in its arms before it goes in, the
     * animation lasts past the moment it's in, and the story ends with its tool kept.
     */
    @GameTest(template = "platform", batch = "hv_deposit", timeoutTicks = 1000)
    public static void depositGoesInAtItsBeat(GameTestHelper helper) {
        var player = player(helper);
        var allay = depositor(helper, player);
        var chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        // Steps: wait for the hand-over to start, then check the wheat is shown but not yet moved.
        // Next wait for all ten to be in the chest while it is still animating. Finally wait for
        // the hand-over to end and check the story is cleared with the tool kept.
        helper.m_177425_()
            .m_177552_(() -> helper.m_246336_(allay.isHandingOver(), "not putting it away yet"))
            .m_177562_(() -> {
                helper.m_246336_("hv_chest".equals(allay.getHandoverStory()),
                    "the wrong story: " + allay.getHandoverStory());
                helper.m_246336_(allay.getSmeltItem().m_150930_(Items.f_42405_),
                    "not the wheat in its arms: " + allay.getSmeltItem());
                helper.m_246336_(inChest(helper, chest, Items.f_42405_) == 0, "it's in the chest already");
                helper.m_246336_(allay.getBackpack().m_18947_(Items.f_42405_) == 10, "it left its backpack already");
            })
            .m_177552_(() -> helper.m_246336_(inChest(helper, chest, Items.f_42405_) == 10, "not in its chest yet"))
            .m_177562_(() -> {
                helper.m_246336_(allay.isHandingOver(), "its animation stopped as it let go");
                helper.m_246336_(allay.getBackpack().m_18947_(Items.f_42405_) == 0, "it still has it");
            })
            .m_177552_(() -> helper.m_277053_(allay.isHandingOver(), "still at it"))
            .m_177562_(() -> {
                helper.m_246336_(allay.getSmeltItem().m_41619_(), "still showing an item");
                helper.m_246336_(allay.getHandoverStory() == null, "its story didn't end");
                // putting things away doesn't lose a tool
                helper.m_246336_(hasTool(allay, Items.f_42387_), "it lost its tool");
            })
            .m_177543_();
    }

    /**
     * A deposit tells Quicksort to open the work chest and to close it once, only after all the
     * wheat is in.
     */
    @GameTest(template = "platform", batch = "hv_quicksort", timeoutTicks = 800)
    public static void depositStartsQuicksort(GameTestHelper helper) {
        var sorter = QuicksortStandIn.getInstance();
        sorter.calls.clear();
        sorter.itemsAtClose.clear();
        sorter.closedAt.clear();
        QuicksortChests.useForTests(QuicksortStandIn.class.getName());
        var player = player(helper);
        var allay = depositor(helper, player);
        var chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        // This is the "x,y,z" form that recorded calls end with.
        var where = chest.m_123341_() + "," + chest.m_123342_() + "," + chest.m_123343_();
        helper.m_177425_()
            .m_177552_(() -> helper.m_246336_(inChest(helper, chest, Items.f_42405_) == 10, "not in its chest yet"))
            .m_177552_(() -> helper.m_277053_(allay.isHandingOver(), "still at it"))
            .m_177562_(() -> {
                // Quicksort is routed back to its default before the checks.
                QuicksortChests.useForTests(null);
                // only the calls for this chest
                var mine = sorter.calls.stream().filter(c -> c.endsWith(" " + where)).toList();
                // There must be exactly one open and then exactly one close, in that order.
                helper.m_246336_(mine.equals(List.of("open " + where, "close " + where)),
                    "Quicksort was told: " + sorter.calls);
                // closedAt and itemsAtClose line up by index, so this finds the item count at this
                // chest's close.
                var close = sorter.closedAt.indexOf(where);
                helper.m_246336_(sorter.itemsAtClose.get(close).intValue() == 10,
                    "closed before the wheat was in: " + sorter.itemsAtClose);
            })
            .m_177543_();
    }

}
