// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Which items a player may not use again yet, counted in calls to tick. */
public class ItemCooldowns {
    private final Map<Item, Integer> cooldowns = new HashMap<>();

    public boolean isOnCooldown(ItemStack stack) {
        return cooldowns.getOrDefault(stack.getItem(), 0) > 0;
    }

    public void addCooldown(ItemStack stack, int ticks) {
        if (ticks > 0) cooldowns.put(stack.getItem(), ticks);
    }

    public void tick() {
        cooldowns.replaceAll((item, left) -> left - 1);
        cooldowns.values().removeIf(left -> left <= 0);
    }

    /** Clears the cooldown of the item registered under this id. */
    public void removeCooldown(net.minecraft.resources.Identifier id) {
        cooldowns.keySet().removeIf(item -> id.equals(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item)));
    }
}
