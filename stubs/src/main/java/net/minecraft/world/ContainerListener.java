// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world;

/** Told when a simple container changes. */
@FunctionalInterface
public interface ContainerListener {
    void containerChanged(Container container);
}
