// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import java.util.Optional;

/** The name of a key binding; with no client keys it shows the binding's name. */
public record KeybindContents(String name) implements ComponentContents {
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) { return consumer.accept(name); }
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) { return consumer.accept(style, name); }
}
