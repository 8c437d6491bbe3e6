package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.Config;
import com.renronix.allayfolks.block.BackpackBlock;
import com.renronix.allayfolks.block.BackpackBlockEntity;
import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayBackpackHide;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.item.AllayBackpacks;
import com.renronix.allayfolks.item.BackpackOpeners;
import com.renronix.allayfolks.menu.AllayBackpackMenu;
import com.renronix.allayfolks.registry.ModDataComponents;
import com.renronix.allayfolks.registry.ModEntityTypes;
import com.renronix.allayfolks.registry.ModItems;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Game tests for the Allay backpack: its things, its looks, hiding and riding
 * in it, setting it down, and other players.
 */
public final class BackpackGameTests {

    private static final String PLATFORM = "platform";

    /**
     * Holds only static tests and helpers.
     */
    private BackpackGameTests() {}

    private static void check(boolean ok, String what) {
        if (!ok) {
            // Every failed check fails the test with the given message.
            throw new GameTestAssertException(Component.literal(what), 0);
        }
    }

    /**
     * A new stack on every call. Tests compare stacks by identity, so two calls never give the
     * same bag.
     */
    private static ItemStack bag() {
        return new ItemStack(ModItems.ALLAY_BACKPACK.get());
    }

    /**
     * What you put in a backpack comes back when you open it again, and only
     * the things you leave behind come back with it.
     */
    @GameTest(template = PLATFORM)
    public static void backpackKeepsItsThings(GameTestHelper helper) {
        ServerPlayer player = AllayGameTests.player(helper);
        ItemStack bag = bag();
        // Every menu here wraps the same stack, so what one window put in can only reach the next
        // by being written onto the stack itself.
        AllayBackpackMenu menu = new AllayBackpackMenu(1, player.getInventory(), bag);

        // 18 slots, so 17 is the last index.
        check(menu.getContainer().getContainerSize() == 18, "not 18 slots");
        menu.getSlot(0).set(new ItemStack(Items.DIAMOND, 5));
        menu.getSlot(17).set(new ItemStack(Items.DIRT, 64));

        // Open it again: it should all be there.
        AllayBackpackMenu again = new AllayBackpackMenu(2, player.getInventory(), bag);
        check(again.getSlot(0).getItem().is(Items.DIAMOND)
                && again.getSlot(0).getItem().getCount() == 5, "diamonds lost");
        check(again.getSlot(17).getItem().is(Items.DIRT), "last slot lost");

        // And what you take leaves with you.
        again.getSlot(0).set(ItemStack.EMPTY);
        check(new AllayBackpackMenu(3, player.getInventory(), bag)
                .getSlot(0).getItem().isEmpty(), "taken item came back");
        helper.succeed();
    }

    /** A backpack can't be put inside a backpack. */
    @GameTest(template = PLATFORM)
    public static void backpackTakesNoBackpack(GameTestHelper helper) {
        ServerPlayer player = AllayGameTests.player(helper);
        AllayBackpackMenu menu = new AllayBackpackMenu(1, player.getInventory(), bag());
        check(!menu.getSlot(0).mayPlace(bag()), "a backpack went in a backpack");
        check(menu.getSlot(0).mayPlace(new ItemStack(Items.SHULKER_BOX)),
                "anything else should go in");
        // Same rule the shulker box applies, so a bag can't be nested by way of a shulker box
        // either.
        check(!bag().getItem().canFitInsideContainerItems(bag()),
                "a backpack fits in a shulker box");
        helper.succeed();
    }

    /**
     * Crouch + right-click opens a backpack held in the hand; a plain
     * right-click puts it on, and a second bag swaps with the one worn.
     */
    @GameTest(template = PLATFORM)
    public static void backpackRightClickPutsItOn(GameTestHelper helper) {
        ServerPlayer player = AllayGameTests.player(helper);
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack first = bag();
        first.set(ModDataComponents.BACKPACK_LOOK.get(), "bee");
        player.setShiftKeyDown(true);
        player.setItemInHand(hand, first);

        // Crouching opens it.  Opening the screen for a test player may throw
        // instead, which counts as opened.
        boolean opened;
        try {
            first.use(helper.getLevel(), player, hand);
            opened = player.containerMenu instanceof AllayBackpackMenu;
        } catch (RuntimeException e) {
            // String.valueOf covers an exception with no message. Only an exception that mentions
            // open_screen counts as opened; any other exception fails the check.
            opened = String.valueOf(e.getMessage()).contains("open_screen");
        }
        check(opened, "crouch + right-click didn't open it");
        check(AllayBackpacks.is(player.getMainHandItem()), "opening it took it out of the hand");
        player.closeContainer();
        check(player.getItemBySlot(EquipmentSlot.CHEST).isEmpty(), "crouch + right-click put it on");

        // Standing, a right-click puts it on.
        player.setShiftKeyDown(false);
        // Uses the stack in the hand now, because the crouching use above may have changed it.
        // held() then applies whatever use() hands back.
        held(player, hand, player.getMainHandItem().use(helper.getLevel(), player, hand));
        check(AllayBackpacks.is(AllayBackpacks.worn(player)), "right-click didn't put it on");
        check("bee".equals(AllayBackpacks.look(AllayBackpacks.worn(player))),
                "the wrong bag was put on");
        // In creative the item stays in the hand, so an empty hand isn't required there.
        check(player.getMainHandItem().isEmpty() || player.isCreative(),
                "still in the hand after putting it on");
        check(!(player.containerMenu instanceof AllayBackpackMenu),
                "right-click opened it");

        // A second one swaps: you can carry them, never wear two.
        ItemStack second = bag();
        second.set(ModDataComponents.BACKPACK_LOOK.get(), "sculk");
        player.setItemInHand(hand, second);
        // After the swap the transformed item is the bag that was worn, which is why the first bag
        // should be back in the hand.
        held(player, hand, second.use(helper.getLevel(), player, hand));
        check("sculk".equals(AllayBackpacks.look(AllayBackpacks.worn(player))),
                "the second bag isn't worn");
        check("bee".equals(AllayBackpacks.look(player.getMainHandItem())),
                "the first bag didn't come back to the hand");
        helper.succeed();
    }

    /**
     * Calling use() directly doesn't put a transformed item into the hand, so this does it the way
     * a real click would. Results that aren't a Success, or that carry no transformed item, leave
     * the hand alone.
     */
    private static void held(ServerPlayer player, InteractionHand hand,
                             net.minecraft.world.InteractionResult result) {
        if (result instanceof net.minecraft.world.InteractionResult.Success success
                && success.heldItemTransformedTo() != null) {
            player.setItemInHand(hand, success.heldItemTransformedTo());
        }
    }

    /** Right-clicking the ground with a backpack sets it down there, crouching or not. */
    @GameTest(template = PLATFORM)
    public static void backpackRightClickOnGroundSetsItDown(GameTestHelper helper) {
        ServerPlayer player = AllayGameTests.player(helper);
        InteractionHand hand = InteractionHand.MAIN_HAND;

        for (boolean crouching : new boolean[] { false, true }) {
            // A different floor spot for each pass, so the bag set down in the first pass doesn't
            // block the second.
            BlockPos floor = helper.absolutePos(new BlockPos(crouching ? 5 : 11, 1, 11));
            player.setShiftKeyDown(crouching);
            player.setItemInHand(hand, bag());

            net.minecraft.world.phys.BlockHitResult hit = new net.minecraft.world.phys.BlockHitResult(
                    Vec3.atCenterOf(floor).add(0, 0.5, 0), net.minecraft.core.Direction.UP, floor, false);
            player.getMainHandItem().useOn(new UseOnContext(player, hand, hit));

            check(helper.getLevel().getBlockState(floor.above()).getBlock()
                    instanceof com.renronix.allayfolks.block.BackpackBlock,
                    "not set down" + (crouching ? " crouching" : ""));
            check(player.getMainHandItem().isEmpty(),
                    "still in the hand after setting it down" + (crouching ? " crouching" : ""));
            check(AllayBackpacks.worn(player).isEmpty(), "put on instead of set down");
        }
        player.setShiftKeyDown(false);
        helper.succeed();
    }

