// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity;

public class EntityType<T> {
    public static class Builder {
    }
    public static class EntityFactory<T> {
    }
}
