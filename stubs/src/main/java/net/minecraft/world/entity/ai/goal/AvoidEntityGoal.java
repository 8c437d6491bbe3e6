// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.ai.goal;

public class AvoidEntityGoal<T> {
}
