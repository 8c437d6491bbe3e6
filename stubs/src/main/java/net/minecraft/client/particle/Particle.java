// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.particle;

public class Particle {
}
