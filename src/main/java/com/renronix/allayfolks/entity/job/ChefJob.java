package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.item.ItemNbt;
import com.renronix.allayfolks.menu.ChefMenu;
import com.renronix.allayfolks.registry.ModTags;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/**
 * Chef. Takes cooking orders, fetches the ingredients (and fuel) from chests in reach, cooks
 * them by hand or at a kitchen station block, and brings the dishes home.
 */
public class ChefJob extends AllayJob {
    private static final int SEARCH_TICKS = 40;
    /** How long taking from an open chest takes. */
    private static final int TAKE_TICKS = 14;
    /** Search reach around the work center. */
    public static final int RADIUS = 16;
    /**
     * The search box is 33 × 13 × 33 blocks around the center.
     */
    private static final int HEIGHT = 6;
    /** Ticks of trying to reach a station before giving it up for lost. */
    private static final int LOST_TICKS = 600;
    /** The shortest a batch cooks. */
    private static final int MIN_COOK_TICKS = 20;

    /**
     * Work normally runs IDLE → FETCH → TO_STATION → COOK, and then back to IDLE or to TO_STATION
     * for the next batch.
     */
    private enum Stage {IDLE, FETCH, TO_STATION, COOK}

    /**
     * TASTE runs only for the last batch of a plan.
     */
    private enum Step {READ, FEED, COOK, TASTE}

    /** Animation timings, scaled by JobPace. */
    public static final int READ_TICKS = JobPace.t(68);
    private static final int FEED_TICKS = JobPace.t(64);
    private static final int FIRST_TOSS_TICK = JobPace.t(17);
    private static final int SECOND_TOSS_TICK = JobPace.t(35);
    private static final int SECOND_FOOD_TICK = JobPace.t(45);
    public static final int FOOD_IN_TICK = JobPace.t(54);
    public static final int TASTE_TICKS = JobPace.t(32);
    private static final int TASTE_BITE = JobPace.t(20);
    /** Reactions after tasting, with their lengths and the tick of their effect. */
    public static final String[] FINISHES = {"chef_kiss", "chef_hot", "chef_salt", "chef_sneaky", "chef_burnt", "chef_rat"};
    /**
     * These arrays follow FINISHES index by index and must stay the same length. FINISH_BEAT is
     * the tick within the reaction when finishBeat runs.
     */
    private static final int[] FINISH_TICKS = JobPace.t(58, 65, 77, 70, 83, 182);
    private static final int[] FINISH_BEAT = JobPace.t(18, 3, 28, 20, 12, 94);
    /**
     * The three step animations come first, then the reactions in FINISHES order.
     */
    public static final String[] MOMENTS = {
            "chef_recipe", "chef_prep", "chef_taste",
            "chef_kiss", "chef_hot", "chef_salt", "chef_sneaky", "chef_burnt", "chef_rat"};
    /** Mishap indices into FINISHES. */
    private static final int BURNT = 4;
    private static final int RAT = 5;
    /** Each mishap comes up once in this many tastes. */
    private static final int RARE_CHANCE = 30;
    /** Test seam: pins the reaction. */
    public static int finishForTests = -1;
    private int finish = -1;
    /** The reaction the last taste showed. */
    @Nullable
    private String lastFinish;

    @Nullable
    public String lastFinish() {
        return lastFinish;
    }

