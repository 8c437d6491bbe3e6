package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.AllayTime;
import com.renronix.allayfolks.block.BuilderCrateBlockEntity;
import com.renronix.allayfolks.build.BuilderPayloads;
import com.renronix.allayfolks.build.BuilderStoreTake;
import com.renronix.allayfolks.build.Placement;
import com.renronix.allayfolks.build.StructureFinds;
import com.renronix.allayfolks.colony.AllayMaps;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.entity.job.BuilderJob;
import com.renronix.allayfolks.photo.Photos;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * Game tests for the builder allay.
 */
public final class BuilderGameTests {
    /**
     * A crouch-click on a chest takes what the builder's building still needs, into its crate
     * or, with no crate, into the player's inventory.
     */
    @GameTest(template = "platform", batch = "builder_take")
    public static void builderTakesFromPlayersChest(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        player.getInventory().clearContent();
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, player, chest, new ItemStack(Items.OAK_PLANKS, 5));
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        BlockPos stand = helper.absolutePos(new BlockPos(4, 8, 4));
        player.teleportTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5);
        BlockPos store = stand.offset(1, 0, 1);
        BlockPos far = stand.offset(12, 0, 0);
        level.setBlockAndUpdate(store, Blocks.CHEST.defaultBlockState());
        level.setBlockAndUpdate(far, Blocks.CHEST.defaultBlockState());
        fill(level, store, new ItemStack(Items.OAK_PLANKS, 8), new ItemStack(Items.TORCH, 3),
                new ItemStack(Items.COBBLESTONE), new ItemStack(Items.SAND));
        fill(level, far, new ItemStack(Items.TORCH));
        player.getInventory().add(new ItemStack(Items.SAND));
        String id = allay.getUUID().toString();
        BuilderCrateBlockEntity crate = job.crateIn(level);
        check(crate != null, "no crate set down by the shed");

        BuilderStoreTake.handle(player, new BuilderStoreTake.TakePayload(id, store, Direction.UP));
        // Planks, torch and sand go to the crate, while cobblestone stays behind. The player's one
        // sand is untouched, so the take draws only from the chest.
        check(crateHas(crate, Items.OAK_PLANKS) == 4 && crateHas(crate, Items.TORCH) == 1
                        && crateHas(crate, Items.SAND) == 1 && crateHas(crate, Items.COBBLESTONE) == 0
                        && player.getInventory().countItem(Items.OAK_PLANKS) == 0
                        && player.getInventory().countItem(Items.SAND) == 1,
                "into the crate: planks " + crateHas(crate, Items.OAK_PLANKS) + ", torches "
                        + crateHas(crate, Items.TORCH) + ", sand " + crateHas(crate, Items.SAND)
                        + "; the player has planks " + player.getInventory().countItem(Items.OAK_PLANKS));
        // What's left is what the crate took away: planks 8 - 4 = 4, torches 3 - 1 = 2, sand 1 - 1
        // = 0, cobblestone still 1.
        check(count(level, store, Items.OAK_PLANKS) == 4 && count(level, store, Items.TORCH) == 2
                        && count(level, store, Items.SAND) == 0 && count(level, store, Items.COBBLESTONE) == 1,
                "left in the chest: planks " + count(level, store, Items.OAK_PLANKS));
        // The NeoForge right-click event must come back cancelled, or the chest's own menu would
        // open as well.
        check(CommonHooks.onRightClickBlock(player, InteractionHand.MAIN_HAND, store,
                        new BlockHitResult(Vec3.atCenterOf(store), Direction.UP, store, false)).isCanceled(),
                "the crouch-click also opened the chest");
        // The crate now holds what was needed, so a repeat click finds nothing to take.
        check(BuilderStoreTake.take(player, id, store, Direction.UP) == BuilderStoreTake.Result.NOTHING,
                "a second click took more");
        // The far chest is 12 blocks along x from where the player stands. It is refused, and its
        // one torch stays put.
        check(BuilderStoreTake.take(player, id, far, Direction.UP) == BuilderStoreTake.Result.REFUSED
                && count(level, far, Items.TORCH) == 1, "took from a chest out of reach");

        ServerPlayer stranger = AllayGameTests.mockPlayer(helper);
        stranger.teleportTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5);
        check(BuilderStoreTake.take(stranger, id, store, Direction.UP) == BuilderStoreTake.Result.REFUSED,
                "a stranger took for someone else's builder");

        // With the crate gone, what's taken goes to the player.
        crate.removeQuietly();
        // Taking the crate out of the world must also drop it from the job.
        check(job.crateIn(level) == null, "a crate gone is still its crate");
        // The crate went with its contents, so the same needs come due again. They now land with
        // the player: chest planks 4 -> 0, torches 2 -> 1.
        check(BuilderStoreTake.take(player, id, store, Direction.UP) == BuilderStoreTake.Result.TOOK
                        && player.getInventory().countItem(Items.OAK_PLANKS) == 4
                        && player.getInventory().countItem(Items.TORCH) == 1
                        && player.getInventory().countItem(Items.SAND) == 1,
                "with no crate, took planks " + player.getInventory().countItem(Items.OAK_PLANKS) + ", torches "
                        + player.getInventory().countItem(Items.TORCH));

        player.getInventory().clearContent();
        // Fill every non-equipment slot with a full stack of dirt, so no slot can take another
        // item.
        for (int slot = 0; slot < player.getInventory().getNonEquipmentItems().size(); slot++) {
            player.getInventory().getNonEquipmentItems().set(slot, new ItemStack(Items.DIRT, 64));
        }
        // A full inventory gives FULL and moves nothing: the chest still holds its one torch.
        check(BuilderStoreTake.take(player, id, store, Direction.UP) == BuilderStoreTake.Result.FULL
                && count(level, store, Items.TORCH) == 1, "with a full inventory things left the chest");
        player.getInventory().clearContent();

        // Once the building is cancelled, the allay has no needs left, and a take is refused
        // outright.
        job.unplace();
        check(BuilderStoreTake.take(player, id, store, Direction.UP) == BuilderStoreTake.Result.REFUSED
                && count(level, store, Items.TORCH) == 1, "took for a cancelled building");
        helper.succeed();
    }

    /** How many of an item the crate holds for its building. */
    private static int crateHas(BuilderCrateBlockEntity crate, Item item) {
        return crate.materials().stream().filter(material -> material.stack().is(item))
                .mapToInt(BuilderCrateBlockEntity.Material::have).sum();
    }

    private static String shed(GameTestHelper helper) {
        CompoundTag tag = new CompoundTag();
        tag.put("size", ints(3, 2, 3));
        // Palette order matters, since the block entries below refer to these states by list index
        // 0 to 3.
        List<BlockState> states = List.of(
                Blocks.OAK_PLANKS.defaultBlockState(),
                Blocks.SAND.defaultBlockState(),
                Blocks.TORCH.defaultBlockState(),
                Blocks.OAK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
        ListTag palette = new ListTag();
        states.forEach(state -> palette.add(NbtUtils.writeBlockState(state)));
        ListTag blocks = new ListTag();
        // Floor of nine planks, 3 by 3 at y = 0. Sand, a torch (on the centre plank) and a stair
        // stand on top of it.
        for (int z = 0; z < 3; z++) {
            for (int x = 0; x < 3; x++) {
                blocks.add(block(x, 0, z, 0));
            }
        }
        blocks.add(block(0, 1, 0, 1));
        blocks.add(block(1, 1, 1, 2));
        blocks.add(block(2, 1, 0, 3));
        tag.put("palette", palette);
        tag.put("blocks", blocks);
        tag.put("entities", new ListTag());
        NbtUtils.addCurrentDataVersion(tag);
        Identifier id = AllayFolks.id("test_shed");
        // Loading under this id lets pick find the template by the "t:" key returned below.
        helper.getLevel().getStructureTemplateManager().getOrCreate(id)
                .load(helper.getLevel().holderLookup(Registries.BLOCK), tag);
        // Blueprint keys are "t:" plus the template id, the same form as
        // "t:allayfolks:bellflower_cherry".
        return "t:" + id;
    }

    private static String grassPatch(GameTestHelper helper) {
        // Tall grass on dirt, beside a column of three planks.
        CompoundTag tag = new CompoundTag();
        // Two columns, three high. At x = 0 are dirt, the grass's foot and its top; at x = 1 are
        // three planks, the top one beside the grass's top.
        tag.put("size", ints(2, 3, 1));
        ListTag palette = new ListTag();
        palette.add(NbtUtils.writeBlockState(Blocks.DIRT.defaultBlockState()));
        palette.add(NbtUtils.writeBlockState(Blocks.TALL_GRASS.defaultBlockState()));
        palette.add(NbtUtils.writeBlockState(Blocks.TALL_GRASS.defaultBlockState()
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER)));
        palette.add(NbtUtils.writeBlockState(Blocks.OAK_PLANKS.defaultBlockState()));
        ListTag blocks = new ListTag();
        blocks.add(block(0, 0, 0, 0));
        blocks.add(block(0, 1, 0, 1));
        blocks.add(block(0, 2, 0, 2));
        blocks.add(block(1, 0, 0, 3));
        blocks.add(block(1, 1, 0, 3));
        blocks.add(block(1, 2, 0, 3));
        tag.put("palette", palette);
        tag.put("blocks", blocks);
        tag.put("entities", new ListTag());
        NbtUtils.addCurrentDataVersion(tag);
        Identifier id = AllayFolks.id("test_grass_patch");
        helper.getLevel().getStructureTemplateManager().getOrCreate(id).load(helper.getLevel()
                .holderLookup(Registries.BLOCK), tag);
        return "t:" + id;
    }

    /** A builder never leaves the top half of a tall plant standing without its foot. */
    @GameTest(template = "platform", batch = "builder_build", timeoutTicks = 2400)
    public static void builderNeverHangsHalfATallPlant(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        AllayGameTests.keepAreaRunning(helper);
        // Midday, so the run does not start at whatever time the level had.
        AllayTime.setDayTime(level, 6000L);
        BuilderJob job = builder(helper, allay, player);
        check(job.pick(level, grassPatch(helper)), "the grass patch can't be picked");
        BlockPos chest = AllayGameTests.placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        job.keepToRadiusForTests(14);
        fill(level, chest, new ItemStack(Items.OAK_PLANKS, 8), new ItemStack(Items.DIRT, 4));
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the grass patch can't be placed");
        // Template positions mapped to world positions through the placement.
        BlockPos foot = at.world(new BlockPos(0, 1, 0));
        BlockPos top = at.world(new BlockPos(0, 2, 0));
        BlockPos besideTop = at.world(new BlockPos(1, 2, 0));
        // Every tick the grass's top may only be up with its foot; the test passes once the
        // plank beside the top has stood for 100 ticks.
        int[] waited = {0};
        // Checked every tick, not only at the end, so that even one tick with the top half
        // standing alone fails the test.
        helper.onEachTick(() -> {
            // The rule is that the top half may stand only while the foot does. Both absent, or
            // both present, passes.
            check(!level.getBlockState(top).is(Blocks.TALL_GRASS)
                            || level.getBlockState(foot).is(Blocks.TALL_GRASS),
                    "the tall grass's top is up without its foot");
            if (level.getBlockState(besideTop).is(Blocks.OAK_PLANKS)) {
                waited[0]++;
            }
        });
        // The test passes only after the plank has stood for 100 counted ticks, not as soon as it
        // first appears.
        helper.succeedWhen(() -> check(waited[0] >= 100,
                "the plank beside its top never went up: " + job.done() + " / " + job.total()
                        + ", waiting for " + job.waitingFor()));
    }

    /** The blueprint list holds the mod's and the game's buildings, and a preview stays in its box. */
    @GameTest(template = "platform")
    public static void blueprintListAndPreview(GameTestHelper helper) {
        List<com.renronix.allayfolks.build.BuilderPayloads.Entry> list =
                com.renronix.allayfolks.build.BuilderPayloads.list(helper.getLevel());
        com.renronix.allayfolks.build.BuilderPayloads.Entry cottage = list.stream()
                .filter(e -> e.key().equals("t:allayfolks:bellflower_cherry")).findFirst().orElse(null);
        check(cottage != null && "#mod".equals(cottage.group()) && "Bellflower Cherry".equals(cottage.name()),
                "the cottage in the list: " + cottage);
        check(list.stream().anyMatch(e -> "minecraft".equals(e.group())), "no game templates listed");
        check(list.stream().noneMatch(e -> e.key().contains("/streets/") || e.key().contains("/decor/")),
                "village streets and lamps listed as buildings");
        check(list.stream().anyMatch(e -> e.key().contains("village/plains/houses/")),
                "the village houses are gone from the list");
        com.renronix.allayfolks.build.BuilderPayloads.ShapePayload shape =
                com.renronix.allayfolks.build.BuilderPayloads.shape(helper.getLevel(), "t:allayfolks:bellflower_cherry");
        // Status 0 is a found shape, and 2 (checked below) a missing one. A preview may hold fewer
        // blocks than the count it reports, never more.
        check(shape.status() == 0 && !shape.blocks().isEmpty()
                        && shape.blocks().size() <= shape.count(),
                "the cottage's shape: " + shape.status() + ", " + shape.blocks().size() + " of " + shape.count());
        // Each block packs x, y and z in 7 bits each, and its palette index from bit 21 up.
        for (int packed : shape.blocks()) {
            // Palette index is read with an unsigned shift. With the 7-bit fields, x=3, y=2, z=5
            // and palette 4 pack as 3 + 2·128 + 5·16384 + 4·2097152 = 8470787, which unpacks back
            // to those four values.
            check((packed >>> 21) < shape.palette().size()
                            && (packed & 127) < shape.sizeX() && (packed >> 7 & 127) < shape.sizeY()
                            && (packed >> 14 & 127) < shape.sizeZ(),
                    "a block out of its box");
        }
        check(com.renronix.allayfolks.build.BuilderPayloads.shape(helper.getLevel(), "t:allayfolks:no_such_building").status()
                == 2, "a missing one has a shape");
        AllayFolks.LOGGER.info("allayfolks builder: {} blueprints listed, cottage preview {} of {} blocks",
                list.size(), shape.blocks().size(), shape.count());
        helper.succeed();
    }

    /**
     * One builder helps another with its placed building: the helper is on the same
     * blueprint and placement and shares its crate.
     */
    @GameTest(template = "platform", batch = "builder_help", timeoutTicks = 1200)
    public static void builderHelpsAnother(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        com.renronix.allayfolks.AllayTime.setDayTime(level, 6000L);
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay first = AllayGameTests.pet(helper, player, true);
        AbstractModAllay second = AllayGameTests.pet(helper, player, true);
        AllayGameTests.keepAreaRunning(helper);
        BuilderJob lead = builder(helper, first, player);
        BuilderJob mate = builder(helper, second, player);
        lead.keepToRadiusForTests(14);
        mate.keepToRadiusForTests(14);

        check(lead.pick(level, shed(helper)), "the shed can't be picked");
        // Not placed yet, so there's nothing to help with.
        check(mate.buildsToHelp(level).isEmpty(), "a building not placed yet is offered to help with");
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(lead.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        check(lead.crateIn(level) != null, "the first builder set down no crate");

        // Now it's there to help with.
        check(mate.buildsToHelp(level).contains(first),
                "the first builder's building isn't offered: " + mate.buildsToHelp(level));
        check(com.renronix.allayfolks.build.BuilderPayloads.helpEntries(level, mate).size() == 1,
                "not one Help build entry: " + com.renronix.allayfolks.build.BuilderPayloads.helpEntries(level, mate));

        check(mate.helpWith(level, first), "it can't help");
        // A helper takes the lead's UUID, placement and blueprint key as its own.
        check(first.getUUID().equals(mate.helps()) && at.equals(mate.placement())
                        && lead.blueprintKey().equals(mate.blueprintKey()),
                "it isn't on the first one's building: " + mate.helps() + " at " + mate.placement());
        // The helper shares the first one's crate.
        check(mate.crateIn(level) != null && mate.crateIn(level) == lead.crateIn(level),
                "it doesn't share the first one's crate");
        // The first builder isn't offered its helper's building.
        check(lead.buildsToHelp(level).isEmpty(), "the first builder is offered its helper's building");

        // Helping survives a save and reload.
        CompoundTag saved = EntityNbt.saveWithoutId(second);
        // Reloaded into the same allay, then read back through a fresh getJob call.
        readSave(second, saved);
        BuilderJob back = second.getJob(BuilderJob.class);
        check(first.getUUID().equals(back.helps()) && at.equals(back.placement()),
                "helping is lost on a rejoin: " + back.helps() + " at " + back.placement());

        // Giving up leaves everything to the one doing the work.
        back.unplace();
        // The helper's unplace clears only its own state. The lead's crate and placement stay.
        check(back.helps() == null && back.placement() == null, "still helping after giving up");
        check(lead.crateIn(level) != null && lead.placement() != null,
                "the helper giving up packed the first one's crate");

        // Help again, then cancel the building: the helper has to let go.
        check(back.helpWith(level, first), "it can't help again");
        // Cancelling is done by the lead, and the helper lets go over later ticks, so this is
        // polled with succeedWhen rather than checked at once.
        lead.unplace();
        helper.succeedWhen(() -> check(back.helps() == null && back.placement() == null,
                "still helping a cancelled building: " + back.helps()));
    }

    /** An allay's name tag colour is set from known colours only, and is saved and loaded. */
    @GameTest(template = "platform")
    public static void nameTagColourIsKept(GameTestHelper helper) {
        ServerPlayer player = AllayGameTests.player(helper);
        com.renronix.allayfolks.entity.AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        // An empty colour means the allay's own colours.
        check(allay.getTagColour().isEmpty(), "a new allay's name tag isn't its own colours: " + allay.getTagColour());

        check(allay.menuSetTagColour("bee") && "bee".equals(allay.getTagColour()), "honey wasn't taken");
        // A colour that doesn't exist is refused.
        check(!allay.menuSetTagColour("rainbow") && "bee".equals(allay.getTagColour()),
                "a made-up colour was taken");

        CompoundTag saved = EntityNbt.saveWithoutId(allay);
        com.renronix.allayfolks.entity.AbstractModAllay again = AllayGameTests.pet(helper, player, true);
        readSave(again, saved);
        check("bee".equals(again.getTagColour()), "the colour is lost on a rejoin: " + again.getTagColour());

        // A saved tag holding an unknown colour loads as empty, not as that colour.
        saved.putString("TagColour", "rainbow");
        readSave(again, saved);
        check(again.getTagColour().isEmpty(), "a made-up saved colour was kept");

        // Setting "" goes back to its own colours. These are saved by leaving the key out
        // altogether.
        check(allay.menuSetTagColour("") && allay.getTagColour().isEmpty(), "back to its own colours refused");
        CompoundTag own = EntityNbt.saveWithoutId(allay);
        check(!own.contains("TagColour"), "its own colours are saved");
        helper.succeed();
    }

    /** Run a hopper move in a transaction and commit it. */
    private static int hopper(ToIntFunction<TransactionContext> move) {
        // Closing the transaction without a commit rolls the move back, so the commit has to come
        // before the return.
        try (Transaction tx = Transaction.openRoot()) {
            int moved = move.applyAsInt(tx);
            tx.commit();
            return moved;
        }
    }

    /** Loads a copy of a save into an entity, without the save's UUID and position. */
    private static void readSave(Entity into, CompoundTag saved) {
        // Copied so the caller's tag is left unchanged. UUID and position are dropped so the allay
        // loaded into keeps its own id and place.
        CompoundTag copy = saved.copy();
        copy.remove("UUID");
        copy.remove("Pos");
        EntityNbt.load(into, copy);
    }

    private static String doorway(GameTestHelper helper) {
        CompoundTag tag = new CompoundTag();
        tag.put("size", ints(1, 3, 1));
        ListTag palette = new ListTag();
        palette.add(NbtUtils.writeBlockState(Blocks.OAK_PLANKS.defaultBlockState()));
        palette.add(NbtUtils.writeBlockState(Blocks.OAK_DOOR.defaultBlockState()));
        // Plank, then the door's lower half, then its upper half, in a single column.
        palette.add(NbtUtils.writeBlockState(Blocks.OAK_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER)));
        ListTag blocks = new ListTag();
        blocks.add(block(0, 0, 0, 0));
        blocks.add(block(0, 1, 0, 1));
        blocks.add(block(0, 2, 0, 2));
        tag.put("palette", palette);
        tag.put("blocks", blocks);
        tag.put("entities", new ListTag());
        NbtUtils.addCurrentDataVersion(tag);
        Identifier id = AllayFolks.id("test_doorway");
        helper.getLevel().getStructureTemplateManager().getOrCreate(id)
                .load(helper.getLevel().holderLookup(Registries.BLOCK), tag);
        return "t:" + id;
    }

    /**
     * A village's houses are only listed once photographed, and photos are shared with
     * those who share a player's map.
     */
    @GameTest(template = "platform")
    public static void blueprintsNeedPhotos(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        // Fresh random players, so no unlock or shared map from elsewhere applies.
        UUID owner = UUID.randomUUID();
        UUID mate = UUID.randomUUID();
        Photos photos = Photos.get(server);

        Identifier plains = Identifier.withDefaultNamespace("village_plains");
        Identifier small = Identifier.parse("minecraft:village/plains/houses/plains_small_house_1");
        String house = "t:" + small;
        String neighbour = "t:minecraft:village/plains/houses/plains_small_house_2";
        check(StructureFinds.structuresOf(server, small).contains(plains),
                "a plains house isn't part of the plains village");

        // Both predicates build the list again on each test, so every check sees the current
        // unlocks.
        Predicate<String> listed = key -> BuilderPayloads.list(helper.getLevel(), owner).stream()
                .anyMatch(e -> e.key().equals(key));
        Predicate<String> listedHas = part -> BuilderPayloads.list(helper.getLevel(), owner).stream()
                .anyMatch(e -> e.key().contains(part));

        // Nothing photographed: no village houses, but the mod's own buildings.
        check(!listedHas.test("village/"), "village houses listed before any photo");
        check(listed.test("t:allayfolks:bellflower_cherry"), "the mod's cottage isn't listed before any photo");
        check(!BuilderPayloads.mayPick(helper.getLevel(), owner, house),
                "a house never photographed may be picked");
        // Walking into the village isn't taking a picture of its houses.
        StructureFinds.find(server, owner, plains);
        check(!listedHas.test("village/"), "walking into a village unlocked its houses");

        // A photo unlocks only the house it shows.
        check(photos.unlock(server, owner, List.of(small)).equals(List.of(small)),
                "a photo's house wasn't new");
        check(listed.test(house), "the photographed house isn't listed");
        check(!listed.test(neighbour), "the house next door was unlocked by another house's photo");
        check(BuilderPayloads.mayPick(helper.getLevel(), owner, house),
                "a photographed house may not be picked");

        // The unlock survives a reload, and a second photo of it is nothing new.
        check(photos.reloadedForTests(server).isUnlocked(server, owner, small), "the unlock is lost on a rejoin");
        // A second photo of the same house returns an empty list.
        check(photos.unlock(server, owner, List.of(small)).isEmpty(), "photographed again, it was new again");
        check(listed.test(house), "photographing it again lost it");

        // Photos are shared on a shared map.
        AllayMaps maps = AllayMaps.get(server);
        // Sharing the map lets the mate's photo unlock the igloo for the owner too.
        maps.share(owner, mate);
        Identifier igloo = Identifier.parse("minecraft:igloo/top");
        photos.unlock(server, mate, List.of(igloo));
        check(photos.isUnlocked(server, owner, igloo), "a photo on a shared map isn't shared");
        maps.leave(mate);

        // Forgetting drops the unlocks.
        StructureFinds.forget(server, owner);
        photos.forget(owner);
        photos.forget(mate);
        check(!listedHas.test("village/"), "forgotten unlocks still listed");
        helper.succeed();
    }
}
