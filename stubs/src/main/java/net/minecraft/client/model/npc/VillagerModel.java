// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.model.npc;

public class VillagerModel {
}
