// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.core.component;

public class DataComponentGetter {
}
