/*
 * Sweeps the block registry for mod blocks that pass a plant test built from block classes, a
 * growth property and two name patterns. Each one gets every state placed in turn at a single
 * spot, on farmland and then on grass, until FarmCrops.kindAt offers it. The first offered state
 * is harvested once with FarmCrops.harvest, an iron hoe and the allay, recording its yield, any
 * drops left lying nearby and the block left behind. Every try shares that one spot, which place
 * clears and rebuilds. A second registry pass records CropDetection.megaOf per mod block, and one
 * rice block is tried in water.
 */
package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.CropDetection;
import com.renronix.allayfolks.entity.job.FarmCrops;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

/**
 * Goes through every mod block that looks like a plant, plants each of its states on farmland and
 * on grass, and asks the farmer whether it is ready. Whatever is offered is harvested, and the
 * results, the plants never offered and the mega crop rule are written to {@code crops.txt}.
 */
public class ModCropSweep {

    private static final String PLATFORM = "platform";

    /** What a plant looks like in a registry name. */
    private static final Pattern PLANT_WORDS = Pattern.compile(
            "crop|bush|berr|grape|vine|fruit|plant|stem|sprout|"
                    + "mega|hops|rice|tea|coffee|tomato|cabbage|onion|corn");
    /** What it looks like when it is definitely not. */
    private static final Pattern NOT_PLANTS = Pattern.compile(
            "potted|_pot$|cake|pie|jam|crate|bag|bale|block_|_block$|juice|wine|tea_|_tea$|"
                    + "bottle|lattice|planter|bowl|cocktail|kettle|basket|sign|door|slab|stairs|"
                    + "fence|log|wood|planks|button|plate|trapdoor|leaves_pile");

