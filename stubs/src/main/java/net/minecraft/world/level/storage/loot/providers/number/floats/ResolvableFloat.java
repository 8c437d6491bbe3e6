// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.storage.loot.providers.number.floats;

public class ResolvableFloat {
}
