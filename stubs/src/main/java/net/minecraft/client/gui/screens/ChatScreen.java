// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The chat box, opened with its starting text. */
public class ChatScreen extends Screen {
    private final String initial;

    public ChatScreen(String initial, boolean isDraft) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }
}
