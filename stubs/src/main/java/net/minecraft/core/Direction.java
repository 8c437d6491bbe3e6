// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.core;

public enum Direction {
;
    public static class Axis {
    }
    public static class Plane {
    }
}