    /** The backpack recipe takes a plain or a themed Allay Chest. */
    @GameTest(template = PLATFORM)
    public static void backpackRecipeTakesAnyAllayChest(GameTestHelper helper) {
        ItemStack plainChest = new ItemStack(ModItems.ALLAY_CHEST.get());
        ItemStack coloured = new ItemStack(ModItems.ALLAY_CHEST.get());
        coloured.set(ModDataComponents.CHEST_THEME.get(), "slime");

        for (ItemStack chest : List.of(plainChest, coloured)) {
            ItemStack leather = new ItemStack(Items.LEATHER);
            // NonNullList.of takes the default first and then the nine cells row by row: leather
            // all round, an amethyst shard top middle and the chest in the centre.
            NonNullList<ItemStack> grid = NonNullList.of(ItemStack.EMPTY,
                    leather.copy(), new ItemStack(Items.AMETHYST_SHARD), leather.copy(),
                    leather.copy(), chest, leather.copy(),
                    leather.copy(), leather.copy(), leather.copy());
            CraftingInput input = CraftingInput.of(3, 3, grid);
            ItemStack out = helper.getLevel().recipeAccess()
                    .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                    .map(recipe -> recipe.value().assemble(input))
                    .orElse(ItemStack.EMPTY);
            // For the plain chest the theme is absent, so the message ends in null.
            check(AllayBackpacks.is(out), "no backpack from an Allay Chest "
                    + chest.get(ModDataComponents.CHEST_THEME.get()));
        }
        helper.succeed();
    }

    /** While an Allay follows you, your worn backpack takes on its look. */
    @GameTest(template = PLATFORM, timeoutTicks = 100)
    public static void backpackTakesItsCompanionsLook(GameTestHelper helper) {
        ServerPlayer player = AllayGameTests.player(helper);
        player.setItemSlot(EquipmentSlot.CHEST, bag());
        // Compared by identity: worn() must return the very stack in the chest slot, or changes
        // made through it would not stick.
        check(AllayBackpacks.worn(player) == player.getItemBySlot(EquipmentSlot.CHEST),
                "worn bag not found");

        AbstractModAllay allay = helper.spawn(ModEntityTypes.ALLAY_SLIME.get(), 8, 2, 8);
        allay.skipSpawnAnimation();
        AllayGameTests.edit(allay, tag -> tag.store("Owner", UUIDUtil.CODEC, player.getUUID()));
        AllayCompanions.claim(player, allay);

        // Ticks the player by hand each tick, so the per-player updates on the worn bag run during
        // the test.
        helper.onEachTick(player::doTick);

        // A slime Allay following its player puts the slime look on the bag.
        helper.succeedWhen(() -> check("slime".equals(AllayBackpacks.look(AllayBackpacks.worn(player))), "bag not slime yet"));
    }

    /** With nobody following, the worn bag goes back to plain. */
    @GameTest(template = PLATFORM, timeoutTicks = 200)
    public static void backpackGoesPlainWithNobodyFollowing(GameTestHelper helper) {
        ServerPlayer player = AllayGameTests.player(helper);
        player.setItemSlot(EquipmentSlot.CHEST, bag());

        AbstractModAllay allay = helper.spawn(ModEntityTypes.ALLAY_SLIME.get(), 8, 2, 8);
        allay.skipSpawnAnimation();
        AllayGameTests.edit(allay, tag -> tag.store("Owner", UUIDUtil.CODEC, player.getUUID()));
        AllayCompanions.claim(player, allay);
        helper.onEachTick(player::doTick);

        // Once the bag has taken the slime look, tell the Allay to stay so
        // that nobody is following any more.
        boolean[] slime = new boolean[1];
        helper.onEachTick(() -> {
            if (!slime[0] && "slime".equals(AllayBackpacks.look(AllayBackpacks.worn(player)))) {
                slime[0] = true;
                AllayGameTests.edit(allay, tag -> tag.putBoolean("OrderedToStay", true));
            }
        });
        helper.succeedWhen(() -> {
            check(slime[0], "never took the slime look");
            // Reads the look component itself: "plain" must be stored on the bag, not merely left
            // out.
            String painted = player.getItemBySlot(EquipmentSlot.CHEST).get(ModDataComponents.BACKPACK_LOOK.get());
            check("plain".equals(painted), "still the slime look with nobody following");
        });
    }

    // ---- skins: the leather you wear is your choice --------------------------
    //
    // The list is AllayBackpacks.SKINS; the window's buttons are its indices.

    private static int skin(String id) {
        // Returns -1 for an id not in SKINS, which would click button -1.
        return AllayBackpacks.SKINS.indexOf(id);
    }

    /**
     * A skin picked in the window is kept on the bag.  Auto and Plain are
     * there from the start; Auto follows your allay's look, and it is the only
     * one that doesn't leave a choice on the bag.
     */
    @GameTest(template = PLATFORM)
    public static void backpackSkinKeptOnTheBag(GameTestHelper helper) {
        ServerPlayer player = AllayGameTests.player(helper);
        // The unlocks are kept per server and shared by every test, so each test clears this
        // player's record first.
        AllayUnlocks.get(player.level().getServer()).clearForTests(player.getUUID());
        ItemStack bag = bag();
        AllayBackpackMenu menu = new AllayBackpackMenu(1, player.getInventory(), bag);

        check("auto".equals(AllayBackpacks.skin(bag)), "a new bag isn't on Auto");

        // Plain wears plain, and it is remembered on the bag.
        check(menu.clickMenuButton(player, skin("plain")), "Plain refused");
        check("plain".equals(AllayBackpacks.skin(bag))
                && "plain".equals(AllayBackpacks.look(bag)), "Plain not kept");

        // Open the window again: the bag still shows its own choice.
        AllayBackpackMenu again = new AllayBackpackMenu(2, player.getInventory(), bag);
        check(again.skinIndex() == skin("plain"), "window doesn't show Plain");

        // Back to Auto: no skin is left on the bag.
        check(again.clickMenuButton(player, skin("auto")) && "auto".equals(AllayBackpacks.skin(bag)),
                "Auto not back");
        // Auto is kept by removing the skin component, not by storing "auto".
        check(!bag.has(ModDataComponents.BACKPACK_SKIN.get()), "Auto left a skin on the bag");
        helper.succeed();
    }

    /** Skins not yet earned are refused; taming a kind unlocks its look. */
    @GameTest(template = PLATFORM)
    public static void backpackLockedSkinsRefused(GameTestHelper helper) {
        ServerPlayer player = AllayGameTests.player(helper);
        AllayUnlocks unlocks = AllayUnlocks.get(player.level().getServer());
        unlocks.clearForTests(player.getUUID());
        ItemStack bag = bag();
        AllayBackpackMenu menu = new AllayBackpackMenu(1, player.getInventory(), bag);

        // A kind never tamed, and an onesie never earned.
        check(!menu.clickMenuButton(player, skin("bee")), "bee look without a bee allay tamed");
        check(!menu.clickMenuButton(player, skin("onesie_cat")), "cat bag before it's earned");

        // Padlocks (100 + index) don't open unearned, and nothing past the list goes on.
        check(!menu.clickMenuButton(player, 100 + skin("onesie_cat")), "cat bag's padlock opened unearned");
        // 99 falls outside the skin list and below the padlocks only while SKINS has fewer than 99
        // entries.
        check(!menu.clickMenuButton(player, 99), "a skin past the list");
        check("auto".equals(AllayBackpacks.skin(bag)), "a refused skin went on");

        // Tame a bee Allay and its look unlocks.
        unlocks.tamed(player.getUUID(), "bee");
        check(menu.mayWear(skin("bee")), "bee look still locked after taming one");
        check(menu.clickMenuButton(player, skin("bee"))
                && "bee".equals(AllayBackpacks.look(bag)), "bee look not on");

        // Cleared again so the bee unlock doesn't carry into later tests.
        unlocks.clearForTests(player.getUUID());
        helper.succeed();
    }

    /** Taming an Allay notes its kind, and its look may then be worn. */
    @GameTest(template = PLATFORM, timeoutTicks = 200)
    public static void backpackNotesTamedKinds(GameTestHelper helper) {
        ServerPlayer player = AllayGameTests.player(helper);
        AllayUnlocks unlocks = AllayUnlocks.get(player.level().getServer());
        unlocks.clearForTests(player.getUUID());
        AbstractModAllay allay = AllayGameTests.pet(helper, player, false);
        String kind = allay.getVariantId();

        // Polled each tick until petting has recorded the kind, within the 200-tick timeout.
        helper.succeedWhen(() -> check(unlocks.hasTamed(player.getUUID(), kind)
                && AllayBackpacks.mayWear(player, kind), "its kind not noted as tamed"));
    }

