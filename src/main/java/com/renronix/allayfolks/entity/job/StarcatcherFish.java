/*
 * Picks a weighted random catch item for one water position from Starcatcher fish definitions that
 * are read as JSON resources. roll first calls load, which keeps one parsed snapshot in a static
 * field and rebuilds it only when handed a different resource manager. Each fish's base weight
 * then goes through weightAt, which applies the fish's restriction objects in order and either
 * returns zero to rule the fish out or scales the weight. matchesBiome serves the biome rule.
 * Among the fish that are left, each is picked in proportion to its weight.
 */
package com.renronix.allayfolks.entity.job;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renronix.allayfolks.AllayTime;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Rolls a catch from the Starcatcher fish definitions. The definitions
 * are data (JSON), so the tables are read from the resource manager and
 * cached against its identity.
 */
final class StarcatcherFish {

    /**
     * The weight comes from base_chance, or 1 when that is absent. The rules are kept as raw JSON
     * and read again on every roll.
     */
    private record Fish(Item item,
            double weight, List<JsonObject> rules) {}

    /**
     * The manager is the one this snapshot was built from. dimensions maps a dimension-entry name
     * to the set of dimension ids it covers.
     */
    private record Loaded(ResourceManager manager, List<Fish> fish,
            Map<String, Set<String>> dimensions) {}

    /**
     * The whole snapshot is replaced by load, never changed in place.
     */
    private static Loaded loaded;

    private StarcatcherFish() {}

    /**
     * One bite at the reel: a weighted roll over the fish whose
     * restrictions allow this water. Empty if no fish from the data
     * are in the waters.
     */
    static ItemStack roll(ServerLevel level, BlockPos water, RandomSource random) {
        Loaded data = load(level.getServer().getResourceManager());
        if (data.fish().isEmpty()) return ItemStack.EMPTY;
        List<Fish> available = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        double total = 0;
        for (Fish fish : data.fish()) {
            // This can use up a random draw, through percentage_chance, so the number of draws per
            // roll varies with the data.
            double weight = weightAt(level, water, random, fish, data);
            if (weight > 0) {
                available.add(fish);
                weights.add(weight);
                total += weight;
            }
        }
        if (available.isEmpty()) return ItemStack.EMPTY;
        // With weights 2, 1, 1 the total is 4. A roll of 2.5 becomes 0.5 after the first fish and
        // -0.5 after the second, so the second fish is caught.
        double roll = random.nextDouble() * total;
        for (int i = 0; i < available.size(); i++) {
            roll -= weights.get(i);
            if (roll <= 0) return new ItemStack(available.get(i).item());
        }
        // This is reached only when floating-point rounding leaves the roll just above zero after
        // every weight has been subtracted.
        return new ItemStack(available.get(available.size() - 1).item());
    }

    // ---- table --------------------------------------------------------

