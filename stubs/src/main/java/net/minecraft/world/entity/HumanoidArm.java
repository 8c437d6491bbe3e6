// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT;
}
