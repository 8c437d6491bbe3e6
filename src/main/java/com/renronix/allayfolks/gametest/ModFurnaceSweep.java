/*
 * Loads smelting input and coal into furnace-like blocks from installed mods and ticks them with
 * their own tickers, to see whether a smelted item comes out. survey places every non-allayfolks
 * block that can hold a block entity at one spot in turn. It reads that block's item handler and
 * the Ovens lookup, runs it through the two run overloads, and sorts one line per block into two
 * groups that it writes to furnaces.txt. The first run overload chooses the input and the expected
 * result from the oven's recipe type, and the second loads the block, ticks it and reports the
 * slots. The smelterUses-based tests place one named mod furnace beside a pet allay with a stocked
 * work chest, and pass once the allay holds the smelted item.
 */
package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.Ovens;
import com.renronix.allayfolks.entity.job.TrialRun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Runs against whatever furnaces are in the mods folder: puts raw iron and
 * coal in each block with an inventory, ticks it with the block's own ticker,
 * and looks for an ingot coming back. Two sorts of find: furnaces it opens
 * that made no ingot, and blocks it leaves alone that made an ingot anyway.
 *
 * <p>Not a batch of tests, a single sweep and a report in {@code furnaces.txt}
 * in the working directory: run with --tests ModFurnaceSweep, read the file.
 */
public class ModFurnaceSweep {

    private static final String PLATFORM = "platform";

    @GameTest(template = PLATFORM, timeoutTicks = 4_000, batch = "survey")
    public static void survey(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Every block in the sweep is placed at this single spot, (4, 3, 4) relative to the test
        // structure, one after another.
        BlockPos pos = helper.absolutePos(new BlockPos(4, 3, 4));
        List<String> taken = new ArrayList<>();
        List<String> left = new ArrayList<>();
        // misses counts blocks the Ovens lookup rejects that still produced an iron ingot, and
        // wrong counts accepted ovens that did not produce their expected result.
        int misses = 0;
        int wrong = 0;
        for (Block block : BuiltInRegistries.BLOCK) {
            // Only blocks that can carry a block entity can hold an inventory, so all others are
            // skipped before anything is placed.
            if (!(block instanceof EntityBlock)) continue;
            String id = BuiltInRegistries.BLOCK.getKey(block).toString();
            // Our own blocks have inventories, but they are not furnaces.
            if (id.startsWith("allayfolks:")) continue;
            BlockState state = block.defaultBlockState();
            String line;
            boolean takenNow = false;
            boolean madeIngot = false;
            try {
                // The flags send the change to clients and skip neighbour shape updates.
                level.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                BlockEntity be = level.getBlockEntity(pos);
                if (be == null) continue;
                // A null side asks for the handler that does not depend on a face.
                IItemHandler slots = level.getCapability(
                        Capabilities.ItemHandler.BLOCK,
                        pos, state, be, null);
                Ovens.Oven oven = Ovens.of(level, pos);
                takenNow = oven != null;
                // A block gets a report line if any one of three views applies: an item handler, a
                // vanilla-style furnace entity, or an accepted oven.
                if (slots == null && !(be instanceof AbstractFurnaceBlockEntity) && !takenNow) {
                    continue;
                }
                // How it answered: which slots said yes to raw iron (i), coal (c),
                // dirt (d).
                String probe = slots == null ? "no slots" : probe(slots);
                String run = run(level, pos, state, be, oven, slots);
                // A furnace it does open is judged by whether the expected result
                // came out; any other block by whether an iron ingot came out at all.
                madeIngot = takenNow ? run.startsWith("made OK") : run.contains("iron_ingot");
                line = id + " [" + be.getClass().getSimpleName()
                        + (be instanceof AbstractFurnaceBlockEntity ? " vanilla-kind" : "")
                        + (state.hasProperty(BlockStateProperties.LIT) ? " LIT" : "") + "] "
                        + (takenNow ? oven.describe() + " | " : "")
                        + probe + " | run: " + run;
            } catch (Throwable e) {
                line = id + " CRASHED " + e;
                takenNow = false;
                madeIngot = false;
            }
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            // Accepted ovens go to the taken list and are flagged when they made nothing. Other
            // blocks go to the left list and are flagged when they made an ingot anyway.
            if (takenNow) {
                if (!madeIngot) {
                    wrong++;
                    line = "NO INGOT " + line;
                }
                taken.add(line);
            } else {
                if (madeIngot) {
                    misses++;
                    line = "MISSED " + line;
                }
                left.add(line);
            }
        }
        List<String> all = new ArrayList<>();
        all.add("== FURNACES TO IT (" + taken.size() + ", made no ingot: " + wrong + ")");
        all.addAll(taken);
        all.add("");
        all.add("== LEFT (blocks with slots it doesn't use: " + left.size()
                + ", made an ingot anyway: " + misses + ")");
        all.addAll(left);
        try {
            // With default options, Files.write creates or truncates the file in the working
            // directory and writes one report line per list entry.
            Files.write(Path.of("furnaces.txt"), all);
        } catch (IOException e) {
            helper.fail("couldn't write the report: " + e);
        }
        helper.succeed();
    }