    /** The effect on the beat of a reaction. */
    private void finishBeat(ServerLevel level, int which) {
        Vec3 at = allay.position().add(0.0, 0.8, 0.0);
        // Cases 0 to 3 are indices into FINISHES. RAT falls to the default and rings.
        switch (which) {
            case 0 -> level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 0.3, at.z, 6, 0.3, 0.2, 0.3, 0.02);
            case 1 -> level.sendParticles(ParticleTypes.CLOUD, at.x, at.y, at.z, 6, 0.1, 0.1, 0.1, 0.02);
            case 2 -> level.sendParticles(ParticleTypes.WHITE_ASH, at.x, at.y, at.z, 10, 0.15, 0.1, 0.15, 0.0);
            case 3 -> level.playSound(null, allay, SoundEvents.GENERIC_EAT, SoundSource.NEUTRAL, 0.5f, 1.4f);
            // cookTop reads station, so this needs a station set.
            case BURNT -> {
                Vec3 top = cookTop();
                level.sendParticles(ParticleTypes.LARGE_SMOKE, top.x, top.y, top.z, 10, 0.2, 0.2, 0.2, 0.02);
                level.playSound(null, allay, SoundEvents.FIRE_EXTINGUISH, SoundSource.NEUTRAL, 0.4f, 1.4f);
            }
            default -> ding(level);
        }
    }

    private Step step = Step.READ;
    private int stepTicks;
    /** The taste has run for this dish already. */
    private boolean tasted;
    /** The bell has rung for this dish. */
    private boolean rang;
    /** A pose is held on the allay; released once storyGameTime goes stale. */
    private boolean posing;
    /**
     * This is the game time of the last tick spent in place at the station.
     */
    private long storyGameTime;
    /** Ticks a stove may stall before it is given up. */
    private static final int STALLED_TICKS = 40;
    /** Ticks past the cook time before a stove is given up. */
    private static final int STOVE_SPARE_TICKS = 200;
    /** How often a machine's state is read. */
    private static final int MACHINE_LOOK_TICKS = 20;
    /** A machine state unchanged this long, or a run this long, ends the machine cook. */
    private static final int MACHINE_IDLE_TICKS = 200;
    private static final int MACHINE_MOST_TICKS = 6000;
    /** How long a machine that was given up is left alone. */
    private static final int NO_USE_TICKS = 6000;
    /** How often the kitchen is looked up again. */
    private static final int KITCHEN_LOOK_TICKS = 200;
    private static final int KITCHEN_RADIUS = 3;
    /** Test seam: keeps the search inside this box. */
    @Nullable
    private AABB testArea;

    public void keepToForTests(AABB area) {
        testArea = area;
    }

    /**
     * Only X and Z are checked, and the max bounds are exclusive. With no test area, every
     * position passes.
     */
    private boolean inItsArea(BlockPos pos) {
        return testArea == null
                || pos.getX() >= testArea.minX && pos.getX() < testArea.maxX
                && pos.getZ() >= testArea.minZ && pos.getZ() < testArea.maxZ;
    }

    private Stage stage = Stage.IDLE;
    /** The station nearest the middle of all stations in reach. */
    @Nullable
    private BlockPos kitchen;
    /**
     * This starts at 0, so the first call to hangout looks the kitchen up.
     */
    private long kitchenLookAt;
    private int searchCooldown;
    private int stageTicks;
    /** Ticks spent unable to reach the station before the load is dropped for lost. */
    private int lostTicks;

    // Order
    @Nullable
    private Identifier orderCook;
    private int orderLeft;
    /** Orders queued behind the current one. */
    private final ArrayDeque<ChefOrders.Order> waiting = new ArrayDeque<>();

    // Fetch
    /** The first batch of a planned fetch, set until the fetch is done. */
    @Nullable
    private ChefRecipes.Batch pending;

    /** Slots to take from one chest, in the chest's own slot numbers. */
    private record Pick(int slot, ItemStack stack) {
    }

    private record Visit(BlockPos chest, List<Pick> picks) {
    }

    private final ArrayDeque<Visit> visits = new ArrayDeque<>();
    private boolean atChest;
    // Load
    private final List<ItemStack> ingredients = new ArrayList<>();
    private final List<ItemStack> products = new ArrayList<>();
    private ChefRecipes.Method method = ChefRecipes.Method.FRY;
    private int cookTotal;
    /** Ticks cooked so far by hand. */
    private int cookProgress;
    /** Portions in the current batch, and whether it is the ordered dish rather than a part for it. */
    private int batchRepeats;
    /**
     * This is true only for the final batch of a plan when its recipe is the ordered one.
     */
    private boolean batchIsOrder = true;
    /** Part batches this order has needed so far, capped by MAX_PARTS_PER_ORDER. */
    private int partRun;
    private static final int MAX_PARTS_PER_ORDER = 24;
    /** Parts made for later use, held between trips. */
    private final SimpleContainer carried = new SimpleContainer(12);
    // Station
    @Nullable
    private BlockPos station;
    /** True once the food is handed to a working station block. */
    private boolean stove;
    /** Food still waiting to go into the station block. */
    private final List<ItemStack> toLoad = new ArrayList<>();
    /**
     * This counts ticks since the cook began or since the last load.
     */
    private int stoveTicks;
    /**
     * This counts consecutive stalled ticks and resets on any tick that isn't stalled.
     */
    private int stalledTicks;
    /** Recipe type of the current batch. */
    @Nullable
    private Identifier batchType;
    /** Fuel booked for each station in the plan. */
    private final Map<BlockPos, ItemStack> stationFuels = new HashMap<>();
    /** The owner has been told a station is busy. */
    private boolean toldBusy;
    /** Test seam: a tool accepted without the tag. */
    private static Item testTool;

    public ChefJob(AbstractModAllay allay) {
        super(allay);
    }

    public static boolean available() {
        return ModList.get().isLoaded("jordyscookbook");
    }

    public static void enableForTests(Item tool) {
        testTool = tool;
    }

    /** True if stack is a cook's tool. */
    public static boolean isChefTool(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (testTool != null && stack.is(testTool)) return true;
        return available() && stack.is(ModTags.Items.CHEF_TOOLS);
    }

    @Override
    public boolean isTool(ItemStack stack) {
        return isChefTool(stack);
    }

    @Override
    public String id() {
        return "chef";
    }

    /** Works in rain only while on an order. */
    @Override
    public boolean worksInRain() {
        return isOnAnOrder();
    }

    /** Works at night only while on an order. */
    @Override
    public boolean isOffShift(net.minecraft.world.level.Level level) {
        return !isOnAnOrder() && super.isOffShift(level);
    }

    /** The kitchen, looked up again every KITCHEN_LOOK_TICKS. */
    @Nullable
    @Override
    public BlockPos hangout() {
        // The lookup only runs on the server. A client keeps whatever kitchen it last had.
        if (allay.level() instanceof ServerLevel level
            && level.getGameTime() >= kitchenLookAt) {
            kitchenLookAt = level.getGameTime() + KITCHEN_LOOK_TICKS;
            kitchen = findKitchen(level);
        }
        return kitchen != null ? kitchen : super.hangout();
    }

    /** The station closest to the average position of all stations in reach. */
    @Nullable
    private BlockPos findKitchen(ServerLevel level) {
        BlockPos center = workCenter();
        if (center == null) {
            return null;
        }
        Set<Block> kinds = ChefRecipes.stationBlocks(level);
        List<BlockPos> stations = new ArrayList<>();
        // betweenClosed reuses one mutable position, which is why each hit is made immutable.
        for (BlockPos pos : BlockPos.betweenClosed(
            center.offset(-RADIUS, -HEIGHT, -RADIUS), center.offset(RADIUS, HEIGHT, RADIUS))) {
            if (level.isLoaded(pos) && inItsArea(pos)
                && kinds.contains(level.getBlockState(pos).getBlock())) {
                stations.add(pos.immutable());
            }
        }
        if (stations.isEmpty()) {
            return null;
        }
        // This is the plain average of all station positions. For example, stations at x = 0 and x
        // = 10 give a middle of 5, and the station nearest it wins. The set is not empty here, so
        // the orElse values never apply.
        Vec3 middle = new Vec3(
            stations.stream().mapToInt(Vec3i::getX).average().orElse(0),
            stations.stream().mapToInt(Vec3i::getY).average().orElse(0),
            stations.stream().mapToInt(Vec3i::getZ).average().orElse(0));
        // On a tie, min keeps the station found first in the search order.
        return stations.stream()
            .min(Comparator.comparingDouble(candidate -> candidate.distToCenterSqr(middle)))
            .orElse(null);
    }

    @Override
    public int hangoutRadius() {
        return kitchen != null ? KITCHEN_RADIUS : super.hangoutRadius();
    }

    /** Whether an order or a stove cook is running. */
    public boolean isOnAnOrder() {
        // A stove cook keeps this true even after the order is gone.
        return orderCook != null || stove;
    }

    @Override
    protected String saveTag() {
        return "Chef";
    }

    /** One pass over the area: the pantry and the chosen station of each kind. */
    private record Scan(ChefPantry pantry, Map<Block, BlockPos> stations, BlockPos center) {
        /** The nearest station that cooks this recipe's type. */
        @Nullable
        BlockPos stationFor(ChefRecipes.Cook cook) {
            // The distance check is strict, so among stations at the same distance the kind listed
            // first by stationsOf wins.
            BlockPos best = null;
            for (Block block : ChefRecipes.stationsOf(cook.type())) {
                BlockPos pos = stations.get(block);
                if (pos != null && (best == null || pos.distSqr(center) < best.distSqr(center))) {
                    best = pos;
                }
            }
            return best;
        }

        boolean has(ChefRecipes.Cook cook) {
            return stationFor(cook) != null;
        }
    }

    /**
     * The backpack is added first with no chest, so its slots come first and chestOf gives null
     * for them.
     */
    private Scan scan(ServerLevel level, BlockPos center) {
        ChefPantry pantry = new ChefPantry();
        pantry.add(null, allay.getBackpack());
        Set<BlockPos> covered = new HashSet<>();
        Set<Block> kinds = ChefRecipes.stationBlocks(level);
        Map<Block, BlockPos> stations = new HashMap<>();
        Set<BlockPos> free = new HashSet<>();
        // betweenClosed reuses one mutable position, so every position that is kept is made
        // immutable.
        for (BlockPos pos : BlockPos.betweenClosed(
                center.offset(-RADIUS, -HEIGHT, -RADIUS), center.offset(RADIUS, HEIGHT, RADIUS))) {
            if (!level.isLoaded(pos) || !inItsArea(pos)) continue;
            BlockState state = level.getBlockState(pos);
            // Per kind, a free station beats a busy one, then the nearer one wins.
            if (kinds.contains(state.getBlock()) && ChefStove.usable(state)
                    && ChestPermission.mayUse(level, pos, allay)) {
                BlockPos nearest = stations.get(state.getBlock());
                boolean isFree = ChefStove.free(level, pos);
                // A station's freeness is recorded before the comparison, so the free set always
                // says whether the kept entry is free.
                if (isFree) free.add(pos.immutable());
                if (nearest == null || isFree && !free.contains(nearest)
                        || isFree == free.contains(nearest) && pos.distSqr(center) < nearest.distSqr(center)) {
                    stations.put(state.getBlock(), pos.immutable());
                }
            }
            // Each block entity is read once. For a double chest the other half is marked too, so
            // the pair is read only from the first half found.
            if (!state.hasBlockEntity() || covered.contains(pos)) continue;
            covered.add(pos.immutable());
            if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
                covered.add(pos.relative(ChestBlock.getConnectedDirection(state)));
            }
            Container container = pantryAt(level, pos);
            // Chests need the same permission as stations.
            if (container != null && ChestPermission.mayUse(level, pos, allay)) {
                pantry.add(pos.immutable(), container);
            }
        }
        return new Scan(pantry, stations, center);
    }

    @Nullable
    private static Container pantryAt(ServerLevel level, BlockPos pos) {
        return Storages.containerAt(level, pos);
    }

    /** What can be cooked right now; cached on a fingerprint of recipes, stations and pantry. */
    public List<ChefMenu.Offer> offers(ServerLevel level) {
        BlockPos center = workCenter();
        if (center == null || !level.isLoaded(center)) {
            return List.of();
        }
        Scan scan = scan(level, center);
        int fingerprint = fingerprint(level, scan);
        // The scan runs on every call. Only the list is reused, and only for the same center and
        // fingerprint.
        if (cachedOffers != null && cachedFingerprint == fingerprint && center.equals(cachedCenter)) {
            return cachedOffers;
        }
        List<ChefMenu.Offer> offers = new ArrayList<>();
        for (ChefRecipes.Entry entry : ChefRecipes.craftable(level, List.of(ChefRecipes.KITCHEN), scan.pantry(), cook -> usable(level, scan, cook, 1))) {
            BlockPos station = scan.stationFor(entry.cook());
            offers.add(new ChefMenu.Offer(entry.cook().id(), entry.cook().result().copy(), entry.maxPortions(),
                    station == null ? Component.empty() : level.getBlockState(station).getBlock().getName(),
                    entry.cook().ingredients().stream()
                            .<ItemStack>map(ingredient -> ingredient.items().findFirst().map(ItemStack::new).orElse(ItemStack.EMPTY))
                            .toList(),
                    entry.parts()));
        }
        cachedOffers = offers;
        cachedFingerprint = fingerprint;
        cachedCenter = center;
        // Refusals are recomputed only when the offers are, so they always match the cached list.
        cachedRefusals = refusals(level, scan, offers);
        return offers;
    }

    /** Why other recipes for a listed dish can't be cooked, as of the last offers() walk. */
    public Map<Identifier, Component> refusals(ServerLevel level) {
        offers(level);
        return cachedRefusals;
    }

    /**
     * A refusal is given only for a recipe whose dish is on offer through another recipe.
     */
    private Map<Identifier, Component> refusals(ServerLevel level, Scan scan, List<ChefMenu.Offer> offers) {
        Set<Item> dishes = new HashSet<>();
        Set<Identifier> listed = new HashSet<>();
        for (ChefMenu.Offer offer : offers) {
            dishes.add(offer.result().getItem());
            listed.add(offer.cook());
        }
        Map<Identifier, Component> refusals = new HashMap<>();
        for (ChefRecipes.Cook cook : ChefRecipes.kitchen(level)) {
            if (dishes.contains(cook.result().getItem()) && !listed.contains(cook.id())) {
                refusals.put(cook.id(), whyNot(level, scan, cook));
            }
        }
        return refusals;
    }

    /** The first reason a recipe can't be cooked: station, fuel, an ingredient or its container. */
    private Component whyNot(ServerLevel level, Scan scan, ChefRecipes.Cook cook) {
        if (scan.stationFor(cook) == null) {
            Set<Block> stations = ChefRecipes.stationsOf(cook.type());
            // When several blocks can cook the type, the first one in the set's iteration order is
            // named.
            return stations.isEmpty()
                    ? Component.translatable("screen.allayfolks.chef.why_cannot")
                    : Component.translatable("screen.allayfolks.chef.why_station",
                            stations.iterator().next().getName(), RADIUS);
        }
        if (!usable(level, scan, cook, 1)) {
            return Component.translatable("screen.allayfolks.chef.why_fuel");
        }
        Ingredient missing = ChefRecipes.missing(cook, scan.pantry());
        // A missing ingredient with no listed items gives no name, so the check falls through.
        if (missing != null && missing.items().map(ItemStack::new).toArray(ItemStack[]::new).length > 0) {
            return Component.translatable("screen.allayfolks.chef.why_missing",
                    missing.items().map(ItemStack::new).toArray(ItemStack[]::new)[0].getHoverName());
        }
        if (!cook.container().isEmpty()) {
            return Component.translatable("screen.allayfolks.chef.why_missing", cook.container().getHoverName());
        }
        return Component.translatable("screen.allayfolks.chef.why_cannot");
    }

    /** Refusals found with the last offers. */
    private Map<Identifier, Component> cachedRefusals = Map.of();

    @Nullable
    private List<ChefMenu.Offer> cachedOffers;
    private int cachedFingerprint;
    @Nullable
    private BlockPos cachedCenter;

    /** Extra slots in the planning copy for products made along the way. */
    private static final int MADE_SLOTS = 48;

    /** Whether the station can run {@code portions} of this cook: machines and fuel-free stations always, others only with enough fuel in reach. */
    private boolean usable(ServerLevel level, Scan scan, ChefRecipes.Cook cook, int portions) {
        BlockPos at = scan.stationFor(cook);
        if (at == null) return false;
        return !ChefStove.cooksIn(level, at, cook.type()) || ChefStove.isMachine(level, at)
                || !ChefStove.burnsFuel(level, at) || fuelKind(scan.pantry(), scan.pantry().getContainerSize(),
                ChefStove.fuelIn(level, at), cook.time() * portions) != null;
    }

    /** One fuel kind covering the ticks beyond what is in the slot: EMPTY if none is needed, null if there isn't enough. */
    @Nullable
    private static ItemStack fuelKind(Container pantry, int size, ItemStack inSlot, int ticks) {
        int needed = ticks - ChefStove.burnTicks(inSlot);
        if (needed <= 0) {
            return ItemStack.EMPTY;
        }
        Map<Item, Integer> kinds = new HashMap<>();
        for (int slot = 0; slot < size; slot++) {
            ItemStack stack = pantry.getItem(slot);
            if (SmelterJob.isFuel(stack) && (inSlot.isEmpty() || ItemStack.isSameItemSameComponents(stack, inSlot))
                    && kinds.merge(stack.getItem(), ChefStove.burnTicks(stack), Integer::sum) >= needed) {
                return stack;
            }
        }
        return null;
    }

    /** Hash of the recipes, the stations with their fuel, and the pantry contents. */
    private static int fingerprint(ServerLevel level, Scan scan) {
        // The recipe access's identity and recipe count change the hash when the recipes are
        // replaced.
        int hash = System.identityHashCode(level.recipeAccess()) * 31 + level.recipeAccess().getRecipes().size();
        int stations = 0;
        // Per-station values are added together, so the map's iteration order doesn't change the
        // hash.
        for (Map.Entry<Block, BlockPos> station : scan.stations().entrySet()) {
            stations += Long.hashCode(station.getValue().asLong()) * 31
                    + BuiltInRegistries.BLOCK.getKey(station.getKey()).hashCode()
                    + ChefStove.burnTicks(ChefStove.fuelIn(level, station.getValue()));
        }
        hash = hash * 31 + stations;
        ChefPantry pantry = scan.pantry();
        for (int slot = 0; slot < pantry.getContainerSize(); slot++) {
            ItemStack stack = pantry.getItem(slot);
            // Pantry slots are hashed in order, so moving a stack changes the hash.
            hash = hash * 31 + (stack.isEmpty() ? 0 : ItemStack.hashItemAndComponents(stack) * 31 + stack.getCount());
        }
        return hash;
    }

    /** Whether {@code portions} more can be cooked on top of what is already owed of this recipe. */
    public boolean canCook(ServerLevel level, Identifier recipe, int portions) {
        BlockPos center = workCenter();
        ChefRecipes.Cook cook = ChefRecipes.find(level, ChefRecipes.KITCHEN, recipe);
        if (center == null || cook == null || !level.isLoaded(center)) {
            return false;
        }
        Scan scan = scan(level, center);

        if (!scan.has(cook)) {
            return false;
        }
        // Parts held between trips count as pantry.
        scan.pantry().add(null, carried);
        // Portions queued for the same recipe are owed from the pantry too.
        int ahead = waitingOf(recipe);
        if (recipe.equals(orderCook)) {
            // The batch already in hand is not owed from the pantry any more.
            boolean inHand = (stage == Stage.TO_STATION || stage == Stage.COOK) && batchIsOrder;
            // For example, 5 portions left with a 2-portion batch in hand, plus 3 portions
            // waiting, gives 3 + 3 = 6 portions ahead before the new ones.
            ahead += Math.max(0, orderLeft - (inHand ? batchRepeats : 0));
        }
        return usable(level, scan, cook, ahead + portions) && ChefRecipes.canMake(cook, ahead + portions, scan.pantry(),
                ChefRecipes.usableOnly(ChefRecipes.producers(level, List.of(ChefRecipes.KITCHEN)), part -> usable(level, scan, part, 1)));
    }

    /** Kitchen ingredients in reach, with their counts. */
    public Map<Item, Integer> stock(ServerLevel level) {
        // Insertion order follows the pantry slots, backpack first.
        Map<Item, Integer> stock = new LinkedHashMap<>();
        BlockPos center = workCenter();
        if (center == null || !level.isLoaded(center)) return stock;
        ChefPantry pantry = scan(level, center).pantry();
        for (int slot = 0; slot < pantry.getContainerSize(); slot++) {
            ItemStack stack = pantry.getItem(slot);
            if (!stack.isEmpty() && ChefRecipes.isKitchenIngredient(stack)) {
                stock.merge(stack.getItem(), stack.getCount(), Integer::sum);
            }
        }
        return stock;
    }

    /** Changes the portions left; the order ends at zero. */
    public void addToOrder(int change) {
        // A negative change can end the order, and then the next waiting order starts.
        orderLeft += change;
        if (orderLeft <= 0) {
            cancelOrder();
        }
    }

    public void setOrder(Identifier cook, int portions) {
        orderCook = cook;
        partRun = 0;
        // The new order owes at least one portion, and it starts a fresh part count.
        orderLeft = Math.max(1, portions);
        searchCooldown = 0;
        toldBusy = false;  // a new order may warn again
    }

    public void cancelOrder() {
        orderCook = null;
        orderLeft = 0;
        // Ending an order promotes the oldest waiting one.
        ChefOrders.Order next = waiting.poll();
        if (next != null) {
            setOrder(next.recipe(), next.left());
        }
    }

    public void stopAll() {
        // The queue is cleared first, or cancelOrder would start the next order.
        waiting.clear();
        cancelOrder();
    }

    /** Queues an order, merged with one already waiting for the same recipe. */
    public void queueOrder(Identifier cook, int portions) {
        int already = waitingOf(cook);
        // The merged order is removed and added again at the tail. For example, waiting [A 2, B 1]
        // plus 3 of A becomes [B 1, A 5].
        waiting.removeIf(order -> order.recipe().equals(cook));
        waiting.add(new ChefOrders.Order(cook, already + portions));
    }

    /** Portions of this recipe waiting in the queue. */
    private int waitingOf(Identifier cook) {
        return waiting.stream().filter(order -> order.recipe().equals(cook)).mapToInt(ChefOrders.Order::left).sum();
    }

    /** The current order followed by the waiting ones. */
    public List<ChefOrders.Order> orders() {
        List<ChefOrders.Order> orders = new ArrayList<>();
        if (orderCook != null) {
            orders.add(new ChefOrders.Order(orderCook, orderLeft));
        }
        orders.addAll(waiting);
        return orders;
    }

    /** What a recipe yields. */
    public ItemStack resultOf(ServerLevel level, Identifier cook) {
        return level.recipeAccess().byKey(ResourceKey.create(Registries.RECIPE, cook))
                .map(holder -> ChefRecipes.resultOf(holder.value(), level).copy())
                .orElse(ItemStack.EMPTY);
    }

    /** What the current order yields, or nothing without one. */
    public ItemStack orderResult(ServerLevel level) {
        return orderCook == null ? ItemStack.EMPTY : resultOf(level, orderCook);
    }

    @Nullable
    public Identifier orderCook() {
        return orderCook;
    }

    public int orderLeft() {
        return orderLeft;
    }

    /** Ends the order and tells the owner why. */
    private void endOrder(String message) {
        lastEnd = message;
        // The recipe is kept before cancelOrder, which may replace orderCook with the next order.
        // lastEnd is set even when no owner is told.
        Identifier cook = orderCook;
        cancelOrder();
        Player owner = allay.getOwner();
        if (owner != null && cook != null) {
            ActionBar.show(owner, Component.translatable(message, allay.jobName()), allay);
        }
    }

    @Override
    public boolean hasLoad() {
        return super.hasLoad() || !ingredients.isEmpty() || !toLoad.isEmpty();
    }

    /** Shows the first ingredient while it is carried to the station. */
    @Override
    public ItemStack getLoadShown() {
        if (super.hasLoad()) {
            return super.getLoadShown();
        }
        return stage == Stage.TO_STATION && !ingredients.isEmpty() ? ingredients.get(0) : ItemStack.EMPTY;
    }

    /** Releases a pose that has not been refreshed lately; drops the load once the tool is gone. */
    @Override
    public void tickAlways() {
        super.tickAlways();
        // A pose is dropped once tickCook has not refreshed storyGameTime for more than 5 ticks.
        if (posing && allay.level().getGameTime() - storyGameTime > 5) {
            endStory();
        }
        // Losing the tool drops what is held, unless the allay is being guided.
        if ((!ingredients.isEmpty() || !toLoad.isEmpty()) && !holdsTool() && !allay.isGuiding()) {
            dropLoad();
        }
    }

    @Override
    public void dropLoad() {
        endStory();
        boolean wasAtStove = stove;
        stove = false;
        // Food still waiting to load joins the hand, so it is dropped too.
        ingredients.addAll(toLoad);
        toLoad.clear();
        if (wasAtStove) {
            // Nothing left to collect at the stove.
            products.clear();
            stage = Stage.IDLE;
        }
        // Carried parts are dropped whether or not there are ingredients.
        if (!carried.isEmpty() && allay.level() instanceof ServerLevel) {
            for (int i = 0; i < carried.getContainerSize(); i++) {
                allay.spawnAtLocation((ServerLevel) allay.level(), carried.getItem(i));
            }
            carried.clearContent();
        }
        if (!ingredients.isEmpty() && allay.level() instanceof ServerLevel) {
            pause();
            for (ItemStack stack : ingredients) {
                allay.spawnAtLocation((ServerLevel) allay.level(), stack);
            }
            ingredients.clear();
            products.clear();
            pending = null;
            queue.clear();
            visits.clear();
            stage = Stage.IDLE;
            allay.onJobLoadChanged();
        }
        super.dropLoad();
    }

    @Override
    protected void resetWork() {
        endStory();
        atChest = false;
        cookProgress = 0;
        stageTicks = 0;
        // The stage follows what is held: a stove cook goes back to the station, a pending fetch
        // resumes its chest visits, and loose ingredients head to the station.
        stage = stove ? Stage.TO_STATION
                : pending != null ? Stage.FETCH
                : ingredients.isEmpty() ? Stage.IDLE : Stage.TO_STATION;
    }

    @Override
    protected boolean tickWork(ServerLevel level) {
        // With no tool, the work resets on every tick.
        if (!holdsTool()) {
            resetWork();
            return false;
        }
        if (searchCooldown > 0) {
            searchCooldown--;
        }
        return switch (stage) {
            case IDLE -> tickIdle(level);
            case FETCH -> tickFetch(level);
            case TO_STATION -> tickToStation(level);
            case COOK -> tickCook(level);
        };
    }

    private boolean tickIdle(ServerLevel level) {
        // Ingredients with no dish to make: drop them.
        if (!ingredients.isEmpty() && products.isEmpty()) {
            dropLoad();
            return true;
        }
        BlockPos center = workCenter();
        if (center == null) return false;
        // No order left: bring the held parts home.
        if (orderCook == null && !carried.isEmpty()) {
            List<ItemStack> rest = new ArrayList<>();
            for (int i = 0; i < carried.getContainerSize(); i++) {
                if (!carried.getItem(i).isEmpty()) rest.add(carried.getItem(i).copy());
            }
            carried.clearContent();
            takeLoad(rest);
            return true;
        }
        if (orderCook == null || searchCooldown > 0) {
            return false;
        }
        // The cooldown is set before any check below, so a failed or waiting plan is tried again
        // after SEARCH_TICKS.
        searchCooldown = SEARCH_TICKS;
        if (!level.isLoaded(center)) return false;
        Scan scan = scan(level, center);
        scan.pantry().add(null, carried);
        // The knife is looked up again with every plan, carried parts included.
        knife = findKnife(scan.pantry());
        ChefRecipes.Cook cook = ChefRecipes.find(level, ChefRecipes.KITCHEN, orderCook);
        if (cook == null || !scan.has(cook)) {
            endOrder("message.allayfolks.chef_order_no_station");
            return false;
        }
        Planned planned = planAll(level, scan, cook);
        if (planned == null) {
            endOrder("message.allayfolks.chef_order_no_ingredients");
            return false;
        }
        if (planned.noFuel()) {
            endOrder("message.allayfolks.chef_order_no_fuel");
            return false;
        }
        // A station still busy with something else: wait, and tell the owner once.
        for (ChefRecipes.Batch batch : planned.batches()) {
            BlockPos at = scan.stationFor(batch.cook());
            if (at != null && ChefStove.cooksIn(level, at, batch.cook().type()) && !ChefStove.free(level, at)) {
                Player owner = allay.getOwner();
                if (!toldBusy && owner != null) {
                    ActionBar.show(owner, Component.translatable(
                            "message.allayfolks.chef_station_busy", allay.jobName(), level.getBlockState(at).getBlock().getName()), allay);
                }
                // toldBusy stays set until a plan gets past this check or a new order starts, so
                // the owner hears about a busy station once.
                toldBusy = true;
                return false;
            }
        }
        toldBusy = false;
        if (!hasChestWithRoom(level)) {
            endOrder("message.allayfolks.chef_order_no_room");
            return false;
        }
        // Every batch after the first counts toward the part cap, including the extra
        // single-portion machine batches.
        partRun += planned.batches().size() - 1;
        batchStations.clear();
        // Stations are keyed by recipe id, so every batch of one recipe goes to the same station.
        for (ChefRecipes.Batch batch : planned.batches()) {
            batchStations.put(batch.cook().id(), scan.stationFor(batch.cook()));
        }
        stationFuels.clear();
        stationFuels.putAll(planned.fuels());
        queue.clear();
        queue.addAll(planned.batches());
        pending = planned.batches().get(0);
        visits.clear();
        // Takes grouped by chest; those not in a chest are already held and go straight into the load.
        Map<BlockPos, List<Pick>> byChest = new LinkedHashMap<>();
        for (ChefRecipes.Take take : planned.fetch()) {
            // A take with no chest comes from the backpack or the carried parts, which were added
            // with a null position. It is moved into the load at once.
            if (scan.pantry().chestOf(take.slot()) == null) {
                ingredients.add(scan.pantry().removeItem(take.slot(), take.stack().getCount()));
                continue;
            }
            byChest.computeIfAbsent(scan.pantry().chestOf(take.slot()), pos -> new ArrayList<>())
                    .add(new Pick(scan.pantry().localSlot(take.slot()), take.stack()));
        }
        // Closest chest first.
        byChest.entrySet().stream()
                .sorted(Comparator.comparingDouble(e -> e.getKey().distSqr(allay.blockPosition())))
                .forEach(e -> visits.add(new Visit(e.getKey(), e.getValue())));
        atChest = false;
        stage = Stage.FETCH;
        stageTicks = 0;
        return true;
    }

    /** An order's plan: the batches in order, the pantry slots to fetch, the fuel per station, and whether fuel ran short. */
    private record Planned(List<ChefRecipes.Batch> batches, List<ChefRecipes.Take> fetch,
                           Map<BlockPos, ItemStack> fuels, boolean noFuel) {
    }

    /** Plans every batch against a copy of the pantry, so earlier batches use up what later ones can't count on. */
    @Nullable
    private Planned planAll(ServerLevel level, Scan scan, ChefRecipes.Cook cook) {
        ChefPantry real = scan.pantry();
        List<ChefRecipes.Step> steps;
        // The whole remaining order is tried in one direct step first. Otherwise parts are chained
        // for at most 4 portions, so one trip never plans parts for the whole order.
        if (ChefRecipes.plan(cook, orderLeft, real) != null) {
            steps = List.of(new ChefRecipes.Step(cook, orderLeft));
        } else {
            // Not directly makeable: make the parts first, a few portions per trip.
            steps = ChefRecipes.chain(cook, Math.min(orderLeft, 4), real,
                    ChefRecipes.usableOnly(ChefRecipes.producers(level, List.of(ChefRecipes.KITCHEN)),
                            part -> usable(level, scan, part, 1)));
            // A chain needs at least a part and the dish. The part cap counts parts across trips.
            // For example, partRun 20 plus a 6-step chain gives 25, which is over 24, so the plan
            // fails.
            if (steps == null || steps.size() < 2 || partRun + steps.size() - 1 > MAX_PARTS_PER_ORDER) {
                return null;
            }
        }
        int size = real.getContainerSize();
        // Slots from size up hold only products made along the way. Takes from them are not
        // fetched from chests, because an earlier batch makes them.
        SimpleContainer copy = new SimpleContainer(size + MADE_SLOTS);
        for (int slot = 0; slot < size; slot++) {
            copy.setItem(slot, real.getItem(slot).copy());
        }
        List<ChefRecipes.Batch> batches = new ArrayList<>();
        Map<Integer, Integer> fetched = new LinkedHashMap<>();
        for (int i = 0; i < steps.size(); i++) {
            ChefRecipes.Step step = steps.get(i);
            // Only the last step stops after one batch, so the ordered dish is cooked one batch
            // per trip. The portions still owed are planned again on a later idle tick.
            boolean last = i == steps.size() - 1;
            int left = step.portions();
            BlockPos at = scan.stationFor(step.cook());
            // Machines take one portion per batch.
            boolean machine = at != null && ChefStove.isMachine(level, at)
                    && (ChefStove.cooksIn(level, at, step.cook().type())
                            || cutsOn(level, at, step.cook().type(), step.cook().method()));
            while (left > 0) {
                // A machine gets one portion per batch. A batch may also cover fewer portions than
                // asked, so the loop plans again until the step is covered.
                ChefRecipes.Batch batch = ChefRecipes.plan(step.cook(), machine ? 1 : left, copy);
                if (batch == null) {
                    return null;
                }
                batches.add(batch);
                for (ChefRecipes.Take take : batch.takes()) {
                    copy.getItem(take.slot()).shrink(take.stack().getCount());
                    // Only real pantry slots are fetched. Takes from made slots are covered by
                    // earlier batches in the same plan.
                    if (take.slot() < size) {
                        fetched.merge(take.slot(), take.stack().getCount(), Integer::sum);
                    }
                }
                for (ItemStack product : batch.products()) {
                    addMade(copy, size, product.copy());
                }
                left -= batch.repeats();
                if (last) break;
            }
        }
        // Fuel per burning station for all its batches, taken from the copy after the food.
        Map<BlockPos, Integer> burns = new LinkedHashMap<>();
        for (ChefRecipes.Batch batch : batches) {
            BlockPos at = scan.stationFor(batch.cook());
            if (at != null && ChefStove.cooksIn(level, at, batch.cook().type()) && ChefStove.burnsFuel(level, at)) {
                burns.merge(at, cookTicks(batch), Integer::sum);
            }
        }
        Map<BlockPos, ItemStack> fuels = new HashMap<>();
        for (Map.Entry<BlockPos, Integer> burn : burns.entrySet()) {
            ItemStack inSlot = ChefStove.fuelIn(level, burn.getKey());
            ItemStack kind = fuelKind(copy, size, inSlot, burn.getValue());
            // A machine that burns fuel but has none in reach is still planned, and it runs
            // without booked fuel. Any other station short of fuel fails the whole plan.
            if (kind == null && ChefStove.isMachine(level, burn.getKey())) {
                continue;
            }
            if (kind == null) {
                return new Planned(batches, List.of(), Map.of(), true);
            }
            if (kind.isEmpty()) {
                continue;
            }
            ItemStack sample = kind.copyWithCount(1);
            int ticks = ChefRecipes.burnTicks(sample);
            // Only the ticks beyond what is already in the slot are booked. For example, with 1000
            // ticks still needed and a fuel item burning 300, ceil(1000 / 300) = 4 items are
            // booked.
            int count = Mth.ceil((float) (burn.getValue() - ChefStove.burnTicks(inSlot)) / ticks);
            fuels.put(burn.getKey(), sample.copyWithCount(count));
            // Booked fuel comes off the copy after the food, so it can't claim stacks a batch
            // already uses.
            for (int slot = 0; slot < size && count > 0; slot++) {
                ItemStack stack = copy.getItem(slot);
                if (ItemStack.isSameItemSameComponents(stack, sample)) {
                    int taken = Math.min(count, stack.getCount());
                    stack.shrink(taken);
                    fetched.merge(slot, taken, Integer::sum);
                    count -= taken;
                }
            }
        }
        List<ChefRecipes.Take> fetch = new ArrayList<>();
        // Each fetched amount is a copy of the real slot's stack, so the chest pick later matches
        // item and components exactly.
        fetched.forEach((index, amount) -> fetch.add(new ChefRecipes.Take(index, real.getItem(index).copyWithCount(amount))));
        return new Planned(batches, fetch, fuels, false);
    }

    /** Puts a planned product into the copy's slots from {@code from} on, as far as it fits. */
    private static void addMade(SimpleContainer copy, int from, ItemStack stack) {
        // A product that doesn't fit in the MADE_SLOTS extra slots is left out of the plan.
        for (int slot = from; slot < copy.getContainerSize() && !stack.isEmpty(); slot++) {
            ItemStack here = copy.getItem(slot);
            if (here.isEmpty()) {
                copy.setItem(slot, stack.split(stack.getMaxStackSize()));
            } else if (ItemStack.isSameItemSameComponents(here, stack) && here.getCount() < here.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                here.grow(moved);
                stack.shrink(moved);
            }
        }
    }

    private void beginBatch(ChefRecipes.Batch batch) {
        products.clear();
        products.addAll(batch.products().stream().map(ItemStack::copy).toList());
        method = batch.cook().method();
        cookTotal = cookTicks(batch);
        batchRepeats = batch.repeats();
        // The queue is polled before this, so an empty queue means this is the last batch.
        batchIsOrder = queue.isEmpty() && batch.cook().id().equals(orderCook);
        currentTakes = batch.takes();
        station = batchStations.get(batch.cook().id());
        batchType = batch.cook().type();
        madeInBlock = false;
    }

    /** The station each planned recipe cooks at. */
    private final Map<Identifier, BlockPos> batchStations = new HashMap<>();
    /** What the running batch takes. */
    private List<ChefRecipes.Take> currentTakes = List.of();

    /** Batches still to cook. */
    private final ArrayDeque<ChefRecipes.Batch> queue = new ArrayDeque<>();

    /** Takes {@code wanted} out of the hand, across stacks of the same kind. */
    private static void consume(List<ItemStack> hand, ItemStack wanted) {
        // If the hand holds less than wanted, all of it is taken. Empty stacks are removed
        // afterward.
        int left = wanted.getCount();
        for (ItemStack held : hand) {
            if (left > 0 && ItemStack.isSameItemSameComponents(held, wanted)) {
                int used = Math.min(left, held.getCount());
                held.shrink(used);
                left -= used;
            }
        }
        hand.removeIf(ItemStack::isEmpty);
    }

    private boolean tickFetch(ServerLevel level) {
        Visit visit = visits.peek();
        // All chests visited: on to the station.
        if (visit == null) {
            // The first batch starts only after a planned fetch. After a reset with ingredients,
            // the batch already set up is kept.
            if (pending != null && !queue.isEmpty()) {
                beginBatch(queue.poll());
            }
            pending = null;
            cookProgress = 0;
            stage = Stage.TO_STATION;
            stageTicks = 0;
            allay.onJobLoadChanged();
            return true;
        }
        Container chest = level.isLoaded(visit.chest()) ? pantryAt(level, visit.chest()) : null;
        Vec3 spot = chest == null ? null : spotBy(level, visit.chest());
        // The chest is gone, unreachable, or took too long: abort the fetch.
        if (chest == null || spot == null || ++stageTicks > 314) {
            closeChest(level);
            for (ItemStack stack : ingredients) {
                ItemStack left = store(stack);
                if (!left.isEmpty()) {
                    allay.spawnAtLocation((ServerLevel) allay.level(), left);
                }
            }
            ingredients.clear();
            products.clear();
            pending = null;
            queue.clear();
            visits.clear();
            atChest = false;
            stage = Stage.IDLE;
            stageTicks = 0;
            searchCooldown = SEARCH_TICKS;
            allay.onJobLoadChanged();
            return false;
        }
        allay.getLookControl().setLookAt(Vec3.atCenterOf(visit.chest()));
        if (!atChest) {
            if (!isAt(spot) && !canReach(level, visit.chest())) {
                flyTo(spot);
                return true;
            }
            atChest = true;
            stageTicks = 0;
            openChest(level, visit.chest());
        }
        stopMoving();
        if (stageTicks < TAKE_TICKS) {
            return true;
        }
        boolean complete = true;
        for (Pick pick : visit.picks()) {
            ItemStack inSlot = chest.getItem(pick.slot());
            // A pick is taken only if the slot still holds the same item in at least the planned
            // count. Otherwise the visit is marked short, and after it everything held goes back.
            if (ItemStack.isSameItemSameComponents(inSlot, pick.stack())
                    && inSlot.getCount() >= pick.stack().getCount()) {
                ingredients.add(chest.removeItem(pick.slot(), pick.stack().getCount()));
            } else {
                // The chest changed since the scan.
                complete = false;
            }
        }
        chest.setChanged();
        closeChest(level);
        atChest = false;
        visits.poll();
        stageTicks = 0;

        allay.triggerAnim("movement", "pickup");
        if (!complete) {
            // This returns everything taken so far, including picks from earlier chests.
            abortFetch(level);
        }
        return true;
    }

    /** The fetch came up short: what was taken goes back, and the search waits a while. */
    private void abortFetch(ServerLevel level) {
        closeChest(level);
        for (ItemStack stack : ingredients) {
            ItemStack left = store(stack);
            if (!left.isEmpty()) {
                allay.spawnAtLocation((ServerLevel) allay.level(), left);
            }
        }
        ingredients.clear();
        products.clear();
        pending = null;
        queue.clear();
        visits.clear();
        atChest = false;
        stage = Stage.IDLE;
        stageTicks = 0;
        searchCooldown = SEARCH_TICKS;
        allay.onJobLoadChanged();
    }

    /** Ticks a batch cooks: the recipe time for each portion, at least MIN_COOK_TICKS. */
    private int cookTicks(ChefRecipes.Batch batch) {
        // For example, a time of 100 for 3 portions gives 300 ticks, and a time of 0 still cooks
        // 20.
        return Math.max(MIN_COOK_TICKS, batch.cook().time() * batch.repeats());
    }

    private boolean tickToStation(ServerLevel level) {
        if (!stationStillThere(level)) {
            // During a stove cook, a missing station drops the load at once. Otherwise LOST_TICKS
            // of failed checks pass first.
            if (stove || ++lostTicks > LOST_TICKS) {
                lostTicks = 0;
                dropLoad();
            }
            return false;
        }
        lostTicks = 0;
        Vec3 spot = cookSpot(level);
        allay.getLookControl().setLookAt(Vec3.atCenterOf(station));
        boolean real = stove || usesBlock(level);
        // Cooking by hand needs the exact spot. For a block cook, being within reach of it is
        // enough.
        if (!isAt(spot) && (!real || !canReach(level, station))) {
            flyTo(spot);
            return true;
        }
        stage = Stage.COOK;
        cookProgress = 0;
        if (!stove && real) {
            beginStove(level);
        }
        allay.onJobLoadChanged();
        return true;
    }

    /** Hands the batch to the station block: fuel in first, then the food is lined up to load. */
    private void beginStove(ServerLevel level) {
        stove = true;
        stoveTicks = 0;
        stalledTicks = 0;
        machineIdleTicks = 0;
        foodInBlock = false;
        knifeClicks = 0;
        handClicks = 0;
        // Fuel is booked per station and removed here, so a second batch at the same station never
        // adds it again. Only what addFuel accepts leaves the hand.
        ItemStack fuel = stationFuels.remove(station);
        if (fuel != null) {
            consume(ingredients, fuel.copyWithCount(ChefStove.addFuel(level, station, fuel)));
        }
        // A planned batch loads exactly its takes; otherwise everything held goes in, fuel as fuel.
        boolean known = !currentTakes.isEmpty();
        List<ItemStack> food = known
                ? currentTakes.stream().map(take -> take.stack().copy()).toList()
                : ingredients.stream().map(ItemStack::copy).toList();
        for (ItemStack stack : food) {
            if (!known && SmelterJob.isFuel(stack)) {
                consume(ingredients, stack.copyWithCount(ChefStove.addFuel(level, station, stack)));
            } else {
                consume(ingredients, stack);
                toLoad.add(stack);
            }
        }
    }

    /** Runs the station block: loads what fits, collects the dish when done, gives up when stuck. */
    private boolean tickStove(ServerLevel level) {
        // The station is loaded per portion, so it gets the batch time split by portions. For
        // example, a cookTotal of 300 over 3 portions gives 100 ticks each.
        int oneTime = cookTotal / Math.max(1, batchRepeats);
        if (!toLoad.isEmpty() && ChefStove.load(level, station, toLoad, oneTime)) {
            stoveTicks = 0;
            // A machine that doesn't open counts as holding our food as soon as anything loads.
            // One that opens counts only if a non-fuel stack is in its slots.
            foodInBlock |= ChefStove.isMachine(level, station)
                    && (!ChefMachine.opens(level, station) || ChefMachine.slots(level, station).stream()
                            .anyMatch(stack -> !stack.isEmpty() && !SmelterJob.isFuel(stack)));
            level.playSound(null, allay, SoundEvents.ALLAY_ITEM_GIVEN, SoundSource.NEUTRAL, 0.8f, 1f);
            allay.onJobLoadChanged();
        }
        // The stove holds the dish until the taste has played: done() is asked only once nothing
        // is left to load, and products must hold at least one stack here because its first item
        // names what to collect.
        if (toLoad.isEmpty() && ChefStove.done(level, station, products.get(0).getItem())) {
            // The last batch is tasted before it is taken out.
            if (queue.isEmpty() && !tasted) {
                toStep(Step.TASTE);
                return true;
            }
            stove = false;
            madeInBlock = true;
            List<ItemStack> made = new ArrayList<>(ChefStove.collect(level, station, products.get(0).getItem()));
            if (ChefStove.isMachine(level, station)) {
                made.addAll(ChefStove.takeBack(level, station));
            }
            finish(level, made);
            return true;
        }
        stalledTicks = ChefStove.stalled(level, station) ? stalledTicks + 1 : 0;
        stoveTicks++;
        if (ChefStove.isMachine(level, station)) {
            workTheBlock(level);
            // A machine whose state stops changing is idle.
            if (stoveTicks % MACHINE_LOOK_TICKS == 0) {
                int state = ChefMachine.state(level, station);
                // The state is read every MACHINE_LOOK_TICKS, so idle time grows in steps of 20.
                // MACHINE_IDLE_TICKS of 200 means 10 reads in a row showed the same state.
                machineIdleTicks = state == machineState ? machineIdleTicks + MACHINE_LOOK_TICKS : 0;
                machineState = state;
            }
            if (machineIdleTicks >= MACHINE_IDLE_TICKS || stoveTicks > MACHINE_MOST_TICKS) {
                cookItAnyway(level);
            }
            return true;
        }
        // A burning station is given up after more than STALLED_TICKS stalled ticks in a row, or
        // after its cook time plus STOVE_SPARE_TICKS. For example, a cookTotal of 300 gives up
        // after 500 ticks.
        if (stalledTicks > STALLED_TICKS || stoveTicks > cookTotal + STOVE_SPARE_TICKS) {
            giveUpStove(level);
        }
        return true;
    }

    /** Clicks a machine now and then: with the knife while it doesn't open, by hand once it idles. */
    private void workTheBlock(ServerLevel level) {
        if (stoveTicks % MACHINE_CLICK_TICKS != 0) {
            return;
        }
        // Knife clicks come first, at most MACHINE_CLICKS, and only while the machine doesn't
        // open. After MACHINE_CLICK_IDLE_TICKS of idling come up to MACHINE_HAND_CLICKS clicks by
        // hand.
        if (!knife.isEmpty() && !ChefMachine.opens(level, station) && knifeClicks < MACHINE_CLICKS) {
            knifeClicks++;
            ChefMachine.click(level, station, knife.copy());
            allay.triggerAnim("movement", "pickup");
        } else if (machineIdleTicks >= MACHINE_CLICK_IDLE_TICKS && handClicks < MACHINE_HAND_CLICKS) {
            handClicks++;
            ChefMachine.click(level, station, ItemStack.EMPTY);
            allay.triggerAnim("movement", "pickup");
        }
    }

    /** The first knife in the pantry, one of it. */
    private static ItemStack findKnife(ChefPantry pantry) {
        for (int slot = 0; slot < pantry.getContainerSize(); slot++) {
            if (pantry.getItem(slot).is(KNIVES)) {
                return pantry.getItem(slot).copyWithCount(1);
            }
        }
        return ItemStack.EMPTY;
    }

    /** Whether a modded cutting recipe can be done with the knife on this block. */
    private boolean cutsOn(ServerLevel level, BlockPos at, Identifier type,
                            ChefRecipes.Method how) {
        // Vanilla recipe types are never cut on a block.
        return how == ChefRecipes.Method.CUT && !knife.isEmpty()
                && !type.getNamespace().equals("minecraft")
                && level.getBlockEntity(at) != null && !ChefMachine.opens(level, at);
    }

    /** The common knife tag. */
    private static final TagKey<Item> KNIVES = TagKey.create(Registries.ITEM,
            Identifier.fromNamespaceAndPath("c", "tools/knife"));
    /** How often a machine is clicked. */
    private static final int MACHINE_CLICK_TICKS = 20;
    /** Idle ticks before a machine is clicked by hand. */
    private static final int MACHINE_CLICK_IDLE_TICKS = 60;
    /** Most knife clicks and hand clicks per batch. */
    private static final int MACHINE_CLICKS = 12;
    private static final int MACHINE_HAND_CLICKS = 3;
    private ItemStack knife = ItemStack.EMPTY;
    private int knifeClicks;
    private int handClicks;
    private int machineState;
    /** Ticks the machine's state has stayed the same. */
    private int machineIdleTicks;
    /** Food of ours went into the machine. */
    private boolean foodInBlock;

    /** Gives up on a machine: blocks it for a while, takes back what can be taken and goes on by hand. */
    private void cookItAnyway(ServerLevel level) {
        noUseUntil.put(station.immutable(), level.getGameTime() + NO_USE_TICKS);
        if (!ChefMachine.opens(level, station)) {
            // There is one click and one sneak-click per take, and only while our food is inside.
            for (int i = 0; i < currentTakes.size() && foodInBlock; i++) {
                ChefMachine.click(level, station, ItemStack.EMPTY);
                ChefMachine.sneakClick(level, station);
            }
        }
        ingredients.addAll(ChefStove.takeBack(level, station));
        ingredients.addAll(ChefMachine.pickUp(level, station, stack -> currentTakes.stream()
                .anyMatch(take -> ItemStack.isSameItemSameComponents(take.stack(), stack))));
        ingredients.addAll(toLoad);
        toLoad.clear();
        // Not all of the batch came back: the machine is not used again, and what is held goes home.
        if (foodInBlock && !holdsItsBatch()) {
            if (!ChefMachine.opens(level, station)) {
                // Long.MAX_VALUE blocks the machine for good. noUseUntil is never saved, so the
                // block lasts until the allay is loaded again.
                noUseUntil.put(station.immutable(), Long.MAX_VALUE);
            }
            takeLoad(leaveStove(level));
            return;
        }
        // Clearing batchType makes usesBlock false, so the COOK stage goes on cooking by hand at
        // the same station.
        stove = false;
        batchType = null;
        madeInBlock = false;
        cookProgress = 0;
        allay.onJobLoadChanged();
    }

    /** Whether the held ingredients still cover every take of the batch. */
    private boolean holdsItsBatch() {
        List<ItemStack> hand = new ArrayList<>(ingredients.stream().map(ItemStack::copy).toList());
        for (ChefRecipes.Take take : currentTakes) {
            int before = hand.stream().mapToInt(ItemStack::getCount).sum();
            consume(hand, take.stack());
            if (before - hand.stream().mapToInt(ItemStack::getCount).sum() < take.stack().getCount()) {
                return false;
            }
        }
        // An empty hand never counts as holding the batch, even when the batch has no takes.
        return !ingredients.isEmpty();
    }

    /** Game time until which a station block is not used. */
    private final Map<BlockPos, Long> noUseUntil = new HashMap<>();
    /** The last dish came out of the station block. */
    private boolean madeInBlock;

    /** Whether the batch is cooked in the station block rather than by hand. */
    private boolean usesBlock(ServerLevel level) {
        // A blocked machine is skipped until its time passes.
        return batchType != null
                && (ChefStove.cooksIn(level, station, batchType) || cutsOn(level, station, batchType, method))
                && level.getGameTime() >= noUseUntil.getOrDefault(station, 0L);
    }

    public boolean madeInBlock() {
        return madeInBlock;
    }

    /** The message key the last order ended with. */
    private String lastEnd = "";

    public String lastEnd() {
        return lastEnd;
    }

    /** The stove got stuck: everything comes back and the order ends. */
    private void giveUpStove(ServerLevel level) {
        // The station is emptied before endOrder, since endOrder may start the next waiting order.
        List<ItemStack> back = leaveStove(level);
        endOrder("message.allayfolks.chef_order_stuck");
        takeLoad(back);
    }

    /** Takes everything out of the station and off the allay's hands, and ends the stove cook. */
    private List<ItemStack> leaveStove(ServerLevel level) {
        endStory();
        // products must not be empty here, because its first item names the dish to collect.
        List<ItemStack> back = new ArrayList<>(ChefStove.collect(level, station, products.get(0).getItem()));
        back.addAll(ChefStove.takeBack(level, station));
        back.addAll(toLoad);
        back.addAll(ingredients);
        toLoad.clear();
        ingredients.clear();
        products.clear();
        queue.clear();
        stove = false;
        stage = Stage.IDLE;
        return back;
    }

    /** Whether the station block is still there. */
    private boolean stationStillThere(ServerLevel level) {
        return station != null && level.isLoaded(station)
                && ChefRecipes.stationBlocks(level).contains(level.getBlockState(station).getBlock());
    }

    /** Where the cook stands at the station: a spot beside it, else on top of it. */
    private Vec3 cookSpot(ServerLevel level) {
        Vec3 spot = spotBy(level, station);
        // With no free spot beside it, the allay stands one block above the station.
        return spot != null ? spot : Vec3.atBottomCenterOf(station).add(0, 1, 0);
    }

    /** Just above the station's top. */
    private Vec3 cookTop() {
        // 0.55 above the block center is just over its top face.
        return Vec3.atCenterOf(station).add(0, 0.55, 0);
    }

    /** The cooking at the station, step by step: read, feed, cook, taste. */
    private boolean tickCook(ServerLevel level) {
        useTool();
        if (!stationStillThere(level)) {
            resetWork();
            return true;
        }
        Vec3 spot = cookSpot(level);
        // By hand, being within one block of the spot counts as in place.
        boolean inPlace = isAt(spot) || (stove ? canReach(level, station) : allay.position().distanceToSqr(spot) <= 1.0);
        if (!inPlace) {
            flyTo(spot);
            return true;
        }
        stopMoving();
        allay.getLookControl().setLookAt(cookTop());
        // Refreshing this every tick in place keeps tickAlways from releasing the pose.
        storyGameTime = level.getGameTime();
        // t is the tick count before the increment, so the checks on stepTicks below fire one tick
        // after the same number compared with t.
        int t = stepTicks++;
        switch (step) {
            case READ -> {
                // Cooking already under way: skip straight to it.
                if (t == 0 && (cookProgress > 0 || stove && toLoad.isEmpty())) {
                    toStep(Step.COOK);
                    break;
                }
                if (t == 0) {
                    pose(8);
                    allay.triggerAnim("chef_once", "chef_recipe");
                    moveBlock(station, "chef_recipe");
                }
                if (stepTicks >= READ_TICKS) {
                    toStep(Step.FEED);
                }
            }
            case FEED -> {
                // During a stove cook, the food shown is what still waits to load.
                List<ItemStack> food = stove ? toLoad : ingredients;
                if (t == 0) {
                    pose(8);
                    allay.setSmeltItem(food.isEmpty() ? ItemStack.EMPTY : food.get(0));
                    allay.triggerAnim("chef_once", "chef_prep");
                    moveBlock(station, "chef_prep");
                }
                if (t == SECOND_FOOD_TICK && !food.isEmpty()) {
                    allay.setSmeltItem(food.get(food.size() - 1));
                }
                if (t == FIRST_TOSS_TICK || t == SECOND_TOSS_TICK
                        || t == FOOD_IN_TICK && !stove) {
                    level.playSound(null, allay, SoundEvents.ALLAY_ITEM_GIVEN, SoundSource.NEUTRAL, 0.5f, 1f + 0.1f * level.getRandom().nextFloat());
                }
                if (stepTicks >= FEED_TICKS) {
                    allay.setSmeltItem(ItemStack.EMPTY);
                    toStep(Step.COOK);
                }
                // Once the food is in, the station block runs.
                if (stove && t >= FOOD_IN_TICK) {
                    return tickStove(level);
                }
            }
            case COOK -> {
                if (t == 0) pose(9);
                if (stove) {
                    return tickStove(level);
                }
                cookProgress++;
                effects(level);
                if (cookProgress >= cookTotal) {
                    tasteOrFinish(level, null);
                }
            }
            case TASTE -> {
                if (t == 0) {
                    pose(8);
                    // Each mishap has a 1-in-RARE_CHANCE roll: 0 gives the rat and 1 gives the
                    // burnt dish. Every other roll picks evenly among the four reactions below
                    // BURNT. With 30, each mishap comes up about 1 time in 30.
                    int roll = level.getRandom().nextInt(RARE_CHANCE);
                    finish = finishForTests >= 0 ? finishForTests
                            : roll == 0 ? RAT : roll == 1 ? BURNT : level.getRandom().nextInt(BURNT);
                    lastFinish = FINISHES[finish];
                    allay.triggerAnim("chef_once", finish == RAT ? "chef_rat" : "chef_taste");
                    moveBlock(station, finish == RAT ? "chef_rat" : "chef_taste");
                }
                // The rat replaces the taste; other reactions follow it.
                int into = finish == RAT ? t : t - TASTE_TICKS;
                // The rat has no bite. Its ring comes from finishBeat's default case on its beat
                // instead.
                if (finish != RAT && t == TASTE_BITE) {
                    ding(level);
                }
                if (into == 0 && finish != RAT) {
                    allay.triggerAnim("chef_once", FINISHES[finish]);
                    moveBlock(station, FINISHES[finish]);
                }
                if (into == FINISH_BEAT[finish]) {
                    finishBeat(level, finish);
                }
                // The reaction ends one tick before its full length, so the +1 keeps the last tick
                // from playing twice.
                if (into + 1 >= FINISH_TICKS[finish]) {
                    tasted = true;
                    if (stove) {
                        toStep(Step.COOK);
                        // With the taste over and tasted now set, this runs the stove tick at once
                        // so the dish is collected on this same tick.
                        return tickStove(level);
                    }
                    finish(level, null);
                }
            }
        }
        return true;
    }

    private void toStep(Step next) {
        step = next;
        stepTicks = 0;
    }

    /** Holds a pose on the allay (released in tickAlways or endStory). */
    private void pose(int pouring) {
        posing = true;
        allay.setPouring(pouring);
    }

    /** Back to the start of the steps, releasing any pose. */
    private void endStory() {
        toStep(Step.READ);
        tasted = false;
        rang = false;
        if (posing) {
            posing = false;
            allay.setPouring(AbstractModAllay.POURING_NOT);
            allay.setSmeltItem(ItemStack.EMPTY);
        }
    }

    private void tasteOrFinish(ServerLevel level, @Nullable List<ItemStack> made) {
        if (queue.isEmpty() && !tasted) {
            toStep(Step.TASTE);
        } else {
            finish(level, made);
        }
    }

    /** The bell of a finished dish, with sparkles. */
    private void ding(ServerLevel level) {
        // rang stops finish from ringing a second time.
        rang = true;
        Vec3 top = cookTop();
        level.playSound(null, top.x, top.y, top.z,
                SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.7f, 1.5f);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, top.x, top.y + 0.2, top.z, 6, 0.3, 0.2, 0.3, 0.0);
    }

    /**
     * A batch is done. {@code made} is what came out of the station block; null when cooked by
     * hand, where the batch's products are the dishes.
     */
    private void finish(ServerLevel level, @Nullable List<ItemStack> made) {
        if (!rang) {
            ding(level);
        }
        endStory();
        // The dish is copied before products are cleared, because the done message names it.
        ItemStack dish = products.isEmpty() ? ItemStack.EMPTY : products.get(0).copy();
        List<ItemStack> dishes = new ArrayList<>(made != null ? made : products);
        // Cooked by hand: the batch's takes are used up.
        if (made == null) {
            // With no known takes, as after a load from save, the whole hand counts as used up.
            if (currentTakes.isEmpty()) {
                ingredients.clear();
            } else {
                for (ChefRecipes.Take take : currentTakes) {
                    consume(ingredients, take.stack());
                }
            }
        }
        products.clear();
        cookProgress = 0;
        // More batches: what was made goes along as ingredients.
        if (!queue.isEmpty()) {
            ingredients.addAll(dishes);
            beginBatch(queue.poll());
            stage = Stage.TO_STATION;
            allay.triggerAnim("movement", "pickup");
            allay.onJobLoadChanged();
            return;
        }
        // Anything held past the batch goes home with the dishes.
        dishes.addAll(ingredients);
        ingredients.clear();
        stage = Stage.IDLE;
        // Only the ordered dish counts down the order and the unlock counter. Parts never do.
        int served = batchRepeats;
        if (batchIsOrder) {
            orderLeft -= served;
            AllayUnlocks.count(allay, "dishes_cooked", served);
        }
        if (orderLeft <= 0 && orderCook != null) {
            cancelOrder();
            Player owner = allay.getOwner();
            if (owner != null) {
                ActionBar.show(owner, Component.translatable(
                        "message.allayfolks.chef_order_done", allay.jobName(), dish.getHoverName()), allay);
            }
        }
        // Ordered dishes go home; parts are kept for later, and only what doesn't fit goes home.
        if (batchIsOrder) {
            takeLoad(dishes);
        } else {
            List<ItemStack> over = new ArrayList<>();
            for (ItemStack part : dishes) {
                // Parts that don't fit in the 12 carried slots go home.
                ItemStack left = carried.addItem(part);
                if (!left.isEmpty()) {
                    over.add(left);
                }
            }
            if (!over.isEmpty()) {
                takeLoad(over);
            }
        }
    }

    /** Particles and sounds of cooking by hand, per method. */
    private void effects(ServerLevel level) {
        // cookProgress starts at 1 here, so effects on t % n == 1 fire on the first tick. For FRY
        // that means ticks 1, 13, 25 and so on.
        int t = cookProgress;
        Vec3 top = cookTop();
        ItemStack shown = ingredients.isEmpty() ? ItemStack.EMPTY : ingredients.get(0);
        ParticleOptions chips = shown.isEmpty() ? ParticleTypes.SMOKE
                : new ItemParticleOption(ParticleTypes.ITEM, shown.getItem());
        switch (method) {
            case FRY -> {
                if (t % 12 == 1) {
                    level.sendParticles(chips, top.x, top.y + 0.1, top.z, 5, 0.12, 0.05, 0.12, 0.12);
                    sound(level, SoundEvents.FIRE_EXTINGUISH, 0.25f, 1.8f);
                }
                if (t % 4 == 0) {
                    level.sendParticles(ParticleTypes.SMOKE, top.x, top.y, top.z, 1, 0.1, 0.02, 0.1, 0.01);
                }
                if (t % 20 == 0) {
                    sound(level, SoundEvents.FURNACE_FIRE_CRACKLE, 0.6f, 1f);
                }
            }
            case SIMMER -> {
                if (t % 3 == 0) {
                    level.sendParticles(ParticleTypes.BUBBLE_POP, top.x, top.y, top.z, 2, 0.15, 0.0, 0.15, 0.0);
                }
                if (t % 8 == 0) {
                    level.sendParticles(ParticleTypes.CLOUD, top.x, top.y + 0.1, top.z, 1, 0.1, 0.0, 0.1, 0.02);
                }
                if (t % 25 == 0) {
                    sound(level, SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 0.5f, 1.2f);
                }
            }
            case BAKE -> {
                if (t % 30 == 1) {
                    level.sendParticles(chips, top.x, top.y + 0.1, top.z, 3, 0.15, 0.05, 0.15, 0.05);
                }
                if (t % 6 == 0) {
                    level.sendParticles(ParticleTypes.SMOKE, top.x, top.y, top.z, 1, 0.12, 0.0, 0.12, 0.01);
                }
                if (t % 14 == 0) {
                    level.sendParticles(ParticleTypes.FLAME, top.x, top.y - 0.1, top.z, 1, 0.12, 0.0, 0.12, 0.005);
                }
                if (t % 40 == 0) {
                    sound(level, SoundEvents.FURNACE_FIRE_CRACKLE, 0.5f, 0.8f);
                }
            }
            case CUT -> {
                if (t % 8 == 1) {
                    level.sendParticles(chips, top.x, top.y + 0.1, top.z, 3, 0.1, 0.04, 0.1, 0.08);
                    sound(level, SoundEvents.WOOD_HIT, 0.5f, 1.4f);
                }
            }
            case ROAST -> {
                if (t % 16 == 1) {
                }
                if (t % 5 == 0) {
                    // A count of 0 sends one particle that uses the offsets as its motion, so the
                    // smoke rises straight up.
                    level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, top.x, top.y, top.z, 0, 0.0, 0.07, 0.0, 1.0);
                }
                if (t % 12 == 0) {
                    level.sendParticles(ParticleTypes.LAVA, top.x, top.y, top.z, 1, 0.15, 0.0, 0.15, 0.0);
                }
                if (t % 30 == 0) {
                    sound(level, SoundEvents.CAMPFIRE_CRACKLE, 0.6f, 1f);
                }
            }
        }
    }

    private void sound(ServerLevel level, SoundEvent sound, float volume, float pitch) {
        Vec3 top = cookTop();
        level.playSound(null, top.x, top.y, top.z, sound, SoundSource.BLOCKS, volume, pitch);
    }

    // ---------------------------------------------------------------- save / load

    @Override
    protected void saveWork(CompoundTag tag) {
        if (orderCook != null) {
            tag.putString("OrderCook", orderCook.toString());
            tag.putInt("OrderLeft", orderLeft);
        }
        if (!waiting.isEmpty()) {
            ListTag orders = new ListTag();
            for (ChefOrders.Order order : waiting) {
                CompoundTag saved = new CompoundTag();
                saved.putString("Cook", order.recipe().toString());
                saved.putInt("Left", order.left());
                orders.add(saved);
            }
            tag.put("Waiting", orders);
        }
        if (!carried.isEmpty()) {
            ListTag kept = new ListTag();
            for (int i = 0; i < carried.getContainerSize(); i++) {
                if (!carried.getItem(i).isEmpty()) {
                    kept.add(ItemNbt.save(carried.getItem(i), allay.registryAccess()));
                }
            }
            tag.put("Carried", kept);
        }
        // Without products there is nothing to collect, so the batch state is not saved and is not
        // resumed after load. Held ingredients are still saved so they are not lost.
        if ((ingredients.isEmpty() && !stove) || products.isEmpty()) {
            if (!ingredients.isEmpty()) {
                tag.put("Ingredients", saveList(ingredients));
            }
            return;
        }
        tag.put("Ingredients", saveList(ingredients));
        tag.put("Products", saveList(products));
        tag.put("ToLoad", saveList(toLoad));
        tag.putBoolean("Stove", stove);
        tag.putBoolean("FoodInBlock", foodInBlock);
        if (batchType != null) {
            tag.putString("Type", batchType.toString());
        }
        tag.putInt("Method", method.ordinal());
        tag.putInt("CookTotal", cookTotal);
        tag.putInt("Repeats", batchRepeats);
        tag.putBoolean("Part", !batchIsOrder);
        if (station != null) {
            tag.store("Station", BlockPos.CODEC, station);
        }
    }

    private ListTag saveList(List<ItemStack> stacks) {
        ListTag list = new ListTag();
        for (ItemStack stack : stacks) {
            list.add(ItemNbt.save(stack, allay.registryAccess()));
        }
        return list;
    }

    @Override
    protected void loadWork(CompoundTag tag) {
        ingredients.clear();
        products.clear();
        visits.clear();
        pending = null;
        queue.clear();
        currentTakes = List.of();
        atChest = false;
        orderCook = tag.contains("OrderCook") ? Identifier.tryParse(tag.getStringOr("OrderCook", "")) : null;
        // A restored order always owes at least one portion.
        orderLeft = orderCook != null ? Math.max(1, tag.getIntOr("OrderLeft", 0)) : 0;
        waiting.clear();
        ListTag orders = tag.getListOrEmpty("Waiting");
        for (int i = 0; i < orders.size(); i++) {
            Identifier cook = Identifier.tryParse(orders.getCompoundOrEmpty(i).getStringOr("Cook", ""));
            if (cook != null) {
                waiting.add(new ChefOrders.Order(cook, Math.max(1, orders.getCompoundOrEmpty(i).getIntOr("Left", 0))));
            }
        }
        carried.clearContent();
        List<ItemStack> kept = new ArrayList<>();
        loadList(tag.getListOrEmpty("Carried"), kept);
        // addItem merges equal stacks, so the saved slot layout is not kept.
        kept.forEach(carried::addItem);
        loadList(tag.getListOrEmpty("Ingredients"), ingredients);
        loadList(tag.getListOrEmpty("Products"), products);
        toLoad.clear();
        loadList(tag.getListOrEmpty("ToLoad"), toLoad);
        // Booked fuel is not saved, so a resumed batch adds no booked fuel.
        stationFuels.clear();
        // A stove cook without a dish to collect is not resumed.
        stove = tag.getBooleanOr("Stove", false) && !products.isEmpty();
        foodInBlock = tag.getBooleanOr("FoodInBlock", false);
        batchType = tag.contains("Type") ? Identifier.tryParse(tag.getStringOr("Type", "")) : null;
        // floorMod keeps a bad saved number inside the enum. The saved number is the ordinal, so
        // reordering Method changes what old saves load as.
        method = ChefRecipes.Method.values()[Math.floorMod(tag.getIntOr("Method", 0), ChefRecipes.Method.values().length)];
        // A loaded batch cooks at least 10 ticks.
        cookTotal = Math.max(tag.getIntOr("CookTotal", 0), 10);
        batchRepeats = Math.max(1, tag.getIntOr("Repeats", 0));
        batchIsOrder = !tag.getBooleanOr("Part", false);
        station = tag.read("Station", BlockPos.CODEC).orElse(null);
        cookProgress = 0;
        // currentTakes and queue are empty after load, so a resumed batch is treated as the last
        // one and loads everything held.
        stage = ingredients.isEmpty() && !stove ? Stage.IDLE : Stage.TO_STATION;
    }

    private void loadList(ListTag list, List<ItemStack> into) {
        for (int i = 0; i < list.size(); i++) {
            // Entries that fail to parse are skipped.
            ItemNbt.parse(allay.registryAccess(), list.getCompoundOrEmpty(i)).ifPresent(into::add);
        }
    }
}
