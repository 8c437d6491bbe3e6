// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;

/** A description of a stack (item, count, components) that makes new stacks. */
public record ItemStackTemplate(Holder<Item> item, int count, Map<DataComponentType<?>, Object> components) {
    public ItemStackTemplate(Item item, int count) {
        this(item.builtInRegistryHolder(), count, Map.of());
    }

    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Can't make a template of an empty stack");
        return new ItemStackTemplate(stack.getItemHolder(), stack.getCount(), new HashMap<>(stack.componentPatch()));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ItemStack create() {
        ItemStack stack = new ItemStack(item, count);
        for (Map.Entry<DataComponentType<?>, Object> entry : components.entrySet()) {
            if (entry.getValue() == null) stack.remove(entry.getKey());
            else stack.set((DataComponentType) entry.getKey(), entry.getValue());
        }
        return stack;
    }
}
