// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * The chat box, opened with its starting text: typed characters go into its line, and Enter sends
 * the line (a line starting with a slash as a command) and closes it.
 */
public class ChatScreen extends Screen {
    private static final int KEY_ENTER = 40;

    private final String initial;
    private EditBox input;

    public ChatScreen(String initial, boolean isDraft) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.empty());
        input.setMaxLength(256);
        input.setValue(initial);
        addWidget(input);
        setFocused(input);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == KEY_ENTER) {
            String line = input.getValue().strip();
            minecraft.gui.setScreen(null);
            if (line.startsWith("/") && minecraft.player != null) {
                minecraft.player.connection.sendCommand(line.substring(1));
            }
            return true;
        }
        return super.keyPressed(event);
    }
}
