package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.AllayTime;
import com.renronix.allayfolks.block.BuilderCrateBlockEntity;
import com.renronix.allayfolks.block.BuilderToolboxBlockEntity;
import com.renronix.allayfolks.build.BuilderPayloads;
import com.renronix.allayfolks.build.Placement;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.BuilderJob;
import com.renronix.allayfolks.menu.BuilderCrateMenu;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.storage.TagValueInput;

public final class BuilderGameTests {

    /**
     * The owner cancels the build from the crate window (menu button 4): the crate is left behind with what was
     * put in it, and a stranger's click is refused.
     */
    @GameTest(template = "platform", batch = "builder_crate_cancel", timeoutTicks = 400)
    public static void builderCancelledFromItsCrate(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        BuilderJob job = shedBuilder(helper, allay, player, new BlockPos[1]);
        Placement placement = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, placement) == Placement.Check.OK, "the shed can't be placed");
        BuilderCrateBlockEntity crate = job.crateIn(level);
        check(crate != null, "no crate");
        crate.insert(new ItemStack(Items.OAK_PLANKS, 3));
        ServerPlayer stranger = AllayGameTests.player(helper);
        BuilderCrateMenu theirs = new BuilderCrateMenu(0, stranger.getInventory(), crate);
        // The stranger clicks first, while the build is still placed, so a refusal can't come from
        // there being nothing left to cancel.
        check(!theirs.clickMenuButton(stranger, 4)
                && job.placement() != null, "a stranger cancelled it");
        BuilderCrateMenu menu = new BuilderCrateMenu(1, player.getInventory(), crate);
        check(!menu.done(), "the window says done before the cancel");
        check(menu.clickMenuButton(player, 4),
                "the owner's cancel refused");
        check(job.placement() == null && job.cratePos() == null && crate.isLeftBehind()
                && crateHas(crate, Items.OAK_PLANKS) == 3 && menu.done(),
                "cancelled: placed " + job.placement() + ", left behind " + crate.isLeftBehind()
                        + ", done " + menu.done());
        // The build is already cancelled, so a second cancel reports false.
        check(!menu.clickMenuButton(player, 4),
                "cancelled twice");
        // takeAll returns how many items were moved: the three planks.
        check(menu.takeAll(player) == 3, "the planks weren't taken back");
        // Cancelling doesn't stop the same builder from placing again with a new crate.
        check(job.place(level, placement) == Placement.Check.OK && job.placement() != null
                        && isCrate(level, job.cratePos()),
                "placed again: not building");
        // Every window opened in the test is closed before success.
        menu.removed(player);
        theirs.removed(stranger);
        helper.succeed();
    }

    /**
     * The crate window lists the owner's other builders and sends a free one to help; a stranger sees none and
     * can't send any.
     */
    @GameTest(template = "platform", batch = "builder_crate_helpers", timeoutTicks = 200)
    public static void builderSentToHelpFromItsCrate(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay first = AllayGameTests.pet(helper, player, true);
        AbstractModAllay second = AllayGameTests.pet(helper, player, true);
        BuilderJob lead = builder(helper, first, player);
        BuilderJob mate = builder(helper, second, player);
        lead.keepToRadiusForTests(14);
        mate.keepToRadiusForTests(14);
        check(lead.pick(level, shed(helper)), "the shed can't be picked");
        Placement placement = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(lead.place(level, placement) == Placement.Check.OK, "the shed can't be placed");
        BuilderCrateBlockEntity crate = lead.crateIn(level);
        check(crate != null, "no crate");

        ServerPlayer stranger = AllayGameTests.player(helper);
        BuilderCrateMenu theirs = new BuilderCrateMenu(0, stranger.getInventory(), crate);
        check(theirs.helpers(stranger).isEmpty(), "a stranger is shown the owner's builders");

        BuilderCrateMenu menu = new BuilderCrateMenu(1, player.getInventory(), crate);
        List<BuilderPayloads.Helper> list = menu.helpers(player);
        // Status 0: free to be sent.
        check(list.size() == 1 && list.get(0).ok()
                        && list.get(0).status() == 0,
                "not one free builder listed: " + list);
        // The stranger tries while the builder is still free, so the refusal isn't because it was
        // already sent.
        check(!theirs.assign(stranger, 0), "a stranger sent a builder");
        check(menu.assign(player, 0), "the free builder wasn't sent");
        // The helper records the lead allay's UUID and works on the same placement.
        check(first.getUUID().equals(mate.helps()) && placement.equals(mate.placement()),
                "it isn't helping: " + mate.helps());
        // Status 3: already helping at this crate.
        list = menu.helpers(player);
        check(list.size() == 1 && !list.get(0).ok()
                        && list.get(0).status() == 3,
                "not listed as helping here: " + list);
        // Index 0 now has status 3, so sending it again is refused.
        check(!menu.assign(player, 0), "sent twice");
        menu.removed(player);
        theirs.removed(stranger);
        helper.succeed();
    }

    /**
     * A crate left behind keeps its building across a save and load, and another of the owner's builders can
     * take it over from the crate window.
     */
    @GameTest(template = "platform", batch = "builder_crate_takeover", timeoutTicks = 200)
    public static void builderTakesOverALeftCrate(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay first = AllayGameTests.pet(helper, player, true);
        AbstractModAllay second = AllayGameTests.pet(helper, player, true);
        BuilderJob lead = builder(helper, first, player);
        BuilderJob mate = builder(helper, second, player);
        lead.keepToRadiusForTests(14);
        mate.keepToRadiusForTests(14);
        check(lead.pick(level, shed(helper)), "the shed can't be picked");
        Placement placement = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(lead.place(level, placement) == Placement.Check.OK, "the shed can't be placed");
        BuilderCrateBlockEntity crate = lead.crateIn(level);
        check(crate != null, "no crate");
        // Kept so the loaded copy and the takeover can be checked against the same position.
        BlockPos absolute = crate.getBlockPos();
        crate.insert(new ItemStack(Items.OAK_PLANKS, 3));

        // Unplacing leaves the crate behind, but it still holds the placement and the blueprint
        // key, so another builder can resume it.
        lead.unplace();
        check(crate.isLeftBehind() && placement.equals(crate.plan())
                        && lead.blueprintKey().equals(crate.planKey()),
                "left behind without its building: " + crate.plan());

        // Round trip through the saved tag into a new entity at the same position and state.
        // DISCARDING means problems while loading are not reported.
        CompoundTag saved = crate.saveCustomOnly(level.registryAccess());
        BuilderCrateBlockEntity loaded = new BuilderCrateBlockEntity(absolute, crate.getBlockState());
        loaded.loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved));
        check(placement.equals(loaded.plan()) && crate.planKey().equals(loaded.planKey())
                        && first.getOwnerId().equals(loaded.owner()),
                "its building is lost on a rejoin");
        BuilderCrateMenu menu = new BuilderCrateMenu(1, player.getInventory(), crate);
        // A left-behind crate's window reports done.
        check(menu.done(), "the left crate's window isn't done");
        List<BuilderPayloads.Helper> list = menu.helpers(player);
        // After unplacing, neither builder is on a building, so both are offered and both are
        // marked ok.
        check(list.size() == 2 && list.stream().allMatch(BuilderPayloads.Helper::ok),
                "not both builders offered to take it over: " + list);
        // The order of the list isn't relied on: the entry whose name matches the second builder's
        // display name is the one sent.
        int pick = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).name().equals(second.getDisplayName().getString())) {
                pick = i;
            }
        }
        // Without a match by name, the second entry is sent and the first builder is expected to take it.
        check(menu.assign(player, pick == -1 ? 1 : pick), "it didn't take it over");
        // The builder and allay expected to take over follow the same choice as the entry sent
        // above.
        BuilderJob taker = pick == -1 ? lead : mate;
        AbstractModAllay takerAllay = pick == -1 ? first : second;
        check(placement.equals(taker.placement()) && absolute.equals(taker.cratePos())
                        && takerAllay.getUUID().equals(crate.builder()),
                "not on the building: " + taker.placement());
        // Once taken over, the window is no longer done, and the three planks put in earlier are
        // still there.
        check(!menu.done() && crateHas(crate, Items.OAK_PLANKS) == 3
                        && taker.crateIn(level) == crate,
                "the crate isn't its own, with the planks in it");
        menu.removed(player);
        helper.succeed();
    }

    /**
     * When a second builder takes over a building, the first one lets it go and the crate names the new builder.
     */
    @GameTest(template = "platform", batch = "builder_crate_takeover2", timeoutTicks = 200)
    public static void builderLetsATakenOverBuildingGo(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        AllayTime.setDayTime(level, 6000L);
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay first = AllayGameTests.pet(helper, player, true);
        AbstractModAllay second = AllayGameTests.pet(helper, player, true);
        AllayGameTests.keepAreaRunning(helper);
        BuilderJob lead = builder(helper, first, player);
        BuilderJob mate = builder(helper, second, player);
        lead.keepToRadiusForTests(14);
        mate.keepToRadiusForTests(14);
        check(lead.pick(level, shed(helper)), "the shed can't be picked");
        Placement placement = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(lead.place(level, placement) == Placement.Check.OK, "the shed can't be placed");
        BuilderCrateBlockEntity crate = lead.crateIn(level);
        check(crate != null, "no crate");
        check(mate.takeOver(level, crate), "it can't take it over");
        // The lead lets go on a later tick, so success is polled until only the second builder is
        // on the building.
        helper.succeedWhen(() -> check(lead.placement() == null && placement.equals(mate.placement())
                        && second.getUUID().equals(crate.builder()) && mate.crateIn(level) == crate,
                "both on it: first at " + lead.placement() + ", crate's builder " + crate.builder()));
    }

    /**
     * Changing the builder's job leaves the crate behind; it stays while it holds planks and goes once emptied,
     * without dropping anything.
     */
    @GameTest(template = "platform", batch = "builder_crate2", timeoutTicks = 400)
    public static void builderCratePacksWhenTheJobChanges(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, player, chest);
        Placement placement = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, placement) == Placement.Check.OK, "the shed can't be placed");
        BlockPos pos = job.cratePos();
        check(isCrate(level, pos), "no crate");
        job.crateIn(level).insert(new ItemStack(Items.OAK_PLANKS, 2));
        BuilderCrateBlockEntity crate = job.crateIn(level);
        // The crate notices the job change later, so the sequence waits for it to be left behind.
        allay.chooseJob("collector", player);
        helper.startSequence()
                .thenWaitUntil(() -> check(crate.isLeftBehind(), "job changed: the crate didn't notice"))
                .thenIdle(45)
                .thenExecute(() -> {
                    check(isCrate(level, pos) && droppedNear(level, pos, Items.OAK_PLANKS) == 0,
                            "job changed: the crate with planks in went");
                    // The planks were inserted first, so slot 0 holds both of them.
                    crate.removeItem(0, 2);
                })
                .thenWaitUntil(() -> check(!isCrate(level, pos) && droppedNear(level, pos, Items.OAK_PLANKS) == 0,
                        "emptied: crate still there " + isCrate(level, pos)))
                .thenSucceed();
    }

    /**
     * "Take it all back" (menu button 3) does nothing mid-build; once the crate is left behind it hands back
     * what fits in the player's inventory, and the emptied crate goes.
     */
    @GameTest(template = "platform", batch = "builder_crate3", timeoutTicks = 400)
    public static void builderCrateLeftBehindIsTakenBack(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, player, chest);
        Placement placement = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, placement) == Placement.Check.OK, "the shed can't be placed");
        BlockPos pos = job.cratePos();
        BuilderCrateBlockEntity crate = job.crateIn(level);
        crate.insert(new ItemStack(Items.OAK_PLANKS, 3));
        // Unlike insert, store puts the cobblestone among the crate's leftovers, where the checks
        // below count it through leftovers() and not crateHas.
        crate.store(new ItemStack(Items.COBBLESTONE, 2));
        BuilderCrateMenu early = new BuilderCrateMenu(0, player.getInventory(), crate);
        // The inventory is cleared after the window opens, so any planks found later came from the
        // crate.
        player.getInventory().clearContent();
        check(!early.done() && !early.clickMenuButton(player, 3)
                && player.getInventory().countItem(Items.OAK_PLANKS) == 0, "mid-build, Take it all back took things");
        early.removed(player);
        helper.startSequence()
                .thenWaitUntil(() -> check(!crate.labelBuilding().isEmpty(), "the crate never learnt its building"))
                .thenExecute(() -> {
                    job.unplace();
                    // Once left behind, the label's missing count reads -2 instead of a number of
                    // items still to gather.
                    check(crate.isLeftBehind() && crate.labelMissing() == -2,
                            "left behind: plate " + crate.labelMissing());
                    // A client-side copy built only from the update tag has to show the same -2,
                    // done state and building name.
                    BuilderCrateBlockEntity seen = new BuilderCrateBlockEntity(pos, crate.getBlockState());
                    seen.handleUpdateTag(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
                            crate.getUpdateTag(level.registryAccess())));
                    check(seen.labelMissing() == -2 && seen.isDone()
                                    && seen.labelBuilding().equals(crate.labelBuilding()),
                            "a client sees " + seen.labelMissing() + " '" + seen.labelBuilding() + "'");
                    BuilderCrateMenu menu = new BuilderCrateMenu(0, player.getInventory(), crate);
                    check(menu.done(), "its window doesn't say it's done");
                    // Fill the player's main inventory so nothing fits.
                    for (int slot = 0; slot < 36; slot++) {
                        player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
                    }
                    // With every main slot full, the button reports false and neither the planks
                    // nor the cobblestone leave the crate.
                    check(!menu.clickMenuButton(player, 3) && crateHas(crate, Items.OAK_PLANKS) == 3
                                    && crate.leftovers().countItem(Items.COBBLESTONE) == 2,
                            "a full inventory: the crate lost things");
                    // With one slot free, the two cobblestone come back and the three planks stay,
                    // so the crate's leftovers are handed back before what it counted for the
                    // building. The click's result isn't checked here.
                    player.getInventory().setItem(0, ItemStack.EMPTY);
                    menu.clickMenuButton(player, 3);
                    check(player.getInventory().countItem(Items.COBBLESTONE) == 2
                                    && crateHas(crate, Items.OAK_PLANKS) == 3,
                            "room for one: cobblestone " + player.getInventory().countItem(Items.COBBLESTONE));
                    // Room for the planks too: this click empties the crate and reports true.
                    player.getInventory().setItem(1, ItemStack.EMPTY);
                    check(menu.clickMenuButton(player, 3) && player.getInventory().countItem(Items.OAK_PLANKS) == 3
                                    && crate.isEmpty(),
                            "taken back: planks " + player.getInventory().countItem(Items.OAK_PLANKS));
                    // An empty crate has nothing to hand back, so the button reports false.
                    check(!menu.clickMenuButton(player, 3), "a second Take it all back took more");
                    menu.removed(player);
                })
                .thenWaitUntil(() -> check(!isCrate(level, pos) && droppedNear(level, pos, Items.OAK_PLANKS) == 0,
                        "emptied: the crate's still there"))
                .thenSucceed();
    }

    /**
     * False for a null position as well as for any other block entity.
     */
    private static boolean isToolbox(ServerLevel level, @javax.annotation.Nullable BlockPos pos) {
        return pos != null && level.getBlockEntity(pos) instanceof BuilderToolboxBlockEntity;
    }

    /**
     * 0 when there is no toolbox at the position.
     */
    private static int inToolbox(ServerLevel level, BlockPos pos, Item item) {
        return level.getBlockEntity(pos) instanceof BuilderToolboxBlockEntity box ? box.countItem(item) : 0;
    }

    /**
     * The crate is the only place the builder counts as its own: a nearby chest isn't used, "Put in"
     * (menu button 2) fills what is still missing from the player, and the crate's label follows the count.
     */
    @GameTest(template = "platform", batch = "builder_one_place", timeoutTicks = 600)
    public static void builderCrateIsTheOnePlace(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        AllayGameTests.keepAreaRunning(helper);
        AllayTime.setDayTime(level, 6000L);
        BuilderJob job = builder(helper, allay, player);
        check(job.pick(level, shed(helper)), "the shed can't be picked");
        job.keepToRadiusForTests(14);
        helper.setBlock(new BlockPos(8, 1, 2), Blocks.CHEST);
        BlockPos mine = helper.absolutePos(new BlockPos(8, 1, 2));
        fill(level, mine, new ItemStack(Items.OAK_PLANKS, 20), new ItemStack(Items.TORCH, 4));
        // The chest holds 20 planks, yet the builder's count of planks it has stays 0: only the
        // crate counts.
        check(job.needs(level).stream().filter(n -> n.item() == Items.OAK_PLANKS).findFirst()
                .orElseThrow().have() == 0, "a chest round its home counted as its own");
        int sand = job.needs(level).stream().filter(n -> n.item() == Items.SAND).findFirst()
                .orElseThrow().need();
        player.getInventory().clearContent();
        // The player holds 64 sand, but giving before placing moves only what the shed needs into
        // the backpack, as the check compares against that need.
        player.getInventory().setItem(0, new ItemStack(Items.SAND, 64));
        BuilderJob.Given early = job.give(level, player, Items.SAND);
        check(early.total() == sand && allay.getBackpack().countItem(Items.SAND) == sand,
                "given before placing: " + early + ", backpack " + allay.getBackpack());
        Placement placement = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, placement) == Placement.Check.OK, "the shed can't be placed");
        BuilderCrateBlockEntity crate = job.crateIn(level);
        check(crate != null, "no crate");
        // A one-slot array, because the lambdas below can only read effectively final locals but
        // still need to pass this count to the next step.
        int[] missing = new int[1];
        helper.startSequence()
                .thenWaitUntil(() -> {
                    // The label names the allay, and its missing count must match what the job
                    // still has to gather before anything is put in.
                    check(allay.getDisplayName().getString().equals(crate.labelName()) && crate.labelMissing() > 0
                                    && crate.labelMissing() == job.stillToGather(level),
                            "label: '" + crate.labelName() + "' missing " + crate.labelMissing()
                                    + ", still to gather " + job.stillToGather(level));
                    missing[0] = job.stillToGather(level);
                })
                .thenExecute(() -> {
                    player.getInventory().clearContent();
                    // One stack of 64 of each kind in slots 0 to 3.
                    Item[] kinds = {Items.OAK_PLANKS, Items.TORCH, Items.OAK_STAIRS, Items.SAND};
                    for (int slot = 0; slot < kinds.length; slot++) {
                        player.getInventory().setItem(slot, new ItemStack(kinds[slot], 64));
                    }
                    BuilderCrateMenu menu = new BuilderCrateMenu(0, player.getInventory(), crate);
                    ComponentContents title = crate.getDisplayName().getContents();
                    // The title is a translation with three arguments: the second is the allay's
                    // name and the first must not be empty.
                    check(title instanceof TranslatableContents contents && (contents.getArgs().length == 3
                                    && allay.getDisplayName().getString().equals(contents.getArgs()[1])
                                    && !String.valueOf(contents.getArgs()[0]).isEmpty()),
                            "the crate window's header: " + crate.getDisplayName());
                    check(menu.kinds() > 0 && menu.ready() < menu.kinds() && menu.needInAll() > menu.haveInAll(),
                            "the header's counts: " + menu.ready() + " of " + menu.kinds() + ", "
                                    + menu.haveInAll() + " / " + menu.needInAll());
                    check(menu.cellItem(0) != null && menu.cellNeed(0) > 0,
                            "the first cell isn't something still missing");
                    BuilderJob.Given fill = menu.putIn(player);
                    // Put in covers exactly what was still missing. Sand was already given to the
                    // backpack, so none of it is taken here.
                    check(fill.total() == missing[0] && !fill.full() && !fill.items().containsKey(Items.SAND),
                            "Put in gave " + fill + " for " + missing[0] + " missing");
                    check(menu.ready() == menu.kinds() && menu.haveInAll() == menu.needInAll(),
                            "after Put in: " + menu.ready() + " of " + menu.kinds() + " ready");
                    // A second Put in through button 2 still reports true, but the crate's planks
                    // stay at what the first one moved.
                    check(menu.clickMenuButton(player, 2) && crateHas(crate, Items.OAK_PLANKS)
                                    == fill.items().getOrDefault(Items.OAK_PLANKS, 0),
                            "a second Put in took more");
                    menu.removed(player);
                    // Filling came from the player's inventory only; the chest keeps its 20 planks
                    // and 4 torches.
                    check(count(level, mine, Items.OAK_PLANKS) == 20 && count(level, mine, Items.TORCH) == 4,
                            "the player's chest was filled from");
                    check(crateHas(crate, Items.OAK_PLANKS) == fill.items().getOrDefault(Items.OAK_PLANKS, 0)
                                    && crateHas(crate, Items.TORCH) == fill.items().getOrDefault(Items.TORCH, 0),
                            "not all in its crate: " + fill);
                    // Passing null as the item gives nothing more once everything is gathered.
                    check(job.give(level, player, null).total() == 0 && job.stillToGather(level) == 0,
                            "a second Fill all took more");
                })
                .thenWaitUntil(() -> check(crate.labelMissing() == 0,
                        "filled, its label still says " + crate.labelMissing()))
                .thenExecute(() -> {
                    BuilderCrateBlockEntity seen = new BuilderCrateBlockEntity(crate.getBlockPos(),
                            crate.getBlockState());
                    seen.handleUpdateTag(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
                            crate.getUpdateTag(level.registryAccess())));
                    check(seen.labelName().equals(crate.labelName()) && seen.labelMissing() == 0,
                            "a client sees '" + seen.labelName() + "' " + seen.labelMissing());
                    check(count(level, mine, Items.OAK_PLANKS) == 20 && count(level, mine, Items.TORCH) == 4,
                            "it took from the player's chest while building");
                    BlockPos was = crate.getBlockPos();
                    job.unplace();
                    // Either the crate isn't left behind after unplacing, or its plate must read
                    // -2 to ask for its contents back.
                    check(!crate.isLeftBehind() || crate.labelMissing() == -2,
                            "left behind with things in it, its plate doesn't ask for them back: "
                                    + crate.labelMissing());
                    // Drops around the old crate position are cleared before the test ends.
                    clearDrops(level, was);
                })
                .thenSucceed();
    }
}
