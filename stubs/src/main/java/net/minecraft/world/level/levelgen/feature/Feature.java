// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen.feature;

/** A kind of thing world generation places (trees, ore veins ...), registered under its id. */
public class Feature<T> {
}
