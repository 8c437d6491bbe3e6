package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayOutfit;
import com.renronix.allayfolks.entity.AllayStatus;
import com.renronix.allayfolks.entity.job.CropDetection;
import com.renronix.allayfolks.entity.job.FarmCrops;
import com.renronix.allayfolks.entity.job.LumberjackJob;
import com.renronix.allayfolks.menu.AllayMenu;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

// This file is an excerpt of a larger test class. It holds game tests for the miner ledger,
// the job switch, the outfit and armor screen, and crop detection. Members used here but
// declared in other parts of the class:
//   static ServerPlayer player(GameTestHelper helper)
//   static void edit(AbstractModAllay allay, Consumer<CompoundTag> change)
//   static AbstractModAllay pet(GameTestHelper helper, ServerPlayer owner, boolean livesAtHome)
//   static ItemStack held(AbstractModAllay allay)
//   static void setDay(GameTestHelper helper)
//   private static void littleTree(GameTestHelper helper, BlockPos ground, Block soil)
//   static AbstractModAllay worker(GameTestHelper helper, Item tool)
//   static AbstractModAllay rancher(GameTestHelper helper, ServerPlayer player)
//   static BlockPos placeWorkChest(GameTestHelper helper, AbstractModAllay allay, BlockPos relative)
//   private static final class OreLedger
//   OreLedger watch(AbstractModAllay allay)
//   OreLedger chest(BlockPos absolute)
//   OreLedger ore(BlockPos at, Block block, Item item)
//   int brokenCount()
//   boolean allBroken()
//   void check()
//   String report()
//   private static AbstractModAllay ledgerMiner(GameTestHelper helper, ServerPlayer player, ItemStack pickaxe)
//   private static void everyOverworldOre(OreLedger ledger, boolean silk)
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    /**
     * Six ores are placed: five in a row at x 10 to 14 on z 11, and one more at (12, 1, 13). The
     * pickaxe goes into the main hand rather than the work tool slot, and `pet` is called with
     * `livesAtHome` false.
     */
    @GameTest(template = "platform", batch = "ledger_pickaxeinhand", timeoutTicks = 3000)
    public static void minerLedgerPickaxeInHand(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        OreLedger ledger = new OreLedger(helper, player, true).watch(allay);
        for (int x = 10; x <= 14; x++) {
            ledger.ore(new BlockPos(x, 1, 11), Blocks.f_49996_, Items.f_151050_);
        }
        ledger.ore(new BlockPos(12, 1, 13), Blocks.f_49995_, Items.f_151053_);
        // Both must hold together: every ore broken and `ledger.check()` passing. Breaking ores
        // alone is not enough if the ledger doesn't balance.
        helper.m_177361_(() -> {
            helper.m_246336_(ledger.allBroken(), "not every ore mined yet: " + ledger.report());
            ledger.check();
        });
    }

    @GameTest(template = "platform", batch = "ledger_fullbackpackmanykinds", timeoutTicks = 12000)
    public static void minerLedgerFullBackpackManyKinds(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = ledgerMiner(helper, player, new ItemStack(Items.f_42390_));
        Item[] things = {Items.f_42410_, Items.f_42406_, Items.f_42398_, Items.f_42401_, Items.f_42402_, Items.f_42500_,
                Items.f_42484_, Items.f_42454_, Items.f_42516_};
        // Slots 0 to 8 each get 64 of a different item, so mined drops must land in a backpack
        // that already holds many full stacks of other kinds.
        for (int i = 0; i < things.length; i++) {
            allay.getBackpack().m_6836_(i, new ItemStack(things[i], 64));
        }
        OreLedger ledger = new OreLedger(helper, player, true).watch(allay);
        everyOverworldOre(ledger, false);
        helper.m_177361_(() -> {
            helper.m_246336_(ledger.allBroken(), "not every ore mined yet: " + ledger.report());
            ledger.check();
        });
    }

    /**
     * The allay's backpack and the owner's whole inventory both start full, so mined drops have
     * nowhere to go until slots are freed after 1500 ticks.
     */
    @GameTest(template = "platform", batch = "ledger_everyonesfullthenrejoin", timeoutTicks = 6000)
    public static void minerLedgerEveryonesFullThenRejoin(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = ledgerMiner(helper, player, new ItemStack(Items.f_42390_));
        Item[] things = {Items.f_42410_, Items.f_42406_, Items.f_42398_, Items.f_42401_, Items.f_42402_, Items.f_42500_,
                Items.f_42484_, Items.f_42454_, Items.f_42516_};
        for (int i = 0; i < things.length; i++) {
            allay.getBackpack().m_6836_(i, new ItemStack(things[i], 64));
        }
        // The owner's inventory is full too.
        for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
            player.m_150109_().f_35974_.set(i, new ItemStack(Items.f_42594_, 64));
        }
        OreLedger ledger = new OreLedger(helper, player, true).watch(allay);
        Object[][] ores = {{Blocks.f_49996_, Items.f_151050_}, {Blocks.f_49997_, Items.f_42413_},
                {Blocks.f_152505_, Items.f_151051_}, {Blocks.f_49995_, Items.f_151053_},
                {Blocks.f_50059_, Items.f_42534_}};
        for (int i = 0; i < ores.length; i++) {
            // Five ores of different kinds sit two blocks apart along x: 4, 6, 8, 10, 12.
            ledger.ore(new BlockPos(4 + i * 2, 1, 11), (Block) ores[i][0], (Item) ores[i][1]);
        }
        // While everything is full, the ledger must still balance. It is checked before and after
        // a no-op `edit`, which the other tests' messages treat as a reload, so nothing may be
        // lost or duplicated across the save.
        helper.m_177306_(1500L, () -> {
            ledger.check();
            edit(allay, tag -> {});
            ledger.check();
            // Free the owner's first nine slots so the rest can come out.
            for (int slot = 0; slot < 9; slot++) {
                player.m_150109_().f_35974_.set(slot, ItemStack.f_41583_);
            }
            helper.m_177361_(() -> {
                helper.m_246336_(ledger.allBroken(), "not every ore mined yet: " + ledger.report());
                ledger.check();
            });
        });
    }

    @GameTest(template = "platform", batch = "ledger_minerLedgerAtHomeWithChest", timeoutTicks = 3000)
    public static void minerLedgerAtHomeWithChest(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.chooseJob("miner", player);
        allay.setWorkTool(new ItemStack(Items.f_42385_));
        // The work chest is placed at relative (8, 1, 2), and the ledger watches it too, so drops
        // stored there still count.
        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        OreLedger ledger = new OreLedger(helper, player, true).watch(allay).chest(chest);
        // Four ores of each of two kinds, one row at z 11 and one at z 13.
        for (int x = 10; x <= 13; x++) {
            ledger.ore(new BlockPos(x, 1, 11), Blocks.f_49996_, Items.f_151050_);
            ledger.ore(new BlockPos(x, 1, 13), Blocks.f_49997_, Items.f_42413_);
        }
        helper.m_177361_(() -> {
            helper.m_246336_(ledger.allBroken(), "not every ore mined yet: " + ledger.report());
            ledger.check();
        });
    }

    @GameTest(template = "platform", batch = "ledger_minerLedgerAtHomeChestFull", timeoutTicks = 3000)
    public static void minerLedgerAtHomeChestFull(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.chooseJob("miner", player);
        allay.setWorkTool(new ItemStack(Items.f_42385_));
        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        // If the block entity there isn't a `Container`, nothing is filled and the chest starts
        // empty.
        if (helper.m_177100_().m_7702_(chest) instanceof Container container) {
            for (int i = 0; i < container.m_6643_(); i++) {
                container.m_6836_(i, new ItemStack(Items.f_42594_, 64));
            }
        }
        OreLedger ledger = new OreLedger(helper, player, true).watch(allay).chest(chest);
        for (int x = 10; x <= 13; x++) {
            ledger.ore(new BlockPos(x, 1, 11), Blocks.f_49996_, Items.f_151050_);
        }
        // With the chest full, not every ore has to be broken. The test only needs at least one
        // mined, and the ledger must hold before and after a reload.
        helper.m_177306_(1800L, () -> {
            helper.m_246336_(ledger.brokenCount() > 0, "it mined nothing: " + ledger.report());
            ledger.check();
            edit(allay, tag -> {});
            ledger.check();
            helper.m_177412_();
        });
    }

    /**
     * A `fortune` of zero or less adds no enchantment. `silk` adds its enchantment at level 1.
     */
    private static ItemStack enchantedPickaxe(GameTestHelper helper, Item pickaxe, int fortune, boolean silk) {
        ItemStack stack = new ItemStack(pickaxe);
        if (fortune > 0) {
            stack.m_41663_(Enchantments.f_44987_, fortune);
        }
        if (silk) {
            stack.m_41663_(Enchantments.f_44985_, 1);
        }
        return stack;
    }

    @GameTest(template = "platform", batch = "job_switch", timeoutTicks = 2000)
    public static void jobSwitchedOffStopsWorkTillSwitchedOn(GameTestHelper helper) {
        // The allay gets a tool and no job. The first check expects that tool alone to have made
        // it pick "lumberjack".
        AbstractModAllay allay = worker(helper, Items.f_42391_);
        ServerPlayer player = (ServerPlayer) allay.getOwner();
        // The menu is built directly with id 0, so button ids go straight to `m_6366_` with no
        // screen involved.
        AllayMenu menu = new AllayMenu(0, player.m_150109_(), allay);
        BlockPos ground = new BlockPos(11, 0, 11);
        littleTree(helper, ground, Blocks.f_50493_);
        // Button 25 switches the job off, button 24 back on.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_("lumberjack".equals(allay.getChosenJob()),
                        "an axe doesn't make it a lumberjack")).m_177562_(() -> {
            // 25 then 24 must leave the job running. Pressing 25 twice must leave it paused, which
            // shows 25 always switches off rather than toggling.
            menu.m_6366_(player, 25);
            menu.m_6366_(player, 24);
            helper.m_277053_(allay.isJobPaused(), "switched back on, still off");
            menu.m_6366_(player, 25);
            menu.m_6366_(player, 25);
            helper.m_246336_(allay.isJobPaused(), "the switch didn't switch its job off");
        }).m_177544_(120).m_177562_(() -> {
            // After 120 paused ticks, the blocks at ground +3 and +1 must be unchanged, showing no
            // work was done while paused.
            helper.m_177208_(Blocks.f_49999_, ground.m_6630_(3));
            helper.m_177208_(Blocks.f_49999_, ground.m_6630_(1));
            // The paused state, chosen job and work chest must all survive a reload. The status
            // must also report `PAUSED`.
            edit(allay, tag -> {});
            helper.m_246336_(allay.isJobPaused(), "a reload switched its job back on");
            helper.m_246336_("lumberjack".equals(allay.getChosenJob()), "switched off, it lost its job");
            helper.m_246336_(allay.getWorkChest() != null, "switched off, it lost its work chest");
            AllayStatus.Kind kind = AllayStatus.of(allay.statusFacts(allay.getJob(LumberjackJob.class)));
            helper.m_246336_(kind == AllayStatus.Kind.PAUSED, "its status doesn't say its job is off: " + kind);
        }).m_177544_(120).m_177562_(() -> {
            helper.m_177208_(Blocks.f_49999_, ground.m_6630_(3));
            // The axe counts wherever it ended up: in the backpack, in the hand, or in the work
            // tool slot. At least one must remain.
            helper.m_246336_(allay.getBackpack().m_18947_(Items.f_42391_)
                    + (held(allay).m_150930_(Items.f_42391_) ? 1 : 0)
                    + (allay.getWorkTool().m_150930_(Items.f_42391_) ? 1 : 0) >= 1, "switched off, it lost its axe");
            // Only after button 24 switches the job back on does the test wait for the block three
            // above the ground to change.
            menu.m_6366_(player, 24);
        }).m_177552_(() -> helper.m_177208_(Blocks.f_50016_, ground.m_6630_(3))).m_177562_(() -> {
            // Picking a new job while paused must clear the pause.
            menu.m_6366_(player, 25);
            allay.chooseJob("farmer", player);
            helper.m_277053_(allay.isJobPaused(), "a newly picked job is switched off");
        }).m_177543_();
    }

    @GameTest(template = "platform", timeoutTicks = 600)
    public static void lookPickedOnItsScreen(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = rancher(helper, player);
        AllayMenu menu = new AllayMenu(0, player.m_150109_(), allay);
        EquipmentSlot head = EquipmentSlot.HEAD;
        EquipmentSlot chest = EquipmentSlot.CHEST;
        helper.m_177425_().m_177552_(() -> helper.m_246336_(allay.getOutfit() == 11, "not in its cowhand clothes"))
                .m_177562_(() -> {
            // Look buttons run from 60 to 60 + size − 1, so 60 + size is one past the last and
            // must be refused.
            helper.m_277053_(menu.m_6366_(player, 60 + AllayOutfit.shown().size()), "a look past the list was taken");
            // Look −1 is Plain. Picking it drops the job outfit but must keep the job itself.
            helper.m_246336_(menu.m_6366_(player, lookButton(-1)), "Plain wasn't taken");
        }).m_177552_(() -> helper.m_246336_(allay.getOutfit() == 0, "set to plain, still in work clothes"))
                .m_177562_(() -> {
            helper.m_246336_("rancher".equals(allay.getShownJob()), "its look changed its job");
            edit(allay, tag -> {});
            helper.m_246336_(allay.getLook() == -1, "its look was lost on a reload");
            // A saved `Look` of 8 is rejected on load and read back as 0.
            edit(allay, tag -> tag.m_128405_("Look", 8));
            helper.m_246336_(allay.getLook() == 0, "a job's outfit was taken as a look");
            player.m_8061_(head, new ItemStack(Items.f_42468_));
            player.m_8061_(chest, new ItemStack(Items.f_42473_));
            // Look −2 copies the owner's helmet and chestplate for display only. They must not go
            // into the allay's own slots, and must add no armor.
            menu.m_6366_(player, lookButton(-2));
            helper.m_246336_(allay.shownHelmet().m_150930_(Items.f_42468_)
                            && allay.shownChestplate().m_150930_(Items.f_42473_),
                    "it doesn't show its owner's helmet and chestplate: " + allay.shownHelmet() + ", "
                            + allay.shownChestplate());
            helper.m_246336_(allay.m_6844_(head).m_41619_() && allay.m_6844_(chest).m_41619_(),
                    "the copies went into its own slots");
        }).m_177552_(() -> helper.m_246336_(allay.getOutfit() == 0, "matching its owner, still in work clothes"))
                .m_177562_(() -> {
            helper.m_246336_(allay.m_21230_() == 0, "the copies give it armor: " + allay.m_21230_());
            // During Halloween the chestplate may not be drawn, so the check is skipped then.
            helper.m_246336_(AbstractModAllay.isHalloween() || allay.showsChestplate(),
                    "the copied chestplate isn't drawn");
            edit(allay, tag -> {});
            helper.m_246336_(allay.shownHelmet().m_150930_(Items.f_42468_), "the copied helmet was lost on a reload");
            // The allay's own helmet takes precedence over the copied one.
            allay.m_8061_(head, new ItemStack(Items.f_42476_));
            helper.m_246336_(allay.shownHelmet().m_150930_(Items.f_42476_), "its own helmet is hidden by the copy");
            allay.m_8061_(head, ItemStack.f_41583_);
            // The owner changes head item and takes off the chestplate. Once that stage's check
            // passes, neither copy may still be shown.
            player.m_8061_(head, new ItemStack(Items.f_42047_));
            player.m_8061_(chest, ItemStack.f_41583_);
        }).m_177552_(() -> helper.m_246336_(allay.shownHelmet().m_41619_() && allay.shownChestplate().m_41619_(),
                "it still shows what its owner took off: " + allay.shownHelmet() + ", " + allay.shownChestplate()))
                .m_177562_(() -> {
            // Going back to look 0 (job clothes) must stop copying, even though the owner now
            // wears a chestplate again.
            player.m_8061_(chest, new ItemStack(Items.f_42469_));
            menu.m_6366_(player, lookButton(0));
            helper.m_246336_(allay.shownChestplate().m_41619_(), "back to its job's clothes, it still copies its owner");
        }).m_177552_(() -> helper.m_246336_(allay.getOutfit() == 11, "back to its job's clothes, not in them"))
                .m_177544_(15)
                .m_177562_(() -> helper.m_246336_(allay.shownChestplate().m_41619_(),
                        "not matching any more, it copied its owner again")).m_177543_();
    }

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void armorHiddenOnItsScreen(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = rancher(helper, player);
        AllayMenu menu = new AllayMenu(0, player.m_150109_(), allay);
        EquipmentSlot head = EquipmentSlot.HEAD;
        EquipmentSlot chest = EquipmentSlot.CHEST;
        allay.m_8061_(head, new ItemStack(Items.f_42468_));
        allay.m_8061_(chest, new ItemStack(Items.f_42469_));
        // Button 27 hides its armor, button 26 shows it again.
        helper.m_177425_().m_177544_(2).m_177562_(() -> {
            int armor = allay.m_21230_();
            helper.m_246336_(armor > 0, "its armor gives nothing");
            // Pressing 27 twice must leave the armor hidden, so 27 always hides rather than
            // toggling.
            menu.m_6366_(player, 27);
            menu.m_6366_(player, 27);
            helper.m_246336_(allay.isArmorHidden(), "hide clicked twice, it's shown");
            helper.m_246336_(allay.shownHelmet().m_41619_() && allay.shownChestplate().m_41619_(),
                    "hidden, still drawn: " + allay.shownHelmet() + ", " + allay.shownChestplate());
            // Hiding only affects drawing. The items stay equipped and the armor value stays the
            // same.
            helper.m_246336_(allay.m_6844_(head).m_150930_(Items.f_42468_)
                    && allay.m_6844_(chest).m_150930_(Items.f_42469_), "hiding took its armor off");
            helper.m_246336_(allay.m_21230_() == armor, "hidden, it lost armor: " + allay.m_21230_() + " of " + armor);
            edit(allay, tag -> {});
            helper.m_246336_(allay.isArmorHidden(), "hidden armor shown again after a reload");
            player.m_8061_(head, new ItemStack(Items.f_42476_));
            // With the armor hidden, Match player (−2) still draws the owner's helmet.
            menu.m_6366_(player, lookButton(-2));
            helper.m_246336_(allay.shownHelmet().m_150930_(Items.f_42476_),
                    "hidden + Match player, its owner's helmet isn't drawn: " + allay.shownHelmet());
            // Showing the armor again puts the allay's own helmet and chestplate back ahead of the
            // copy.
            menu.m_6366_(player, 26);
            helper.m_246336_(!allay.isArmorHidden() && allay.shownHelmet().m_150930_(Items.f_42468_)
                            && allay.shownChestplate().m_150930_(Items.f_42469_),
                    "shown again, its own armor isn't drawn: " + allay.shownHelmet() + ", " + allay.shownChestplate());
        }).m_177543_();
    }

    /** The menu button that picks the given look; look buttons start at id 60. */
    private static int lookButton(int look) {
        // The index in `AllayOutfit.shown()` sets the id, e.g. the third entry is button 62. An
        // unknown look throws, so a test can't press a wrong button without noticing.
        for (int i = 0; i < AllayOutfit.shown().size(); i++) {
            if (AllayOutfit.shown().get(i).value() == look) return 60 + i;
        }
        throw new IllegalArgumentException("no look " + look);
    }

    /** A plant with a right-click of its own. */
    private static final class ClickedPlant extends BushBlock {
        ClickedPlant() { super(BlockBehaviour.Properties.m_284310_()); }

        @Override
        public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                         Player who, InteractionHand hand, BlockHitResult hit) {
            // Any override of this method makes `answersClicks` true for the class.
            return InteractionResult.SUCCESS;
        }
    }

    /** A berry bush subclass that adds no right-click of its own. */
    private static final class PlainBerryBush extends SweetBerryBushBlock {
        /**
         * It inherits its right-click from `SweetBerryBushBlock` without overriding it, so
         * `answersClicks` must be false, as for `SweetBerryBushBlock` itself.
         */
        PlainBerryBush() { super(BlockBehaviour.Properties.m_284310_()); }
    }

    @GameTest(template = "platform")
    public static void farmerFindsPlantsByHowTheyBehave(GameTestHelper helper) {
        helper.m_246336_(CropDetection.answersClicks(ClickedPlant.class),
                "a plant with its own right-click not seen");
        helper.m_277053_(CropDetection.answersClicks(SweetBerryBushBlock.class),
                "vanilla's own right-click counted");
        helper.m_277053_(CropDetection.answersClicks(PlainBerryBush.class),
                "a subclass adding no right-click counted");

        java.util.Map<net.minecraft.world.item.Item, net.minecraft.world.level.block.Block> planted
                = java.util.Map.of(
                Items.f_42619_, Blocks.f_50249_, Items.f_42404_, Blocks.f_50092_);
        // Two stacks that add up to 25 of a planted item (16 + 9) count as one mega crop. Three of
        // the same item are too few.
        helper.m_246336_(CropDetection.megaRule(
                java.util.List.of(new ItemStack(Items.f_42619_, 16), new ItemStack(Items.f_42619_, 9)),
                Items.f_41905_, planted) == Blocks.f_50249_,
                "a block dropping 25 carrots isn't a mega carrot");
        helper.m_246336_(CropDetection.megaRule(
                java.util.List.of(new ItemStack(Items.f_42619_, 3)), Items.f_41905_, planted) == null,
                "3 carrots taken for a mega crop");
        // A block whose drop is itself is never a mega crop. Neither is one whose drop plants
        // nothing in `planted`.
        helper.m_246336_(CropDetection.megaRule(
                java.util.List.of(new ItemStack(Items.f_42619_, 30)), Items.f_42619_, planted) == null,
                "a block dropping itself taken for a mega crop");
        helper.m_246336_(CropDetection.megaRule(
                java.util.List.of(new ItemStack(Items.f_42410_, 30)), Items.f_41905_, planted) == null,
                "30 of what plants no crop taken for a mega crop");

        // Ripe carrots on farmland.
        BlockPos soil = new BlockPos(6, 2, 6);
        helper.m_177245_(soil.m_7495_(), Blocks.f_50093_);
        helper.m_177252_(soil, Blocks.f_50249_.m_49966_()
                .m_61124_(CropBlock.f_52244_, 7));
        // Fully grown (age 7) carrots must still be classed `REPLANT`, so a ripe crop is never
        // ignored.
        BlockPos ripe = helper.m_177449_(soil);
        helper.m_246336_(FarmCrops.kindAt(helper.m_177100_(), ripe,
                        helper.m_177100_().m_8055_(ripe), true)
                        == FarmCrops.Kind.REPLANT,
                "ripe carrots aren't a crop any more");

        // Both a crop's seed and its harvest lead to the crop block.
        java.util.Map<Item, Block> real = CropDetection.plantedFrom(
                helper.m_177100_(), ripe);
        helper.m_246336_(real.get(Items.f_42732_) == Blocks.f_50444_,
                "beetroot, the harvest, doesn't lead to its crop: " + real.get(Items.f_42732_));
        helper.m_246336_(real.get(Items.f_42733_) == Blocks.f_50444_,
                "beetroot seeds don't lead to their crop");
        helper.m_246336_(real.get(Items.f_42405_) == Blocks.f_50092_,
                "wheat, the harvest, doesn't lead to its crop");
        helper.m_246336_(real.get(Items.f_42619_) == Blocks.f_50249_,
                "a carrot doesn't lead to its crop");

        helper.m_246336_(CropDetection.isCrafted(helper.m_177100_(), Items.f_42129_),
                "hay's recipe not seen");
        helper.m_277053_(CropDetection.isCrafted(helper.m_177100_(), Items.f_42010_),
                "diamond ore taken for crafted");

        java.util.Map<net.minecraft.world.item.Item, Integer> stageOne
                = CropDetection.counts(java.util.List.of(new ItemStack(Items.f_42405_)), Items.f_41905_);
        // The item passed as the second argument to `counts` is left out of the count. So four of
        // the crop's own item don't beat one harvest from the first stage.
        helper.m_277053_(CropDetection.givesMore(
                CropDetection.counts(java.util.List.of(new ItemStack(Items.f_41905_, 4)), Items.f_41905_),
                stageOne), "giving itself back taken for ripe");
        // A ripe stage has to give strictly more than the first stage. Equal counts don't qualify.
        helper.m_277053_(CropDetection.givesMore(stageOne, stageOne),
                "giving what its first stage gives taken for ripe");
        helper.m_246336_(CropDetection.givesMore(
                CropDetection.counts(java.util.List.of(
                        new ItemStack(Items.f_42405_), new ItemStack(Items.f_42405_)), Items.f_41905_),
                stageOne), "giving more not taken for ripe");

        // Two-block crops: the lower half's key leads to the plain and the top keys.
        helper.m_246336_(CropDetection.plainKey("m:corn_stage_#_lower")
                .equals("m:corn_stage_#"), "corn's plain stages not found");
        helper.m_246336_(CropDetection.topKeys("m:corn_stage_#_lower")
                .contains("m:corn_stage_#_top"), "corn's top halves not found");
        // The "bottom" to "top" swap shows top keys are found from both naming styles.
        helper.m_246336_(CropDetection.topKeys("m:rice_bottom_stage_#")
                .contains("m:rice_top_stage_#"), "rice's top halves not found");

        // Only three empty clicks in a row mark a plant as having nothing to pick.
        net.minecraft.world.level.block.Block clicked = Blocks.f_50036_;
        // A pick that yields something resets the empty-click count to zero.
        CropDetection.pickedSomething(clicked);
        CropDetection.pickedNothing(clicked);
        CropDetection.pickedNothing(clicked);
        helper.m_277053_(CropDetection.hasNothingToPick(clicked),
                "given up after 2 empty clicks: a bad roll isn't an empty plant");
        CropDetection.pickedSomething(clicked);
        CropDetection.pickedNothing(clicked);
        CropDetection.pickedNothing(clicked);
        helper.m_277053_(CropDetection.hasNothingToPick(clicked),
                "a click that gave something didn't start the count over");
        // The third empty click in a row marks the plant as having nothing to pick.
        CropDetection.pickedNothing(clicked);
        helper.m_246336_(CropDetection.hasNothingToPick(clicked),
                "3 empty clicks in a row and it's still offered");
        // The count is reached through static calls, so it outlasts this test. Ending with a
        // successful pick leaves it cleared.
        CropDetection.pickedSomething(clicked);
        helper.m_177412_();
    }
}