    /**
     * An animal onesie is earned by petting the animal.  Its bag skin opens by
     * its own padlock, and with Unlock both off the onesie and the bag skin
     * open apart.
     */
    @GameTest(template = PLATFORM)
    public static void backpackAnimalSkinUnlocksOnItsOwn(GameTestHelper helper) {
        ServerPlayer player = AllayGameTests.player(helper);
        AllayUnlocks unlocks = AllayUnlocks.get(player.level().getServer());
        unlocks.clearForTests(player.getUUID());
        AbstractModAllay allay = AllayGameTests.pet(helper, player, false);

        // Twenty cats petted earns the cat onesie.
        AllayUnlocks.count(allay, AllayUnlocks.petted("cat"), 20);
        ItemStack bag = bag();
        AllayBackpackMenu menu = new AllayBackpackMenu(1, player.getInventory(), bag);
        int cat = skin("onesie_cat");
        check(unlocks.isBagReady(player.getUUID(), AllayUnlocks.ONESIE_CAT)
                && unlocks.isBagNew(player.getUUID(), AllayUnlocks.ONESIE_CAT), "earned but not ready/new");

        // It can't be worn until its padlock is opened, and the padlock opens once.
        check(!menu.clickMenuButton(player, cat), "worn before its padlock opened");
        check(menu.clickMenuButton(player, 100 + cat), "padlock didn't open");
        // The padlock opens only once: a second click on the same button is refused.
        check(!menu.clickMenuButton(player, 100 + cat), "padlock opened twice");
        // With Unlock both off, opening the bag skin leaves the onesie itself locked.
        check(!unlocks.isUnlocked(player.getUUID(), AllayUnlocks.ONESIE_CAT),
                "onesie opened too with Unlock both off");

        // Wearing the opened skin puts it on the bag.
        check(menu.clickMenuButton(player, cat) && "onesie_cat".equals(AllayBackpacks.look(bag)),
                "cat bag not on");

        // The wolf onesie opens without its bag skin.
        AllayUnlocks.count(allay, AllayUnlocks.petted("wolf"), 20);
        check(unlocks.unlock(player.getUUID(), AllayUnlocks.ONESIE_WOLF), "wolf onesie didn't open");
        check(!unlocks.isBagUnlocked(player.getUUID(), AllayUnlocks.ONESIE_WOLF),
                "wolf bag opened with Unlock both off");

        // Button 201 marks the new skins as seen.
        menu.clickMenuButton(player, 201);
        check(!unlocks.anyBagNew(player.getUUID()), "still new after the window was opened");

        unlocks.clearForTests(player.getUUID());
        helper.succeed();
    }

    /**
     * The Unlock both switch (button 200): on, it opens the bag skins of
     * onesies already open, and from then on a padlock or an unlock opens both
     * the onesie and its bag skin; it switches off again.
     */
    @GameTest(template = PLATFORM)
    public static void backpackUnlockBothWorksBothWays(GameTestHelper helper) {
        ServerPlayer player = AllayGameTests.player(helper);
        AllayUnlocks unlocks = AllayUnlocks.get(player.level().getServer());
        unlocks.clearForTests(player.getUUID());
        AbstractModAllay allay = AllayGameTests.pet(helper, player, false);
        for (String kind : List.of("fox", "rabbit", "pig")) {
            AllayUnlocks.count(allay, AllayUnlocks.petted(kind), 20);
        }
        AllayBackpackMenu menu = new AllayBackpackMenu(1, player.getInventory(), bag());

        // One onesie opened while the switch is off.
        unlocks.unlock(player.getUUID(), AllayUnlocks.ONESIE_PIG);

        // Switch on.
        check(menu.clickMenuButton(player, 200) && unlocks.unlocksBoth(player.getUUID()), "switch didn't go on");
        // Turning the switch on opens the bag skin for the pig onesie, which was already open.
        check(unlocks.isBagUnlocked(player.getUUID(), AllayUnlocks.ONESIE_PIG),
                "pig bag not opened by switching on");

        // With it on, a padlock opens the onesie too.
        check(menu.clickMenuButton(player, 100 + skin("onesie_fox")), "fox padlock didn't open");
        // With the switch on, the fox padlock opens the onesie as well as the bag skin.
        check(unlocks.isUnlocked(player.getUUID(), AllayUnlocks.ONESIE_FOX),
                "fox onesie not opened with it");

        // And opening an onesie opens its bag skin as well.
        check(unlocks.unlock(player.getUUID(), AllayUnlocks.ONESIE_RABBIT), "rabbit onesie didn't open");
        check(unlocks.isBagUnlocked(player.getUUID(), AllayUnlocks.ONESIE_RABBIT),
                "rabbit bag not opened with it");

        // Switch off.
        check(menu.clickMenuButton(player, 200) && !unlocks.unlocksBoth(player.getUUID()), "switch didn't go off");

        unlocks.clearForTests(player.getUUID());
        helper.succeed();
    }

    /** An Auto bag takes the onesie its allay is wearing. */
    @GameTest(template = PLATFORM, timeoutTicks = 100)
    public static void backpackAutoTakesTheOnesie(GameTestHelper helper) {
        ServerPlayer player = AllayGameTests.player(helper);
        player.setItemSlot(EquipmentSlot.CHEST, bag());

        AbstractModAllay allay = AllayGameTests.pet(helper, player, false);

        // Dress the allay in the cat onesie.
        AllayGameTests.edit(allay, tag -> tag.putInt("Look", 132));
        helper.onEachTick(player::doTick);
        helper.succeedWhen(() -> check("onesie_cat".equals(AllayBackpacks.look(AllayBackpacks.worn(player))),
                "Auto bag not in its allay's onesie"));
    }

    // ---- hiding: scared, into the bag, out again ------------------------------
    //
    // Driven with scareIntoBackpackForTests, so nothing here waits on a real scare.

    private static AbstractModAllay scaredPet(GameTestHelper helper, ServerPlayer player, int scared) {
        player.setItemSlot(EquipmentSlot.CHEST, bag());
        AbstractModAllay allay = AllayGameTests.pet(helper, player, false);
        // Each scared pet wears a fresh bag, and the player is ticked by the test from here on.
        allay.scareIntoBackpackForTests(scared);
        helper.onEachTick(player::doTick);
        return allay;
    }

