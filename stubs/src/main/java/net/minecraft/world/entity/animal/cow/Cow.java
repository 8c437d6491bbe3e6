// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.animal.cow;

public class Cow {
}
