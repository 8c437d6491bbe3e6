// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network.chat;

import java.net.URI;

/** What clicking a piece of chat text does. */
public sealed interface ClickEvent permits ClickEvent.RunCommand, ClickEvent.SuggestCommand, ClickEvent.OpenUrl, ClickEvent.CopyToClipboard, ClickEvent.ChangePage {
    /**
     * Gives the wire name as a String; Minecraft's action() returns a ClickEvent.Action enum
     * value.
     */
    String action();

    record RunCommand(String command) implements ClickEvent {
        public String action() { return "run_command"; }
    }
    record SuggestCommand(String command) implements ClickEvent {
        public String action() { return "suggest_command"; }
    }
    record OpenUrl(URI uri) implements ClickEvent {
        public String action() { return "open_url"; }
    }
    record CopyToClipboard(String value) implements ClickEvent {
        public String action() { return "copy_to_clipboard"; }
    }
    record ChangePage(int page) implements ClickEvent {
        public String action() { return "change_page"; }
    }
}
