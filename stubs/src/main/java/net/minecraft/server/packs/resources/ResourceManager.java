// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server.packs.resources;

public class ResourceManager {
}
