// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Text measuring with a fixed advance: every character is {@link #ADVANCE} pixels wide, so widths,
 * cuts and wraps work out the same on every run.
 */
public class Font {
    public static final int ADVANCE = 6;

    public final int lineHeight = 9;

    private final StringSplitter splitter = new StringSplitter(ADVANCE);

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }

    public int width(String text) {
        return text == null ? 0 : splitter.stringWidth(text);
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] count = {0};
        // Each visited code point counts one fixed advance, unlike Minecraft's font, which adds up
        // each glyph's own width.
        text.accept((index, style, codepoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * ADVANCE;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return splitter.plainHeadByWidth(text, maxWidth);
    }

    public FormattedText substrByWidth(Component text, int maxWidth) {
        // The head comes back as plain text, losing the component's styles, which Minecraft's font
        // keeps on the cut text.
        return FormattedText.of(splitter.plainHeadByWidth(text.getString(), maxWidth));
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        return sequences(splitter.wrap(text.getString(), maxWidth));
    }

    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        return sequences(splitter.wrap(text.getString(), maxWidth));
    }

    private static List<FormattedCharSequence> sequences(List<String> lines) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String line : lines) {
            out.add(FormattedCharSequence.forward(line, Style.EMPTY));
        }
        return out;
    }

    public StringSplitter getSplitter() {
        return splitter;
    }
}