    private static Loaded load(ResourceManager manager) {
        // The check is by reference, so a new manager instance forces a full rebuild, and a
        // rebuild that finds no fish is cached all the same.
        if (loaded != null && loaded.manager() == manager) return loaded;
        List<Fish> fish = new ArrayList<>();
        Map<String, Set<String>> dimensions = new HashMap<>();
        // The vanilla dimensions are always their own entries; the
        // file only adds look-alikes, so a missing file costs nothing.
        dimensions.put("overworld", new HashSet<>(Set.of("minecraft:overworld")));
        dimensions.put("the_nether", new HashSet<>(Set.of("minecraft:the_nether")));
        dimensions.put("the_end", new HashSet<>(Set.of("minecraft:the_end")));
        // Each array entry adds its dimension id to the set named by looks_like, so several
        // dimensions can share one entry name.
        manager.getResource(Identifier.fromNamespaceAndPath("starcatcher",
                        "starcatcher/dimension_entries.json")).ifPresent(resource -> {
            try (Reader reader = resource.openAsReader()) {
                for (var entry : JsonParser.parseReader(reader).getAsJsonArray()) {
                    JsonObject e = entry.getAsJsonObject();
                    dimensions.computeIfAbsent(e.get("looks_like").getAsString(),
                            k -> new HashSet<>())
                            .add(e.get("dimension").getAsString());
                }
            } catch (Exception ignored) {
                // A malformed file leaves only the vanilla entries.
            }
        });
        // Only .json files directly under starcatcher/fish pass. The slash search starts after the
        // prefix, so starcatcher/fish/a.json is kept and starcatcher/fish/sub/a.json is not.
        for (var entry : manager.listResources("starcatcher/fish",
                id -> {
                    String path = id.getPath();
                    return path.endsWith(".json")
                            && path.indexOf('/', "starcatcher/fish/".length()) < 0;
                }).entrySet()) {
            try (Reader reader = entry.getValue().openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // If catch_info, item or identifier is missing, the lookup throws, and the catch
                // below skips the whole fish.
                Identifier item = Identifier.parse(json.getAsJsonObject("catch_info")
                        .getAsJsonObject("item").get("identifier").getAsString());
                Item catchItem =
                        BuiltInRegistries.ITEM.getValue(item);
                // A fish for an item we do not have is no fish at all
                // rather than air.
                if (!BuiltInRegistries.ITEM.containsKey(item)
                        || catchItem == Items.AIR) continue;
                List<JsonObject> rules = new ArrayList<>();
                // Restrictions are optional. A fish with none keeps its base weight everywhere.
                JsonArray restrictions = json.has("restrictions")
                        ? json.getAsJsonArray("restrictions") : new JsonArray();
                for (var rule : restrictions) {
                    rules.add(rule.getAsJsonObject());
                }
                fish.add(new Fish(catchItem,
                        json.has("base_chance") ? json.get("base_chance").getAsDouble() : 1,
                        rules));
            } catch (Exception ignored) {
                // A malformed fish is skipped.
            }
        }
        loaded = new Loaded(manager, fish, dimensions);
        return loaded;
    }

    // ---- the restrictions ---------------------------------------------

