// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Takes text one code point at a time with its style; false stops. */
@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int index, Style style, int codePoint);
}
