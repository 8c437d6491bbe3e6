package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.block.BuilderCrateBlockEntity;
import com.renronix.allayfolks.build.BuilderPayloads;
import com.renronix.allayfolks.build.BuilderStoreTake;
import com.renronix.allayfolks.build.Placement;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.entity.job.BuilderJob;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class BuilderGameTests {

    /**
     * Creative Fill that finds no room for one item goes on to later items
     * that still have room, and says it ran out of room.
     */
    @GameTest(template = "platform")
    public static void builderCreativeFillGoesOnPastAFullItem(GameTestHelper h) {
        var player = AllayGameTests.player(h);
        var allay = AllayGameTests.pet(h, player, false);
        var job = builder(h, allay, player);
        // Without a pick, give has no needs to work through.
        check(job.pick(h.getLevel(), "t:allayfolks:bellflower_cherry"), "the cottage can't be picked");
        var chest = AllayGameTests.placeWorkChest(h, allay, new BlockPos(8, 18, 2));

        // Fill every slot of the work chest and the backpack with one later
        // item, so only that item still has room.
        var needs = job.needs(h.getLevel()).stream()
                .filter(n -> !n.tool() && !n.done()).toList();
        // Needs are limited to unfinished items that are not tools; the first of them is the item
        // expected to get nothing.
        var first = needs.get(0);
        // The later item must need more than 60, so it stays short once a single one sits in every
        // slot and give still has some to add.
        var later = needs.stream().skip(1).filter(n -> n.need() > 60)
                .findFirst().orElseThrow();
        var workChest = (Container) h.getLevel().getBlockEntity(chest);
        // Every slot holds a one-item stack of the later item. The first item finds no empty slot,
        // while the later item can still grow its stacks.
        for (int i = 0; i < workChest.getContainerSize(); i++)
            workChest.setItem(i, new ItemStack(later.item()));
        for (int i = 0; i < allay.getBackpack().getContainerSize(); i++)
            allay.getBackpack().setItem(i, new ItemStack(later.item()));
        // With an empty inventory, anything given can only come from creative mode.
        player.getInventory().clearContent();
        player.setGameMode(GameType.CREATIVE);

        var given = job.give(h.getLevel(), player, null);

        // The first item got nothing, having no room.
        check(given.items().getOrDefault(first.item(), 0) == 0,
                "the first item went in with no room: " + given);
        // The later item still got some.
        check(given.items().getOrDefault(later.item(), 0) > 0,
                "stopped at the first item with no room: " + given
                        + " (first " + first + ", later " + later + ")");
        // And it says it ran out of room.
        check(given.full(), "not told it ran out of room: " + given);
        h.succeed();
    }

    /**
     * In creative, Fill all fills every cell of the crate whatever the work
     * chest holds, and a second Fill all adds nothing.
     */
    @GameTest(template = "platform", batch = "builder_creative_crate")
    public static void builderCreativeFillsTheCrateWhateverItHoldsElsewhere(GameTestHelper h) {
        var level = h.getLevel();
        var player = AllayGameTests.player(h);
        player.getInventory().clearContent();

        var allay = AllayGameTests.pet(h, player, true);
        // One-element array so that shedBuilder can hand back the work chest's position; it is
        // read later as chest[0].
        BlockPos[] chest = new BlockPos[1];
        var job = shedBuilder(h, allay, player, chest,
                new ItemStack(Items.OAK_PLANKS, 64), new ItemStack(Items.TORCH, 16),
                new ItemStack(Items.SAND, 16), new ItemStack(Items.OAK_STAIRS, 16));
        var at = shedSpot(h, Rotation.NONE, Mirror.NONE);
        // The shed spot must be inside the home area before a crate can exist.
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        var crate = job.crateIn(level);
        check(crate != null, "no crate set down by the shed");
        // The crate starts without planks, so the counts checked afterwards come from give alone.
        check(crateHas(crate, Items.OAK_PLANKS) == 0, "the crate started with planks");

        player.setGameMode(GameType.CREATIVE);
        var given = job.give(level, player, null);
        // Every cell is full afterwards.
        for (var m : crate.materials())
            check(m.room() == 0 , "creative Fill all left a cell short: "
                    + m.item + " " + m.have() + "/" + m.need() + " (" + given + ")");
        // A second Fill all has nothing left to add.
        check(job.give(level, player, null).total() == 0, "creative Fill all twice made more");
        h.succeed();
    }

    /**
     * Putting in stocks the crate from the builder's work chest: only as many
     * planks as the crate needs come out, and what the blueprint doesn't use
     * stays behind.
     */
    @GameTest(template = "platform", batch = "builder_stock_crate")
    public static void builderPutInStocksTheCrateFromItsWorkChest(GameTestHelper h) {
        var level = h.getLevel();
        var player = AllayGameTests.player(h);
        player.getInventory().clearContent();
        var allay = AllayGameTests.pet(h, player, true);
        BlockPos[] chest = new BlockPos[1];
        var job = shedBuilder(h, allay, player, chest,
                new ItemStack(Items.OAK_PLANKS, 64), new ItemStack(Items.DIAMOND, 3));
        var at = shedSpot(h, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        var crate = job.crateIn(level);
        check(crate != null, "no crate set down by the shed");

        // Planks may fill more than one cell, so their needs are summed.
        var need = crate.materials().stream()
                .filter(m -> m.item == Items.OAK_PLANKS)
                .mapToInt(BuilderCrateBlockEntity.Material::need).sum();
        check(need > 0 && crateHas(crate, Items.OAK_PLANKS) == 0,
                "planks: need " + need + ", in the crate " + crateHas(crate, Items.OAK_PLANKS));

        // Stock it from the work chest: only what the blueprint takes, and
        // only the blueprint's items, come out of it.
        job.give(level, player, null);
        check(crateHas(crate, Items.OAK_PLANKS) == need, "the crate's planks cell has "
                + crateHas(crate, Items.OAK_PLANKS) + " of " + need);
        // Exactly the crate's need leaves the chest. For a need of 20, 64 becomes 44, and the 3
        // diamonds the blueprint never uses stay put.
        check(count(level, chest[0], Items.OAK_PLANKS) == 64 - need
                        && count(level, chest[0], Items.DIAMOND) == 3,
                "left in its work chest: planks " + count(level, chest[0], Items.OAK_PLANKS)
                        + ", diamonds " + count(level, chest[0], Items.DIAMOND));
        h.succeed();
    }

    /**
     * Placement sums: the box a blueprint takes for each rotation and mirror,
     * saving and loading, and the checks against a work area.
     */
    @GameTest(template = "platform")
    public static void blueprintPlacementSums(GameTestHelper h) {
        var overworld = Level.OVERWORLD;
        // A 3 by 2 by 5 blueprint. Turned a quarter either way, its x and z spans swap to 5 by 3
        // while the height stays 2.
        var size = new Vec3i(3, 2, 5);

        // Every rotation and mirror: the box has the turned size.
        for (var rotation : Rotation.values())
            for (var mirror : new Mirror[]{Mirror.NONE, Mirror.FRONT_BACK}) {
                var anchor = new BlockPos(100, 70, -40);
                var at = Placement.centredOn(anchor, size, rotation, mirror, overworld);
                var box = at.box(size);
                var turned = rotation == Rotation.CLOCKWISE_90
                        || rotation == Rotation.COUNTERCLOCKWISE_90;
                check(box.getXSpan() == (turned ? 5 : 3) && box.getZSpan() == (turned ? 3 : 5)
                                && box.getYSpan() == 2, rotation + " " + mirror + ": box " + box);
                // Anchored at the foot, the building on it.
                check(box.minY() == anchor.getY() && box.isInside(anchor),
                        rotation + " " + mirror + ": not on its anchor " + box);
                // Saved and loaded, it comes back the same.
                check(at.equals(Placement.load(at.save())),
                        rotation + " " + mirror + ": read back as " + Placement.load(at.save()));
                // Every block of the blueprint lands inside its box.
                for (var p : BlockPos.betweenClosed(BlockPos.ZERO, new BlockPos(2, 1, 4)))
                    check(box.isInside(at.world(p)), rotation + " " + mirror + ": " + p + " outside its box");
            }

        // Checked against a work area of radius 32 around the centre.
        var home = new BlockPos(0, 64, 0);
        var at = Placement.centredOn(home, size, Rotation.NONE, Mirror.NONE, overworld);
        check(at.check(size, home, 32, overworld) == Placement.Check.OK,
                "inside: " + at.check(size, home, 32, overworld));
        check(at.check(size, null, 32, overworld) == Placement.Check.NO_AREA, "no area");
        // Forty blocks east is past radius 32.
        check(at.check(size, home.offset(40, 0, 0), 32, overworld) == Placement.Check.OUTSIDE, "far away");
        // Starting a building inside the area is enough - the area grows to fit it.
        check(at.check(size, home.offset(31, 0, 0), 32, overworld) == Placement.Check.OK,
                "starting inside is enough (the area grows to fit)");
        // A 120-long building may start at the area's edge.
        check(Placement.centredOn(new BlockPos(70, 64, 0), new Vec3i(120, 4, 6),
                        Rotation.NONE, Mirror.NONE, overworld).check(new Vec3i(120, 4, 6), home,
                        32, overworld) == Placement.Check.OK, "a 120-long building starting at the area's edge");
        // A centre 17 higher leaves the building 17 below it, which counts as too deep.
        check(at.check(size, home.above(17), 32, overworld) == Placement.Check.OUTSIDE, "too deep");
        // A centre 25 lower leaves the building 25 above it, which counts as too high. Below and
        // above are judged separately.
        check(at.check(size, home.below(25), 32, overworld) == Placement.Check.OUTSIDE, "too high");
        check(at.check(size, home, 32, Level.NETHER)
                == Placement.Check.OTHER_DIMENSION, "another dimension");

        // Bigger than any area can hold, and said so.
        check(at.check(new Vec3i(129, 2, 5), home, 32, overworld) == Placement.Check.TOO_BIG, "too big");

        // An empty tag reads as no placement.
        check(Placement.load(new CompoundTag()) == null, "nothing read as a placement");
        h.succeed();
    }

    /**
     * A builder places its picked blueprint only inside its home work area.
     * The placement stays through saving and loading, a change of job and
     * picking the same blueprint again, and goes with picking none or a new pick.
     */
    @GameTest(template = "platform")
    public static void builderPlacesItsBlueprint(GameTestHelper h) {
        var player = AllayGameTests.player(h);
        var level = h.getLevel();

        // Without a home there is no work area, so nothing is placed.
        var allay = AllayGameTests.pet(h, player, false);
        var job = builder(h, allay, player);
        // This pet was made with false and, going by the checks below, has no work area.
        var anywhere = Placement.centredOn(h.absolutePos(new BlockPos(4, 2, 4)),
                new Vec3i(5, 5, 5), Rotation.NONE, Mirror.NONE, level.dimension());
        check(job.place(level, anywhere) == Placement.Check.NO_AREA && job.placement() == null,
                "placed with nothing picked");
        check(job.pick(level, "t:allayfolks:bellflower_cherry"), "the cottage can't be picked");
        // Still refused once picked, and the pick stays.
        check(job.place(level, anywhere) == Placement.Check.NO_AREA && job.placement() == null
                        && "t:allayfolks:bellflower_cherry".equals(job.blueprintKey()),
                "placed with no home: " + job.placement());

        // The homeless pet goes first, so only one allay serves the player from here on.
        allay.discard();
        allay = AllayGameTests.pet(h, player, true);
        job = builder(h, allay, player);
        check(job.pick(level, "t:allayfolks:bellflower_cherry"), "the cottage can't be picked");
        var size = job.blueprint(level).size();
        var home = job.workCenter();
        check(home != null, "no work area at home");

        // A spot inside the home area is taken as given.
        var inside = Placement.centredOn(home.offset(4, 0, 4), size,
                Rotation.CLOCKWISE_90, Mirror.FRONT_BACK, level.dimension());
        check(job.place(level, inside) == Placement.Check.OK && inside.equals(job.placement()),
                "not placed at home: " + job.placement());
        check(BuilderPayloads.state(level, job).placed(),
                "its Blueprint line doesn't say it's placed");

        // A spot outside is refused, and the placement stays where it was.
        var outside = Placement.centredOn(home.offset(200, 0, 0), size,
                Rotation.NONE, Mirror.NONE, level.dimension());
        check(job.place(level, outside) == Placement.Check.OUTSIDE && inside.equals(job.placement()),
                "a spot outside moved it: " + job.placement());
        // A building starting at the area's edge may be placed.
        var inset = new Placement(home.offset(30, 0, 0), Rotation.NONE, Mirror.NONE, level.dimension());
        check(job.place(level, inset) == Placement.Check.OK, "a building starting at the edge can't be placed");
        // and its leash reaches the far end of it.
        check(job.workLeash() >= Math.sqrt(home.distSqr(
                    home.offset(30 + size.getX() - 1 ,  size.getY() - 1 , size.getZ() - 1))),
                "its far end is past its leash: " + job.workLeash());
        check(job.place(level, inside) == Placement.Check.OK, "not placed back");

        // Saved and loaded, the placement is kept.
        CompoundTag data = EntityNbt.saveWithoutId(allay);
        // Without this, the loaded copy would carry the same UUID as the allay still in the level.
        data.remove("UUID");
        var back = AllayGameTests.allay(h);
        EntityNbt.load(back, data);
        check(inside.equals(back.getJob(BuilderJob.class).placement()),
                "after a rejoin: " + back.getJob(BuilderJob.class).placement());

        // Changing job and back keeps it.
        back.chooseJob("collector", player);
        back.chooseJob("builder", player);
        check(inside.equals(back.getJob(BuilderJob.class).placement()),
                "a job changed and back lost the spot");

        // Picking the same blueprint keeps the spot; picking none, or a new pick, clears it.
        var again = back.getJob(BuilderJob.class);
        check(again.pick(level, "t:allayfolks:bellflower_cherry") && inside.equals(again.placement()),
                "picking the same one again lost the spot");
        // An empty key counts as picking nothing; the pick succeeds and clears the placement.
        check(again.pick(level, "") && again.placement() == null,
                "none picked, still placed");
        // Picking again after none counts as a new pick, so no old spot comes back.
        check(again.pick(level, "t:allayfolks:bellflower_cherry") && again.placement() == null
                        && !BuilderPayloads.state(level, again).placed(),
                "a new pick kept the old spot");

        back.discard();
        h.succeed();
    }

    /**
     * Cancelling a placement clears the spot and keeps the picked blueprint.
     * Cancelling with nothing placed does nothing.
     */
    @GameTest(template = "platform")
    public static void builderPlacementIsCancelled(GameTestHelper h) {
        var player = AllayGameTests.player(h);
        var level = h.getLevel();
        var allay = AllayGameTests.pet(h, player, true);
        var job = builder(h, allay, player);

        // With nothing picked, or nothing placed, there is nothing to cancel - and doing it anyway is just that.
        job.unplace();
        check(job.pick(level, "t:allayfolks:bellflower_cherry"), "the cottage can't be picked");
        job.unplace();
        check(job.placement() == null
                        && "t:allayfolks:bellflower_cherry".equals(job.blueprintKey()),
                "a cancel before placing lost the pick");

        var size = job.blueprint(level).size();
        var inside = Placement.centredOn(job.workCenter().offset(4, 0, 4), size,
                Rotation.NONE, Mirror.NONE, level.dimension());
        check(job.place(level, inside) == Placement.Check.OK, "not placed");
        job.unplace();
        check(job.placement() == null
                        && !BuilderPayloads.state(level, job).placed()
                        // The pick stays.
                        && "t:allayfolks:bellflower_cherry".equals(job.blueprintKey()),
                "cancelled, but: placed " + job.placement() + ", pick " + job.blueprintKey());

        // A second cancel changes nothing.
        job.unplace();
        check(job.placement() == null, "a second cancel placed it");

        // The cancel survives saving and loading, and it can be placed again.
        CompoundTag data = EntityNbt.saveWithoutId(allay);
        data.remove("UUID");
        var back = AllayGameTests.allay(h);
        EntityNbt.load(back, data);
        var again = back.getJob(BuilderJob.class);
        check(again.placement() == null
                        && "t:allayfolks:bellflower_cherry".equals(again.blueprintKey()),
                "after a rejoin: " + again.placement() + ", " + again.blueprintKey());
        // The spot used before the cancel is still accepted after loading.
        check(again.place(level, inside) == Placement.Check.OK && inside.equals(again.placement()),
                "can't be placed again after a cancel");
        back.discard();
        h.succeed();
    }

    /**
     * The builder points its player at the nearby chests that hold what the
     * placed building still needs - a double chest once - and not at anything
     * else, nor for a cancelled building.
     */
    @GameTest(template = "platform", batch = "builder_stores")
    public static void builderPointsAtPlayersChests(GameTestHelper h) {
        var level = h.getLevel();
        var player = AllayGameTests.player(h);
        var allay = AllayGameTests.pet(h, player, true);
        BlockPos[] chest = new BlockPos[1];
        var job = shedBuilder(h, allay, player, chest, new ItemStack(Items.OAK_PLANKS, 5));
        var at = shedSpot(h, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");

        // The player stands by the chests.
        var p = h.absolutePos(new BlockPos(4, 8 , 4));
        // The half-block offsets stand the player in the middle of the block.
        player.teleportTo(p.getX() + .5 , p.getY(), p.getZ() + .5);

        BlockPos home = h.absolutePos(new BlockPos(2, 11, 2));
        BlockPos homePartner = h.absolutePos(new BlockPos(2, 11, 6));
        BlockPos homePartnerOther = homePartner.east();
        BlockPos barn = h.absolutePos(new BlockPos(6, 11, 2));
        BlockPos dualFurnaces = h.absolutePos(new BlockPos(6, 11, 8));
        // Twenty blocks east and three up from the player; expected to be out of reach.
        BlockPos field = p.offset(20, 3 ,0);

        var chestState = Blocks.CHEST.defaultBlockState();
        level.setBlockAndUpdate(home, chestState);
        level.setBlockAndUpdate(barn, chestState);
        level.setBlockAndUpdate(field, chestState);

        // A double chest facing north, and a furnace.
        var kitNorth = chestState.setValue(ChestBlock.FACING, Direction.NORTH);
        // Flag 2 skips neighbour updates, so the LEFT and RIGHT types set by hand here are not
        // recomputed; the check at 389 then confirms the two halves joined eastward.
        level.setBlock(homePartner, kitNorth.setValue(ChestBlock.TYPE, ChestType.LEFT), 2);
        level.setBlock(homePartnerOther, kitNorth.setValue(ChestBlock.TYPE, ChestType.RIGHT), 2);
        level.setBlockAndUpdate(dualFurnaces, Blocks.FURNACE.defaultBlockState());

        // Torches and planks in one chest, sand in both halves of the double
        // chest, cobblestone the shed doesn't need, and sand in the furnace.
        fill(level, home, new ItemStack(Items.TORCH, 3), new ItemStack(Items.OAK_PLANKS, 8));
        // A single sand in one half and four in the other; the double chest must still be listed
        // once.
        fill(level, homePartner, new ItemStack(Items.SAND));
        fill(level, homePartnerOther, new ItemStack(Items.SAND, 4));
        fill(level, barn, new ItemStack(Items.COBBLESTONE, 10));
        fill(level, dualFurnaces, new ItemStack(Items.SAND));

        // A chest too far away.
        fill(level, field, new ItemStack(Items.TORCH));

        // The two halves are joined into one double chest.
        check(level.getBlockState(homePartner).getValue(ChestBlock.TYPE) != ChestType.SINGLE
                        && ChestBlock.getConnectedDirection(level.getBlockState(homePartner))
                                == Direction.EAST, "the double chest isn't joined: "
                + level.getBlockState(homePartner));

        // Keyed by position, so a chest listed twice would collapse into one entry; the check at
        // 406 therefore also asserts that the other half has no key of its own.
        var stores = new HashMap<BlockPos, List<Identifier>>();
        BuilderPayloads.stores(player, level, job, job.leftToPlace(level))
                .forEach(s -> stores.put(s.pos(), s.items()));

        var torches  = BuiltInRegistries.ITEM.getKey(Items.TORCH);
        var plankKey = BuiltInRegistries.ITEM.getKey(Items.OAK_PLANKS);
        var sand     = BuiltInRegistries.ITEM.getKey(Items.SAND);
        // The chest with torches and planks is listed with both.
        check(stores.containsKey(home) && stores.get(home).contains(torches)
                && stores.get(home).contains(plankKey), "the chest with torches: " + stores);
        // The double chest is listed once, at its lower half, with sand.
        var left = homePartner.compareTo(homePartnerOther) < 0 ? homePartner : homePartnerOther;
        var right = left == homePartner ? homePartnerOther : homePartner;
        // The lower half lists sand alone, and the upper half is absent.
        check(List.of(sand).equals(stores.get(left)) && !stores.containsKey(right), "the double chest: " + stores);
        // Not listed: a chest with nothing needed, a furnace, a chest too far away, and the work chest.
        check(!stores.containsKey(barn) && !stores.containsKey(dualFurnaces) && !stores.containsKey(field)
                        && !stores.containsKey(chest[0]), "listed what it shouldn't: "
                        + stores.keySet() + " (nothing " + barn + ", furnace " + dualFurnaces + ", far " + field
                        + ", work chest " + chest[0] + ")");

        // With planks enough, the chest is listed for its torches only.
        var satisfied = job.leftToPlace(level).stream().map(l -> l.item() == Items.OAK_PLANKS
                ? new BuilderJob.Left(l.item(), l.left(), l.left(), l.tool())
                : l).toList();
        var notAtAll = new HashMap<BlockPos, List<Identifier>>();
        BuilderPayloads.stores(player, level, job, satisfied)
                .forEach(s -> notAtAll.put(s.pos(), s.items()));
        // Home is now listed for torches only.
        check(List.of(torches).equals(notAtAll.get(home)), "with planks enough: " + notAtAll);

        // A cancelled building points at no chests.
        job.unplace();
        // With no placement, the stores list is empty.
        check(BuilderPayloads.stores(player, level, job, job.leftToPlace(level)).isEmpty(),
                "a cancelled building still points at chests");
        h.succeed();
    }

    /**
     * The take message stays short: with ten kinds it names only the first
     * few and ends with how many more there are; with four kinds it names
     * them all.
     */
    @GameTest(template = "platform")
    public static void builderTakeMessageStaysShort(GameTestHelper h) {
        // Ten kinds of item, two of each, in a fixed order.
        var items = List.of(Items.OAK_PLANKS, Items.TORCH, Items.SAND, Items.GLASS,
                Items.STONE, Items.DIRT, Items.COBBLESTONE, Items.OAK_LOG, Items.BRICKS, Items.LANTERN);
        // Insertion order fixes which kinds count as "the first few", so the named and unnamed
        // kinds below are deterministic.
        var lots = new LinkedHashMap<Item, Integer>();
        items.forEach(i -> lots.put(i, 2));

        // Ten kinds with three named (sand, the third, is in; glass, the fourth, is out) leaves 10
        // - 3 = 7 for the "more" notice.
        var spare = 7;
        var more = Component.translatable("message.allayfolks.builder.took_more", spare).getString();
        var tail = BuilderStoreTake.tookList(lots).getString();
        // Sand is named, glass and lanterns are not, and it ends with the "more" notice.
        check(tail.contains(new ItemStack(Items.SAND).getHoverName().getString())
                        && !tail.contains(new ItemStack(Items.GLASS).getHoverName().getString())
                        && !tail.contains(new ItemStack(Items.LANTERN).getHoverName().getString())
                        && tail.endsWith(more), "ten kinds: " + tail);

        var telling = new LinkedHashMap<Item, Integer>();
        items.subList(0, 4).forEach(i -> telling.put(i, 1));
        var full = BuilderStoreTake.tookList(telling).getString();
        // Four kinds are all named, and no "more" is put on the end.
        check(full.contains(new ItemStack(Items.GLASS).getHoverName().getString())
                        && !full.contains(more.trim().split(" ")[0] + " "), "four kinds: " + full);
        h.succeed();
    }
}
