// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network.chat;

public class TextColor {
}
