// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
