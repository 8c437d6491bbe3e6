// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.util;

public class Prediction {
}
