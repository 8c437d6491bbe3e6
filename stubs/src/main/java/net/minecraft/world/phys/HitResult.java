// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.phys;

public class HitResult {
    public static class Type {
    }
}
