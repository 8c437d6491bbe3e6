// Stand-in for Curios (the accessory slots mod): only what Allay Folks calls.
package top.theillusivec4.curios.api;

import net.minecraft.world.item.ItemStack;

/** A stack found in a curio slot: the slot type, its index and the stack. */
public record SlotResult(String identifier, int index, ItemStack stack) {
}
