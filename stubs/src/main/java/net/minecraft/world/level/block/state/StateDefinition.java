// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block.state;

public class StateDefinition {
    public static class Builder<T, U> {
    }
}
