// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity;

/** Counts the steps of a client-side interpolation. */
public class InterpolationTracker {
}