    /**
     * A scared Allay climbs into its player's bag, can't be clicked while in
     * it and is listed under the player, and comes out once the fright has
     * worn off.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 500, batch = "backpack_hide")
    public static void backpackHideThenOutWhenSafe(GameTestHelper helper) {
        ServerPlayer player = AllayGameTests.player(helper);
        // A fright of 60 is short enough to wear off well inside the 500-tick timeout, so coming
        // out happens on its own.
        AbstractModAllay allay = scaredPet(helper, player, 60);

        boolean[] seen = new boolean[2];
        helper.onEachTick(() -> {
            // The checks run on every tick the Allay is in, not just once.
            if (allay.backpackPhase() >= 3) {
                seen[0] = true;
                check(!allay.isPickable(), "clickable while in the bag");
                check(AllayBackpackHide.hiddenIn(player) == allay, "not listed as hidden in the bag");
                check(allay.distanceTo(player) < 1.5f, "not on its player's back");
            }
            // seen[1] is only set after seen[0], so phase 0 at the start, before getting in,
            // doesn't count as coming out.
            if (seen[0] && allay.backpackPhase() == 0) {
                seen[1] = true;
            }
        });
        helper.succeedWhen(() -> {
            check(seen[0], "never got in the bag");
            check(seen[1], "never came out");
            check(!allay.noPhysics && allay.isPickable(), "still held after coming out");
        });
    }

    /**
     * Taking the backpack off while an Allay is in it lets the Allay go.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 300, batch = "backpack_off")
    public static void backpackTakenOffWhileHiding(GameTestHelper helper) {
        ServerPlayer player = AllayGameTests.player(helper);
        // A fright of 2000, against 60 in the hide test, so that the Allay leaving here comes from
        // the bag going off and not from the fright ending.
        AbstractModAllay allay = scaredPet(helper, player, 2000);

        boolean[] off = new boolean[1];
        helper.onEachTick(() -> {
            // Acts only on phase 3, and only once, because off[0] guards it.
            if (!off[0] && allay.backpackPhase() == 3) {
                player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
                off[0] = true;
            }
        });
        helper.succeedWhen(() -> {
            check(off[0], "never got in the bag");
            check(allay.backpackPhase() == 0, "still in a bag that's gone");
            check(!allay.noPhysics, "still held");
            check(AllayBackpackHide.hiddenIn(player) == null, "still listed in the bag");
        });
    }

    /**
     * A player leaving while an Allay is hiding lets the Allay go.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 300, batch = "backpack_leave")
    public static void backpackPlayerLeavesWhileHiding(GameTestHelper helper) {
        ServerPlayer player = AllayGameTests.player(helper);
        // Same long fright as above: the release has to come from the player leaving.
        AbstractModAllay allay = scaredPet(helper, player, 2000);

        boolean[] gone = new boolean[1];
        helper.onEachTick(() -> {
            if (!gone[0] && allay.backpackPhase() == 3) {
                player.discard();   // the player leaves the world
                gone[0] = true;
            }
        });
        helper.succeedWhen(() -> {
            check(gone[0], "never got in the bag");
            check(allay.backpackPhase() == 0 && !allay.noPhysics,
                    "still held for a player who left");
        });
    }

    /**
     * Without a backpack there is nothing to hide in: a scared Allay stays
     * put, however scared.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 200, batch = "backpack_none")
    public static void backpackNoBagNoHiding(GameTestHelper helper) {
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, false);
        // Scared but with no bag worn. The phase must still be 0 after 120 ticks.
        allay.scareIntoBackpackForTests(2000);   // no bag worn: nothing to do

        helper.onEachTick(player::doTick);
        helper.runAfterDelay(120, () -> {
            check(allay.backpackPhase() == 0, "hid in a bag its player hasn't got");
            helper.succeed();
        });
    }

    // ---- riding: the rides-the-player switch ------------------------------
    //
    // With the switch on, a calm Allay rides in its player's bag.

    private static AbstractModAllay ridingPet(GameTestHelper helper, ServerPlayer player) {
        ItemStack bag = bag();
        AllayBackpacks.setRides(bag, true);
        player.setItemSlot(EquipmentSlot.CHEST, bag);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, false);
        helper.onEachTick(player::doTick);
        return allay;
    }

    /**
     * With the ride switch on, a calm Allay climbs in and stays in until the
     * switch goes off, then comes out, and goes back in once it is on again.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 700, batch = "backpack_ride")
    public static void backpackRideStaysInTillSwitchedOff(GameTestHelper helper) {
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = ridingPet(helper, player);

        // Single-element arrays, because a lambda can only capture effectively final locals but
        // the tick callback has to change these values.
        int[] step = { 0 }, since = { 0 };
        helper.onEachTick(() -> {
            int phase = allay.backpackPhase();
            since[0]++;
            switch (step[0]) {
                case 0 -> {
                    check(!allay.isScaredInBackpack(), "scared, nothing to be scared of");
                    // Both phase 3 and phase 4 count as having got in.
                    if (phase == 3 || phase == 4) {
                        step[0] = 1; since[0] = 0;
                    }
                }
                case 1 -> {
                    // While riding, phases 3 and above count as in, except phase 5, which the
                    // failure message treats as coming out.
                    check(phase >= 3 && phase != 5,
                            "came out while riding (phase " + phase + ")");
                    // The Allay has to stay in for more than 220 ticks before the switch goes off,
                    // within the 700-tick timeout.
                    if (since[0] > 220) {
                        AllayBackpacks.setRides(AllayBackpacks.worn(player), false);
                        step[0] = 2; since[0] = 0;
                    }
                }
                case 2 -> {
                    if (phase == 0) {
                        check(!allay.noPhysics, "still held after the switch went off");
                        AllayBackpacks.setRides(AllayBackpacks.worn(player), true);
                        step[0] = 3; since[0] = 0;
                    }
                }
                // Step 3 waits for the Allay to get back in once the switch is on again. Step 4 is
                // the only end state.
                default -> { if (phase >= 3) step[0] = 4; }
            }
        });
        helper.succeedWhen(() -> check(step[0] == 4, "stuck at step " + step[0]));
    }

    /**
     * A riding Allay stays in the bag while its player moves, at walking pace
     * and faster.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 600, batch = "backpack_ride")
    public static void backpackRideStaysInAtSpeed(GameTestHelper helper) {
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = ridingPet(helper, player);
        Vec3 start = player.position();

        // Back and forth along eight blocks, first slowly, then faster.
        // setPos does not turn the player, so the yaw is set by hand.
        int[] in = { -1 }, tick = { 0 };
        helper.onEachTick(() -> {
            tick[0]++;
            int phase = allay.backpackPhase();
            if (in[0] < 0) {
                // Until the Allay first gets in, the player stays still. in[0] stays -1 until
                // then.
                if (phase >= 3) in[0] = tick[0];
                return;
            }
            // The first 120 ticks after getting in are at 0.45 blocks a tick and the rest at 1.1.
            double speed = tick[0] - in[0] < 120 ? 0.45 : 1.1;
            // Distance along a 16-block loop, restarted from the tick the Allay got in. At 0.45 a
            // tick, 20 ticks in gives 9.0, which is on the way back. After 120 ticks the speed is
            // 1.1, so 130 ticks in gives 143.0 % 16 = 15.0.
            double along = ((tick[0] - in[0]) * speed) % 16.0;
            // Folds the loop into a there-and-back path from 0 to 8 and back to 0. An along of 9.0
            // gives x = 7.0 and an along of 15.0 gives x = 1.0, so the player never leaves the
            // eight blocks east of the start.
            double x = along < 8.0 ? along : 16.0 - along;
            // A yaw of -90 faces +x and 90 faces -x, so the player always faces the way it is
            // moving along the path.
            float yaw = along < 8.0 ? -90f : 90f;
            player.setYRot(yaw);
            player.yBodyRot = yaw;
            player.setPos(start.x + x, start.y, start.z);
            check(phase >= 3 && phase != 5,
                    "came out at speed (phase " + phase + ", " + (tick[0] - in[0])
                            + " ticks in, " + speed + " a tick)");
        });
        // Needs more than 240 ticks of movement after getting in. That is 120 at walking pace and
        // at least 120 more at the faster speed.
        helper.succeedWhen(() -> check(in[0] >= 0 && tick[0] - in[0] > 240, "not done yet"));
    }

    /**
     * A riding miner stays in while there is no ore about, hops out when ore
     * turns up, mines it, and goes back in.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 1600, batch = "backpack_miner")
    public static void backpackMinerHopsOutForOre(GameTestHelper helper) {
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = ridingPet(helper, player);
        allay.chooseJob("miner", player);
        allay.setWorkTool(new ItemStack(Items.IRON_PICKAXE));
        // Given relative to the test structure, as setBlock and getBlockState expect.
        BlockPos ore = new BlockPos(12, 1, 10);

        int[] step = { 0 }, since = { 0 };
        helper.onEachTick(() -> {
            int phase = allay.backpackPhase();
            since[0]++;
            switch (step[0]) {
                case 0 -> {
                    if (phase >= 3) { step[0] = 1; since[0] = 0; }
                }
                case 1 -> {
                    check(phase >= 3 && phase != 5,
                            "came out with no ore about (phase " + phase + ")");
                    // 250 ticks of riding with no ore about before the ore is placed.
                    if (since[0] > 250) {
                        helper.setBlock(ore, Blocks.IRON_ORE);
                        step[0] = 2; since[0] = 0;
                    }
                }
                case 2 -> {
                    if (phase == 0) {
                        // Out of the bag, the Allay may still have noPhysics only while it is
                        // mining.
                        check(!allay.noPhysics || allay.isMining(),
                                "still held after hopping out");
                        step[0] = 3; since[0] = 0;
                    }
                    // The Allay must hop out within 300 ticks of the ore appearing, or the test
                    // fails here.
                    check(since[0] < 300, "never hopped out for the ore");
                }
                case 3 -> {
                    // The ore block turning to air is taken as the Allay having mined it.
                    if (helper.getBlockState(ore).isAir()) {
                        step[0] = 4; since[0] = 0;
                    }
                }
                // Finishes only once the miner is back in after mining.
                default -> { if (phase >= 3) step[0] = 5; }
            }
        });
        // The message shows where raw iron went, in the Allay's backpack and in the player's
        // inventory, to help tell a mining failure from a riding one.
        helper.succeedWhen(() -> check(step[0] == 5, "stuck at step " + step[0]
                + " (phase " + allay.backpackPhase() + ", mining " + allay.isMining() + ", raw iron "
                + allay.getBackpack().countItem(Items.RAW_IRON) + "+" + player.getInventory().countItem(Items.RAW_IRON) + ")"));
    }

    /**
     * Called out to help, a riding Allay is out of the bag at once, and stays
     * out for a while before going back in.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 600, batch = "backpack_help")
    public static void backpackRideHopsOutToHelp(GameTestHelper helper) {
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = ridingPet(helper, player);

        int[] step = { 0 }, since = { 0 };
        helper.onEachTick(() -> {
            int phase = allay.backpackPhase();
            since[0]++;
            if (step[0] == 0 && phase >= 3) {
                // In the bag: called out, it is out that same tick.
                check(allay.comeOutToHelp(), "didn't say it was in");
                check(allay.backpackPhase() == 0 && !allay.noPhysics, "not out at once");
                check(AllayBackpackHide.hiddenIn(player) == null, "still listed in the bag");
                step[0] = 1; since[0] = 0;
            } else if (step[0] == 1) {
                // It stays out while helping, then rides again.
                if (since[0] < 150) {
                    check(phase == 0, "back in while still helping");
                } else if (phase >= 3) {
                    step[0] = 2;
                }
            }
        });
        helper.succeedWhen(() -> check(step[0] == 2, "stuck at step " + step[0]));
    }

    /**
     * The switch itself: off on a new bag, each click flips it, and the bag
     * keeps what was set on it.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 40)
    public static void backpackRideSwitchFlips(GameTestHelper helper) {
        ServerPlayer player = AllayGameTests.player(helper);
        ItemStack bag = bag();
        player.setItemSlot(EquipmentSlot.CHEST, bag);
        AllayBackpackMenu menu = new AllayBackpackMenu(1, player.getInventory(), bag);

        check(!menu.rides() && !AllayBackpacks.rides(bag), "on before any click");
        check(menu.clickMenuButton(player, 202) && AllayBackpacks.rides(bag) && menu.rides(),
                "not on after a click");
        check(menu.clickMenuButton(player, 202) && !AllayBackpacks.rides(bag) && !menu.rides(),
                "not off after a 2nd click");
        check(menu.clickMenuButton(player, 202) && AllayBackpacks.rides(bag),
                "not on after a 3rd click");
        check(!bag.copy().isEmpty() && AllayBackpacks.rides(bag.copy()), "not kept on the bag");
        helper.succeed();
    }

    // ---- set down: the bag off, things kept -------------------

    /** Where bags are set down in these tests. */
    private static final BlockPos DOWN_SPOT = new BlockPos(8, 2, 7);

