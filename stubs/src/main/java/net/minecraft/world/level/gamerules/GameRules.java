// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.gamerules;

public class GameRules {
}
