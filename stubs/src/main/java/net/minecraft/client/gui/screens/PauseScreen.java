// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen(Component title) {
        super(title);
    }
}
