// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.storage.loot.providers.number.ints;

public class ResolvableInt {
    public static class Constant {
    }
}
