package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.registry.ModTags;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CookingFuel;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;

/**
 * The chef's view of the game's recipes: which recipes count as cooking, at which station blocks
 * they are made, how to batch them from a pantry, and how to chain sub-recipes for missing
 * ingredients.
 */
public final class ChefRecipes {

    /**
     * Most repeats of one recipe in a batch: recipes with a single ingredient batch larger.
     */
    private static final int MAX_BATCH_SINGLE = 8;
    private static final int MAX_BATCH_MULTI = 4;

    private ChefRecipes() {
    }

    /**
     * How a recipe is done, guessed from its type and result names.
     */
    public enum Method {
        FRY, SIMMER, BAKE, ROAST, CUT
    }

    public record Cook(Identifier id, Identifier type, List<Ingredient> ingredients,
                       ItemStack result, ItemStack container, int time, Method method) {
    }

    /**
     * slot indexes the pantry as it stood when the batch was planned.
     */
    public record Take(int slot, ItemStack stack) {
    }

    public record Batch(Cook cook, int repeats, List<Take> takes, List<ItemStack> products) {
        public List<ItemStack> ingredients() {
            return takes.stream().map(Take::stack).toList();
        }
    }

    /**
     * A recipe that can be made at a station. {@code maxPortions} is the most portions the pantry
     * supplies, directly or through a chain of sub-recipes. {@code parts} are the results of every
     * chain step but the last.
     */
    public record Entry(Cook cook, int maxPortions, Station station, List<ItemStack> parts) {
    }

    private record Cached(RecipeManager manager, int size, List<Cook> cooks) {
    }

    /**
     * One entry per station name, replaced whenever its manager or recipe count changes.
     */
    private static final Map<String, Cached> CACHE = new HashMap<>();

    // -- Stations -------------------------------------------------------------------------------

    /**
     * A kind of station: which recipe types and which methods it takes.
     */
    public record Station(String name, Predicate<Identifier> recipeTypes, Predicate<Method> methods) {
    }

    /** The kitchen: everything cookable, no method excluded. */
    public static final Station KITCHEN = new Station("kitchen", ChefRecipes::isCooking, m -> true);

    /**
     * Recipe types whose station block is not found by its name.
     */
    private static final Map<Identifier, Identifier> KNOWN_STATIONS = Map.of(
            Identifier.fromNamespaceAndPath("vinery", "apple_mashing"),
            Identifier.fromNamespaceAndPath("vinery", "apple_press"),
            Identifier.fromNamespaceAndPath("vinery", "apple_fermenting"),
            Identifier.fromNamespaceAndPath("vinery", "apple_press"),
            Identifier.fromNamespaceAndPath("vinery", "wine_fermentation"),
            Identifier.fromNamespaceAndPath("vinery", "fermentation_barrel"),
            Identifier.fromNamespaceAndPath("brewery", "brewing"),
            Identifier.fromNamespaceAndPath("brewery", "wooden_brewingstation"),
            Identifier.fromNamespaceAndPath("bakery", "baking_station"),
            Identifier.fromNamespaceAndPath("bakery", "baker_station"),
            Identifier.fromNamespaceAndPath("meadow", "cooking"),
            Identifier.fromNamespaceAndPath("meadow", "cookpot"));

    /** Station blocks per recipe type, found once. */
    private static final Map<Identifier, Set<Block>> STATIONS = new HashMap<>();

    /** Station blocks of the kitchen, valid while the recipe manager and its recipe count are unchanged. */
    @Nullable
    private static CachedStations cachedStations;

    /** Every block a recipe type can be made at. Empty means no station is known. */
    public static Set<Block> stationsOf(Identifier type) {
        // Empty sets are stored too, so a type without a station is searched only once.
        Set<Block> known = STATIONS.get(type);
        if (known == null) {
            known = findStations(type);
            STATIONS.put(type, known);
        }
        return known;
    }

