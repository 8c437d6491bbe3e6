// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.attribute;

/** A trait of the world's environment at a place, with its value where nothing says otherwise. */
public record EnvironmentAttribute<T>(String id, T defaultValue) {
}
