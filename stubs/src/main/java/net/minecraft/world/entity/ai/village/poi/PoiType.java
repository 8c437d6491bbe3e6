// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.ai.village.poi;

/** A kind of point of interest (a bell, a job block...): how many may claim it. */
public record PoiType(int maxTickets, int validRange) {
}
