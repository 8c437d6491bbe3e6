// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network.chat;

/** What hovering over a piece of chat text shows. */
public sealed interface HoverEvent permits HoverEvent.ShowText {
    String action();

    record ShowText(Component value) implements HoverEvent {
        public String action() { return "show_text"; }
    }
}
