package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.TrialRun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/**
 * Sweeps every block for hives: tagged #beehives, with a beehive block entity, with a "honey"
 * level, or named like one. For each with a honey level, a stand-in uses a glass bottle and then
 * shears on it, filled. The entity types that are bees, or named like them, are listed too. The
 * report goes to {@code bees.txt}; the other tests check harvesting at particular hives.
 */
public class ModBeeSweep {

    private static final String PLATFORM = "platform";

    @GameTest(template = PLATFORM, timeoutTicks = 2000, batch = "survey")
    public static void survey(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        FakePlayer player = FakePlayerFactory.getMinecraft(level);
        BlockPos spot = helper.absolutePos(new BlockPos(4, 2, 4));
        List<String> hives = new ArrayList<>();

        for (Block block : BuiltInRegistries.BLOCK) {
            String id = BuiltInRegistries.BLOCK.getKey(block).toString();
            BlockState state = block.defaultBlockState();
            IntegerProperty honey = honeyProperty(state);

            // A block entity made for it, to name its class and see whether it is a beehive one.
            BlockEntity entity = null;
            // The block entity is only constructed and never put into the level. Some constructors
            // throw when used like this, and then the entry just lacks its class.
            if (block instanceof EntityBlock holder) {
                try {
                    entity = holder.newBlockEntity(spot, state);
                } catch (Throwable ignored) {
                }
            }

            // Tagged, a beehive block entity, a honey level, or named like a hive.
            String path = id.substring(id.indexOf(':') + 1);
            boolean named = path.contains("hive") || path.contains("nest") || path.contains("apiary");
            boolean tagged = state.is(BlockTags.BEEHIVES);
            boolean hiveEntity = entity instanceof BeehiveBlockEntity;
            if (!tagged && !hiveEntity && honey == null && !named) continue;
            // A path with "nest" but no "bee" that matched on its name alone is dropped.
            // "bee_nest" stays, and so does any nest that is tagged, has a hive entity or has a
            // honey level.
            if (named && !tagged && !hiveEntity && honey == null && path.contains("nest") && !path.contains("bee")) {
                continue; // only named a nest, and not a bee's
            }

            String entry = id + " [" + block.getClass().getSimpleName()
                    + (entity == null ? "" : ", " + entity.getClass().getSimpleName()) + "]"
                    + (tagged ? " TAGGED" : " not in #beehives")
                    + (hiveEntity ? " hive-entity" : "")
                    + (honey == null ? " NO HONEY LEVEL" : " honey " + honey.getName() + " max " + max(honey)
                    + (honey == BeehiveBlock.HONEY_LEVEL ? " (vanilla's)" : " (ITS OWN)"))
                    + (state.hasProperty(BeehiveBlock.FACING) ? " faces" : "");
            hives.add(entry);
            // Its inventory: which slots take a honeycomb and which give one back.
            String slots = slots(level, spot, state);
            if (slots != null) hives.add("    its inventory: " + slots);
            // slots() has already placed the block, so it is cleared before skipping. Without a
            // honey level there is nothing to fill or harvest.
            if (honey == null) {
                level.setBlock(spot, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                continue;
            }
            // use() sets the hive down full again before each tool, so the shears act on a full
            // hive rather than on one the bottle has just emptied.
            for (ItemStack tool : List.of(new ItemStack(Items.GLASS_BOTTLE), new ItemStack(Items.SHEARS))) {
                hives.add("    " + BuiltInRegistries.ITEM.getKey(tool.getItem()).getPath() + ": "
                        + use(level, player, spot, state, honey, tool));
            }
            level.setBlock(spot, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }

        List<String> bees = new ArrayList<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
            Entity made;
            try {
                // Creating a type outside a spawn can throw or return null; those types are left
                // out.
                made = type.create(level);
            } catch (Throwable ignored) {
                continue;
            }
            if (made == null) continue;
            boolean isBee = made instanceof Bee;
            if (isBee || id.substring(id.indexOf(':') + 1).contains("bee")) {
                bees.add(id + " [" + made.getClass().getSimpleName() + "]" + (isBee ? " a Bee" : " NOT A BEE"));
            }
            // The entity was never added to the level. Discarding it ends it anyway.
            made.discard();
        }

        java.util.List<String> lines = new java.util.ArrayList<>();
        lines.add("== HIVES (set down empty, filled, then a stand-in's bottle and shears)");
        lines.addAll(hives);
        lines.add("");
        lines.add("== BEES");
        lines.addAll(bees);
        try {
            Files.write(Path.of("bees.txt"), lines);
        } catch (IOException e) {
            helper.fail("couldn't write the report: " + e);
        }
        helper.succeed();
    }

    // --- harvesting at particular hives ------------------------------------------------------

    /** A full dragon egg hive: a honey bottle should come out of it and its honey level go to 0. */
    @GameTest(template = PLATFORM, timeoutTicks = 2400, batch = "harvest_egg")
    public static void dragonEggHive(GameTestHelper helper) {
        beekeeperAt(helper, "productivebees:dragon_egg_hive", true, -1,
                net.minecraft.world.item.Items.HONEY_BOTTLE);
    }

    /** An advanced beehive with three combs in slot 2: all three should be taken. */
    @GameTest(template = PLATFORM, timeoutTicks = 2400, batch = "harvest_advanced")
    public static void advancedHiveSlots(GameTestHelper helper) {
        beekeeperAt(helper, "productivebees:advanced_oak_beehive", false, 2,
                net.minecraft.world.item.Items.HONEYCOMB);
    }

    /** The Complicated Bees apiary with three combs in slot 2: all three should be taken. */
    @GameTest(template = PLATFORM, timeoutTicks = 2400, batch = "harvest_apiary")
    public static void apiarySlots(GameTestHelper helper) {
        beekeeperAt(helper, "complicated_bees:apiary", false, 2,
                net.minecraft.world.item.Items.HONEYCOMB);
    }

    /**
     * Puts the hive down facing west, filled if asked, with three combs in the given slot if there
     * is one, beside a pet allay holding a glass bottle and a work chest with two more. Passes once
     * the allay has the wanted item, the hive's honey is emptied (or all three combs are taken),
     * and no bees are about.
     */
    private static void beekeeperAt(GameTestHelper helper, String id, boolean fillHive,
            int combSlot, net.minecraft.world.item.Item wanted) {
        net.minecraft.world.level.block.Block block = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                .getOptional(net.minecraft.resources.Identifier.parse(id)).orElse(null);
        if (block == null) {
            helper.fail(id + " isn't in the mods folder");
            return;
        }
        AllayGameTests.setDay(helper);
        net.minecraft.server.level.ServerPlayer player =
                AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        allay.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GLASS_BOTTLE));
        // Two bottles in the work chest and one in hand make three in all.
        net.minecraft.core.BlockPos chest = AllayGameTests.placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        AllayGameTests.fill(helper, chest, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GLASS_BOTTLE, 2));

        BlockPos hive = new BlockPos(12, 1, 8);
        BlockState state = block.defaultBlockState();
        if (state.hasProperty(BeehiveBlock.FACING)) {
            state = state.setValue(BeehiveBlock.FACING, Direction.WEST);
        }
        IntegerProperty honey = honeyProperty(state);
        if (fillHive && honey != null) {
            state = state.setValue(honey, max(honey));
        }
        helper.setBlock(hive, state);
        net.minecraft.core.BlockPos at = helper.absolutePos(hive);
        // combSlot -1 means no combs are put in, and success then depends on the honey level.
        if (combSlot >= 0) {
            net.neoforged.neoforge.items.IItemHandler handler =
                    helper.getLevel().getCapability(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK, at, null);
            // Combs are set straight into the slot, because insertItem may refuse a slot that only
            // gives items out.
            if (!(handler instanceof net.neoforged.neoforge.items.IItemHandlerModifiable modifiable)) {
                helper.fail(id + " has no slots to fill");
                return;
            }
            modifiable.setStackInSlot(combSlot, new net.minecraft.world.item.ItemStack(
                    net.minecraft.world.item.Items.HONEYCOMB, 3));
        }
        helper.succeedWhen(() -> {
            int got = allay.getBackpack().countItem(wanted);
            helper.assertTrue(got > 0, id + ": nothing harvested yet ("
                    + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(wanted) + ")");
            if (combSlot >= 0) {
                // Three combs went into the slot; all three should have been taken.
                helper.assertTrue(got == 3, id + ": took " + got + " combs, not 3");
            } else {
                // The hive's honey level should be back to 0.
                IntegerProperty honeyNow = honeyProperty(helper.getLevel().getBlockState(at));
                // Passes only when the hive still has a honey property and it reads 0.
                helper.assertTrue(honeyNow != null && helper.getLevel().getBlockState(at).getValue(honeyNow) == 0,
                        id + ": its honey wasn't emptied");
            }
            // The box is the hive's block grown by 8 on each side, 17 blocks across.
            helper.assertTrue(helper.getLevel()
                            .getEntitiesOfClass(Bee.class, new net.minecraft.world.phys.AABB(at).inflate(8)).isEmpty(),
                    id + ": bees came out");
        });
    }

    /**
     * Sets the hive down full on a stone floor, gives the stand-in the tool, stands it in front of
     * the side the hive faces and uses the tool on that side. Returns the result, what the use put
     * in the inventory, dropped or spawned, the hive afterwards and what is left in the hand.
     */
    private static String use(ServerLevel level, FakePlayer player, BlockPos spot,
            BlockState state, IntegerProperty honey, ItemStack tool) {
        Direction face = state.hasProperty(BeehiveBlock.FACING) ? state.getValue(BeehiveBlock.FACING) : Direction.NORTH;
        // Clearing to air first drops any block entity left at the spot, so the hive comes back
        // with a fresh one.
        level.setBlock(spot, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(spot.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // Filled to its highest honey value; for vanilla's 0–5 level that is 5.
        level.setBlock(spot, state.setValue(honey, max(honey)), Block.UPDATE_ALL);

        // Clearing the inventory means everything found afterwards came from this use. The tool is
        // copied so each call starts with an unworn one.
        player.getInventory().clearContent();
        player.setItemInHand(InteractionHand.MAIN_HAND, tool.copy());
        // Stood a block and a half out from the side the hive faces, turned toward it.
        Vec3 front = Vec3.atCenterOf(spot).add(face.getStepX() * 1.5, 0, face.getStepZ() * 1.5);
        player.snapTo(front.x, spot.getY(), front.z, face.getOpposite().toYRot(), 0);

        // The hit is on the side the hive faces.
        BlockHitResult hit = new BlockHitResult(
                Vec3.atCenterOf(spot).add(face.getStepX() * 0.5, 0, face.getStepZ() * 0.5),
                face, spot, false);
        // A one-slot array, because the lambda can only write to an effectively final local.
        InteractionResult[] result = new InteractionResult[1];
        List<Entity> joined;
        try {
            // The entities this returns are reported below as drops or spawns.
            joined = TrialRun.run(() -> result[0] = player.gameMode.useItemOn(player,
                    level, player.getMainHandItem(), InteractionHand.MAIN_HAND, hit));
        } catch (Throwable crashed) {
            // The caller still clears the spot after a crash.
            return "CRASHED " + crashed;
        }

        // Everything in the inventory except what is left of the tool in the hand.
        List<String> got = new ArrayList<>();
        for (int s = 0; s < player.getInventory().getContainerSize(); s++) {
            ItemStack in = player.getInventory().getItem(s);
            // The selected slot is skipped only while it still holds the tool. A bottle that
            // became a honey bottle in hand is counted; worn shears are not.
            if (in.isEmpty() || (s == player.getInventory().selected && in.is(tool.getItem()))) continue;
            got.add(in.getCount() + " " + BuiltInRegistries.ITEM.getKey(in.getItem()));
        }
        for (Entity gotEntity : joined) {
            if (gotEntity instanceof net.minecraft.world.entity.item.ItemEntity dropped) {
                got.add("dropped " + dropped.getItem().getCount() + " "
                        + BuiltInRegistries.ITEM.getKey(dropped.getItem().getItem()));
                continue;
            }
            got.add("spawned " + BuiltInRegistries.ENTITY_TYPE.getKey(gotEntity.getType()));
        }
        BlockState after = level.getBlockState(spot);
        // Some hives turn into another block when used, and then the new block's id is shown
        // instead of its honey value.
        String left = after.getBlock() != state.getBlock()
                ? "block is now " + BuiltInRegistries.BLOCK.getKey(after.getBlock())
                : "honey now " + after.getValue(honey);
        String hand = player.getMainHandItem().isEmpty()
                ? "hand empty"
                : "hand " + player.getMainHandItem().getCount() + " "
                    + BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem());
        return result[0] + ", got " + got + ", " + left + ", " + hand;
    }

    /**
     * Places the block and lists the slots of its item handler: "+in" where a honeycomb would go
     * in, "+OUT" where one set there could be taken out, "x" where setting it crashed and "?" where
     * the slots can't be set. Null when the block has no item handler.
     */
    private static String slots(net.minecraft.server.level.ServerLevel level, BlockPos spot,
            net.minecraft.world.level.block.state.BlockState state) {
        level.setBlock(spot, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // Air first, so the placed block gets a new, empty block entity.
        level.setBlock(spot, state, Block.UPDATE_ALL);
        net.neoforged.neoforge.items.IItemHandler handler;
        try {
            handler = level.getCapability(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK, spot, null);
        } catch (Throwable crashed) {
            return "CRASHED " + crashed;
        }
        if (handler == null) return null;
        List<String> out = new ArrayList<>();
        for (int s = 0; s < handler.getSlots(); s++) {
            net.minecraft.world.item.ItemStack comb =
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.HONEYCOMB);
            // A simulated insert that leaves nothing over means the slot would take a honeycomb.
            boolean in = handler.insertItem(s, comb.copy(), true).isEmpty();
            String took = "?";
            if (handler instanceof net.neoforged.neoforge.items.IItemHandlerModifiable modifiable) {
                // The slot's contents are copied so they can be put back after the test comb.
                net.minecraft.world.item.ItemStack before = modifiable.getStackInSlot(s).copy();
                try {
                    modifiable.setStackInSlot(s, comb.copy());
                    // Only simulated, so the comb stays in place until the slot is restored.
                    took = handler.extractItem(s, 1, true).isEmpty() ? "no" : "yes";
                    modifiable.setStackInSlot(s, before);
                } catch (Throwable ignored) {
                    took = "x";
                }
            }
            // Slot 0 that takes a comb and gives it back shows as "0+in+OUT". An unmodifiable
            // handler gives "0?" and a crash gives "0x".
            out.add(s + (in ? "+in" : "") + (took.equals("yes") ? "+OUT" : took.equals("no") ? "" : took));
        }
        return handler.getClass().getSimpleName() + " " + out;
    }

    /**
     * Returns the first integer property whose name contains "honey", in any case, or null when
     * there is none.
     */
    private static IntegerProperty honeyProperty(BlockState state) {
        for (Property<?> property : state.getProperties()) {
            if (property instanceof IntegerProperty integer
                    && property.getName().toLowerCase(java.util.Locale.ROOT).contains("honey")) {
                return integer;
            }
        }
        return null;
    }

    private static int max(IntegerProperty property) {
        // Returns the highest allowed value, or 0 if the property has none.
        return property.getPossibleValues().stream().mapToInt(Integer::intValue).max().orElse(0);
    }
}
