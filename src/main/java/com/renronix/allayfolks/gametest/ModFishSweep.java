/*
 * Builds a three by three grid of small ponds, gives each a biome through the fillbiome command,
 * and in each draws ROLLS catches from FisherJob.catchAt and as many from reelIn. reelIn fakes a
 * bite on a real FishingHook tied to one shared fake player. Next, each mod item that is a rod by
 * the API or by its name, plus the vanilla rod, is cast by that player, and a rod whose cast gives
 * a hook is reeled in sixty times in the first pond and in the lava pond. Every item caught by
 * either side is then passed to FisherSettings.kindOf. Sections gather in REPORT through put and
 * go to fish.txt through write.
 */
package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.entity.job.FisherJob;
import com.renronix.allayfolks.entity.job.FisherSettings;
import com.renronix.allayfolks.entity.job.TrialRun;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/**
 * Compares what the fisher rolls with what a player's real reel-in gives, in ponds set into several
 * biomes, then casts every mod fishing rod and notes what each catch counts as. The report is
 * written to {@code fish.txt}.
 */
public class ModFishSweep {

    private static final String PLATFORM = "platform";
    /**
     * Catches drawn per biome from each side, one fisher roll and one reel-in per round.
     */
    private static final int ROLLS = 300;
    /**
     * Nine entries fill the three by three pond grid; the nether entry gets lava and is used only
     * for the rod section.
     */
    private static final String[] BIOMES = {
            "minecraft:river", "minecraft:ocean", "minecraft:warm_ocean", "minecraft:frozen_ocean",
            "minecraft:swamp", "minecraft:jungle", "minecraft:plains", "minecraft:mushroom_fields",
            "minecraft:nether_wastes"};

    /** The report's sections, in the order they are added. */
    private static final Map<String, List<String>> REPORT = new LinkedHashMap<>();

