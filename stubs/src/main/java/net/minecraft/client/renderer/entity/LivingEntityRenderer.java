// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.entity;

public class LivingEntityRenderer<T, U, V> {
}