    private static double weightAt(ServerLevel level, BlockPos water,
            RandomSource random, Fish fish, Loaded data) {
        // Rules run in the order the file lists them. The first one that returns zero stops the
        // loop, so later random draws for that fish never happen.
        double weight = fish.weight();
        for (JsonObject restriction : fish.rules()) {
            switch (restriction.get("type").getAsString()) {
                case "starcatcher:dimension" -> {
                    // An entry name with no mapping gives an empty set, so the fish is ruled out
                    // in every dimension.
                    Set<String> dims = data.dimensions().getOrDefault(
                            restriction.get("dimension_entry").getAsString(), Set.of());
                    if (!dims.contains(level.dimension().identifier().toString())) return 0;
                }
                case "starcatcher:biome" -> {
                    Holder<Biome> biome = level.getBiome(water);
                    // The blacklist is checked first. A missing or empty biomes list lets any
                    // biome through that the blacklist has not already refused.
                    if (restriction.has("blacklist")
                            && matchesBiome(biome, restriction.getAsJsonArray("blacklist"))) return 0;
                    if (restriction.has("biomes")
                            && restriction.getAsJsonArray("biomes").size() > 0
                            && !matchesBiome(biome, restriction.getAsJsonArray("biomes"))) return 0;
                }
                case "starcatcher:elevation_restriction" -> {
                    // Both bounds are inclusive.
                    if (water.getY() < restriction.get("min_y").getAsInt()
                            || water.getY() > restriction.get("max_y").getAsInt()) return 0;
                }
                case "starcatcher:elevation_bias" -> {
                    // With best_y 64, range 8 and water at y 90, away is 26 and the factor is 1 -
                    // 18/24 = 0.25. The weight never drops below 5%, and the range is held to at
                    // least 1 so the division stays positive.
                    int away = Math.abs(water.getY()
                            - restriction.get("best_y").getAsInt());
                    int range = Math.max(1, restriction.get("range").getAsInt());
                    weight *= away <= range ? 1.0
                            : Math.max(0.05, 1 - (double) (away - range) / (range * 3));
                }
                // The fluid at the water block is compared by its registry id string. Matching any
                // one listed fluid is enough.
                case "starcatcher:fluid" -> {
                    Identifier fluid = BuiltInRegistries.FLUID.getKey(
                            level.getFluidState(water).getType());
                    boolean ok = false;
                    for (var name : restriction.getAsJsonArray("fluids")) {
                        ok |= name.getAsString().equals(fluid.toString());
                    }
                    if (!ok) return 0;
                }
                case "starcatcher:daytime_restriction" -> {
                    // Taking the day time modulo 24000 gives the time within the current day. Each
                    // range is inclusive, and falling inside any one of them passes.
                    long time = AllayTime
                            .dayTime(level) % 24000L;
                    boolean ok = false;
                    for (var range : restriction.getAsJsonArray("ranges")) {
                        JsonObject r = range.getAsJsonObject();
                        ok |= time >= r.get("min").getAsLong()
                                && time <= r.get("max").getAsLong();
                    }
                    if (!ok) return 0;
                }
                case "starcatcher:percentage_chance" -> {
                    // A chance of 0.3 passes only when the draw is below 0.3. A chance of 0 never
                    // passes, and 1 always does.
                    if (random.nextDouble() >= restriction.get("chance").getAsDouble()) return 0;
                }
                case "starcatcher:weather_restriction" -> {
                    String state = restriction.get("weather").getAsString();
                    boolean raining = level.isRaining(), thundering = level.isThundering();
                    // A weather string not listed here lets the fish through.
                    boolean ok = switch (state) {
                        case "clear" -> !raining;
                        case "rain", "raining" -> raining;
                        case "thunder", "thundering" -> thundering;
                        default -> true;
                    };
                    if (!ok) return 0;
                }
                case "starcatcher:light_level_restriction" -> {
                    // Light is read at the block above the water, not at the water itself.
                    int light = level.getMaxLocalRawBrightness(water.above());
                    if (restriction.has("min_light")
                            && light < restriction.get("min_light").getAsInt()) return 0;
                    if (restriction.has("max_light")
                            && light > restriction.get("max_light").getAsInt()) return 0;
                }
                case "starcatcher:structure_restriction" -> {
                    boolean ok = false;
                    for (var name : restriction.getAsJsonArray("structure")) {
                        Structure structure = level.registryAccess()
                                .lookupOrThrow(Registries.STRUCTURE)
                                .getValue(Identifier.parse(name.getAsString()));
                        // An id whose lookup yields null counts as no match rather than an error.
                        // Being inside any one listed structure is enough.
                        ok |= structure != null && level.structureManager()
                                .getStructureAt(water, structure).isValid();
                    }
                    if (!ok) return 0;
                }
                // A fish carrying a caught-limit or rarity-count
                // restriction never rolls.
                case "starcatcher:caught_limit", "starcatcher:rarity_count" -> {
                    return 0;
                }
                // Restriction types not named above are ignored and leave the weight as it is.
                default -> {
                }
            }
        }
        // Only elevation_bias can change the weight from its base value. Every other rule either
        // passes the fish or rules it out.
        return weight;
    }

    /** Matches a biome against entries that are either a tag
     * (prefixed with #) or a resource id. */
    private static boolean matchesBiome(Holder<Biome> biome, JsonArray entries) {
        // An empty array never matches. An entry starting with # is read as a biome tag once the #
        // is stripped, and any other entry is read as a biome id.
        for (var entry : entries) {
            String name = entry.getAsString();
            if (name.startsWith("#")) {
                if (biome.is(TagKey.create(Registries.BIOME,
                        Identifier.parse(name.substring(1))))) return true;
            } else if (biome.is(Identifier.parse(name))) return true;
        }
        return false;
    }
}
