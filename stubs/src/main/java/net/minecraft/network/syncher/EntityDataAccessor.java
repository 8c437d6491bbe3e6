// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
}