    private static Set<Block> findStations(Identifier type) {
        // Vanilla's stations are known blocks.
        switch (type.getPath()) {
            case "crafting", "crafting_shaped", "crafting_shapeless" -> {
                // blocksLike returns a new mutable set, so removing from it is allowed.
                Set<Block> tables = blocksLike(CraftingTableBlock.class);
                // These are crafting tables, but not used for cooking.
                tables.remove(Blocks.SMITHING_TABLE);
                tables.remove(Blocks.FLETCHING_TABLE);
                return tables;
            }
            case "smelting" -> {
                return Set.of(Blocks.FURNACE);
            }
            case "smoking" -> {
                return Set.of(Blocks.SMOKER);
            }
            case "campfire_cooking" -> {
                return blocksLike(CampfireBlock.class);
            }
            default -> {
            }
        }
        // Other vanilla types have no station.
        if (type.getNamespace().equals("minecraft")) {
            return Set.of();
        }
        // A mod's station is a known block, or one of the mod's own blocks: those tagged as chef
        // stations first, then any block entity block.
        Identifier known = KNOWN_STATIONS.get(type);
        // A known station counts only if its block is registered; otherwise the name search below
        // runs.
        if (known != null && BuiltInRegistries.BLOCK.containsKey(known)) {
            return Set.of(BuiltInRegistries.BLOCK.getValue(known));
        }
        List<Block> tagged = new ArrayList<>();
        List<Block> others = new ArrayList<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            // Only the type's own namespace is searched.
            if (!BuiltInRegistries.BLOCK.getKey(block).getNamespace().equals(type.getNamespace())) continue;
            if (block.defaultBlockState().is(ModTags.Blocks.CHEF_STATIONS)) tagged.add(block);
            else if (block instanceof EntityBlock) others.add(block);
        }
        // The station is the block the recipe type is named after: it shares the most words with
        // the type.
        Set<Block> best = bestMatches(type, tagged);
        if (best.isEmpty()) best = bestMatches(type, others);
        // When no block shares a word with the type, every tagged block is taken, which may be
        // none.
        return best.isEmpty() ? Set.copyOf(tagged) : best;
    }

    private static Set<Block> blocksLike(Class<? extends Block> kind) {
        Set<Block> blocks = new HashSet<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            if (kind.isInstance(block)) blocks.add(block);
        }
        return blocks;
    }

    private static Set<Block> bestMatches(Identifier type, List<Block> blocks) {
        String[] typeWords = type.getPath().split("_");
        Set<Block> best = new HashSet<>();
        int bestShared = 0;
        int bestExtra = Integer.MAX_VALUE;
        for (Block block : blocks) {
            String[] words = BuiltInRegistries.BLOCK.getKey(block).getPath().split("_");
            int shared = 0;
            for (String word : words) {
                for (String typeWord : typeWords) {
                    if (sameWord(word, typeWord)) {
                        shared++;
                        break;
                    }
                }
            }
            // Ties go to the blocks with the fewest words not in the type.
            int extra = words.length - shared;
            // The first block sharing any word wins over the initial state. Example: for type
            // oven_baking, brick_oven (1 shared, 1 extra) is replaced by oven (1 shared, 0 extra).
            if (shared > bestShared || (shared > 0 && shared == bestShared && extra < bestExtra)) {
                best.clear();
                bestShared = shared;
                bestExtra = extra;
            }
            // This adds the block that just reset the best set as well as ties. A block sharing no
            // word is never chosen.
            if (shared > 0 && shared == bestShared && extra == bestExtra) best.add(block);
        }
        return best;
    }

    /** Words match when equal, or when both have at least four letters and share the first four. */
    private static boolean sameWord(String a, String b) {
        // Example: bake and baker match on their first four letters; pot and pots do not match,
        // since both must have four letters.
        return a.equals(b) || (a.length() >= 4 && b.length() >= 4 && a.regionMatches(0, b, 0, 4));
    }

    private record CachedStations(RecipeManager manager, int size, Set<Block> blocks) {
    }

    /** Every block any kitchen recipe can be made at. */
    public static Set<Block> stationBlocks(ServerLevel level) {
        RecipeManager manager = level.recipeAccess();
        int size = manager.getRecipes().size();
        CachedStations cached = cachedStations;
        // Same validity rule as the recipe cache: same manager, same recipe count.
        if (cached != null && cached.manager() == manager && cached.size() == size) return cached.blocks();
        Set<Block> blocks = new HashSet<>();
        for (Cook cook : allCooks(level, KITCHEN)) blocks.addAll(stationsOf(cook.type()));
        cachedStations = new CachedStations(manager, size, blocks);
        return blocks;
    }

    // -- Sensing --------------------------------------------------------------------------------

    /**
     * Mods whose recipes are never treated as cooking.
     */
    private static final Set<String> NOT_KITCHEN_MODS = Set.of(
            "create", "immersiveengineering", "thermal", "botanypots", "mekanism", "ae2", "tconstruct",
            "industrialforegoing", "enderio", "pneumaticcraft", "starcatcher");

    /**
     * Words in a recipe type that mark a process other than cooking.
     */
    private static final String[] NOT_COOKING = {
            "wood", "stonecut", "smith", "potter", "firing", "felting",
            "fish_trap", "drying", "serving", "filling", "interaction",
            "cloche", "insolator", "crop"};

    /**
     * Whether recipes of this type count as cooking.
     */
    public static boolean isCooking(Identifier type) {
        if (NOT_KITCHEN_MODS.contains(type.getNamespace())) return false;
        String path = type.getPath();
        if (type.getNamespace().equals("minecraft")) {
            // Other vanilla types, blasting and stonecutting among them, are not cooking.
            return path.startsWith("crafting") || path.equals("smelting")
                    || path.equals("smoking") || path.equals("campfire_cooking");
        }
        // The words match as substrings, so woodcutting is caught by wood and stonecutting by
        // stonecut; only dough must be the exact path.
        return !path.equals("dough") && !containsAny(path, NOT_COOKING);
    }

    /** Food: a {@code FOOD} component, or tagged as a dish or sliced food. */
    public static boolean isFood(ItemStack stack) {
        return !stack.isEmpty() && (stack.has(DataComponents.FOOD) || stack.is(ModTags.Items.CHEF_DISHES) || stack.is(ModTags.Items.ALLAY_SLICED_FOODS));
    }

    /**
     * Whether a stack belongs in the kitchen: food, tagged ingredients and dishes, staples and
     * utensils.
     */
    public static boolean isKitchenIngredient(ItemStack stack) {
        return stack.has(DataComponents.FOOD) || stack.is(ModTags.Items.CHEF_INGREDIENTS) || stack.is(ModTags.Items.CHEF_DISHES) || stack.is(ModTags.Items.ALLAY_SLICED_FOODS)
                || isStaple(stack) || isUtensil(stack);
    }

    /** The first non-empty result the recipe displays, or empty. */
    public static ItemStack resultOf(Recipe<?> recipe, Level level) {
        ContextMap context = SlotDisplayContext.fromLevel(level);
        for (RecipeDisplay display : recipe.display()) {
            ItemStack stack = display.result().resolveForFirstStack(context);
            if (!stack.isEmpty()) return stack;
        }
        return ItemStack.EMPTY;
    }

    /** The recipe's ingredients, or none if it cannot be placed. */
    public static List<Ingredient> ingredientsOf(Recipe<?> recipe) {
        PlacementInfo placement = recipe.placementInfo();
        return placement.isImpossibleToPlace() ? List.of() : placement.ingredients();
    }

    /** How long a fuel burns, in ticks, or zero if it is not fuel; 300 when the burn time is not a constant. */
    public static int burnTicks(ItemStack stack) {
        CookingFuel fuel = stack.get(DataComponents.COOKING_FUEL);
        if (fuel == null) return 0;
        // A burn time that is not a constant falls back to 300 ticks.
        return fuel.burnTime() instanceof ResolvableInt.Constant constant ? constant.value() : 300;
    }

    /**
     * Whether it is a thing you cook <em>with</em>: it comes back from crafting as itself, or it
     * wears a common tool tag.
     */
    private static boolean isUtensil(ItemStack stack) {
        ItemStackTemplate back = stack.getCraftingRemainder();
        // An item that leaves itself behind after crafting counts as a utensil.
        if (back != null && back.item().value() == stack.getItem()) return true;
        return stack.typeHolder().tags().anyMatch(tag -> tag.location().getNamespace().equals("c")
                && (tag.location().getPath().startsWith("tool_") || tag.location().getPath().equals("tools/knife")));
    }

    /**
     * A non-vanilla item whose name holds a common kitchen staple word.
     */
    private static boolean isStaple(ItemStack stack) {
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id.getNamespace().equals("minecraft")) return false;
        // Whole words only: salted_fish has no word salt, so it does not count.
        for (String word : id.getPath().split("[_/]")) {
            switch (word) {
                case "flour", "dough", "salt", "butter", "yeast", "cream", "batter", "sauce", "oil",
                     "vinegar", "spice", "spices", "herb", "herbs", "paste", "syrup", "jam":
                case "juice", "sugar", "honey", "milk", "egg", "eggs", "cheese", "chocolate", "cocoa",
                     "rice", "corn", "tea", "coffee", "starch":
                case "lard", "tallow", "mayonnaise", "ketchup", "mustard", "pepper", "garlic", "onion",
                     "tomato", "lettuce", "cabbage", "mushroom", "vanilla", "cinnamon", "nutmeg",
                     "ginger":
                case "stock", "broth", "water", "wheat", "oats", "barley",
                     "noodles", "pasta", "tofu":
                case "bowl", "plate":
                    return true;
                default:
                    continue;
            }
        }
        return false;
    }

    public static List<Cook> kitchen(ServerLevel level) {
        return allCooks(level, KITCHEN);
    }

    /**
     * The recipe's type id, or its serializer id where the type is not registered.
     */
    private static Identifier typeOf(Recipe<?> recipe) {
        Identifier type = BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType());
        return type != null ? type : BuiltInRegistries.RECIPE_SERIALIZER.getKey(recipe.getSerializer());
    }

    /** Every recipe a station takes that makes food or a kitchen ingredient, cached per recipe set. */
    private static List<Cook> allCooks(ServerLevel level, Station station) {
        RecipeManager manager = level.recipeAccess();
        int size = manager.getRecipes().size();
        // Keyed by station name, so each station needs a distinct name.
        Cached cached = CACHE.get(station.name());
        // The cache is reused only while the same manager holds the same number of recipes; a new
        // manager or a changed count rebuilds it.
        if (cached != null && cached.manager() == manager && cached.size() == size) return cached.cooks();
        List<Cook> cooks = new ArrayList<>();
        for (RecipeHolder<?> holder : manager.getRecipes()) {
            Recipe<?> recipe = holder.value();
            Identifier type = typeOf(recipe);
            // typeOf gives null when neither the type nor the serializer is registered.
            if (type == null || !station.recipeTypes().test(type)) continue;
            List<Ingredient> ingredients = new ArrayList<>();
            ItemStack result;
            // A broken third-party recipe must not take the whole scan down with it.
            try {
                result = resultOf(recipe, level);
                if (!isFood(result) && !isKitchenIngredient(result)) continue;
                ingredients.addAll(ingredientsOf(recipe));
            } catch (RuntimeException ignored) {
                continue;
            }
            if (ingredients.isEmpty()) continue;
            ItemStack container = containerOf(recipe);
            Method method = methodOf(type, result, container);
            if (!station.methods().test(method)) continue;
            // A copy is stored so the cook's result is its own stack.
            cooks.add(new Cook(holder.id().identifier(), type, ingredients, result.copy(), container, timeOf(recipe), method));
        }
        // Most ingredients first, then by id, which makes the order the same on every rebuild.
        cooks.sort(Comparator.comparingInt((Cook c) -> -c.ingredients().size())
                .thenComparing(c -> c.id().toString()));
        CACHE.put(station.name(), new Cached(manager, size, cooks));
        return cooks;
    }

    // -- Recipe accessors the serializers share but the interface does not declare --------------
    //
    // Getters looked up by the names mods use, once per recipe class.

    private static final Map<Class<?>, java.lang.reflect.Method> CONTAINER_GETTERS = new HashMap<>();
    private static final Map<Class<?>, java.lang.reflect.Method> TIME_GETTERS = new HashMap<>();
    private static final java.lang.reflect.Method NONE;
    private static final int MAX_PORTIONS = 64;
    private static final int MAX_CHAIN_PORTIONS = 16;
    @Nullable
    private static CachedProducers cachedProducers;

    static {
        try {
            // Any method every class has will do, since NONE is only compared by identity.
            NONE = Object.class.getMethod("hashCode");
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    @Nullable
    private static java.lang.reflect.Method getter(Map<Class<?>, java.lang.reflect.Method> cache, Class<?> type, String... names) {
        java.lang.reflect.Method found = cache.computeIfAbsent(type, t -> {
            for (String name : names) {
                try {
                    // getMethod finds public methods only, inherited ones included; the first name
                    // in the list that exists wins.
                    return t.getMethod(name);
                } catch (NoSuchMethodException ignored) {
                }
            }
            // computeIfAbsent records nothing when the function returns null, so a class with none
            // of the names is cached as NONE instead; otherwise every later call would search its
            // methods again.
            return NONE;
        });
        // NONE only marks a miss and is never invoked: callers get null for a class without any of
        // the names.
        return found == NONE ? null : found;
    }

    /**
     * The container the recipe's result comes in, if the recipe names one, else empty.
     */
    private static ItemStack containerOf(Recipe<?> recipe) {
        java.lang.reflect.Method getter = getter(CONTAINER_GETTERS, recipe.getClass(),
                "getOutputContainer", "getContainer", "getContainerStack", "getContainerItem", "getBowl");
        if (getter != null) {
            try {
                if (getter.invoke(recipe) instanceof ItemStack stack) return stack.copy();
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return ItemStack.EMPTY;
    }

    /** Cooking time in ticks: 0 for crafting, 200 when unknown. */
    private static int timeOf(Recipe<?> recipe) {
        if (recipe instanceof AbstractCookingRecipe cooking) return cooking.cookingTime();
        if (recipe instanceof CraftingRecipe) return 0;
        java.lang.reflect.Method getter = getter(TIME_GETTERS, recipe.getClass(),
                "getCookTime", "getCookingTime", "getCookTimeTicks", "getCookingTicks",
                "getCookingTimeTicks", "getTime", "getDuration", "getProcessingTime");
        if (getter != null) {
            try {
                // A getter returning something other than a number also falls back to 200.
                return getter.invoke(recipe) instanceof Number number ? number.intValue() : 200;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return 200;
    }

    /**
     * Guesses how a recipe is cooked from its type, its result's name and its container.
     */
    static Method methodOf(Identifier type, ItemStack result, ItemStack container) {
        String path = type.getPath();
        String dish = BuiltInRegistries.ITEM.getKey(result.getItem()).getPath();
        // The cut test comes first, since stonecutting would match it. Order matters:
        // campfire_cooking holds cooking but is caught by the roast test before the simmer test.
        if ((path.contains("cutting") || path.contains("chopping")) && !path.equals("stonecutting"))
            return Method.CUT;
        if (path.contains("campfire") || path.contains("smoking") || path.contains("grill") || path.contains("roast"))
            return Method.ROAST;
        // A bowl, a pot-like type or a soup-like dish means simmering.
        if (container.is(Items.BOWL) || path.contains("cooking") || path.contains("pot")
                || path.contains("stew") || containsAny(dish, "soup", "stew", "chowder", "curry",
                "broth", "noodle", "pasta", "porridge", "ramen", "congee", "gumbo"))
            return Method.SIMMER;
        // Only the bare crafting type counts here; crafting_shaped and crafting_shapeless fall
        // through to FRY unless a dish name says otherwise.
        if (containsAny(dish, "bread", "cake", "cookie", "pie", "muffin", "pastry", "bun", "pizza",
                "baguette", "croissant", "biscuit", "donut", "waffle", "baked", "toast")
                || path.equals("crafting"))
            return Method.BAKE;
        return Method.FRY;
    }

    private static boolean containsAny(String text, String... parts) {
        for (String part : parts) if (text.contains(part)) return true;
        return false;
    }

    // -- Believing ------------------------------------------------------------------------------

    /**
     * Recipes at the given stations that can be made from the pantry, directly or by chaining
     * sub-recipes, sorted by dish name, time and id.
     */
    public static List<Entry> craftable(ServerLevel level, List<Station> stations, Container pantry, Predicate<Cook> usable) {
        Map<Identifier, Entry> byRecipe = new LinkedHashMap<>();
        Map<Item, List<Cook>> producers = usableOnly(producers(level, stations), usable);
        // One sample stack per kind on the shelf.
        Map<Item, ItemStack> samples = new HashMap<>();
        for (int slot = 0; slot < pantry.getContainerSize(); slot++) {
            ItemStack stack = pantry.getItem(slot);
            // Only the first stack of each item is kept, so plausible tests only that one stack
            // against each ingredient.
            if (!stack.isEmpty()) samples.putIfAbsent(stack.getItem(), stack);
        }
        for (Station station : stations) for (Cook cook : allCooks(level, station)) {
            // Non-vanilla results count as dishes even without a food component.
            boolean dish = isFood(cook.result()) || !cook.type().getNamespace().equals("minecraft");
            if (!dish || !usable.test(cook) || !plausible(cook, samples, producers)) continue;
            // Count portions straight from the pantry first; failing that, through a chain.
            int most = 0;
            List<ItemStack> parts = List.of();
            while (most < MAX_PORTIONS && match(cook, most + 1, pantry) != null) most++;
            // A chain is tried only when the pantry alone cannot make a single portion. Each count
            // is checked with a full new simulation, up to 64 direct or 16 chained portions.
            if (most == 0) {
                while (most < MAX_CHAIN_PORTIONS && chain(cook, most + 1, pantry, producers) != null) most++;
                if (most > 0) {
                    // Parts are listed for one portion: every step's result but the last, which is
                    // the cook itself.
                    List<Step> steps = chain(cook, 1, pantry, producers);
                    parts = steps == null ? List.of() : steps.subList(0, steps.size() - 1).stream()
                            .map(step -> step.cook().result().copy()).toList();
                }
            }
            // A recipe reached from two stations keeps the later station; its first position does
            // not matter, since the list is sorted below.
            if (most > 0) byRecipe.put(cook.id(), new Entry(cook, most, station, parts));
        }
        List<Entry> entries = new ArrayList<>(byRecipe.values());
        entries.sort(Comparator.comparing((Entry e) -> e.cook().result().getHoverName().getString())
                .thenComparingInt(e -> e.cook().time())
                .thenComparing(e -> e.cook().id().toString()));
        return entries;
    }

    /**
     * A quick check: every ingredient is on the shelf or has a producer.
     */
    private static boolean plausible(Cook cook, Map<Item, ItemStack> samples, Map<Item, List<Cook>> producers) {
        for (Ingredient ingredient : cook.ingredients()) {
            boolean here = false;
            // A necessary check only: an item counted as made is not checked for whether its own
            // ingredients exist.
            for (ItemStack sample : samples.values()) {
                if (ingredient.test(sample)) { here = true; break; }
            }
            if (here) continue;
            boolean made = false;
            for (ItemStack option : ingredient.items().map(ItemStack::new).toArray(ItemStack[]::new)) {
                if (producers.containsKey(option.getItem())) { made = true; break; }
            }
            if (!made) return false;
        }
        return true;
    }

    // -- Recipe chains --------------------------------------------------------------------------

    /** One step of a chain: portions of one recipe. */
    public record Step(Cook cook, int portions) {
    }

    /**
     * Producers cached per recipe set and station list.
     */
    private record CachedProducers(RecipeManager manager, int size, List<Station> stations, Map<Item, List<Cook>> producers) {
    }

    /**
     * The recipes that make each item at the given stations, shortest chain first. Tools and
     * recipes that only unpack an item are left out.
     */
    public static Map<Item, List<Cook>> producers(ServerLevel level, List<Station> stations) {
        RecipeManager manager = level.recipeAccess();
        int size = manager.getRecipes().size();
        CachedProducers cached = cachedProducers;
        // Station records compare their predicates by identity, so only the same station objects
        // in the same order hit the cache.
        if (cached != null && cached.manager() == manager && cached.size() == size && cached.stations().equals(stations)) {
            return cached.producers();
        }
        Map<Item, List<Cook>> map = new HashMap<>();
        for (Station station : stations) {
            for (Cook cook : allCooks(level, station)) {
                // Tools are not produced for the pantry.
                if (cook.result().isDamageableItem() || isUtensil(cook.result())) continue;
                // Stations can share recipes, so the same id may come from two stations; it is
                // kept once.
                List<Cook> list = map.computeIfAbsent(cook.result().getItem(), item -> new ArrayList<>());
                if (list.stream().noneMatch(other -> other.id().equals(cook.id()))) list.add(cook);
            }
        }
        // Drop makers that only undo another recipe, one that packs their result back into their
        // ingredient.
        Map<Item, List<List<Ingredient>>> packing = new HashMap<>();
        // All recipes are scanned here, not only kitchen ones, so packing recipes at any station
        // count.
        for (RecipeHolder<?> holder : manager.getRecipes()) {
            try {
                packing.computeIfAbsent(resultOf(holder.value(), level).getItem(), item -> new ArrayList<>())
                        .add(ingredientsOf(holder.value()));
            } catch (RuntimeException ignored) {
            }
        }
        // Example: if a maker turns a block into nine items and some recipe packs those items back
        // into the block, that maker is dropped as a producer of the items.
        map.forEach((item, makers) -> makers.removeIf(maker -> unpacks(maker, item, packing)));
        // Sort each item's makers by how many steps their chain takes.
        Map<Item, Integer> known = new HashMap<>();
        Map<Identifier, Integer> costs = new HashMap<>();
        // One memo serves every maker, so shared sub-items are costed once. A recipe whose
        // ingredients are one raw item (0) and one item made in one step from raw items (1) costs
        // 1 + 0 + 1 = 2.
        map.values().forEach(makers -> makers.forEach(maker -> costs.put(maker.id(), steps(maker, map, known, 0))));
        // List.sort is stable, so makers of equal cost keep allCooks' order: most ingredients
        // first, then id.
        map.values().forEach(makers -> makers.sort(Comparator.comparingInt(maker -> costs.get(maker.id()))));
        cachedProducers = new CachedProducers(manager, size, List.copyOf(stations), map);
        return map;
    }

    /**
     * Only the producers the predicate allows; items left without any are dropped.
     */
    public static Map<Item, List<Cook>> usableOnly(Map<Item, List<Cook>> producers, Predicate<Cook> usable) {
        Map<Item, List<Cook>> map = new HashMap<>();
        producers.forEach((item, makers) -> {
            // Items with no usable makers are left out, so containsKey in plausible means at least
            // one usable maker.
            List<Cook> kept = makers.stream().filter(usable).toList();
            if (!kept.isEmpty()) map.put(item, kept);
        });
        return map;
    }

    /**
     * Whether {@code maker}, made from a single kind of ingredient, undoes a recipe that turns
     * {@code item} back into that ingredient.
     */
    private static boolean unpacks(Cook maker, Item item, Map<Item, List<List<Ingredient>>> packing) {
        // Each ingredient becomes its list of option items; a single distinct list means every
        // slot takes the same thing.
        List<List<Item>> kinds = maker.ingredients().stream()
                .map(ingredient -> ingredient.items().map(ItemStack::new).map(ItemStack::getItem).toList())
                .map(List::copyOf)
                .distinct()
                .toList();
        // A recipe with two kinds of ingredient never counts as unpacking.
        if (kinds.size() != 1) return false;
        for (ItemStack option : maker.ingredients().get(0).items().map(ItemStack::new).toArray(ItemStack[]::new)) {
            for (List<Ingredient> back : packing.getOrDefault(option.getItem(), List.of())) {
                if (back.stream().anyMatch(ingredient -> ingredient.test(new ItemStack(item)))) return true;
            }
        }
        return false;
    }

    private static int steps(Cook cook, Map<Item, List<Cook>> producers, Map<Item, Integer> known, int depth) {
        int total = 1;
        for (Ingredient ingredient : cook.ingredients()) {
            int cheapest = Integer.MAX_VALUE;
            for (ItemStack option : ingredient.items().map(ItemStack::new).toArray(ItemStack[]::new)) {
                cheapest = Math.min(cheapest, stepsTo(option.getItem(), producers, known, depth + 1));
                // No option can cost less than zero, so the search stops early.
                if (cheapest == 0) break;
            }
            // Only an ingredient with no options leaves cheapest at MAX_VALUE; it adds nothing.
            total += cheapest == Integer.MAX_VALUE ? 0 : cheapest;
        }
        return total;
    }

    /** Steps to make an item — zero if nothing makes it. Memoized, and 1 while in progress. */
    private static int stepsTo(Item item, Map<Item, List<Cook>> producers, Map<Item, Integer> known, int depth) {
        Integer steps = known.get(item);
        if (steps != null) return steps;
        List<Cook> makers = producers.getOrDefault(item, List.of());
        if (makers.isEmpty()) { known.put(item, 0); return 0; }
        // Past the depth cap the answer is 1 and is not memoized, so a shallower call can still
        // cost the item properly.
        if (depth >= 5) return 1;
        // Marking the item as 1 while its makers are costed makes a loop back to it stop at 1
        // instead of recursing forever.
        known.put(item, 1);
        int best = Integer.MAX_VALUE;
        for (Cook maker : makers) best = Math.min(best, steps(maker, producers, known, depth));
        known.put(item, best);
        return best;
    }

    /**
     * The chain to make {@code wanted} portions of {@code cook}: the sub-recipes first and
     * {@code cook} last, with consecutive steps of one recipe merged. Sub-recipe products are kept
     * in a separate 48-slot container beside the pantry. Null if no chain is found.
     */
    @Nullable
    public static List<Step> chain(Cook cook, int wanted, Container pantry, Map<Item, List<Cook>> producers) {
        ChefPantry view = new ChefPantry();
        view.add(BlockPos.ZERO, pantry);
        // Products of sub-recipes go here, so the view shows them to later steps and to the final
        // match next to the pantry's own items.
        SimpleContainer made = new SimpleContainer(48);
        view.add(BlockPos.ZERO, made);
        List<Step> steps = new ArrayList<>();
        if (!make(cook, wanted, view, made, producers, steps, new ArrayList<>(), new HashSet<>(), 0)) return null;
        steps.add(new Step(cook, wanted));
        List<Step> merged = new ArrayList<>();
        // Only neighbouring steps merge: A×1, A×1, B×1, cook×2 becomes A×2, B×1, cook×2, while A,
        // B, A stays three steps.
        for (Step step : steps) {
            Step last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            if (last != null && last.cook().id().equals(step.cook().id()))
                merged.set(merged.size() - 1, new Step(last.cook(), last.portions() + step.portions()));
            else merged.add(step);
        }
        return merged;
    }

    private static boolean make(Cook cook, int portions, Container view, SimpleContainer made, Map<Item, List<Cook>> producers, List<Step> steps, List<Identifier> stack, Set<Item> wanting, int depth) {
        // Craft the first missing ingredient, one at a time, until the recipe fits.
        for (int guard = 0; match(cook, portions, view) == null; guard++) {
            // With guard starting at 0, at most 41 sub-recipes are made at one level. At depth 5 a
            // recipe succeeds only if it already fits. A recipe already being made further up
            // counts as a loop and fails.
            if (guard > 40 || depth >= 5 || stack.contains(cook.id())) return false;
            Ingredient missing = firstMissing(cook, portions, view);
            if (missing == null) return false;
            stack.add(cook.id());
            // The missing items are wanted: no maker that needs them may be used to make them.
            List<Item> added = new ArrayList<>();
            // Only items this level newly marks as wanted are recorded, so removing them
            // afterwards leaves those wanted by outer levels in place.
            for (ItemStack option : missing.items().map(ItemStack::new).toArray(ItemStack[]::new))
                if (wanting.add(option.getItem())) added.add(option.getItem());
            boolean found = false;
            for (ItemStack option : missing.items().map(ItemStack::new).toArray(ItemStack[]::new)) {
                for (Cook maker : producers.getOrDefault(option.getItem(), List.of())) {
                    // This skips makers that take anything wanted at this level or any level
                    // above, not just the item being made.
                    if (needsAny(maker, wanting)) continue; // would use up what it is meant to make
                    // The recursion adds its own sub-steps before this maker's step is added, so
                    // the list runs from the deepest sub-recipes to the outermost ones.
                    int mark = steps.size();
                    List<ItemStack> before = made.getItems().stream().map(ItemStack::copy).toList();
                    if (!make(maker, 1, view, made, producers, steps, stack, wanting, depth + 1)) {
                        // A failed attempt leaves no steps or products behind.
                        steps.subList(mark, steps.size()).clear();
                        for (int i = 0; i < before.size(); i++) made.setItem(i, before.get(i));
                        continue;
                    }
                    ItemStack out = maker.result().copy();
                    // The stack entry and wanted items must be released here as well, since this
                    // return skips the cleanup below.
                    if (!made.canAddItem(out)) { stack.remove(stack.size() - 1); wanting.removeAll(added); return false; }
                    made.addItem(out);
                    steps.add(new Step(maker, 1));
                    found = true; break;
                }
                if (found) break;
            }
            stack.remove(stack.size() - 1);
            wanting.removeAll(added);
            if (!found) return false;
        }
        return true;
    }

    /** Whether a recipe takes anything in {@code items}. */
    private static boolean needsAny(Cook cook, Set<Item> items) {
        for (Ingredient ingredient : cook.ingredients())
            for (ItemStack option : ingredient.items().map(ItemStack::new).toArray(ItemStack[]::new))
                if (items.contains(option.getItem())) return true;
        return false;
    }

    @Nullable
    private static Ingredient firstMissing(Cook cook, int repeats, Container pantry) {
        int[] left = new int[pantry.getContainerSize()];
        for (int slot = 0; slot < left.length; slot++) left[slot] = pantry.getItem(slot).getCount();
        int[] taken = new int[left.length];
        List<Ingredient> order = new ArrayList<>(cook.ingredients());
        // Same order and greedy taking as match, so the ingredient reported missing is the one
        // match would fail on; the container is not checked here.
        order.sort(Comparator.comparingInt(i -> i.items().map(ItemStack::new).toArray(ItemStack[]::new).length));
        for (int r = 0; r < repeats; r++) for (Ingredient ingredient : order)
            if (!take(cook, ingredient, pantry, left, taken)) return ingredient;
        return null;
    }

    /** The first ingredient found missing for one portion of {@code cook}, or null if none is. */
    @Nullable
    public static Ingredient missing(Cook cook, Container pantry) {
        return firstMissing(cook, 1, pantry);
    }

    /** The cook with this id at the station, or null. */
    @Nullable
    public static Cook find(ServerLevel level, Station station, Identifier id) {
        for (Cook cook : allCooks(level, station)) if (cook.id().equals(id)) return cook;
        return null;
    }

    // -- Batching -------------------------------------------------------------------------------

    /**
     * The largest batch of {@code cook}, at most {@code wanted} and within the batch cap, that the
     * pantry can supply. Null short of one portion.
     */
    @Nullable
    public static Batch plan(Cook cook, int wanted, Container pantry) {
        // Wanting 10 of a one-ingredient recipe gives 8; of a two-ingredient recipe gives 4;
        // wanting 2 gives 2. With wanted at zero or below the loop never runs and the result is
        // null.
        int most = Math.min(wanted, cook.ingredients().size() == 1 ? MAX_BATCH_SINGLE : MAX_BATCH_MULTI);
        // Counting down returns the largest batch the pantry covers.
        for (int repeats = most; repeats >= 1; repeats--) {
            int[] taken = match(cook, repeats, pantry);
            if (taken != null) return batch(cook, repeats, taken, pantry);
        }
        return null;
    }

    /**
     * Whether the pantry can supply {@code portions} of {@code cook} directly, or failing that
     * through a chain of up to {@link #MAX_CHAIN_PORTIONS} portions.
     */
    public static boolean canMake(Cook cook, int portions, Container pantry, Map<Item, List<Cook>> producers) {
        // The chain is asked for at most 16 portions, so a larger request can succeed through it
        // while making fewer.
        return match(cook, portions, pantry) != null || chain(cook, Math.min(portions, MAX_CHAIN_PORTIONS), pantry, producers) != null;
    }

    /** How many items each slot gives for {@code repeats} portions, or null if the pantry falls short. */
    @Nullable
    private static int[] match(Cook cook, int repeats, Container pantry) {
        int[] left = new int[pantry.getContainerSize()];
        for (int slot = 0; slot < left.length; slot++) left[slot] = pantry.getItem(slot).getCount();
        int[] taken = new int[left.length];
        // Ingredients with the fewest options go first.
        List<Ingredient> order = new ArrayList<>(cook.ingredients());
        // Narrow ingredients must claim their slots before broad ones. If A takes only milk and B
        // takes milk or water, and milk sits in the first slot, handling B first would give B the
        // milk and leave A short.
        order.sort(Comparator.comparingInt(i -> i.items().map(ItemStack::new).toArray(ItemStack[]::new).length));
        for (int r = 0; r < repeats; r++) for (Ingredient ingredient : order)
            if (!take(cook, ingredient, pantry, left, taken)) return null;
        // The recipe's container is taken on top of the ingredients.
        if (!cook.container().isEmpty()) {
            // The container is counted from what the ingredients left over. Three portions of a
            // recipe whose container stack holds one item need three matching slots' worth.
            int needed = repeats * cook.container().getCount();
            for (int slot = 0; slot < left.length && needed > 0; slot++) {
                if (ItemStack.isSameItemSameComponents(pantry.getItem(slot), cook.container())
                        && usableIn(cook, pantry.getItem(slot))) {
                    int use = Math.min(needed, left[slot]);
                    left[slot] -= use;
                    taken[slot] += use;
                    needed -= use;
                }
            }
            if (needed > 0) return null;
        }
        return taken;
    }

    private static boolean take(Cook cook, Ingredient ingredient, Container pantry, int[] left, int[] taken) {
        for (int slot = 0; slot < left.length; slot++) {
            // Each call takes one item from the first slot that fits, so slot order decides which
            // stack is used.
            if (left[slot] > 0 && ingredient.test(pantry.getItem(slot)) && usableIn(cook, pantry.getItem(slot))) {
                left[slot]--;
                taken[slot]++;
                return true;
            }
        }
        return false;
    }

    /**
     * Vanilla recipes only take kitchen ingredients from the pantry; mod recipes take anything.
     */
    private static boolean usableIn(Cook cook, ItemStack stack) {
        // This keeps vanilla recipes from using items that are not kitchen ingredients.
        return !cook.type().getNamespace().equals("minecraft") || isKitchenIngredient(stack);
    }

    private static Batch batch(Cook cook, int repeats, int[] taken, Container pantry) {
        List<Take> takes = new ArrayList<>();
        List<ItemStack> products = new ArrayList<>();
        ItemStack result = cook.result().copy();
        // The count may go past the stack limit here; addTo splits it. A result of 2 made 3 times
        // gives 6.
        result.setCount(result.getCount() * repeats);
        addTo(products, result);
        for (int slot = 0; slot < taken.length; slot++) if (taken[slot] > 0) {
            ItemStack stack = pantry.getItem(slot).copy();
            stack.setCount(taken[slot]);
            takes.add(new Take(slot, stack));
            // Crafting remainders come back, except for the recipe's own container.
            ItemStackTemplate left = stack.getCraftingRemainder();
            ItemStack remainder = left == null ? ItemStack.EMPTY : left.create();
            if (!remainder.isEmpty() && !isContainerInput(cook, stack)) {
                // One remainder comes back per item taken, whatever count the remainder template
                // holds. A slot giving 3 items whose remainder is a bucket yields 3 buckets.
                remainder.setCount(taken[slot]);
                addTo(products, remainder);
            }
        }
        return new Batch(cook, repeats, takes, products);
    }

    private static boolean isContainerInput(Cook cook, ItemStack stack) {
        // Container inputs give no remainder, so the container is not counted twice.
        return !cook.container().isEmpty() && ItemStack.isSameItemSameComponents(stack, cook.container());
    }

    /**
     * This fills matching stacks below their limit first, then adds the rest in full-size pieces.
     * It empties the given stack. Adding 70 of a 64-stack item to an empty list gives 64 and 6.
     */
    private static void addTo(List<ItemStack> list, ItemStack stack) {
        for (ItemStack present : list) {
            if (ItemStack.isSameItemSameComponents(present, stack) && present.getCount() < present.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), present.getMaxStackSize() - present.getCount());
                present.grow(moved);
                stack.shrink(moved);
            }
        }
        while (!stack.isEmpty()) {
            ItemStack part = stack.split(stack.getMaxStackSize());
            list.add(part);
        }
    }

}
