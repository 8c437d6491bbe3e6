// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.gameevent;

public class GameEvent {
    public static class Context {
    }
}
