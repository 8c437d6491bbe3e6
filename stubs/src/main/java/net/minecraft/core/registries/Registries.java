// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.core.registries;

public class Registries {
}
