// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network.chat;

import java.util.Optional;

/** The own text of a component (without siblings): plain, translated, key name ... */
public interface ComponentContents {
    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) { return Optional.empty(); }
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) { return Optional.empty(); }
}
