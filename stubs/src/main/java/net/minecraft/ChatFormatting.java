// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft;

public class ChatFormatting {
}
