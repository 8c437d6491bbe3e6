// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity;

/** A creature that can be scooped up in a bucket. */
public interface Bucketable {
}