    /**
     * Writes what the farmer takes, what it never finds ready and what the mega rule would take.
     * Findings are only written down; the test fails only if the report can't be written.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 2000)
    public static void survey(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        // This allay is passed to every harvest in the test as the one doing the farming.
        final AbstractModAllay allay = AllayGameTests.allay(helper);
        // Every placement, harvest and megaOf call in the test uses this one block, four across
        // and three up inside the structure.
        final BlockPos at = helper.absolutePos(new BlockPos(4, 3, 4));
        // found gets the head line plus an indented harvest line per block; missed gets the head
        // line alone.
        final List<String> found = new ArrayList<>();
        final List<String> missed = new ArrayList<>();

        // The registry also holds vanilla blocks; the namespace check below drops them.
        for (final Block block : BuiltInRegistries.BLOCK) {
            final Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            final BlockState probe = block.defaultBlockState();
            // Only the default state's properties are read; see growable for which ones count.
            final boolean grows = probe.getProperties().stream().anyMatch(ModCropSweep::growable);
            // && binds tighter than ||, so leaves count only with a boolean property whose name
            // starts with has_, and leaves without one still pass only through a plant word in
            // their name.
            final boolean plant = block instanceof BushBlock || block instanceof BonemealableBlock
                    || grows
                    || block instanceof LeavesBlock && probe.getProperties().stream()
                    .anyMatch(p -> p instanceof BooleanProperty && p.getName().startsWith("has_"));
            // Example of the name test: a path grape_juice hits grape but also juice, so it is
            // dropped unless it has a growth property, while mega_grape_block stays through its
            // mega_ prefix.
            final String path = id.getPath();
            // Mod blocks only, that look like plants. A growth property or a mega_ name keeps a
            // block in even when its name looks like something that is not a plant.
            if (!"minecraft".equals(id.getNamespace())
                    && (plant || PLANT_WORDS.matcher(path).find())
                    && (grows || path.startsWith("mega_") || !NOT_PLANTS.matcher(path).find())) {

                // Reads like "mod:tomato [TomatoBlock, bonemeal] {age=0}", with the default
                // state's properties.
                final String head = id + " [" + block.getClass().getSimpleName()
                        + (block instanceof BonemealableBlock ? ", bonemeal" : "") + "] "
                        + props(probe);
                // took stays null until some state is offered or a read crashes; still null after
                // both soils, the block goes to missed.
                String took = null;

                // The first state the farmer offers, on farmland first and then on grass, is the
                // one reported; a crash while reading ends the search.
                for (final Block soil : new Block[]{Blocks.FARMLAND, Blocks.GRASS_BLOCK}) {
                    // Every combination of property values is tried, so a block with age 0 to 7
                    // and one boolean gives sixteen states per soil.
                    for (final BlockState state : block.getStateDefinition().getPossibleStates()) {
                        final FarmCrops.Kind kind;
                        try {
                            // place sits inside the try as well, so a throw while setting the
                            // block is also reported as a crash while reading.
                            place(level, at, soil, state);
                            kind = FarmCrops.kindAt(level, at, level.getBlockState(at), true);
                        } catch (final RuntimeException error) {
                            took = "CRASH reading it: " + error;
                            // This leaves only the state loop; the took check after it then stops
                            // the soil loop too.
                            break;
                        }
                        if (kind == null) {
                            continue;
                        }

                        // Whatever is lying here already is not what is about to be taken.
                        level.getEntitiesOfClass(ItemEntity.class,
                                new AABB(at).inflate(3)).forEach(Entity::discard);

                        String result;
                        try {
                            // Kept to compare later with ==, which works because each block state
                            // is a single shared instance.
                            final BlockState before = level.getBlockState(at);
                            // The hoe is a fresh stack on each call.
                            final List<ItemStack> yield = FarmCrops.harvest(level, at, kind, allay,
                                    new ItemStack(Items.IRON_HOE));
                            // Drops left lying in the world instead of being handed back.
                            final List<ItemEntity> sprayed = level.getEntitiesOfClass(ItemEntity.class,
                                    new AABB(at).inflate(3));
                            // Example: "gave [2 wheat], LEFT ON THE GROUND [1 wheat_seeds], then
                            // mod:tomato {age=0}".
                            result = "gave " + items(yield)
                                    + (sprayed.isEmpty() ? ""
                                            : ", LEFT ON THE GROUND "
                                                    + sprayed.stream().map(
                                                            e -> items(List.of(e.getItem())))
                                                    .collect(Collectors.joining(" ")))
                                    + ", then " + describe(level.getBlockState(at));
                            sprayed.forEach(Entity::discard);
                            // An empty pick is tried again, up to five times, while the block
                            // stays the same and is still offered.
                            for (int again = 0; yield.isEmpty() && kind == FarmCrops.Kind.PICK
                                    && again < 5 && level.getBlockState(at) == before
                                    && FarmCrops.kindAt(level, at, before, true) != null; again++) {
                                // These retry yields are not recorded; only whether the block
                                // stops being offered shows up in the note below.
                                FarmCrops.harvest(level, at, kind, allay,
                                        new ItemStack(Items.IRON_HOE));
                            }
                            // After an empty yield, the note is " (no longer offered)" if kindAt
                            // now returns null for the current state, else " STILL OFFERED".
                            if (yield.isEmpty()) {
                                result += FarmCrops.kindAt(level, at, level.getBlockState(at), true)
                                        == null ? " (no longer offered)" : " STILL OFFERED";
                            }
                        } catch (final RuntimeException error) {
                            // took is still set below, so a block whose harvest crashes lands in
                            // found, not missed.
                            result = "CRASH harvesting: " + error;
                        }
                        // Example: "PICK on farmland at {age=3}: gave [...]".
                        took = kind + " on " + BuiltInRegistries.BLOCK.getKey(soil).getPath()
                                + " at " + props(state) + ": " + result;
                        // Only the first offered state of the block is harvested and reported.
                        break;
                    }
                    if (took != null) {
                        break;
                    }
                }
                if (took == null) {
                    missed.add(head);
                } else {
                    found.add(head + "\n    " + took);
                }
            }
        }
        // Only the crop block goes; the soil from the last place stays below for the mega pass.
        level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);

        // Every mod block the mega rule would take, read from its drops.
        final List<String> mega = new ArrayList<>();
        for (final Block block : BuiltInRegistries.BLOCK) {
            final Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            try {
                // Block entities are skipped.
                final Block crop = "minecraft".equals(id.getNamespace())
                        || block instanceof EntityBlock
                        ? null : CropDetection
                        .megaOf(block.defaultBlockState(), level, at);
                // A null from megaOf means the block is not listed.
                if (crop != null) {
                    mega.add(id + " -> " + BuiltInRegistries.BLOCK.getKey(crop));
                }
            } catch (final RuntimeException error) {
                // A crash is recorded for that block alone and the loop goes on.
                mega.add(id + " CRASH reading its drops: " + error);
            }
        }

        // Mod rice, waterlogged on dirt, asked about and harvested on its own.
        final List<String> rice = new ArrayList<>();
        // Looking up a name that is not registered gives air, so the rice section is skipped when
        // that block is absent.
        final Block riceBottom = BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath(
                "cooking_with_someone", "rice_bottom_stage_3"));
        if (riceBottom != Blocks.AIR) {
            // setValue throws if the block has no WATERLOGGED property; nothing here catches that.
            place(level, at, Blocks.DIRT,
                    riceBottom.defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, true));
            // If nothing is offered the line reads "null, then" followed by the block left in
            // place.
            final FarmCrops.Kind kind = FarmCrops.kindAt(level, at,
                    level.getBlockState(at), true);
            rice.add(kind + (kind == null ? "" : ": gave " + items(FarmCrops.harvest(level, at, kind,
                    allay, new ItemStack(Items.IRON_HOE)))) + ", then "
                    + describe(level.getBlockState(at)));
            level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(at).inflate(3)).forEach(Entity::discard);
            // Clears one below to two above, so the dirt under the rice goes too.
            for (int y = -1; y <= 2; y++) {
                level.setBlock(at.above(y), Blocks.AIR.defaultBlockState(), 18);
            }
        }

        // Sections go in order rice, taken, missed, mega, each followed by an empty line.
        final List<String> lines = new ArrayList<>();
        lines.add("== MOD RICE IN WATER");
        lines.addAll(rice);
        lines.add("");
        lines.add("== TAKEN (" + found.size() + ")");
        lines.addAll(found);
        lines.add("");
        lines.add("== MISSED (" + missed.size() + ") - look like plants, never ready");
        lines.addAll(missed);
        lines.add("");
        lines.add("== MEGA RULE (" + mega.size() + ") - every block it would take for a mega crop on soil");
        lines.addAll(mega);
        try {
            // The relative path resolves against the server's working directory, and the file is
            // replaced on each run.
            Files.write(Path.of("crops.txt"), lines);
        } catch (final IOException error) {
            helper.fail("couldn't write the report: " + error);
        }
        helper.succeed();
    }

    /**
     * Example: an IntegerProperty named AGE or growth_stage counts, while a boolean grown does not
     * since only integer properties qualify.
     */
    private static boolean growable(final Property<?> property) {
        final String name = property.getName().toLowerCase(Locale.ROOT);
        return property instanceof IntegerProperty
                && (name.equals("age") || name.contains("stage") || name.contains("grow"));
    }

