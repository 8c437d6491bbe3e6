// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.player;

public class AbstractClientPlayer {
}
