// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server.players;

public class NameAndId {
}
