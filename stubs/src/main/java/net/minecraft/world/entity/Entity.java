// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity;

public class Entity {
    public static class RemovalReason {
    }
}
