// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.flag;

/** A set of enabled features; the stand-in has only the vanilla set. */
public final class FeatureFlagSet {
}
