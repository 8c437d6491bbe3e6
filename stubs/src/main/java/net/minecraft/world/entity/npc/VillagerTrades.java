// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.npc;

public class VillagerTrades {
    public static class ItemListing {
    }
}
