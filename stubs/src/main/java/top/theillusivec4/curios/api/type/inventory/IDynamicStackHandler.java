// Stand-in for Curios (the accessory slots mod): only what Allay Folks calls.
package top.theillusivec4.curios.api.type.inventory;

import net.neoforged.neoforge.items.IItemHandlerModifiable;

/** The stacks of one slot type, whose number of slots can change. */
public interface IDynamicStackHandler extends IItemHandlerModifiable {
}
