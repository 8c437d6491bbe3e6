// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import java.util.Optional;

/** A key binding by its name: it shows the key bound to it (see KeybindResolver). */
public record KeybindContents(String name) implements ComponentContents {
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        return KeybindResolver.keyResolver.apply(name).get().visit(consumer);
    }

    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return KeybindResolver.keyResolver.apply(name).get().visit(consumer, style);
    }
}
