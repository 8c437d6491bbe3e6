// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.inventory;

/** A handful of ints a menu keeps in step between server and client. */
public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
