package com.renronix.allayfolks.entity.job;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlastFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.SmokerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * The furnaces the chef can work: the vanilla kinds, and modded furnace-like
 * machines whose input, fuel and output slots are found by asking what each
 * slot will take.
 */
public final class Ovens {

    /** A furnace-shaped block the chef has found and trusted. */
    public interface Oven {
        ItemStack input();  // what waits to be cooked
        ItemStack fuel();  // the fuel burning (or standing ready to)
        ItemStack output();  // the finished work waiting to be brought out
        boolean lit();
        /** the cooking kind this oven works: smelting, blasting or smoking */
        RecipeType<? extends AbstractCookingRecipe> type();
        /** whether this ore belongs in this oven's input slot */
        boolean accepts(ItemStack ore);
        /** place something (ore into the input, fuel into the fuel slot) */
        void putIn(int slot, ItemStack what);
        ItemStack takeOut(int slot);
        BlockEntity blockEntity();
        boolean vanillaKind();
        /** tell the machine its contents were changed from outside */
        default void changed() {
            blockEntity().setChanged();
        }
        String describe();
    }

    /** a vanilla furnace's three slots: input, fuel, output */
    public static final int INPUT = 0;
    public static final int FUEL = 1;
    public static final int OUTPUT = 2;

    // blocks tagged as furnaces for the chef, and blocks never to be treated as one
    public static final TagKey<Block> FURNACES =
            TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("allayfolks", "smelter_furnaces"));
    public static final TagKey<Block> NOT_FURNACES =
            TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("allayfolks", "not_smelter_furnaces"));

    /** block entity kinds whose machines turned out to be no use to the chef */
    private static final Map<BlockEntityType<?>, Boolean> DISTRUSTED = new ConcurrentHashMap<>();

    /**
     * a block's slot <em>layout</em> — which slots are the fuel, the ore and
     * the door to the finished work — found once by asking the block's item
     * handler, then kept per block entity kind
     */
    private static final Map<BlockEntityType<?>, Optional<Layout>> LAYOUTS = new ConcurrentHashMap<>();

    /** the distinct items the recipe index will cook to — read once, then looked up */
    @Nullable
    private static Set<Item> cooked;

    /** how a vanilla oven's cooking kind is read — a private field, found once, or not */
    @Nullable
    private static Field recipeTypeField;
    private static boolean lookedForField;

    private Ovens() {
    }

    /** Cast off every read layout and the cooked items, so they are read again. */
    public static void forget() {
        LAYOUTS.clear();
        // DISTRUSTED is not cleared here, so a kind given up on stays given up on.
        cooked = null;
    }

    /**
     * where each kind of slot sits in a modded machine, found by asking the
     * block what it will take
     */
    private record Layout(@Nullable Direction side, int input, int fuel, int[] outputs) {
    }

    /** Is this the sort of item a furnace recipe produces? */
    static boolean isCooked(@Nullable Level level, ItemStack stack) {
        // An empty stack or a missing level is never counted as cooked, and the recipe set is not
        // built for it.
        if (stack.isEmpty() || level == null) return false;
        // The field is read once into a local, so a forget() running meanwhile cannot null the set
        // out from under the lookup below.
        Set<Item> known = cooked;
        if (known == null) {
            Set<Item> made = new HashSet<>();
            // A level that is not a ServerLevel gives no recipes. The empty set that results is
            // cached like any other until forget().
            for (var holder : level instanceof ServerLevel server ? server.recipeAccess().getRecipes() : List.<RecipeHolder<?>>of()) {
                if (holder.value() instanceof AbstractCookingRecipe recipe) {
                    made.add(ChefRecipes.resultOf(recipe, level).getItem());
                }
            }
            // The set is copied to an unmodifiable one before it is shared.
            known = Set.copyOf(made);
            cooked = known;
        }
        return known.contains(stack.getItem());
    }

    /** Never offer this block's place the job again. */
    public static void distrust(Oven oven) {
        // Keyed by block entity kind, so one useless machine rules out every block of that kind.
        // Only the key's presence is ever checked.
        DISTRUSTED.put(oven.blockEntity().getType(), true);
    }

    /** Has this block's place already turned out to be no use to the chef? */
    public static boolean isDistrusted(BlockEntity block) {
        return DISTRUSTED.containsKey(block.getType());
    }

    /** Is this block an oven the chef would use — found by looking at the machine itself? */
    public static boolean isOven(Level level, BlockEntity block) {
        // The distrust check comes first, so a distrusted kind is never probed again.
        return !isDistrusted(block) && of(level, block.getBlockPos()) != null;
    }

    /**
     * The oven at a position, however the block keeps its slots — the vanilla
     * three, or whatever layout the block's item handler shows.
     */
    @Nullable
    public static Oven of(Level level, @Nullable BlockPos pos) {
        if (pos == null || !level.isLoaded(pos)) return null;
        BlockEntity block = level.getBlockEntity(pos);
        if (block == null) return null;
        BlockState state = block.getBlockState();
        try {
            // The exclusion tag is checked before the vanilla test, so it can rule out vanilla
            // furnaces too.
            if (state.is(NOT_FURNACES)) return null;
            // Vanilla furnaces skip slot probing entirely and use the fixed slots 0, 1 and 2.
            if (block instanceof AbstractFurnaceBlockEntity furnace) return new VanillaOven(furnace);
            BlockEntityType<?> kind = block.getType();
            // a missing layout is only remembered when the machine shows nothing in
            // its slots, since full slots can hide what a slot would take
            Optional<Layout> remembered = LAYOUTS.get(kind);
            // A null here means this kind was never probed. An empty Optional means it was probed
            // and showed no usable layout.
            if (remembered == null) {
                Layout found = find(level, pos, state, block);
                // When a layout is not found and the machine holds something, nothing is stored,
                // so the next call probes it again.
                if (found != null || allEmpty(level, pos, state, block)) LAYOUTS.put(kind, Optional.ofNullable(found));
                remembered = Optional.ofNullable(found);
            }
            if (remembered.isEmpty()) return null;   // not an oven we can read
            Layout layout = remembered.get();
            ItemSlots slots = ItemSlots.at(level, pos, state, block, layout.side());
            // The handler must have more slots than the highest index the layout uses. Outputs are
            // gathered in rising order, so the last is the largest. For example, input 0, fuel 1
            // and outputs [2, 3] need at least 4 slots.
            if (slots == null || slots.getSlots() <= Math.max(layout.input(), Math.max(layout.fuel(), layout.outputs()[layout.outputs().length - 1]))) return null;
            return new SlotOven(block, slots, layout, typeOf(state.getBlock()));
        } catch (Throwable weird) {
            return null;   // a block entity we cannot read drives us off
        }
    }

    /**
     * the slot layout of a modded machine, found by asking what each slot will
     * take: the one that takes raw iron is the input, the one that takes coal
     * is the fuel, and the rest that refuse dirt are where the finished work waits
     */
    @Nullable
    private static Layout find(Level level, BlockPos pos, BlockState state, BlockEntity block) {
        // Blocks of this mod's own namespace are never read as ovens.
        if (BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("allayfolks")) return null;
        // An untagged block must both look like a furnace (a LIT property or a furnace-like name)
        // and have a ticker. A container with a furnace-like name that never ticks is passed over.
        if (!state.is(FURNACES) && !(((state.hasProperty(BlockStateProperties.LIT)) || named(state.getBlock())) && state.getTicker(level, block.getType()) != null)) return null;   // not an oven of any sort
        // the unsided handler first, then each side in turn
        ItemSlots slots = ItemSlots.at(level, pos, state, block, null);
        Layout found = layout(slots, null);
        // Sides are tried in Direction.values() order. The first side that yields a layout wins
        // and is kept in it, so later reads use the same side.
        for (Direction side : Direction.values()) {
            if (found != null) break;
            found = layout(ItemSlots.at(level, pos, state, block, side), side);
        }
        return found;
    }

    /** A furnace known only by its name, for the machines that are not tagged. */
    private static boolean named(Block block) {
        String kind = BuiltInRegistries.BLOCK.getKey(block).getPath();
        return kind.contains("furnace") || kind.contains("smelter") || kind.contains("kiln") || kind.contains("smeltery");
    }

    /** @return the layout of an item handler, or null when no input, fuel and output slots are found */
    @Nullable
    private static Layout layout(@Nullable ItemSlots slots, @Nullable Direction side) {
        if (slots == null) return null;
        int input = -1, fuel = -1;
        List<Integer> outputs = new ArrayList<>();
        for (int slot = 0; slot < slots.getSlots(); slot++) {
            boolean ore = takes(slots, slot, Items.RAW_IRON);
            boolean coal = takes(slots, slot, Items.COAL);
            // A slot that takes raw iron is the input even if it also takes coal. Any later
            // ore-taking slot is neither fuel nor output.
            if (ore && input < 0) input = slot;
            else if (coal && !ore && fuel < 0) fuel = slot;
            else if (!ore && !coal && !takes(slots, slot, Items.DIRT)) outputs.add(slot);
        }
        // All three kinds are required. A handler with an input and a fuel slot but no slot
        // refusing all three probes gives null.
        return input < 0 || fuel < 0 || outputs.isEmpty() ? null
                : new Layout(side, input, fuel, outputs.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Will the slot take this item? A slot already holding something accepts
     * only the same item; the query changes nothing either way.
     */
    private static boolean takes(ItemSlots slots, int slot, Item item) {
        ItemStack probe = new ItemStack(item);
        if (!slots.isItemValid(slot, probe)) return false;
        ItemStack held = slots.getStackInSlot(slot);
        // The insert is only simulated. A count left below 1 means the single probe item would fit
        // whole.
        return held.isEmpty() ? slots.insertItem(slot, probe, true).getCount() < 1 : ItemStack.isSameItem(held, probe);
    }

    /** Does the machine hold nothing at all (or show no slots)? */
    private static boolean allEmpty(Level level, BlockPos pos, BlockState state, BlockEntity block) {
        ItemSlots slots = ItemSlots.at(level, pos, state, block, null);
        if (slots == null) return true;
        for (int slot = 0; slot < slots.getSlots(); slot++) {
            if (!slots.getStackInSlot(slot).isEmpty()) return false;
        }
        return true;
    }

    /** The cooking kind of a modded machine, guessed from its block's name. */
    private static RecipeType<? extends AbstractCookingRecipe> typeOf(Block block) {
        String kind = BuiltInRegistries.BLOCK.getKey(block).getPath();
        return kind.contains("blast") ? RecipeType.BLASTING
                : kind.contains("smoker") || kind.contains("smoking") ? RecipeType.SMOKING : RecipeType.SMELTING;
    }

    private static RecipeType<? extends AbstractCookingRecipe> typeOf(AbstractFurnaceBlockEntity furnace) {
        // The subclasses are checked before any reflection is tried.
        if (furnace instanceof BlastFurnaceBlockEntity) return RecipeType.BLASTING;
        if (furnace instanceof SmokerBlockEntity) return RecipeType.SMOKING;
        if (!lookedForField) {
            lookedForField = true;
            // Only the first field of type RecipeType is taken. If it cannot be made accessible,
            // the field stays null and every plain furnace is read as smelting from then on.
            for (Field field : AbstractFurnaceBlockEntity.class.getDeclaredFields()) {
                if (field.getType() == RecipeType.class) {
                    try {
                        field.setAccessible(true);
                        recipeTypeField = field;
                    } catch (Throwable ignored) {
                    }
                    break;
                }
            }
        }
        if (recipeTypeField != null) {
            try {
                Object found = recipeTypeField.get(furnace);
                // Only the three cooking kinds are passed on. Any other value falls back to
                // smelting.
                if (found == RecipeType.BLASTING || found == RecipeType.SMOKING || found == RecipeType.SMELTING) return (RecipeType<? extends AbstractCookingRecipe>) found;
            } catch (Throwable ignored) {
            }
        }
        return RecipeType.SMELTING;
    }

    private record VanillaOven(AbstractFurnaceBlockEntity furnace) implements Oven {
        @Override
        public ItemStack input() {
            return furnace.getItem(INPUT);
        }

        @Override
        public ItemStack fuel() {
            return furnace.getItem(FUEL);
        }

        @Override
        public ItemStack output() {
            return furnace.getItem(OUTPUT);
        }

        @Override
        public boolean lit() {
            BlockState state = furnace.getBlockState();
            return state.hasProperty(BlockStateProperties.LIT) && state.getValue(BlockStateProperties.LIT);
        }

        @Override
        public RecipeType<? extends AbstractCookingRecipe> type() {
            return typeOf(furnace);
        }

        @Override
        public boolean accepts(ItemStack ore) {
            try {
                return furnace.canPlaceItem(INPUT, ore);
            } catch (Throwable weird) {
                return false;
            }
        }

        @Override
        public void putIn(int slot, ItemStack what) {
            // A refused item returns quietly with what untouched, so the caller still holds it
            // all.
            if (slot == INPUT && !accepts(what)) return;
            if (slot == FUEL && !furnace.canPlaceItem(FUEL, what)) return;
            ItemStack held = furnace.getItem(slot);
            if (held.isEmpty()) {
                // split takes the moved items out of what. For example, 40 items into an empty
                // slot move all 40 and leave what empty.
                furnace.setItem(slot, what.split(Math.min(what.getCount(), furnace.getMaxStackSize())));
            } else if (ItemStack.isSameItemSameComponents(held, what)) {
                // The move is bounded by room in the held stack. Holding 50 of 64 and offering 20
                // moves 14, leaving 6 in what.
                int moved = Math.min(what.getCount(), held.getMaxStackSize() - held.getCount());
                held.grow(moved);
                what.shrink(moved);
            }
        }

        @Override
        public ItemStack takeOut(int slot) {
            // The copy is taken before the slot is emptied. An empty slot hands back an empty
            // stack.
            ItemStack out = furnace.getItem(slot).copy();
            furnace.setItem(slot, ItemStack.EMPTY);
            return out;
        }

        @Override
        public BlockEntity blockEntity() {
            return furnace;
        }

        @Override
        public boolean vanillaKind() {
            return true;
        }

        @Override
        public String describe() {
            return "vanilla kind, " + BuiltInRegistries.RECIPE_TYPE.getKey(type());
        }
    }

    /** A modded machine, driven wherever its slot query says each job takes place. */
    private record SlotOven(BlockEntity block, ItemSlots slots, Layout layout,
                            RecipeType<? extends AbstractCookingRecipe> type) implements Oven {

        /** the machine slot where a job takes place */
        private int slot(int job) {
            if (job == INPUT) return layout.input();
            if (job == FUEL) return layout.fuel();
            // the first output slot already holding cooked work, else the first output slot
            for (int slot : layout.outputs()) {
                // The output slot is chosen by what it holds, so it can differ from one call to
                // the next.
                if (Ovens.isCooked(block.getLevel(), slots.getStackInSlot(slot))) return slot;
            }
            // When no output slot holds cooked work, the first one is used.
            return layout.outputs()[0];
        }

        private ItemStack in(int job) {
            try {
                return slots.getStackInSlot(slot(job));
            } catch (Throwable weird) {
                return ItemStack.EMPTY;
            }
        }

        @Override
        public ItemStack input() {
            return in(INPUT);
        }

        @Override
        public ItemStack fuel() {
            return in(FUEL);
        }

        @Override
        public ItemStack output() {
            return in(OUTPUT);
        }

        @Override
        public boolean lit() {
            BlockState state = block.getBlockState();
            return state.hasProperty(BlockStateProperties.LIT) && state.getValue(BlockStateProperties.LIT);
        }

        @Override
        public boolean accepts(ItemStack ore) {
            try {
                return takes(slots, layout.input(), ore.getItem());
            } catch (Throwable weird) {
                return false;
            }
        }

        @Override
        public void putIn(int job, ItemStack what) {
            try {
                // The machine is given a copy. Afterwards what is cut to the count refused:
                // offering 10 with 3 refused leaves 3. If the call throws, what is left as it was.
                ItemStack left = slots.insertItem(slot(job), what.copy(), false);
                what.setCount(left.getCount());
            } catch (Throwable ignored) {
            }
        }

        @Override
        public ItemStack takeOut(int job) {
            ItemStack out = ItemStack.EMPTY;
            try {
                // At most 8 pulls of up to 64 each, so a machine that hands items out in small
                // pieces is still drained toward one full stack, and the loop always ends.
                for (int got = 0; got < 8; got++) {
                    int at = slot(job);
                    // look before taking, so nothing is pulled that cannot join what is already held
                    ItemStack peek = slots.extractItem(at, out.isEmpty() ? 64 : out.getMaxStackSize() - out.getCount(), true);
                    if (peek.isEmpty() || !out.isEmpty() && !ItemStack.isSameItemSameComponents(out, peek)) break;
                    ItemStack bit = slots.extractItem(at, peek.getCount(), false);
                    if (bit.isEmpty()) break;
                    if (out.isEmpty()) out = bit;
                    else if (ItemStack.isSameItemSameComponents(out, bit) && out.getCount() + bit.getCount() <= out.getMaxStackSize()) out.grow(bit.getCount());
                    else {
                        // not what we came for, or full: it goes back in
                        slots.insertItem(slot(job), bit, false);
                        break;
                    }
                }
            } catch (Throwable ignored) {
            }
            return out;
        }

        @Override
        public BlockEntity blockEntity() {
            return block;
        }

        @Override
        public boolean vanillaKind() {
            return false;
        }

        @Override
        public String describe() {
            return "slots in " + layout.input() + " fuel " + layout.fuel()
                    + " out " + Arrays.toString(layout.outputs()) + (layout.side() == null ? "" : " from " + layout.side()) + ", " + BuiltInRegistries.RECIPE_TYPE.getKey(type);
        }
    }
}