    /** Per slot: which of raw iron / coal / dirt it accepts. */
    private static String probe(IItemHandler slots) {
        // The header counts every slot, but only the first twelve are probed, so for example "3
        // slots 0:i 1:c 2:-".
        StringBuilder out = new StringBuilder(slots.getSlots() + " slots");
        for (int s = 0; s < Math.min(slots.getSlots(), 12); s++) {
            out.append(' ').append(s).append(':');
            String takes = (takes(slots, s, Items.RAW_IRON) ? "i" : "")
                    + (takes(slots, s, Items.COAL) ? "c" : "")
                    + (takes(slots, s, Items.DIRT) ? "d" : "");
            out.append(takes.isEmpty() ? "-" : takes);
        }
        return out.toString();
    }

    private static boolean takes(IItemHandler slots, int s, Item item) {
        ItemStack stack = new ItemStack(item);
        // A slot counts as taking the item only if the handler accepts it and a simulated insert
        // of a single item leaves no remainder. Simulating leaves the inventory unchanged, so
        // probing does not disturb the later run.
        return slots.isItemValid(s, stack) && slots.insertItem(s, stack, true).getCount() < 1;
    }

    private static String run(ServerLevel level, BlockPos pos, BlockState state,
                              BlockEntity be, Ovens.Oven oven, IItemHandler slots) {
        // Whatever it smelts: raw iron if the oven takes it, else whatever the
        // recipe book makes from what the oven does take.
        ItemStack iron = new ItemStack(Items.RAW_IRON, 2);
        ItemStack coal = new ItemStack(Items.COAL, 1);
        // The expected result is an iron ingot unless a different recipe is chosen below.
        ItemStack expected = new ItemStack(Items.IRON_INGOT);
        if (oven != null) {
            // The recipes of the oven's own recipe type are copied into a list, so they can be
            // streamed once and then iterated.
            List<RecipeHolder<AbstractCookingRecipe>> recipes = List.copyOf(level.getServer().getRecipeManager()
                    .recipeMap().byType(cast(oven.type())));
            // test is a fixed copy for the lambda, because iron is reassigned later.
            ItemStack test = iron;
            // Raw iron is kept only if the oven accepts it and at least one recipe of this type
            // matches a single-slot input of it.
            if (!oven.accepts(iron) || recipes.stream().noneMatch(
                    r -> r.value().matches(new SingleRecipeInput(test), level))) {
                iron = null;
                for (RecipeHolder<AbstractCookingRecipe> r : recipes) {
                    // A recipe with an empty input yields no options; otherwise its ingredient's
                    // items become stacks, and only the first option is tried against the oven.
                    ItemStack[] options = r.value().input().isEmpty()
                            ? new ItemStack[0] : r.value().input().items().map(ItemStack::new).toArray(ItemStack[]::new);
                    if (options.length > 0 && oven.accepts(options[0])) {
                        iron = options[0].copyWithCount(2);
                        // The expected result becomes whatever that recipe assembles from one item
                        // of the chosen input.
                        expected = r.value().assemble(new SingleRecipeInput(options[0]));
                        break;
                    }
                }
                // If no recipe's first option is accepted, raw iron is used again, and expected
                // stays an iron ingot because it is only reassigned just before the break.
                if (iron == null) iron = new ItemStack(Items.RAW_IRON, 2);
            }
        }
        String made = run(level, pos, state, be, oven, slots, iron, coal);
        // Only the output's item is compared, not its count, and survey judges ovens by this
        // prefix.
        if (oven != null && oven.output().is(expected.getItem())) {
            made = "made OK (" + name(iron) + ") " + made;
        }
        return made;
    }

    /**
     * oven.type() gives RecipeType<?>; the unchecked cast lets byType return cooking
     * recipes.
     */
    private static RecipeType<AbstractCookingRecipe> cast(
            RecipeType<?> t) {
        @SuppressWarnings("unchecked")
        RecipeType<AbstractCookingRecipe> r =
                (RecipeType<AbstractCookingRecipe>) t;
        return r;
    }