    private static ServerPlayer wearer(GameTestHelper helper, ItemStack bag) {
        ServerPlayer player = AllayGameTests.player(helper);
        // The wearer stands at (8.5, 2, 9.5), close enough to DOWN_SPOT to set a bag down and pick
        // it up there.
        Vec3 at = helper.absoluteVec(new Vec3(8.5, 2, 9.5));
        player.teleportTo(at.x, at.y, at.z);
        // Five diamonds in, and the ride switch on.
        new AllayBackpackMenu(1, player.getInventory(), bag)
                .getSlot(0).set(new ItemStack(Items.DIAMOND, 5));
        AllayBackpacks.setRides(bag, true);
        player.setItemSlot(EquipmentSlot.CHEST, bag);
        return player;
    }

    private static BackpackBlockEntity placed(GameTestHelper helper) {
        // Null when nothing, or something other than a backpack, is at the spot.
        return helper.getLevel().getBlockEntity(helper.absolutePos(DOWN_SPOT))
                instanceof BackpackBlockEntity entity ? entity : null;
    }

    private static boolean hasDiamonds(ItemStack bag) {
        // A bag with no container component counts as empty. Only a single stack of exactly five
        // diamonds matches.
        return bag.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
                .nonEmptyItemCopyStream()
                .anyMatch(stack -> stack.is(Items.DIAMOND) && stack.getCount() == 5);
    }

    /**
     * A bag set down is the same bag, things and switch and all; it opens as
     * a block, what is put in it stays, and it goes back on whole.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 40)
    public static void backpackSetDownOpenAndBackOn(GameTestHelper helper) {
        ServerPlayer player = wearer(helper, bag());
        BlockPos spot = helper.absolutePos(DOWN_SPOT);

        check(BackpackBlock.setDown(player, spot), "not set down");
        check(player.getItemBySlot(EquipmentSlot.CHEST).isEmpty(), "still worn after setting it down");

        BackpackBlockEntity entity = placed(helper);
        check(entity != null && hasDiamonds(entity.bag()) && AllayBackpacks.rides(entity.bag()),
                "the set-down bag lost its things or switch");

        // Open it: its things are there, and it counts as open.
        AllayBackpackMenu menu = new AllayBackpackMenu(2, player.getInventory(), entity.bag(), entity);
        // A window on a set-down bag counts as an opener. Closing it must bring the count back to
        // 0.
        check(menu.stillValid(player) && entity.openers() == 1, "its window isn't open");
        check(menu.getSlot(0).getItem().is(Items.DIAMOND), "the diamonds aren't in its window");

        // And a new thing put in stays in it.
        menu.getSlot(1).set(new ItemStack(Items.EMERALD, 3));
        menu.removed(player);
        check(entity.openers() == 0, "still counted open after closing");

        // A window left open on it is no longer valid once it is picked up.
        AllayBackpackMenu again = new AllayBackpackMenu(3, player.getInventory(), entity.bag(), entity);
        check(BackpackBlock.pickUp(player, spot), "not picked up");
        // A window left open must become invalid once the bag is picked up.
        check(!again.stillValid(player), "window still open on a picked-up bag");

        ItemStack back = player.getItemBySlot(EquipmentSlot.CHEST);
        check(AllayBackpacks.is(back) && hasDiamonds(back) && AllayBackpacks.rides(back),
                "not back on whole");
        AllayBackpackMenu onBack = new AllayBackpackMenu(4, player.getInventory(), back);
        check(onBack.getSlot(1).getItem().is(Items.EMERALD), "the emeralds put in while set down are gone");
        check(helper.getLevel().getBlockState(spot).isAir(), "the block stayed");

        // And down again.
        check(BackpackBlock.setDown(player, spot) && placed(helper) != null, "not set down a second time");
        helper.succeed();
    }

    /**
     * A crouching right-click on a lever pulls it, whichever of the mod's
     * items is held.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 40)
    public static void crouchClickWithModItemsUsesTheBlock(GameTestHelper helper) {
        ServerPlayer player = wearer(helper, bag());
        // A lever on the floor starts unpowered, so each click in the loop flips it.
        helper.setBlock(DOWN_SPOT, Blocks.LEVER.defaultBlockState()
                .setValue(LeverBlock.FACE, AttachFace.FLOOR));
        BlockPos lever = helper.absolutePos(DOWN_SPOT);
        player.setShiftKeyDown(true);

        // Each item in the main hand, with a photo book in the offhand; every
        // click flips the lever.
        boolean on = false;
        for (Item item : List.of(ModItems.PHOTO_BOOK.get(), ModItems.PAN_FLUTE.get(),
                ModItems.POCKET_MAP.get(), ModItems.ALLAY_BACKPACK.get())) {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
            // The offhand photo book stays the same for every pass, so the lever must win over
            // both hands.
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.PHOTO_BOOK.get()));
            player.gameMode.useItemOn(player, helper.getLevel(), player.getMainHandItem(),
                    InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(lever), Direction.UP, lever, false));
            // Tracks the lever state expected after each click.
            on = !on;
            check(helper.getLevel().getBlockState(lever).getValue(LeverBlock.POWERED) == on,
                    "a crouch-click with " + item + " didn't pull the lever");
        }
        helper.succeed();
    }

    /**
     * With a bag on, a crouching right-click uses what it hits and only sets
     * the bag down on plain ground: not on a lever, a skull or a carpet.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 40)
    public static void backpackCrouchClickUsesTheBlockFirst(GameTestHelper helper) {
        ItemStack bag = bag();
        ServerPlayer player = wearer(helper, bag);
        helper.setBlock(DOWN_SPOT, Blocks.LEVER.defaultBlockState().setValue(LeverBlock.FACE, AttachFace.FLOOR));
        BlockPos lever = helper.absolutePos(DOWN_SPOT);
        player.setShiftKeyDown(true);

        player.gameMode.useItemOn(player, helper.getLevel(), player.getMainHandItem(),
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(lever), Direction.UP, lever, false));
        check(helper.getLevel().getBlockState(lever).getValue(LeverBlock.POWERED), "the lever wasn't pulled");
        // Compared by identity: the very bag stack must still be worn.
        check(player.getItemBySlot(EquipmentSlot.CHEST) == bag, "the bag was set down on the lever click");

        helper.setBlock(DOWN_SPOT.west(), Blocks.SKELETON_SKULL);
        BlockPos skull = helper.absolutePos(DOWN_SPOT.west());
        player.gameMode.useItemOn(player, helper.getLevel(), player.getMainHandItem(),
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(skull), Direction.UP, skull, false));
        check(player.getItemBySlot(EquipmentSlot.CHEST) == bag, "the bag was set down on a skull");

        helper.setBlock(DOWN_SPOT.south(), Blocks.CARPET.white().defaultBlockState());
        BlockPos carpet = helper.absolutePos(DOWN_SPOT.south());
        player.gameMode.useItemOn(player, helper.getLevel(), player.getMainHandItem(),
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(carpet), Direction.UP, carpet, false));
        check(player.getItemBySlot(EquipmentSlot.CHEST) == bag, "the bag was set down on a carpet");

        // The block one below and east of DOWN_SPOT, clicked on its top face, so the bag lands at
        // DOWN_SPOT.east().
        BlockPos ground = helper.absolutePos(DOWN_SPOT.east().below());
        player.gameMode.useItemOn(player, helper.getLevel(), player.getMainHandItem(),
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(ground).add(0, 0.5, 0),
                        Direction.UP, ground, false));
        player.setShiftKeyDown(false);
        check(player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()
                && helper.getLevel().getBlockState(ground.above())
                        .getBlock() instanceof BackpackBlock, "not set down on plain ground");
        helper.succeed();
    }

    /** No room, no setting down -- and the bag stays on. */
    @GameTest(template = PLATFORM, timeoutTicks = 40)
    public static void backpackSetDownNeedsRoom(GameTestHelper helper) {
        ItemStack bag = bag();
        ServerPlayer player = wearer(helper, bag);

        helper.setBlock(DOWN_SPOT, Blocks.STONE);
        check(!BackpackBlock.setDown(player, helper.absolutePos(DOWN_SPOT)), "set down inside stone");
        // Three blocks above DOWN_SPOT has nothing beneath it.
        check(!BackpackBlock.setDown(player, helper.absolutePos(DOWN_SPOT.above(3))), "set down in mid-air");
        check(player.getItemBySlot(EquipmentSlot.CHEST) == bag, "the bag came off anyway");

        player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        // The spot east of DOWN_SPOT is clear, so the only reason left to refuse is that no bag is
        // worn.
        check(!BackpackBlock.setDown(player, helper.absolutePos(DOWN_SPOT.east())), "set down with no bag on");
        helper.succeed();
    }

