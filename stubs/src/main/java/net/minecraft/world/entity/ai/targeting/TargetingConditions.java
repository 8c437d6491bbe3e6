// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.ai.targeting;

public class TargetingConditions {
}