    /**
     * Rebuilds the test spot from scratch for one state, so nothing left by the previous try
     * affects the next read.
     */
    private static void place(final ServerLevel level, final BlockPos at, final Block soil,
                              final BlockState state) {
        // Clears from the soil row to three above, which also removes a top half left by an
        // earlier two-block placement.
        for (int y = -1; y <= 3; y++) {
            level.setBlock(at.above(y), Blocks.AIR.defaultBlockState(), 18);
        }
        level.setBlock(at.below(), soil.defaultBlockState(), 18);
        level.setBlock(at, state, 18);
        final CropDetection.Stages stages = CropDetection.stagesOf(state.getBlock());
        // When the placed block is its stages' last block and those stages have a lastTop, that
        // top block goes above so the final stage stands whole.
        if (stages != null && stages.lastTop() != null && stages.last() == state.getBlock()) {
            level.setBlock(at.above(), stages.lastTop().defaultBlockState(), 18);
        }
    }

    /**
     * Example: "air", or "mod:tomato {age=7}".
     */
    private static String describe(final BlockState state) {
        return state.isAir() ? "air"
                : BuiltInRegistries.BLOCK.getKey(state.getBlock()) + " " + props(state);
    }

    /**
     * Joins property names and values, e.g. "{age=3,facing=north}"; a block with no properties
     * gives "{}".
     */
    private static String props(final BlockState state) {
        return state.getValues().entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + e.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }

    /**
     * Paths only, no namespace, e.g. "[2 wheat, 1 wheat_seeds]"; an empty list gives "[]".
     */
    private static String items(final List<ItemStack> stacks) {
        return stacks.stream()
                .map(s -> s.getCount() + " " + BuiltInRegistries.ITEM.getKey(s.getItem()).getPath())
                .collect(Collectors.joining(", ", "[", "]"));
    }
}
