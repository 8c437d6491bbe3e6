// Stand-in for Minecraft: only what the stand-in host needs.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** The chat on the client's screen: the messages shown there, oldest first. Nothing is drawn. */
public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
    }

    public List<Component> messages() {
        return List.copyOf(messages);
    }
}