    private static String run(ServerLevel level, BlockPos pos, BlockState state,
                              BlockEntity be, Ovens.Oven oven, IItemHandler slots,
                              ItemStack iron, ItemStack coal) {
        // Put in what it opened to.
        if (oven != null) {
            oven.putIn(0, iron);
            oven.putIn(1, coal);
        } else if (be instanceof AbstractFurnaceBlockEntity furnace) {
            // Vanilla furnace slots are 0 for input, 1 for fuel and 2 for result.
            furnace.setItem(0, iron);
            furnace.setItem(1, coal);
        } else if (slots != null) {
            int s = 0;
            // Each slot receives whatever the previous slot refused, so a stack can be split or
            // land anywhere. For example, 2 raw iron refused by slot 0 goes to slot 1, and the
            // loop stops once the stack is empty.
            while (s < slots.getSlots() && !iron.isEmpty()) {
                iron = slots.insertItem(s++, iron, false);
            }
            s = 0;
            while (s < slots.getSlots() && !coal.isEmpty()) {
                coal = slots.insertItem(s++, coal, false);
            }
        } else {
            return "nothing put in";
        }
        // And let it burn: thirty seconds' worth of ticks with its own ticker,
        // noting whether it was ever lit.
        @SuppressWarnings("unchecked")
        BlockEntityTicker<BlockEntity> ticker = state.getTicker(level, (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) be.getType());
        if (ticker == null) return "no ticker";
        // A one-element array lets the lambda set the flag.
        boolean[] lit = new boolean[1];
        TrialRun.run(() -> {
            for (int i = 0; i < 600; i++) {
                // The state is read again each tick, because the ticker may change the block's LIT
                // property at this position.
                BlockState now = level.getBlockState(pos);
                ticker.tick(level, pos, now, be);
                if (now.hasProperty(BlockStateProperties.LIT) && now.getValue(BlockStateProperties.LIT)) lit[0] = true;
            }
        });
        StringBuilder out = new StringBuilder(lit[0] ? "lit, " : "");
        if (oven != null) {
            out.append("output ").append(name(oven.output()))
                    .append(", input ").append(name(oven.input()))
                    .append(", oven lit now ").append(oven.lit());
        } else if (slots != null) {
            // Every non-empty slot is listed as "index=count path", which is the text survey
            // searches for "iron_ingot".
            for (int s = 0; s < slots.getSlots(); s++) {
                ItemStack in = slots.getStackInSlot(s);
                if (!in.isEmpty()) out.append(s).append('=').append(name(in)).append(' ');
            }
        } else if (be instanceof AbstractFurnaceBlockEntity furnace) {
            // Only the vanilla result slot is shown for furnace entities that offer no item
            // handler.
            out.append("2=").append(name(furnace.getItem(2)));
        }
        // trim drops the trailing space left after the last slot entry.
        return out.toString().trim();
    }

    @GameTest(template = PLATFORM, timeoutTicks = 2_000, batch = "smelt_iron_furnace")
    public static void ironFurnace(GameTestHelper helper) {
        smelterUses(helper, "ironfurnaces:iron_furnace", Items.RAW_IRON, Items.IRON_INGOT);
    }

    @GameTest(template = PLATFORM, timeoutTicks = 2_000, batch = "smelt_mk2")
    public static void furnaceMk2(GameTestHelper helper) {
        smelterUses(helper, "furnacemk2:furnacemk2", Items.RAW_IRON, Items.IRON_INGOT);
    }

    @GameTest(template = PLATFORM, timeoutTicks = 2_000, batch = "smelt_kiln")
    public static void kiln(GameTestHelper helper) {
        // It smelts sand, and raw iron must not end up in it.
        smelterUses(helper, "emis_kiln:kiln", Items.SAND, Items.GLASS);
    }

    @GameTest(template = PLATFORM, timeoutTicks = 2_000, batch = "smelt_blast")
    public static void modBlastFurnace(GameTestHelper helper) {
        smelterUses(helper, "ironsmelters:iron_blast_furnace", Items.RAW_GOLD, Items.GOLD_INGOT);
    }

    private static void smelterUses(GameTestHelper helper, String id, Item raw, Item made) {
        // getOptional lets a missing mod end in a clear failure message.
        Block furnace = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(id)).orElse(null);
        if (furnace == null) {
            helper.fail(id + " isn't in the mods folder");
            return;
        }
        AllayGameTests.setDay(helper);
        AllayGameTests.keepAreaRunning(helper);
        ServerPlayer owner = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, owner, true);
        allay.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.FLINT_AND_STEEL));
        BlockPos chest = AllayGameTests.placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        // The chest holds two of the raw item, two coal and one raw iron. In the sand test, the
        // raw iron is a decoy that the last assertion checks for.
        AllayGameTests.fill(helper, chest, new ItemStack(raw, 2), new ItemStack(Items.COAL, 2),
                new ItemStack(Items.RAW_IRON, 1)); // and not an ingot in sight
        BlockPos at = new BlockPos(12, 2, 8);
        helper.setBlock(at, furnace);
        // The Ovens lookup needs the absolute position, while setBlock takes the relative one.
        BlockPos absolute = helper.absolutePos(at);
        // succeedWhen retries this check each tick, and the test passes as soon as every assertion
        // holds or fails once the timeout runs out.
        helper.succeedWhen(() -> {
            Ovens.Oven oven = Ovens.of(helper.getLevel(), absolute);
            helper.assertTrue(oven != null, id + " isn't a furnace to it");
            helper.assertTrue(AllayGameTests.inventoryHas(allay, made),
                    "no " + made + " back yet (in it: " + name(oven.input())
                            + " -> " + name(oven.output()) + ")");
            // This check applies only when the raw item is sand.
            helper.assertTrue(raw != Items.SAND || !oven.input().is(Items.RAW_IRON),
                    "raw iron put in the kiln");
        });
    }

    private static String name(ItemStack stack) {
        // An empty stack shows as "-", and any other as count and path without the namespace, for
        // example "2 raw_iron".
        return stack.isEmpty() ? "-"
                : stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
    }

}