    /** A set-down backpack that is broken drops the backpack with its things in it. */
    @GameTest(template = PLATFORM, timeoutTicks = 40)
    public static void backpackBrokenDropsItsThings(GameTestHelper helper) {
        ServerPlayer player = wearer(helper, bag());
        BlockPos spot = helper.absolutePos(DOWN_SPOT);
        check(BackpackBlock.setDown(player, spot), "not set down");

        helper.getLevel().destroyBlock(spot, true);
        List<ItemEntity> drops = helper.getLevel().getEntitiesOfClass(
                ItemEntity.class, new AABB(spot).inflate(2));
        check(drops.size() == 1 && AllayBackpacks.is(drops.get(0).getItem())
                && hasDiamonds(drops.get(0).getItem()), "dropped "
                + drops.stream().map(e -> e.getItem().toString()).toList());
        helper.succeed();
    }

    /**
     * Picking a bag up while wearing a chestplate leaves the chestplate on and
     * puts the bag in the inventory -- and with no room there, it isn't picked
     * up at all.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 40)
    public static void backpackBackOnWithChestplate(GameTestHelper helper) {
        ServerPlayer player = wearer(helper, bag());
        BlockPos spot = helper.absolutePos(DOWN_SPOT);
        check(BackpackBlock.setDown(player, spot), "not set down");
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));

        // A full inventory: nowhere for the bag to go.
        for (int i = 0; i < player.getInventory().getNonEquipmentItems().size(); i++) {
            player.getInventory().getNonEquipmentItems().set(i, new ItemStack(Items.DIRT, 64));
        }
        check(!BackpackBlock.pickUp(player, spot) && placed(helper) != null,
                "picked up with no room");

        // With room: the chestplate stays on, the bag goes in the free slot.
        player.getInventory().getNonEquipmentItems().set(5, ItemStack.EMPTY);
        check(BackpackBlock.pickUp(player, spot), "not picked up with room");
        check(player.getItemBySlot(EquipmentSlot.CHEST).is(Items.IRON_CHESTPLATE),
                "the chestplate was swapped off");
        ItemStack still = player.getInventory().getNonEquipmentItems().get(5);
        check(AllayBackpacks.is(still) && hasDiamonds(still), "not in the inventory whole");
        helper.succeed();
    }

    /**
     * An Allay riding in the bag comes out when the bag is set down, and goes
     * back in once it is picked up again.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 400, batch = "backpack_down")
    public static void backpackSetDownWhileRiding(GameTestHelper helper) {
        ServerPlayer player = AllayGameTests.player(helper);
        Vec3 at = helper.absoluteVec(new Vec3(8.5, 2, 9.5));
        player.teleportTo(at.x, at.y, at.z);
        AbstractModAllay allay = ridingPet(helper, player);
        BlockPos spot = helper.absolutePos(DOWN_SPOT);

        // Timeline within the 400-tick timeout: in by tick 80, out by 180 once the bag is set
        // down, back in by 300 once it is picked up.
        helper.runAfterDelay(80, () -> {
            check(allay.backpackPhase() >= 3, "never went in (phase " + allay.backpackPhase() + ")");
            check(BackpackBlock.setDown(player, spot), "not set down");
        });
        helper.runAfterDelay(180, () -> {
            check(allay.backpackPhase() == 0, "still in a bag that's set down (phase "
                    + allay.backpackPhase() + ")");
            check(BackpackBlock.pickUp(player, spot), "not picked up");
        });
        helper.runAfterDelay(300, () -> {
            check(allay.backpackPhase() >= 3, "not back in once it's on again (phase "
                    + allay.backpackPhase() + ")");
            helper.succeed();
        });
    }

    // ---- other players, and locks ------------------------------------------

    /** A second player beside the first. */
    private static ServerPlayer friend(GameTestHelper helper) {
        ServerPlayer other = AllayGameTests.player(helper);
        // Stands one block east of the wearer, inside reach.
        Vec3 at = helper.absoluteVec(new Vec3(9.5, 2, 9.5));
        other.teleportTo(at.x, at.y, at.z);
        return other;
    }

    /**
     * Opens the bag worn by {@code wearer} for {@code other}, or returns null
     * when they may not open it.
     */
    private static AllayBackpackMenu openOn(ServerPlayer other, ServerPlayer wearer) {
        ItemStack bag = AllayBackpacks.othersBag(other, wearer);
        if (bag == null || bag.isEmpty()) return null;
        // The menu is opened on the wearer with no block entity. Setting containerMenu lets
        // closeContainer and stillValid act on it.
        AllayBackpackMenu menu = new AllayBackpackMenu(7, other.getInventory(), bag, null, wearer);
        other.containerMenu = menu;
        return menu;
    }

