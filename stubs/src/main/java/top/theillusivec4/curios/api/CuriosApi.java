// Stand-in for Curios (the accessory slots mod): only what Allay Folks calls.
package top.theillusivec4.curios.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Reaches an entity's curio slots. While Curios is loaded every player has its slot types (here one
 * back slot), made empty the first time they are asked for; other entities and a host without Curios
 * have none.
 */
public class CuriosApi {
    /** The slot types a player gets, with how many slots of each. */
    private static final Map<String, Integer> PLAYER_SLOTS = Map.of("back", 1);
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();

    public static synchronized Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (entity instanceof Player && ModList.get().isLoaded("curios")) {
            return Optional.of(INVENTORIES.computeIfAbsent(entity, e -> new Inventory(PLAYER_SLOTS)));
        }
        return Optional.ofNullable(INVENTORIES.get(entity));
    }

    /**
     * What Curios sends a client about an entity's curios: the client's copy of the entity wears what the server's
     * wears, slot by slot. The stand-in's connection calls it as it brings the client's player up to the server's.
     */
    public static synchronized void sync(LivingEntity served, LivingEntity copy) {
        if (!(INVENTORIES.get(served) instanceof Inventory worn)) return;
        Inventory mine = (Inventory) INVENTORIES.computeIfAbsent(copy, e -> new Inventory(Map.of()));
        worn.types.forEach((type, stacks) -> {
            ItemStack[] to = mine.types.computeIfAbsent(type, t -> new Stacks(stacks.stacks.length)).stacks;
            for (int i = 0; i < to.length; i++) {
                if (!ItemStack.matches(to[i], stacks.stacks[i])) to[i] = stacks.stacks[i].copy();
            }
        });
    }

    /** One entity's curio slots, by slot type. */
    private static final class Inventory implements ICuriosItemHandler {
        private final Map<String, Stacks> types = new LinkedHashMap<>();

        Inventory(Map<String, Integer> slots) {
            slots.forEach((type, count) -> types.put(type, new Stacks(count)));
        }

        @Override
        public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
            return Optional.ofNullable(types.get(identifier));
        }

        @Override
        public Optional<SlotResult> findFirstCurio(Item item) {
            for (Map.Entry<String, Stacks> type : types.entrySet()) {
                ItemStack[] stacks = type.getValue().stacks;
                for (int i = 0; i < stacks.length; i++) {
                    if (stacks[i].is(item)) return Optional.of(new SlotResult(type.getKey(), i, stacks[i]));
                }
            }
            return Optional.empty();
        }
    }

    /** The slots of one type: a stack each, one item a slot. */
    private static final class Stacks implements ICurioStacksHandler, IDynamicStackHandler {
        private final ItemStack[] stacks;

        Stacks(int count) {
            stacks = new ItemStack[count];
            java.util.Arrays.fill(stacks, ItemStack.EMPTY);
        }

        @Override
        public IDynamicStackHandler getStacks() {
            return this;
        }

        @Override
        public int getSlots() {
            return stacks.length;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return stacks[slot];
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            stacks[slot] = stack;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (stack.isEmpty() || !stacks[slot].isEmpty()) return stack;
            ItemStack rest = stack.copy();
            ItemStack one = rest.split(1);
            if (!simulate) stacks[slot] = one;
            return rest;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (amount <= 0 || stacks[slot].isEmpty()) return ItemStack.EMPTY;
            ItemStack taken = stacks[slot].copy();
            if (!simulate) stacks[slot] = ItemStack.EMPTY;
            return taken;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return true;
        }
    }
}
