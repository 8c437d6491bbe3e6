// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.crafting.display;

import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.ItemStack;

/** What a recipe shows in one slot. */
public interface SlotDisplay {
    /** The first stack this slot shows, or empty. */
    ItemStack resolveForFirstStack(ContextMap context);

    /** One given stack. */
    record ItemStackSlotDisplay(ItemStack stack) implements SlotDisplay {
        @Override
        public ItemStack resolveForFirstStack(ContextMap context) {
            return stack.copy();
        }
    }
}
