// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.model;

public class HumanoidModel<T> {
}
