// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.commands;

public class CommandSourceStack {
}
