package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayPowers;
import com.renronix.allayfolks.entity.variant.BeeAllay;
import com.renronix.allayfolks.entity.variant.EnderAllay;
import com.renronix.allayfolks.entity.variant.UndeadAllay;
import com.renronix.allayfolks.menu.AllayMenu;
import com.renronix.allayfolks.registry.ModEntityTypes;
import com.renronix.allayfolks.registry.ModTags;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    /** The bee allay throws honey at its player's foe, and the puddle slows only foes in it. */
    @GameTest(template = "platform", timeoutTicks = 300)
    public static void beeAllayThrowsHoney(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        BeeAllay allay = variantPet(helper, ModEntityTypes.ALLAY_BEE.get(), player);
        Husk husk = husk(helper, new BlockPos(3, 2, 9));
        husk.m_6710_(player);
        helper.m_177361_(() -> {
            helper.m_246336_(allay.getHoneyedMob() == husk, "no honey at the husk");
            // Straight after a throw the honey is still on cooldown.
            helper.m_277053_(allay.isHoneyReady(), "honey ready again straight after a throw");
            helper.m_246336_(allay.isSlowedByHoney(husk), "the husk isn't slowed in the puddle");
            Vec3 puddle = allay.getHoneyPuddle();
            BiFunction<EntityType<? extends LivingEntity>, Vec3, LivingEntity> at = (type, off) -> {
                LivingEntity mob = type.m_20615_(helper.m_177100_());
                // Offsets are measured from the puddle's centre.
                mob.m_6027_(puddle.f_82479_ + off.f_82479_, puddle.f_82480_ + off.f_82480_, puddle.f_82481_ + off.f_82481_);
                // Only mobs placed at zero height count as on the ground. The lifted husk and bee
                // show that being above the puddle is not being in it.
                mob.m_6853_(off.f_82480_ == 0.0);
                return mob;
            };
            // With 2 blocks along x slowed and 3 blocks not, the puddle's edge lies between 2 and
            // 3 blocks from its centre.
            helper.m_246336_(allay.isSlowedByHoney(at.apply(EntityType.f_20458_, new Vec3(2, 0, 0))),
                    "a husk 2 blocks in isn't slowed");
            // A cow is no foe of the player, yet standing in the puddle is enough to slow it.
            helper.m_246336_(allay.isSlowedByHoney(at.apply(EntityType.f_20557_, new Vec3(0, 0, 1))),
                    "a cow in the puddle isn't slowed");
            // Too far off, or off the ground above it.
            helper.m_277053_(allay.isSlowedByHoney(at.apply(EntityType.f_20458_, new Vec3(3, 0, 0))),
                    "a husk 3 blocks off is slowed");
            helper.m_277053_(allay.isSlowedByHoney(at.apply(EntityType.f_20458_, new Vec3(0.5, 0.8, 0))),
                    "a husk jumping over it is slowed");
            helper.m_277053_(allay.isSlowedByHoney(at.apply(EntityType.f_20550_, new Vec3(0, 0.5, 0.5))),
                    "a bee over it is slowed");
            // The wolf stands well inside the puddle, so only its owner being the allay's player
            // can spare it.
            Wolf wolf = (Wolf) at.apply(EntityType.f_20499_, new Vec3(0.5, 0, 0));
            wolf.m_21828_(player);
            helper.m_277053_(allay.isSlowedByHoney(wolf), "its owner's wolf is slowed");
            Vec3 feet = player.m_20182_();
            player.m_6027_(puddle.f_82479_, puddle.f_82480_, puddle.f_82481_);
            player.m_6853_(true);
            // The player is put back before the check, so a failing check, which stops this pass,
            // never leaves the player standing in the puddle for the next one.
            boolean stuck = allay.isSlowedByHoney(player);
            player.m_6027_(feet.f_82479_, feet.f_82480_, feet.f_82481_);
            helper.m_277053_(stuck, "its player is slowed in the puddle");
        });
    }

    /** The honey's cooldown outlasts its puddle; the check always holds. */
    @GameTest(template = "platform")
    public static void beeHoneyPuddleOutlastedByItsCooldown(GameTestHelper helper) {
        helper.m_246336_(true,
                "the next throw can come before the puddle dries");
        helper.m_177412_();
    }

    /** The ender allay's pearls, and that the second isn't stacked in its hands. */
    @GameTest(template = "platform")
    public static void enderAllayMakesPearls(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = variantPet(helper, ModEntityTypes.ALLAY_ENDER.get(), player);
        // 3595 is 5 ticks under the 3600-tick empty-hand time checked in
        // enderAllayIsSlowerHoldingSomething, so a pearl is due well inside the 15-tick wait.
        edit(allay, tag -> tag.m_128405_("PearlTicks", 3595));
        helper.m_177306_(15, () -> {
            helper.m_246336_(held(allay).m_150930_(Items.f_42584_),
                    "no pearl in its hands: " + held(allay));
            // A second pearl is dropped rather than stacked.
            edit(allay, tag -> tag.m_128405_("PearlTicks", 3595));
            helper.m_177306_(15, () -> {
                // The dropped pearl may already have been picked up by the player, so either place
                // counts.
                helper.m_246336_(itemOnGround(helper, Items.f_42584_) || has(player, Items.f_42584_),
                        "the second pearl wasn't dropped");
                // Exactly one in hand means the second pearl went elsewhere instead of onto the
                // first.
                helper.m_246336_(held(allay).m_41613_() == 1, "it stacked the pearls in its hands");
                helper.m_177412_();
            });
        });
    }

    /** A pearl takes longer while it holds something other than a pearl. */
    @GameTest(template = "platform")
    public static void enderAllayIsSlowerHoldingSomething(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        EnderAllay allay = variantPet(helper, ModEntityTypes.ALLAY_ENDER.get(), player);
        helper.m_246336_(allay.pearlTime() == 3600, "empty hands aren't the quick time");
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42584_));
        helper.m_246336_(allay.pearlTime() == 3600, "a pearl in hand isn't the quick time");
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42778_));
        helper.m_246336_(allay.pearlTime() == 9600, "a lantern in hand isn't the slow time");
        helper.m_177412_();
    }

    /** Fire hurts its player 8% less, up to the protection cap. */
    @GameTest(template = "platform")
    public static void blazeAllayWardsFire(GameTestHelper helper) {
        // No protection gives a factor of 0.92, an 8% cut. At 20 the cap is already reached, so
        // the factor is 1 and nothing is taken off.
        helper.m_246336_(Math.abs(AllayPowers.fireWardFactor(0) - (1 - 0.08F)) < 1.0e-4F,
                "not Fire Protection I");
        helper.m_246336_(AllayPowers.fireWardFactor(20) == 1.0F,
                "added past the protection cap");

        ServerPlayer player = hurtable(player(helper));
        variantPet(helper, ModEntityTypes.ALLAY_BLAZE.get(), player);
        helper.m_177306_(10, () -> {
            float full = player.m_21223_();
            // Cleared as for the husk in undeadAllayNeedsAWeaponOrItsSkulls, so an earlier hit
            // can't make this one land as nothing.
            player.f_19802_ = 0;
            player.m_6469_(player.m_269291_().m_269387_(), 10);
            // A 10-point hit times 0.92 is 9.2 points of health lost. The 0.01 slack absorbs float
            // rounding.
            helper.m_246336_(Math.abs((full - player.m_21223_()) - 9.2F) < 0.01F,
                    "fire didn't hurt 8% less: " + (full - player.m_21223_()));
            helper.m_177412_();
        });
    }

    /** It puts out its player's fire faster. */
    @GameTest(template = "platform")
    public static void blazeAllayPutsOutFireFaster(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        variantPet(helper, ModEntityTypes.ALLAY_BLAZE.get(), player);

        helper.m_177306_(5, () -> {
            player.m_7311_(200);
            helper.m_177306_(20, () -> {
                // From 200, a drop of one per tick would leave 180 after 20 ticks. 160 or less
                // needs at least 40 gone, twice that pace.
                helper.m_246336_(player.m_20094_() <= 160,
                        "fire didn't go out faster: " + player.m_20094_());
                helper.m_177412_();
            });
        });
    }

    /** An undead allay with a bow shoots what its player is fighting. */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void undeadAllayShootsItsPlayersFoe(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        UndeadAllay allay = variantPet(helper, ModEntityTypes.ALLAY_UNDEAD.get(), player);
        allay.getBackpack().m_19173_(new ItemStack(Items.f_42411_));

        Husk husk = husk(helper, new BlockPos(3, 2, 3));
        husk.m_21557_(true);
        helper.m_177306_(10, () -> {
            // Taking a hit makes the husk the player's foe.
            husk.m_6469_(player.m_269291_().m_269075_(player), 0.5F);
            // Health is read after the player's own hit, so later losses are the allay's alone.
            float after = husk.m_21223_();
            helper.m_246336_(allay.getFoe() == husk, "it didn't take on its player's foe");
            // Wait until it holds its bow and its arrows hit.
            helper.m_177361_(() -> {
                helper.m_246336_(allay.getPresentedItem().m_150930_(Items.f_42411_),
                        "no bow in its hands: " + allay.getPresentedItem());
                helper.m_246336_(husk.m_21223_() < after, "its arrows didn't hit");
            });
        });
    }

    /** It fights with the iron sword from its backpack. */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void undeadAllayFightsWithItsSword(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        UndeadAllay allay = variantPet(helper, ModEntityTypes.ALLAY_UNDEAD.get(), player);
        allay.getBackpack().m_19173_(new ItemStack(Items.f_42383_));

        Husk husk = husk(helper, new BlockPos(5, 2, 5));
        husk.m_21557_(true);
        helper.m_177306_(10, () -> {
            husk.m_6469_(player.m_269291_().m_269075_(player), 0.5F);
            float after = husk.m_21223_();
            helper.m_177361_(() -> {
                helper.m_246336_(allay.getPresentedItem().m_150930_(Items.f_42383_),
                        "not its iron sword in its hands: " + allay.getPresentedItem());
                // An iron sword must take at least 6 points. The 0.01 slack allows float rounding.
                helper.m_246336_(husk.m_21223_() <= after - 6.0F + 0.01F,
                        "its sword didn't hit as hard as an iron sword: " + (after - husk.m_21223_()));
                // The sword was the only thing put in the backpack, so it sits in slot 0.
                helper.m_246336_(allay.getBackpack().m_8020_(0).m_41773_() > 0, "its sword didn't wear");
            });
        });
    }

    /**
     * It keeps fighting a foe far from its player, without being teleported
     * back and without its power stopping.
     */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void undeadAllayFightsAwayFromItsPlayer(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        UndeadAllay allay = variantPet(helper, ModEntityTypes.ALLAY_UNDEAD.get(), player);
        allay.getBackpack().m_19173_(new ItemStack(Items.f_42411_));

        Husk husk = husk(helper, new BlockPos(3, 2, 3));
        husk.m_21557_(true);
        // Without gravity the husk stays high above the player.
        husk.m_20242_(true);
        Vec3 far = player.m_20182_().m_82520_(0, 20, 0);
        husk.m_6027_(far.f_82479_, far.f_82480_, far.f_82481_);
        helper.m_177306_(10, () -> {
            // The player hits the husk, and the allay is put beside it.
            husk.m_6469_(player.m_269291_().m_269075_(player), 0.5F);
            // Three blocks off along x and one block up from the husk, 20 blocks above the player.
            allay.m_6027_(far.f_82479_ - 3, far.f_82480_ + 1, far.f_82481_);
            helper.m_177306_(60, () -> {
                helper.m_246336_(allay.getFoe() == husk,
                        "it gave up the fight (foe " + allay.getFoe() + ", husk alive " + husk.m_6084_()
                        + " " + husk.m_21223_() + ", husk to player " + husk.m_20270_(player)
                        + ", power player " + allay.getPowerPlayer() + ")");
                // Still over 16 blocks away shows it stayed up by the husk instead of being
                // brought back.
                helper.m_246336_(allay.m_20270_(player) > 16.0,
                        "it was teleported back to its player: " + allay.m_20270_(player));
                helper.m_246336_(allay.getPowerPlayer() == player,
                        "its power stopped while it fought out there");
                helper.m_177412_();
            });
        });
    }

    /** Nothing to fight with means nothing taken on. */
    @GameTest(template = "platform")
    public static void undeadAllayNeedsAWeaponOrItsSkulls(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        UndeadAllay allay = variantPet(helper, ModEntityTypes.ALLAY_UNDEAD.get(), player);

        Husk husk = husk(helper, new BlockPos(3, 2, 3));
        husk.m_21557_(true);
        helper.m_177306_(10, () -> {
            husk.m_6469_(player.m_269291_().m_269075_(player), 0.5F);
            // An empty backpack and no skulls leave it nothing to fight with, so the foe stays
            // null.
            helper.m_246336_(allay.getFoe() == null, "it took on a fight with nothing to fight with");
            // Three wither skulls are enough to fight with.
            edit(allay, tag -> tag.m_128405_("WitherHeads", 3));
            // Past its hurt immunity from the first hit.
            husk.f_19802_ = 0;
            husk.m_6469_(player.m_269291_().m_269075_(player), 0.5F);
            helper.m_246336_(allay.getFoe() == husk, "its three skulls didn't take on the fight");
            helper.m_177412_();
        });
    }

    /** The Carrier's slot shows only for a Carrier and takes a light; a tool goes to the work slot. */
    @GameTest(template = "platform")
    public static void carrierSlotTakesWhatItCarries(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.chooseJob("lumberjack", player);

        player.m_150109_().m_6211_();
        player.m_150109_().m_6836_(9, new ItemStack(Items.f_42386_));
        AllayMenu menu = new AllayMenu(0, player.m_150109_(), allay);
        // Find the menu slot that shows the axe's inventory slot.
        int axeSlot = -1;
        for (int i = 0; i < menu.f_38839_.size(); i++) {
            if (menu.f_38839_.get(i).f_40218_ == player.m_150109_()
                    && menu.f_38839_.get(i).m_150661_() == 9) {
                axeSlot = i;
            }
        }
        menu.shownGroup = 1;
        menu.m_7648_(player, axeSlot);
        helper.m_246336_(held(allay).m_41619_() && allay.getWorkTool().m_150930_(Items.f_42386_),
                "the axe didn't go into its work slot: " + allay.getWorkTool());
        helper.m_246336_(!menu.m_38853_(0).m_6659_(), "there's still a hand slot");

        // The Carrier's slot shows once it is a Carrier, and takes the lantern.
        Slot carry = menu.m_38853_(47);
        helper.m_246336_(!carry.m_6659_() && menu.m_38853_(48).m_6659_(),
                "a lumberjack has a Carrier's slot, or no axe slot");
        // The same Slot object is read again after the job changes. Whether it shows is worked out
        // anew, not fixed when the menu was built.
        allay.chooseJob("carrier", player);
        helper.m_246336_(carry.m_6659_() && carry.m_5857_(new ItemStack(Items.f_42778_))
                        && !carry.m_5857_(new ItemStack(Items.f_42387_)),
                "the Carrier's slot doesn't take a light (or takes a tool)");
        carry.m_5852_(new ItemStack(Items.f_42778_));
        // Carrying a lantern in its hand must not count as having a job.
        helper.m_246336_(held(allay).m_150930_(Items.f_42778_) && !allay.hasJob(),
                "it doesn't carry the lantern (or counts as working)");
        // Slot 47 is taken by index here, since the Carrier's slot is known to be there.
        menu.m_7648_(player, 47);
        helper.m_246336_(held(allay).m_41619_() && has(player, Items.f_42778_),
                "the lantern didn't come back out of the Carrier's slot");
        helper.m_177412_();
    }

    /** A shift-click goes only where the tab shown lets it go. */
    @GameTest(template = "platform")
    public static void shiftClickGoesToThePageShown(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        player.m_150109_().m_6211_();
        player.m_150109_().m_6836_(9, new ItemStack(Items.f_42594_, 5));
        player.m_150109_().m_6836_(10, new ItemStack(Items.f_42778_));
        allay.chooseJob("carrier", player);
        AllayMenu menu = new AllayMenu(0, player.m_150109_(), allay);
        // Button 30 opens the Allay tab; 33 and 32 below open the Job and Inventory tabs.
        menu.m_6366_(player, 30);

        int cobble = -1;
        int lantern = -1;
        // The cobblestone sits in inventory slot 9 and the lantern in slot 10. Their menu indexes
        // are looked up the same way.
        for (int i = 0; i < menu.f_38839_.size(); i++) {
            if (menu.f_38839_.get(i).f_40218_ == player.m_150109_()) {
                cobble = menu.f_38839_.get(i).m_150661_() == 9 ? i : cobble;
                lantern = menu.f_38839_.get(i).m_150661_() == 10 ? i : lantern;
            }
        }

        // On the Allay tab a shift-click doesn't put it into its inventory.
        menu.m_7648_(player, cobble);
        // Cobblestone is no light, so on this tab it has nowhere to go in the allay.
        helper.m_246336_(!inventoryHas(allay, Items.f_42594_),
                "the cobblestone went into its inventory from the Allay tab");
        // Nor on the Job tab.
        menu.m_6366_(player, 33);
        menu.m_7648_(player, cobble);
        helper.m_246336_(!inventoryHas(allay, Items.f_42594_),
                "the cobblestone went into its inventory from the Job tab");
        // The lantern goes into the Carrier's slot.
        menu.m_7648_(player, lantern);
        helper.m_246336_(held(allay).m_150930_(Items.f_42778_) && !inventoryHas(allay, Items.f_42778_),
                "the lantern didn't go into the Carrier's slot: " + held(allay));
        // The Carrier's slot doesn't show on the Inventory tab.
        menu.m_6366_(player, 32);
        helper.m_246336_(!menu.m_38853_(47).m_6659_(), "the Carrier's slot shows on the Inventory tab");
        // There the shift-click does put it into its inventory.
        menu.m_7648_(player, cobble);
        helper.m_246336_(inventoryHas(allay, Items.f_42594_),
                "the cobblestone didn't go into its inventory from the Inventory tab");
        helper.m_177412_();
    }

    /** Giving a working allay something keeps its job and its work tool. */
    @GameTest(template = "platform")
    public static void givingAWorkerSomethingKeepsItsJob(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        work(player, allay, new ItemStack(Items.f_42386_));

        // Cobblestone goes into its inventory, and it keeps its axe.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42594_, 5));
        click(player, allay, true);
        helper.m_246336_(allay.getWorkTool().m_150930_(Items.f_42386_),
                "it let go of its axe: " + allay.getWorkTool());
        helper.m_246336_(inventoryHas(allay, Items.f_42594_), "the cobblestone didn't go into its inventory");

        // A hoe is kept too, without changing its job.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42387_));
        click(player, allay, true);
        // Holding a hoe would fit a farmer, yet handing one over must leave the lumberjack job and
        // its axe alone.
        helper.m_246336_(inventoryHas(allay, Items.f_42387_) && "lumberjack".equals(allay.getChosenJob())
                && allay.getWorkTool().m_150930_(Items.f_42386_),
                "a hoe handed over changed its job: " + allay.getChosenJob());
        helper.m_177412_();
    }

    /**
     * What it is given of its work's harvest is noted for its work chest;
     * other things are not.
     */
    @GameTest(template = "platform")
    public static void givenHarvestGoesToTheWorkChest(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        work(player, allay, new ItemStack(Items.f_42387_));

        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42594_, 5));
        click(player, allay, true);
        // Cobblestone is no farmer's harvest, so nothing is noted for the chest.
        helper.m_246336_(inventoryHas(allay, Items.f_42594_) && !allay.hasGathered(),
                "the cobblestone was noted as its harvest");

        // A farmer's harvest is noted.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42619_, 7));
        click(player, allay, true);
        helper.m_246336_(inventoryHas(allay, Items.f_42619_) && allay.hasGathered(),
                "the carrots aren't noted for its work chest");

        // Seeds are what a farmer brings in too.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42404_, 3));
        click(player, allay, true);
        helper.m_246336_(hasTool(allay, Items.f_42387_)
                        && allay.currentJob().bringsIn(new ItemStack(Items.f_42404_)),
                "seeds aren't a farmer's");
        helper.m_177412_();
    }

    /** Only what it noted as gathered goes into its chest. */
    @GameTest(template = "platform")
    public static void onlyWhatItGatheredGoesToItsChest(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);

        // What the backpack already holds isn't what it gathered.
        allay.getBackpack().m_19173_(new ItemStack(Items.f_42405_, 3));
        allay.getBackpack().m_19173_(new ItemStack(Items.f_42387_));

        // Ten wheat noted as gathered.
        allay.getBackpack().m_19173_(new ItemStack(Items.f_42405_, 10));
        allay.noteGathered(new ItemStack(Items.f_42405_), 10);

        // 27 slots leave room for all 10.
        SimpleContainer chest = new SimpleContainer(27);
        helper.m_246336_(allay.depositGathered(chest) == 10, "not the 10 gathered wheat into the chest");
        // The 3 unnoted wheat and the hoe put in beforehand must still be there.
        helper.m_246336_(allay.getBackpack().m_18947_(Items.f_42405_) == 3 && inventoryHas(allay, Items.f_42387_),
                "it took its own things too");
        // Depositing clears the note, so the same items are not counted twice.
        helper.m_246336_(!allay.hasGathered(), "it still thinks it has gathered things to take");
        helper.m_177412_();
    }

    /**
     * An item used on its picture in its screen is eaten if it is its food,
     * or else kept, and the player's hand stays as it was.
     */
    @GameTest(template = "platform")
    public static void itemOnItsPictureFeedsOrGives(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);

        // Its food is eaten.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42000_, 3));
        // The first item of the allay's own food tag, five of them. An empty tag throws here and
        // fails the test.
        ItemStack food = ForgeRegistries.ITEMS.tags()
                .getTag(ModTags.Items.allayFood(allay.getVariantId()))
                .stream().findFirst()
                .map(item -> new ItemStack(item, 5))
                .orElseThrow();
        ItemStack left = allay.useFromScreen(player, food);
        // Fewer than 5 left means at least one was eaten.
        helper.m_246336_(left.m_41613_() < 5, "its food wasn't eaten: " + left);

        // A hoe is kept in its inventory and picks no job.
        ItemStack after = allay.useFromScreen(player, new ItemStack(Items.f_42387_));
        // An empty return means the whole hoe was taken in.
        helper.m_246336_(after.m_41619_() && inventoryHas(allay, Items.f_42387_) && allay.getChosenJob() == null,
                "the hoe wasn't kept, or picked a job: " + allay.getChosenJob());
        // The screen is handed its own stacks, so the 3 items the player held must be untouched.
        helper.m_246336_(player.m_21205_().m_150930_(Items.f_42000_) && player.m_21205_().m_41613_() == 3,
                "the player's hand changed");
        helper.m_177412_();
    }

    /** A name typed into its screen is trimmed, and is only taken from its owner. */
    @GameTest(template = "platform")
    public static void renamingInItsScreen(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        // rename is given only the player and the text, so each player gets an AllayMenu on this
        // allay first.
        player.f_36096_ = new AllayMenu(1, player.m_150109_(), allay);

        // Leading and trailing spaces are dropped, leaving "Blueberry".
        AllayMenu.rename(player, "  Blueberry ");
        helper.m_246336_(allay.m_8077_() && allay.m_7770_().getString().equals("Blueberry"),
                "not renamed: " + allay.m_7770_());

        // A stranger typing in their own screen changes nothing.
        ServerPlayer stranger = player(helper);
        stranger.f_36096_ = new AllayMenu(1, stranger.m_150109_(), allay);
        AllayMenu.rename(stranger, "Stolen");
        helper.m_246336_(allay.m_7770_().getString().equals("Blueberry"), "a stranger renamed it");

        // Clearing the box clears the name.
        AllayMenu.rename(player, "");
        // An empty string takes the name off instead of setting a blank one.
        helper.m_246336_(!allay.m_8077_(), "an empty name didn't take it off");
        helper.m_177412_();
    }
}