    /**
     * Another player may open a worn bag and see its things, but not flip its
     * switches; the window closes when they walk away or the bag comes off.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 40)
    public static void backpackOthersOpenWornBag(GameTestHelper helper) {
        ItemStack bag = bag();
        ServerPlayer wearer = wearer(helper, bag);
        ServerPlayer other = friend(helper);

        AllayBackpackMenu menu = openOn(other, wearer);
        check(menu != null, "not opened");
        check(menu.stillValid(other) && menu.getSlot(0).getItem().is(Items.DIAMOND), "its things aren't there");
        // The wearer's lid is held open for as long as someone else has the window open.
        check(BackpackOpeners.openers(wearer) == 1, "its lid isn't held open");

        // The switches are the wearer's.
        check(!menu.clickMenuButton(other, 203) && !menu.clickMenuButton(other, 202),
                "they flipped its switches");
        check(AllayBackpacks.rides(bag) && AllayBackpacks.lockedBy(bag) == null, "its switches changed");
        // A wearer's own bag never counts as someone else's.
        check(AllayBackpacks.othersBag(wearer, wearer) == null, "opened their own as someone else's");

        // Eight blocks away and it is no longer valid.
        other.teleportTo(other.getX() + 8, other.getY(), other.getZ());
        check(!menu.stillValid(other), "still open 8 blocks away");

        // Back again, closing it lets the lid down; opened again, taking the
        // bag off ends the window.
        other.teleportTo(other.getX() - 8, other.getY(), other.getZ());
        // Closing the window is what lowers the opener count.
        other.closeContainer();
        check(BackpackOpeners.openers(wearer) == 0, "its lid still held open after closing");
        AllayBackpackMenu again = openOn(other, wearer);
        check(again != null, "not opened again");
        wearer.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        check(!again.stillValid(other), "still open on a bag that's been taken off");

        // Nothing on their back, nothing to open.
        other.closeContainer();
        check(openOn(other, wearer) == null, "opened a player with no bag on");
        helper.succeed();
    }

    /**
     * A locked bag keeps others out, worn or set down, and keeps its lock as
     * it is set down and picked up; its locker can unlock it again.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 40)
    public static void backpackLockKeepsOthersOut(GameTestHelper helper) {
        ItemStack bag = bag();
        ServerPlayer wearer = wearer(helper, bag);
        ServerPlayer other = friend(helper);

        // The wearer's own window flips the lock.
        AllayBackpackMenu own = new AllayBackpackMenu(5, wearer.getInventory(), bag);
        check(own.clickMenuButton(wearer, 203) && wearer.getUUID().equals(AllayBackpacks.lockedBy(bag)),
                "not locked");

        check(openOn(other, wearer) == null, "opened a locked bag on someone's back");
        check(AllayBackpacks.mayOpen(wearer, bag), "its locker can't open it");

        BlockPos spot = helper.absolutePos(DOWN_SPOT);
        check(BackpackBlock.setDown(wearer, spot), "not set down");
        BackpackBlockEntity placed = placed(helper);
        check(placed != null && wearer.getUUID().equals(AllayBackpacks.lockedBy(placed.bag())),
                "lost its lock as it was set down");
        // open() gives nothing back, so success is judged by the menu it leaves open.
        AllayBackpacks.open(other, placed.bag(), placed);
        check(!(other.containerMenu instanceof AllayBackpackMenu) && placed.openers() == 0,
                "opened a locked set-down bag");
        check(!BackpackBlock.pickUp(other, spot) && placed(helper) != null,
                "someone else picked up a locked bag");

        // Its locker picks it up, and the lock comes with it.
        check(BackpackBlock.pickUp(wearer, spot), "its locker can't pick it up");
        ItemStack back = wearer.getItemBySlot(EquipmentSlot.CHEST);
        check(wearer.getUUID().equals(AllayBackpacks.lockedBy(back)), "lost its lock as it went back on");

        AllayBackpackMenu unlock = new AllayBackpackMenu(6, wearer.getInventory(), back);
        check(unlock.clickMenuButton(wearer, 203) && AllayBackpacks.lockedBy(back) == null, "not unlocked");
        check(openOn(other, wearer) != null, "others still kept out once unlocked");
        other.closeContainer();

        helper.succeed();
    }

    /**
     * Someone else's lock keeps the bag shut even to its wearer, who can't
     * flip it either.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 40)
    public static void backpackLockedByAnother(GameTestHelper helper) {
        ItemStack bag = bag();
        ServerPlayer other = friend(helper);
        // Locked by a UUID that belongs to neither test player.
        AllayBackpacks.setLock(bag, UUID.randomUUID());

        ServerPlayer wearer = wearer(helper, bag);
        AllayBackpacks.open(wearer, bag);
        check(!(wearer.containerMenu instanceof AllayBackpackMenu), "opened a bag someone else locked");
        // Even the wearer may not flip a lock set by someone else.
        check(!AllayBackpacks.mayLock(wearer, bag, false), "may flip someone else's lock");
        check(openOn(other, wearer) == null, "a third player got in");

        helper.succeed();
    }

    /**
     * A bag is renamed from its own open window: the name is trimmed, a new
     * name replaces the old, long names are cut to 50 characters, and a blank
     * name puts the plain title back.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 40)
    public static void backpackRenameWorn(GameTestHelper helper) {
        ItemStack bag = bag();
        ServerPlayer player = wearer(helper, bag);

        // With no window of its own open, a rename finds no bag to write.
        check(!AllayBackpackMenu.rename(player, "Lost") && !bag.has(DataComponents.CUSTOM_NAME),
                "renamed with no window open");

        player.containerMenu = new AllayBackpackMenu(2, player.getInventory(), bag);
        check(AllayBackpackMenu.rename(player, "  Picnic Bag  "), "not renamed");
        check(bag.getHoverName().getString().equals("Picnic Bag")
                && AllayBackpacks.title(bag).getString().equals("Picnic Bag"),
                "name is " + bag.getHoverName().getString());

        // A rename replaces, never stacks.
        check(AllayBackpackMenu.rename(player, "Trail Bag"), "not renamed a second time");
        check(AllayBackpacks.title(bag).getString().equals("Trail Bag"), "second name didn't take");

        // Capped.
        AllayBackpackMenu.rename(player, "x".repeat(80));
        // 80 characters are cut to 50.
        check(AllayBackpacks.title(bag).getString().length() == 50, "a long name wasn't cut short");

        // Blanking it puts the plain name back.
        check(AllayBackpackMenu.rename(player, "   "), "blank refused");
        check(!bag.has(DataComponents.CUSTOM_NAME)
                && AllayBackpacks.title(bag).getString().equals(
                        Component.translatable("container.allayfolks.allay_backpack").getString()),
                "blank didn't make it plain again");
        check(hasDiamonds(bag), "its things went with the rename");
        helper.succeed();
    }

    /**
     * A set-down bag can be renamed; its name is sent to players tracking the
     * block, and it stays with the bag when picked up and set down again.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 40)
    public static void backpackRenameSetDown(GameTestHelper helper) {
        ServerPlayer player = wearer(helper, bag());
        BlockPos spot = helper.absolutePos(DOWN_SPOT);
        check(BackpackBlock.setDown(player, spot), "not set down");
        BackpackBlockEntity placed = placed(helper);

        player.containerMenu = new AllayBackpackMenu(2, player.getInventory(), placed.bag(), placed);
        check(AllayBackpackMenu.rename(player, "Camp Bag"), "not renamed set down");
        // The update tag carries the name to the block's copy on other players.
        RegistryAccess registries = helper.getLevel().registryAccess();
        // A second block entity at the same spot reads the update tag the way a tracking player's
        // copy would.
        BackpackBlockEntity tracker = new BackpackBlockEntity(spot, placed.getBlockState());
        tracker.handleUpdateTag(TagValueInput.create(ProblemReporter.DISCARDING, registries,
                placed.getUpdateTag(registries)));
        check(tracker.clientName() != null && tracker.clientName().getString().equals("Camp Bag"),
                "its name isn't sent to players");
        player.containerMenu.removed(player);
        player.containerMenu = player.inventoryMenu;

        check(BackpackBlock.pickUp(player, spot), "not picked up");
        ItemStack back = player.getItemBySlot(EquipmentSlot.CHEST);
        check(AllayBackpacks.title(back).getString().equals("Camp Bag") && hasDiamonds(back),
                "the name didn't come back on with it");
        check(BackpackBlock.setDown(player, spot)
                && AllayBackpacks.title(placed(helper).bag()).getString().equals("Camp Bag"),
                "lost its name set down again");

        helper.succeed();
    }

    /**
     * The bag's tag colour (buttons 300 on, one per colour in TAG_COLOURS):
     * only colours on the list are taken, it is sent to players tracking the
     * block, it comes back with the bag, only its wearer may change it, and
     * button 300 takes it back to its own leather.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 40)
    public static void backpackTagColour(GameTestHelper helper) {
        List<String> colours = AbstractModAllay.TAG_COLOURS;
        ServerPlayer player = wearer(helper, bag());
        BlockPos spot = helper.absolutePos(DOWN_SPOT);
        check(BackpackBlock.setDown(player, spot), "not set down");
        BackpackBlockEntity placed = placed(helper);

        // Fresh, your own leather.
        AllayBackpackMenu menu = new AllayBackpackMenu(2, player.getInventory(), placed.bag(), placed);
        player.containerMenu = menu;
        check(AllayBackpacks.tagColour(placed.bag()).isEmpty(), "a new bag's tag isn't its own leather");

        // A colour off the list is refused; one on it is taken.
        check(!menu.clickMenuButton(player, 300 + colours.size()), "a colour off the list was taken");
        check(menu.clickMenuButton(player, 300 + colours.indexOf("bee"))
                && "bee".equals(AllayBackpacks.tagColour(placed.bag())), "honey wasn't taken");

        RegistryAccess registries = helper.getLevel().registryAccess();
        AllayBackpacks.rename(placed.bag(), "Camp Bag");
        BackpackBlockEntity tracker = new BackpackBlockEntity(spot, placed.getBlockState());
        tracker.handleUpdateTag(TagValueInput.create(ProblemReporter.DISCARDING, registries,
                placed.getUpdateTag(registries)));
        check("bee".equals(tracker.clientTag()), "its tag colour isn't sent to players: " + tracker.clientTag());

        menu.removed(player);
        player.containerMenu = player.inventoryMenu;
        check(BackpackBlock.pickUp(player, spot), "not picked up");
        ItemStack back = player.getItemBySlot(EquipmentSlot.CHEST);
        check("bee".equals(AllayBackpacks.tagColour(back)), "the colour didn't come back on with it");

        // Someone else can't change it.
        ServerPlayer other = friend(helper);
        AllayBackpackMenu theirs = openOn(other, player);
        // Checks the colour on the worn stack itself, so a refused click must leave it unchanged.
        check(theirs != null && !theirs.clickMenuButton(other, 300 + colours.indexOf("plain"))
                && "bee".equals(AllayBackpacks.tagColour(back)),
                "someone else changed its tag colour");
        other.containerMenu = other.inventoryMenu;

        // And it is yours to take back to your own leather.
        player.containerMenu = new AllayBackpackMenu(3, player.getInventory(), back);
        // Button 300 removes the tag component rather than storing a colour.
        check(player.containerMenu instanceof AllayBackpackMenu own && own.clickMenuButton(player, 300)
                && !back.has(ModDataComponents.BACKPACK_TAG.get()), "back to its own leather refused");
        helper.succeed();
    }

    // ---- everything on a backpack survives everything done to it ---------------

    /**
     * The things inside, the ride switch, the lock, the skin, the name and the
     * tag colour all stay on the bag as it is set down, saved and loaded,
     * picked up, set down again and broken.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 40)
    public static void backpackKeepsEverythingSetOnIt(GameTestHelper helper) {
        ServerPlayer player = wearer(helper, bag());
        AllayUnlocks.get(player.level().getServer()).clearForTests(player.getUUID());
        ItemStack worn = player.getItemBySlot(EquipmentSlot.CHEST);
        AllayBackpacks.setLock(worn, player.getUUID());
        check(AllayBackpacks.setSkin(player, worn, "plain"), "Plain refused");
        AllayBackpacks.rename(worn, "Camp Bag");
        check(AllayBackpacks.setTagColour(worn, "bee"), "honey tag refused");
        AllayBackpacks.setRides(worn, false);
        // One test for every property, reused at each stage: set down, saved and loaded, picked
        // up, and broken.
        Predicate<ItemStack> whole = stack -> AllayBackpacks.is(stack)
                && hasDiamonds(stack) && !AllayBackpacks.rides(stack)
                && player.getUUID().equals(AllayBackpacks.lockedBy(stack))
                && "plain".equals(AllayBackpacks.skin(stack))
                && "Camp Bag".equals(AllayBackpacks.title(stack).getString())
                && "bee".equals(AllayBackpacks.tagColour(stack));
        check(whole.test(worn), "not all set on the worn bag");

        BlockPos spot = helper.absolutePos(DOWN_SPOT);
        check(BackpackBlock.setDown(player, spot), "not set down");
        BackpackBlockEntity placed = placed(helper);
        check(placed != null && whole.test(placed.bag()), "lost something as it was set down");

        // Written to the world and back, and read out of that.
        RegistryAccess registries = helper.getLevel().registryAccess();
        BackpackBlockEntity loaded = new BackpackBlockEntity(spot, placed.getBlockState());
        // Round trip through the full saved form, as a world save and load would do.
        loaded.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING,
                registries, placed.saveWithFullMetadata(registries)));
        check(whole.test(loaded.bag()), "lost something in a world save and load");

        check(BackpackBlock.pickUp(player, spot), "not picked up");
        check(whole.test(player.getItemBySlot(EquipmentSlot.CHEST)), "lost something as it was picked up");

        check(BackpackBlock.setDown(player, spot), "not set down again");

        // Broken: the dropped bag has to carry everything.
        helper.getLevel().destroyBlock(spot, true);
        List<ItemEntity> drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(spot).inflate(2));
        // On failure, lists the components of every drop.
        check(drops.size() == 1 && whole.test(drops.get(0).getItem()), "lost something as it was broken: "
                + drops.stream().map(e -> e.getItem().getComponents().toString()).toList());
        helper.succeed();
    }

    /**
     * Someone else can't rename a worn bag they opened, nor a bag someone
     * else locked.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 40)
    public static void backpackRenameNotTheirs(GameTestHelper helper) {
        ItemStack bag = bag();
        ServerPlayer wearer = wearer(helper, bag);
        ServerPlayer other = friend(helper);

        AllayBackpackMenu menu = openOn(other, wearer);
        // Both the rename check and the rename itself are refused for a bag someone else is
        // wearing.
        check(menu != null && !menu.mayRename(other) && !AllayBackpackMenu.rename(other, "Mine now"),
                "renamed someone else's worn bag");
        check(!bag.has(DataComponents.CUSTOM_NAME), "the name changed anyway");
        other.containerMenu = other.inventoryMenu;

        ItemStack locked = bag();
        AllayBackpacks.setLock(locked, UUID.randomUUID());
        other.getInventory().add(locked);
        // The bag is in the other player's own inventory, yet the lock still refuses the rename.
        other.containerMenu = new AllayBackpackMenu(3, other.getInventory(), locked);
        check(!AllayBackpackMenu.rename(other, "Mine now") && !locked.has(DataComponents.CUSTOM_NAME),
                "renamed a bag someone else locked");
        helper.succeed();
    }

    // ---- config: the other-player switches ----------------------------------

    /**
     * With opening others' backpacks switched off in the settings, nobody can
     * open a bag someone else is wearing.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 40, batch = "backpack_config")
    public static void backpackOthersOffInSettings(GameTestHelper helper) {
        ServerPlayer wearer = wearer(helper, bag());
        ServerPlayer other = friend(helper);
        // The setting is global, so its value is kept and put back. The test's own batch keeps it
        // apart from other tests.
        boolean was = Config.OPEN_OTHERS_BACKPACKS.get();
        try {
            Config.OPEN_OTHERS_BACKPACKS.set(false);
            check(!Config.openOthersBackpacks(), "the setting didn't switch off");
            check(openOn(other, wearer) == null && !AllayBackpacks.openOthers(other, wearer),
                    "opened with the setting off");
        } finally {
            // Restored in finally, because a failed check throws and would otherwise leave the
            // setting off.
            Config.OPEN_OTHERS_BACKPACKS.set(was);
        }
        helper.succeed();
    }
}
