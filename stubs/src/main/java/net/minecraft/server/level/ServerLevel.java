// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server.level;

public class ServerLevel {
}
