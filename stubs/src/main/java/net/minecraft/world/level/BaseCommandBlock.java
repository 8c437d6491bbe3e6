// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level;

/** The command a command block runs. */
public class BaseCommandBlock {
    private String command = "";

    public void setCommand(String command) {
        this.command = command;
    }
}
