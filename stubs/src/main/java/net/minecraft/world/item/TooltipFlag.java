// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

public interface TooltipFlag {
    boolean isAdvanced();
}