    /**
     * The lava pond set in the biome section feeds the rod section, and seen, filled by the biome
     * section, drives the last section.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 6000, batch = "survey")
    public static void survey(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        // One fake player does all casts and reel-ins, so reelIn resets its hand, hook and
        // inventory around each one.
        final FakePlayer player = FakePlayerFactory.getMinecraft(level);
        final AABB bounds = helper.getBounds();
        // The fluid row of every pond; stone sits one below and air one above.
        final int y = helper.absolutePos(new BlockPos(0, 1, 0)).getY();

        // Rounds the bound down to a multiple of four, then adds four: minX 101.3 gives 101 >> 2
        // << 2 = 100, plus 4 = 104, and -5 gives -8 + 4 = -4.
        final int bx = ((int) Math.floor(bounds.minX) >> 2 << 2) + 4;
        final int bz = ((int) Math.floor(bounds.minZ) >> 2 << 2) + 4;

        // Sorted by registry id, so the last section lists items in id order.
        final Map<Item, String> seen = new TreeMap<>(
                (a, b) -> BuiltInRegistries.ITEM.getKey(a).compareTo(BuiltInRegistries.ITEM.getKey(b)));
        final List<String> byBiome = new ArrayList<>();
        BlockPos lava = null;
        for (int k = 0; k < BIOMES.length; k++) {
            // k = 4 puts the pond 16 blocks further in x and 16 in z than k = 0; k % 3 picks the
            // column and k / 3 the row.
            final BlockPos water = new BlockPos(bx + 8 + (k % 3) * 16, y, bz + 8 + (k / 3) * 16);
            final boolean nether = BIOMES[k].contains("nether");
            // Loads the chunk before any block is set in it.
            level.getChunk(water.getX() >> 4, water.getZ() >> 4);
            pond(level, water, nether ? Blocks.LAVA.defaultBlockState() : Blocks.WATER.defaultBlockState());
            // Spans the water's x - 6 to x + 9, sixteen blocks: a pond at x 104 gets 98 to 113 and
            // the next at 120 starts at 114, so the boxes meet without overlapping.
            final String fill = "fillbiome " + (water.getX() - 6) + " "
                    + Math.max(y - 8, level.getMinBuildHeight()) + " " + (water.getZ() - 6)
                    + " " + (water.getX() + 9) + " " + (y + 8) + " " + (water.getZ() + 9)
                    + " " + BIOMES[k];
            try {
                level.getServer().getCommands().getDispatcher().execute(fill,
                        level.getServer().createCommandSourceStack().withSuppressedOutput().withPermission(4));
            } catch (final Exception error) {
                // A failed fill is noted but the pond is still used; the biome read back below
                // shows what the water really got.
                byBiome.add(BIOMES[k] + ": fillbiome FAILED " + error.getMessage());
            }
            // The lava pond gets no rolls here, only the rod casts later.
            if (nether) {
                lava = water;
                continue;
            }
            // Prints "?" when the biome holder has no key.
            final String biome = level.getBiome(water).unwrapKey()
                    .map(key -> key.identifier().toString()).orElse("?");
            // fisher sums stack counts, while playerGot counts one per entry in each reel-in list.
            final Map<String, Integer> fisher = new TreeMap<>();
            final Map<String, Integer> playerGot = new TreeMap<>();
            for (int i = 0; i < ROLLS; i++) {
                for (final ItemStack s : FisherJob.catchAt(level, water, Vec3.atCenterOf(water),
                        new ItemStack(Items.FISHING_ROD), player, true)) {
                    fisher.merge(id(s.getItem()), s.getCount(), Integer::sum);
                    // put overwrites, while the player side below uses putIfAbsent, so "player"
                    // survives only for items no fisher roll gave in any biome.
                    seen.put(s.getItem(), "fisher");
                }
                // A player's real reel-in from the same water.
                for (final String got : reelIn(level, player, new ItemStack(Items.FISHING_ROD), water, null)) {
                    playerGot.merge(got, 1, Integer::sum);
                }
            }
            for (final String got : playerGot.keySet()) {
                // Entries like "entity ..." or "into its pocket: ..." hold spaces, so they don't
                // parse as an id and are not added to seen.
                final Identifier item = Identifier.tryParse(got);
                if (item != null && BuiltInRegistries.ITEM.containsKey(item)) {
                    seen.putIfAbsent(BuiltInRegistries.ITEM.getValue(item), "player");
                }
            }
            final List<String> only = playerGot.keySet().stream()
                    .filter(key -> !fisher.containsKey(key)).toList();
            final List<String> never = fisher.keySet().stream()
                    .filter(key -> !playerGot.containsKey(key)).toList();
            byBiome.add(BIOMES[k] + " (is " + biome + ")");
            byBiome.add("    fisher: " + fisher);
            byBiome.add("    player: " + playerGot);
            if (!only.isEmpty()) {
                byBiome.add("    ONLY A PLAYER GETS: " + only);
            }
            if (!never.isEmpty()) {
                byBiome.add("    only the fisher gets: " + never);
            }
        }
        put("== BY BIOME (" + ROLLS + " catches each, open water, plain rod;"
                + " the fisher's roll vs a player's real reel-in)", byBiome);

        final List<String> rods = new ArrayList<>();
        // The same spot as pond k = 0, the river one.
        final BlockPos waterSpot = new BlockPos(bx + 8, y, bz + 8);
        for (final Item item : BuiltInRegistries.ITEM) {
            final ItemStack proto = new ItemStack(item);
            final String id = id(item);
            // A rod by the API, or something that only looks like one by its name.
            final boolean rod = item instanceof FishingRodItem
                    || proto.canPerformAction(ItemAbilities.FISHING_ROD_CAST);
            final boolean named = (id.contains("rod") && id.contains("fish"))
                    || item.getClass().getSimpleName().toLowerCase().contains("rod");
            // Vanilla items are skipped, except the plain rod.
            if ((!rod && !named) || (id.startsWith("minecraft:") && item != Items.FISHING_ROD)) {
                continue;
            }
            rods.add(id + " [" + item.getClass().getSimpleName() + "] fisher takes it: "
                    + FisherJob.isFisherTool(proto) + (rod ? "" : " - NOT A ROD BY THE API"));
            // Cast it as a player standing by the water and see what it spawns.
            player.setItemInHand(InteractionHand.MAIN_HAND, proto.copy());
            // Yaw 0 faces +z and pitch 30 looks down, toward the pond from a block and a half
            // north of its first block.
            player.snapTo(waterSpot.getX() + 0.5, y + 1, waterSpot.getZ() - 1.5, 0, 30);
            final List<Entity> cast;
            try {
                cast = TrialRun.run(() -> player.getMainHandItem()
                        .use(level, player, InteractionHand.MAIN_HAND));
            } catch (final Throwable error) {
                // Any throw in the cast, errors included, is recorded and the rod is skipped.
                rods.add("    cast CRASHED: " + error);
                continue;
            }
            rods.add("    its cast: " + cast.stream()
                    .map(e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + " ["
                            + e.getClass().getSimpleName() + "]").toList());
            final FishingHook hook = cast.stream().filter(e -> e instanceof FishingHook)
                    .map(e -> (FishingHook) e)
                    .findFirst().orElse(null);
            // Using a rod while player.fishing is set reels in instead of casting, so this is
            // cleared before reelIn casts again.
            player.fishing = null;
            // A cast that yields no FishingHook gets no reel-in rounds.
            if (hook == null) {
                continue;
            }
            // A player's reel-in with this rod, in water and in lava.
            final Map<String, Integer> inWater = new TreeMap<>();
            final Map<String, Integer> inLava = new TreeMap<>();
            for (int i = 0; i < 60; i++) {
                // Passing the hook type makes reelIn cast this rod anew each round instead of
                // making a plain hook.
                for (final String got : reelIn(level, player, proto.copy(), waterSpot, hook.getType())) {
                    inWater.merge(got, 1, Integer::sum);
                }
                if (lava != null) {
                    for (final String got : reelIn(level, player, proto.copy(), lava, hook.getType())) {
                        inLava.merge(got, 1, Integer::sum);
                    }
                }
            }
            rods.add("    a player's catch, water: " + inWater);
            rods.add("    a player's catch, lava:  " + inLava);
        }
        put("== RODS", rods);

        final List<String> kinds = new ArrayList<>();
        // Example line: "minecraft:cod = <kind>  (only a player caught it)" when only reel-ins
        // gave cod.
        seen.forEach((item, who) -> kinds.add(id(item) + " = " + FisherSettings.kindOf(new ItemStack(item))
                + (who.equals("player") ? "  (only a player caught it)" : "")));
        put("== WHAT EACH CATCH COUNTS AS (Keep / Throw back rows)", kinds);
        write(helper);
        helper.succeed();
    }

    /** A 3x3 pond of the given fluid on a stone floor, with air above it. */
    private static void pond(final ServerLevel level, final BlockPos at, final BlockState fluid) {
        // The pond covers at to at plus two in x and z, so at is its north-west corner.
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 3; z++) {
                level.setBlock(at.offset(x, -1, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                level.setBlock(at.offset(x, 0, z), fluid, Block.UPDATE_CLIENTS);
                level.setBlock(at.offset(x, 1, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Reels in one catch the way a player would. With no hook type a plain hook is made; otherwise
     * the rod's own cast supplies it. Returns what the reel-in spawned and what went into the
     * inventory besides the rod.
     */
    private static List<String> reelIn(final ServerLevel level, final FakePlayer player,
                                       final ItemStack rod, final BlockPos water,
                                       final EntityType<?> hookType) {
        final List<String> got = new ArrayList<>();
        // The rod goes into the selected slot, which the inventory scan below skips.
        player.setItemInHand(InteractionHand.MAIN_HAND, rod);
        player.snapTo(water.getX() + 0.5, water.getY() + 1, water.getZ() - 1.5, 0, 30);
        final FishingHook hook;
        if (hookType == null) {
            // A plain hook owned by the player, built without any cast.
            hook = new FishingHook(player, level, 0, 0);
        } else {
            // player.fishing has been cleared by the caller or the previous reelIn, so this use
            // casts.
            final List<Entity> cast = TrialRun.run(
                    () -> rod.use(level, player, InteractionHand.MAIN_HAND));
            hook = cast.stream().filter(e -> e instanceof FishingHook)
                    .map(e -> (FishingHook) e)
                    .findFirst().orElse(null);
            if (hook == null) {
                // No hook means no reel-in and an empty result.
                return got;
            }
        }
        player.fishing = hook;
        // Puts the hook inside the fluid block, 0.8 up from its floor.
        hook.setPos(water.getX() + 0.5, water.getY() + 0.8, water.getZ() + 0.5);
        try {
            // Fake a bite in open water through the hook's private fields.
            set(hook, "nibble", 20);
            set(hook, "openWater", true);
            // retrieve rolls loot when nibble is positive, which the set above forces.
            final List<Entity> loot = TrialRun.run(
                    () -> hook.retrieve(player.getMainHandItem()));
            // What the reel-in spawned, experience aside, then what landed in the inventory.
            for (final Entity e : loot) {
                // Experience orbs are dropped from the list; any other non-item entity is named by
                // its type.
                if (e instanceof ItemEntity item) {
                    got.add(id(item.getItem().getItem()));
                } else if (!(e instanceof ExperienceOrb)) {
                    got.add("entity " + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()));
                }
            }
            // Whatever else now sits in the inventory came from the reel-in, since the finally
            // block below empties it after each call.
            for (int s = 0; s < player.getInventory().getContainerSize(); s++) {
                final ItemStack in = player.getInventory().getItem(s);
                if (!in.isEmpty() && s != player.getInventory().selected) {
                    got.add("into its pocket: " + id(in.getItem()));
                }
            }
        } catch (final Throwable error) {
            // A missing field in set ends up here as well, through ReflectiveOperationException.
            got.add("CRASH " + error);
        } finally {
            hook.discard();
            player.fishing = null;
            // Also removes the rod, so the next call starts from an empty inventory.
            player.getInventory().clearContent();
        }
        return got;
    }

    /**
     * getDeclaredField looks only at fields declared on FishingHook itself, not inherited ones.
     */
    private static void set(final FishingHook hook,
                            final String field, final Object value)
            throws ReflectiveOperationException {
        final Field f = FishingHook.class
                .getDeclaredField(field);
        f.setAccessible(true);
        f.set(hook, value);
    }

    /**
     * The full id with namespace, e.g. "minecraft:cod".
     */
    private static String id(final Item item) {
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }

    /**
     * A head put again keeps its first place in the LinkedHashMap and only its lines change.
     */
    private static synchronized void put(final String head, final List<String> lines) {
        REPORT.put(head, lines);
    }

    /**
     * Each section is written as its head, its lines and an empty line, in REPORT's order.
     */
    private static synchronized void write(final GameTestHelper helper) {
        final List<String> lines = new ArrayList<>();
        REPORT.forEach((head, body) -> {
            lines.add(head);
            lines.addAll(body);
            lines.add("");
        });
        try {
            Files.write(Path.of("fish.txt"), lines);
        } catch (final IOException error) {
            helper.fail("couldn't write the report: " + error);
        }
    }

    private static String items(final List<ItemStack> stacks) {
        // Example: "[3 minecraft:cod]".
        return stacks.stream().map(s -> s.getCount() + " " + id(s.getItem()))
                .collect(Collectors.joining(", ", "[", "]"));
    }
}
