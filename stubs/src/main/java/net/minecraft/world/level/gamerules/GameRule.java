// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.gamerules;

/** One rule of a world, by name, with its default value. */
public record GameRule<T>(String id, T defaultValue) {
}
