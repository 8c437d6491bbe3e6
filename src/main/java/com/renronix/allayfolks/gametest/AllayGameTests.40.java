package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.Anvils;
import com.renronix.allayfolks.entity.job.ChestPermission;
import com.renronix.allayfolks.entity.job.RepairerJob;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * In-world tests, run against the real server with the real entities.
 */
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    private static final BlockPos ALLAY = new BlockPos(8, 2, 6);

    /**
     * The recipe sent with the order in claimedKitchenIsLeftOut.
     */
    private static final ResourceLocation COOKED_BEEF_RECIPE = ResourceLocation.withDefaultNamespace("cooked_beef");

    // --- Putting away into a full chest ---------------------------------------------------------

    @GameTest(template = "platform", batch = "hv_full", timeoutTicks = 1800)
    public static void depositIntoAFullChestShrugsOnceAndComesBack(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = depositor(helper, player);
        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        Container chestInventory = HopperBlockEntity.m_59390_(helper.m_177100_(), chest);
        // Fills every slot the container reports, whatever its size.
        for (int slot = 0; slot < chestInventory.m_6643_(); slot++) {
            chestInventory.m_6836_(slot, new ItemStack(Items.f_41905_, 64));   // every slot a full stack
        }
        // These are one-element arrays so the lambdas, which may only capture effectively final
        // locals, can still change them.
        int[] shrugs = {0};
        boolean[] was = {false};
        // Counts only the moments isHandingOver turns from false to true, so one long hand-over
        // counts as a single shrug however many times this runs. At each of those moments the
        // allay must already call the chest full, or the chest must really have lost filler.
        helper.m_177423_(() -> {
            if (allay.isHandingOver() && !was[0]) {
                helper.m_246336_("deposit_full".equals(allay.getHandoverStory())
                        || inChest(helper, chest, Items.f_41905_) < 27 * 64, "it doesn't see it's full");
                shrugs[0]++;
            }
            was[0] = allay.isHandingOver();
        });
        // Waits for exactly one shrug that has already ended before the checks that follow run.
        helper.m_177425_().m_177552_(() -> helper.m_246336_(shrugs[0] == 1 && !allay.isHandingOver(), "no shrug yet"))
                .m_177562_(() -> {
                    helper.m_246336_(allay.getBackpack().m_18947_(Items.f_42405_) == 10, "its wheat went astray");
                    helper.m_246336_(allay.isWorkChestFull(), "it doesn't know it's full");
                })
                .m_177546_(20 * 20, () -> {
                    helper.m_246336_(shrugs[0] == 1, "it keeps coming back to shrug: " + shrugs[0]);
                    // Freeing one slot leaves room for 64, which is more than the 10 it carries.
                    chestInventory.m_6836_(0, ItemStack.f_41583_);   // make room
                })
                .m_177552_(() -> helper.m_246336_(inChest(helper, chest, Items.f_42405_) == 10, "not back with room in it"))
                .m_177543_();
    }

    // --- Claimed work chests --------------------------------------------------------------------

    private static final java.util.Set<Long> CLAIMED = java.util.concurrent.ConcurrentHashMap.newKeySet();
    // Who was asked about each block, keyed by block: the profile name and id, as one string
    private static final java.util.Map<Long, String> CLAIM_ASKED = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * This is a plain static flag, so the listener is added once and stays registered for the rest
     * of the run. Later tests only change CLAIMED and never register the listener again.
     */
    private static boolean claimModOn;

    /**
     * Stands in for a land-claim mod: records which fake player was asked about a block, and refuses
     * it at the blocks marked as claimed.
     */
    private static void claim(BlockPos chest, boolean claimed) {
        if (!claimModOn) {
            claimModOn = true;
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(
                    (net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock event) -> {
                        // Only fake-player clicks are recorded or refused. A real player's clicks
                        // on a claimed block still go through.
                        if (event.getEntity() instanceof net.minecraftforge.common.util.FakePlayer stand) {
                            // The key and the "name id" string format must match what the
                            // assertion in claimedWorkChestKeepsItsThingsTillAllowed builds from
                            // the owner.
                            CLAIM_ASKED.put(event.getPos().m_121878_(),
                                    stand.m_36316_().getName() + " " + stand.m_20148_());
                            if (CLAIMED.contains(event.getPos().m_121878_())) {
                                event.setCanceled(true);
                            }
                        }
                    });
        }
        if (claimed) {
            CLAIMED.add(chest.m_121878_());
        } else {
            CLAIMED.remove(chest.m_121878_());
        }
        // This runs after every change, claim or release. A test that checks permission on the
        // same tick as the change then sees the new state.
        ChestPermission.forget();
    }

    @GameTest(template = "platform", batch = "claim_deposit", timeoutTicks = 1400)
    public static void claimedWorkChestKeepsItsThingsTillAllowed(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = depositor(helper, player);
        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        claim(chest, true);
        boolean[] tripped = {false};
        // Ors in every sighting, so even a brief hand-over is caught and the flag never goes back
        // to false.
        helper.m_177423_(() -> tripped[0] |= allay.isHandingOver());
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(allay.isWorkChestRefused(), "it doesn't know it isn't allowed"))
                .m_177562_(() -> {
                    // The claim mod was asked on behalf of its owner
                    var asked = CLAIM_ASKED.get(chest.m_121878_());
                    // Built the same way as the value stored in claim(). If that format changes,
                    // this comparison must change with it.
                    helper.m_246336_(asked != null && asked.equals(player.m_36316_().getName() + " "
                            + player.m_20148_()), "the claim mod didn't see its owner: " + asked);
                })
                .m_177546_(15 * 20, () -> {
                    // 15 * 20 = 300 ticks, which at 20 ticks a second is 15 seconds of waiting
                    // without a single hand-over.
                    helper.m_277053_(tripped[0], "it went to put things in a chest it can't use");
                    helper.m_246336_(allay.getBackpack().m_18947_(Items.f_42405_) == 10, "its wheat went astray");
                    helper.m_246336_(inChest(helper, chest, Items.f_42405_) == 0, "it's in the claimed chest");
                    claim(chest, false);   // allowed now
                })
                .m_177552_(() -> helper.m_246336_(inChest(helper, chest, Items.f_42405_) == 10,
                        "not put away once allowed"))
                .m_177562_(() -> {
                    // Once allowed, it no longer thinks it's shut out
                    helper.m_277053_(allay.isWorkChestRefused(), "still thinks it isn't allowed");
                    // CLAIMED is static and shared by every test in the run, so each test releases
                    // what it claimed before it ends.
                    claim(chest, false);
                })
                .m_177543_();
    }

    @GameTest(template = "platform", batch = "claim_later", timeoutTicks = 1400)
    public static void workChestClaimedAfterAFirstLoad(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = depositor(helper, player);
        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        claim(chest, false);   // allowed at first
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(inChest(helper, chest, Items.f_42405_) == 10,
                        "the first load didn't go in"))
                .m_177552_(() -> helper.m_277053_(allay.isHandingOver(), "still at it"))
                .m_177562_(() -> {
                    // A claim lands; the backpack is loaded again; it must notice and keep to itself
                    claim(chest, true);
                    allay.getBackpack().m_19173_(new ItemStack(Items.f_42619_, 5));
                    // Putting items in the backpack alone is not enough. This call records them as
                    // gathered, which is what sends it back to the chest.
                    allay.noteGathered(new ItemStack(Items.f_42619_), 5);
                })
                .m_177552_(() -> helper.m_246336_(allay.isWorkChestRefused(), "it doesn't know it isn't allowed now"))
                .m_177546_(5 * 20, () -> {
                    helper.m_246336_(allay.getBackpack().m_18947_(Items.f_42619_) == 5, "its carrots went astray");
                    helper.m_246336_(inChest(helper, chest, Items.f_42619_) == 0, "carrots in the claimed chest");
                    // Releases the chest so a claim left over here can't refuse another test's
                    // chest at the same position.
                    claim(chest, false);
                })
                .m_177543_();
    }

    @GameTest(template = "platform", batch = "claim_tool", timeoutTicks = 20 * 30)
    public static void claimedWorkChestGivesNoTool(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        setDay(helper);
        keepAreaRunning(helper);
        AbstractModAllay allay = pet(helper, player, true);
        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        claim(chest, true);
        // A farmer with no hoe: it mustn't take a tool out of a chest it can't use
        edit(allay, tag -> tag.m_128359_("ChosenJob", "farmer"));
        Container chestInventory = HopperBlockEntity.m_59390_(helper.m_177100_(), chest);
        // The tool is in slot 0 from the start. The chest count shows whether it was taken.
        chestInventory.m_6836_(0, new ItemStack(Items.f_42387_));
        helper.m_177425_()
                .m_177546_(5 * 20, () -> {
                    helper.m_246336_(chestInventory.m_18947_(Items.f_42387_) == 1,
                            "it took a tool from a chest it can't use");
                    // Lifted after 5 * 20 = 100 ticks. Only then may the tool leave the chest.
                    claim(chest, false);   // allowed, now it may have the hoe
                })
                .m_177552_(() -> helper.m_246336_(chestInventory.m_18947_(Items.f_42387_) == 0
                        && allay.getWorkTool().m_150930_(Items.f_42387_), "it didn't take its hoe once allowed: work "
                        + "slot " + allay.getWorkTool()))
                .m_177543_();
    }

    @GameTest(template = "platform", batch = "claim_chef", timeoutTicks = 20 * 5)
    public static void claimedKitchenIsLeftOut(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = chefWithLarder(helper, player);
        com.renronix.allayfolks.entity.job.ChefJob job =
                allay.getJob(com.renronix.allayfolks.entity.job.ChefJob.class);

        // claim() keys on the position it is given, and the listener compares it with the clicked
        // block's position. That is why the converted position is the one passed on.
        BlockPos larder = helper.m_177449_(new BlockPos(3, 1, 2));
        BlockPos furnace = helper.m_177449_(new BlockPos(11, 1, 2));
        fill(helper, larder, new ItemStack(Items.f_42579_, 2));   // raw beef, steak is a vanilla recipe
        java.util.function.BooleanSupplier steak = () -> job.offers(helper.m_177100_()).stream()
                .anyMatch(o -> o.result().m_150930_(Items.f_42580_));

        // Every check runs in one callback, one after another. Each claim change has to show in
        // offers() at once, with no ticks in between.
        helper.m_177306_(5, () -> {
            helper.m_246336_(steak.getAsBoolean(), "no steak with beef and a furnace: "
                    + job.offers(helper.m_177100_())); // unclaimed, it can cook steak

            // Only one of larder and furnace is claimed at a time, so each failed assertion points
            // to a single cause.
            claim(larder, true);                       // beef behind a fence it can't cross
            helper.m_246336_(!steak.getAsBoolean(), "it cooks with beef from a claimed chest");

            // It doesn't take an order it can only fail
            com.renronix.allayfolks.entity.job.ChefOrders.ask(player, allay.m_19879_(),
                    COOKED_BEEF_RECIPE, 1);
            // A null orderCook means the order was not taken.
            helper.m_246336_(job.orderCook() == null, "it took an order for beef in a claimed chest");

            claim(larder, false);
            claim(furnace, true);
            helper.m_246336_(!steak.getAsBoolean(), "it cooks at a claimed furnace");

            claim(furnace, false);
            // With both claims lifted, steak must be offered again. This shows neither claim
            // lingers.
            helper.m_246336_(steak.getAsBoolean(), "no steak once the claims are lifted");
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", batch = "claim_smelter", timeoutTicks = 20 * 80)
    public static void claimedFurnaceIsLeftAlone(GameTestHelper helper) {
        setDay(helper);
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42409_));
        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        fill(helper, chest, new ItemStack(Items.f_151050_, 2), new ItemStack(Items.f_42413_, 1));
        helper.m_177245_(new BlockPos(12, 1, 8), Blocks.f_50094_);
        BlockPos furnace = helper.m_177449_(new BlockPos(12, 1, 8));
        claim(furnace, true);
        Container oven = (Container) helper.m_177100_().m_7702_(furnace);

        helper.m_177425_()
                .m_177546_(10 * 20, () -> {
                    // Nothing went into the claimed furnace
                    helper.m_246336_(oven.m_7983_(), "it loaded a claimed furnace: "
                            + oven.m_8020_(0) + " " + oven.m_8020_(1));
                    // The ore must still be in the work chest, not carried off for a furnace the
                    // allay can't use.
                    helper.m_246336_(chestHas(helper, chest, Items.f_151050_),
                            "it took the ore for a furnace it can't use");
                    // Lifted after 200 ticks. The ingots that follow show the furnace is used once
                    // allowed.
                    claim(furnace, false);
                })
                .m_177552_(() -> helper.m_246336_(inventoryHas(allay, Items.f_42416_),
                        "no ingots once the claim's lifted"))
                .m_177543_();
    }

    // --- Anvils are recognised by what they do, not by what they are -----------------------------

    @GameTest(template = "platform")
    public static void anvilsAreKnownByWhatTheyDo(GameTestHelper helper) {
        net.minecraft.server.level.ServerLevel level = helper.m_177100_();
        BlockPos at = new BlockPos(4, 2, 4);
        BlockPos absolute = helper.m_177449_(at);
        // Each block is placed in turn at the same spot, replacing the last one.
        for (net.minecraft.world.level.block.Block block :
                java.util.List.of(Blocks.f_50322_, Blocks.f_50323_, Blocks.f_50324_)) {
            helper.m_177245_(at, block);
            helper.m_246336_(Anvils.isAnvil(level, absolute), block + " isn't an anvil to it");
            // Its top is a block up
            helper.m_246336_(Math.abs(Anvils.height(level, absolute) - 1.0) < 0.01,
                    block + "'s top isn't a block up");
        }
        // These blocks must never count as anvils.
        for (net.minecraft.world.level.block.Block block :
                java.util.List.of(Blocks.f_50625_, Blocks.f_50623_, Blocks.f_50087_, Blocks.f_50069_,
                        Blocks.f_50016_)) {
            helper.m_177245_(at, block);
            helper.m_246336_(!Anvils.isAnvil(level, absolute), block + " was taken for an anvil");
        }
        // Reached only if no assertion above threw.
        helper.m_177412_();
    }

    // --- Claimed anvils ---------------------------------------------------------------------------

    @GameTest(template = "platform", batch = "claim_repair", timeoutTicks = 20 * 50)
    public static void claimedAnvilIsLeftAlone(GameTestHelper helper) {
        setDay(helper);
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.chooseJob("repairer", player);
        allay.getBackpack().m_19173_(brokenItem(Items.f_42383_));
        allay.getBackpack().m_19173_(new ItemStack(Items.f_42416_, 5));
        helper.m_177245_(new BlockPos(6, 2, 9), Blocks.f_50322_);
        BlockPos anvil = helper.m_177449_(new BlockPos(6, 2, 9));
        claim(anvil, true);
        helper.m_177425_()
                .m_177546_(10 * 20, () -> {
                    // Both conditions must hold: the item is not marked under repair and the allay
                    // is not standing at the anvil.
                    helper.m_246336_(!RepairerJob.isUnderRepair(inBackpack(allay, Items.f_42383_))
                            && !allay.isAtAnvil(), "it works at a claimed anvil");
                    // Lifted after 10 * 20 = 200 ticks. The repair must then start with no other
                    // change.
                    claim(anvil, false);
                })
                .m_177552_(() -> helper.m_246336_(RepairerJob.isUnderRepair(inBackpack(allay, Items.f_42383_)),
                        "it hasn't started on the sword once the claim's lifted"))
                .m_177543_();
    }

    // --- Putting away stops when things change ------------------------------------------------------

    @GameTest(template = "platform", batch = "hv_broken", timeoutTicks = 20 * 40)
    public static void depositStopsIfTheChestGoes(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = depositor(helper, player);
        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(allay.isHandingOver(), "not putting it away yet"))
                .m_177546_(15, () -> helper.m_177100_().m_7471_(chest, false))
                .m_177546_(2, () -> {
                    helper.m_277053_(allay.isHandingOver(), "still putting it into nothing");
                    helper.m_246336_(allay.getSmeltItem().m_41619_(), "still showing an item");
                    helper.m_246336_(allay.getBackpack().m_18947_(Items.f_42405_) == 10, "its wheat went astray");
                })
                .m_177543_();
    }

    @GameTest(template = "platform", batch = "hv_job", timeoutTicks = 20 * 40)
    public static void depositStopsIfItsJobChanges(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = depositor(helper, player);
        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(allay.isHandingOver(), "not putting it away yet"))
                .m_177546_(15, () -> {
                    // The tool is set first and the job chosen after, while the hand-over is still
                    // running.
                    allay.setWorkTool(new ItemStack(Items.f_42386_));
                    allay.chooseJob("lumberjack", player);
                })
                .m_177546_(3, () -> {
                    helper.m_277053_(allay.isHandingOver(), "still at it, in its old job");
                    helper.m_246336_(allay.getBackpack().m_18947_(Items.f_42405_) == 10
                            && inChest(helper, chest, Items.f_42405_) == 0, "its wheat moved");
                })
                .m_177543_();
    }

    // --- Handing over things found ------------------------------------------------------------------

    private static AbstractModAllay handingWorker(GameTestHelper helper, ServerPlayer player) {
        // Lifts the owner one block before the allay is set up.
        player.m_6034_(player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_());
        AbstractModAllay allay = depositor(helper, player);
        // Sends it to bring what it gathered to its owner
        helper.m_177306_(5, () -> allay.currentJob().bringGatheredToOwner());
        return allay;
    }

    @GameTest(template = "platform", batch = "hv_give", timeoutTicks = 20 * 45)
    public static void handOverGivesAtItsBeat(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = handingWorker(helper, player);
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(allay.isHandingOver(), "not handing it over yet"))
                // It comes up close to hand it over
                .m_177562_(() -> {
                    helper.m_246336_("hv_give".equals(allay.getHandoverStory()),
                            "the wrong story: " + allay.getHandoverStory());
                    helper.m_246336_(player.m_150109_().m_18947_(Items.f_42405_) == 0, "they have it already");
                    // It has to be within 2.0 of the owner, not holding the item out from further
                    // away.
                    helper.m_246336_(allay.m_20270_(player) < 2.0f, "held out from afar: " + allay.m_20270_(player));
                })
                .m_177552_(() -> helper.m_246336_(player.m_150109_().m_18947_(Items.f_42405_) == 10, "they haven't got it"))
                .m_177562_(() -> helper.m_246336_(allay.isHandingOver()
                        && allay.getBackpack().m_18947_(Items.f_42405_) == 0, "not as it should be at its beat"))
                .m_177552_(() -> helper.m_277053_(allay.isHandingOver(), "still at it"))
                .m_177562_(() -> helper.m_246336_(allay.getSmeltItem().m_41619_(), "still showing an item"))
                .m_177543_();
    }

    /**
     * An overload for a player. Every slot of that list gets a full stack, so nothing handed over
     * can fit.
     */
    private static void fill(ServerPlayer player) {
        for (int slot = 0; slot < player.m_150109_().f_35974_.size(); slot++) {
            player.m_150109_().f_35974_.set(slot, new ItemStack(Items.f_41905_, 64));   // every main slot a full stack
        }
    }

    @GameTest(template = "platform", batch = "hv_refused", timeoutTicks = 20 * 45)
    public static void handOverWithNoRoomKeepsIt(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        // The inventory is full before the allay is set up, so there is no room from the very
        // first offer.
        fill(player);
        AbstractModAllay allay = handingWorker(helper, player);
        helper.m_177425_()
                // With no room in their inventory, it keeps its wheat
                .m_177552_(() -> helper.m_246336_(allay.isHandingOver(), "not offering it yet"))
                .m_177562_(() -> helper.m_246336_("hand_full".equals(allay.getHandoverStory()),
                        "the wrong story: " + allay.getHandoverStory()))
                .m_177552_(() -> helper.m_277053_(allay.isHandingOver(), "still at it"))
                .m_177562_(() -> helper.m_246336_(allay.getBackpack().m_18947_(Items.f_42405_) == 10,
                        "its wheat went astray"))
                .m_177543_();
    }

    @GameTest(template = "platform", batch = "hv_filled", timeoutTicks = 20 * 45)
    public static void handOverStopsIfTheirInventoryFillsUp(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = handingWorker(helper, player);
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(allay.isHandingOver(), "not handing it over yet"))
                .m_177562_(() -> fill(player))
                .m_177552_(() -> helper.m_277053_(allay.isHandingOver(), "still at it"))
                .m_177562_(() -> {
                    helper.m_246336_(player.m_150109_().m_18947_(Items.f_42405_) == 0
                            && allay.getBackpack().m_18947_(Items.f_42405_) == 10, "its wheat moved");
                    helper.m_246336_(allay.getSmeltItem().m_41619_(), "still showing an item");
                })
                .m_177543_();
    }

    @GameTest(template = "platform", batch = "hv_gone", timeoutTicks = 20 * 45)
    public static void handOverStopsIfTheyGoOff(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = handingWorker(helper, player);
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(allay.isHandingOver(), "not handing it over yet"))
                .m_177562_(() -> player.m_6034_(player.m_20185_() + 12.0, player.m_20186_(), player.m_20189_()))
                .m_177552_(() -> helper.m_277053_(allay.isHandingOver(), "still holding it out"))
                .m_177562_(() -> helper.m_246336_(player.m_150109_().m_18947_(Items.f_42405_) == 0
                        && allay.getBackpack().m_18947_(Items.f_42405_) == 10, "its wheat moved"))
                .m_177543_();
    }

    @GameTest(template = "platform", batch = "hv_miner", timeoutTicks = 20 * 45)
    public static void minerHandsOverInStepWhileTheyWalk(GameTestHelper helper) {
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        // The same one-block lift that handingWorker applies.
        player.m_6034_(player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_());
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        allay.getBackpack().m_19173_(new ItemStack(Items.f_151050_, 5));
        allay.noteGathered(new ItemStack(Items.f_151050_), 5);
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(allay.isHandingOver(), "not handing it over yet"))
                .m_177562_(() -> {
                    helper.m_246336_("hv_give".equals(allay.getHandoverStory()), "the wrong story: " + allay.getHandoverStory());
                    // The owner steps away; it should still hand it over
                    player.m_6034_(player.m_20185_() + 1.5, player.m_20186_(), player.m_20189_());
                })
                .m_177552_(() -> helper.m_246336_(player.m_150109_().m_18947_(Items.f_151050_) == 5, "they haven't got it"))
                .m_177552_(() -> helper.m_277053_(allay.isHandingOver(), "still at it"))
                .m_177543_();
    }

    // --- Faces --------------------------------------------------------------------------------

    @GameTest(template = "platform", batch = "faces", timeoutTicks = 20 * 15)
    public static void faceShowsPatsAndHitsThenGoesBack(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        final int love = 2, hurt = 7, calm = 0;
        helper.m_177425_()
                .m_177546_(5, () -> {
                    helper.m_246336_(allay.getFace() == calm, "not calm to start with: " + allay.getFace());
                    click(player, allay, false);     // a pat
                })
                .m_177546_(2, () -> {
                    helper.m_246336_(allay.getFace() == love, "a pat shows no love: " + allay.getFace());
                    // A hit after a pat: the hit shows
                    var foe = helper.m_177176_(net.minecraft.world.entity.EntityType.f_20501_, ALLAY);
                    allay.m_6469_(helper.m_177100_().m_269111_().m_269333_(foe), 0.5f);
                    foe.m_146870_();
                })
                .m_177546_(2, () -> helper.m_246336_(allay.getFace() == hurt, "a hit doesn't show over a pat: "
                        + allay.getFace()))
                .m_177546_(70, () -> {
                    helper.m_246336_(allay.getFace() == calm, "still upset long after: " + allay.getFace());
                    // A hit and a pat on the same tick. The love face expected 2 ticks later shows
                    // that the later pat wins.
                    allay.m_6469_(helper.m_177100_().m_269111_().m_269387_(), 1.0f);
                    click(player, allay, false);
                })
                .m_177546_(2, () -> helper.m_246336_(allay.getFace() == love, "a second pat shows nothing: "
                        + allay.getFace()))
                .m_177543_();
    }
}
