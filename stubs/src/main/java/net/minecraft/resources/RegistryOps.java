// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.resources;

public class RegistryOps<T> {
}
