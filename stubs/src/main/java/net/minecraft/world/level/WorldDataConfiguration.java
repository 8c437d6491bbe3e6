// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level;

/** Which data packs and features a new world starts with; the stand-in has only the default. */
public class WorldDataConfiguration {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration();
}
