// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.crafting.display;

import net.minecraft.util.context.ContextMap;
import net.minecraft.world.level.Level;

/** The context a slot display is resolved in. */
public final class SlotDisplayContext {
    private SlotDisplayContext() {}

    /** The context for a world: a stand-in display needs nothing from it. */
    public static ContextMap fromLevel(Level level) {
        return new ContextMap();
    }
}
