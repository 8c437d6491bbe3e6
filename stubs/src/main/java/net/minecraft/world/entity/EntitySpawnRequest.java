// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity;

/** How a saved entity is brought back: its spawn reason and whether it keeps its saved position. */
public record EntitySpawnRequest(EntitySpawnReason reason, boolean keepPosition) {
}
