// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** Cuts and wraps text by width, each character a fixed advance wide. */
public class StringSplitter {
    private final int advance;

    public StringSplitter(int advance) {
        this.advance = advance;
    }

    public int stringWidth(String text) {
        return text.codePointCount(0, text.length()) * advance;
    }

    /** The longest head of {@code text} no wider than {@code maxWidth}. */
    public String plainHeadByWidth(String text, int maxWidth) {
        int fits = Math.max(0, maxWidth / advance);
        int count = text.codePointCount(0, text.length());
        return count <= fits ? text : text.substring(0, text.offsetByCodePoints(0, fits));
    }

    /** Greedy word wrap; a word longer than a line is cut; line breaks in the text are kept. */
    public List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (stringWidth(candidate) <= maxWidth || line.isEmpty() && word.isEmpty()) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (!line.isEmpty()) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                String rest = word;
                while (stringWidth(rest) > maxWidth && maxWidth >= advance) {
                    String head = plainHeadByWidth(rest, maxWidth);
                    lines.add(head);
                    rest = rest.substring(head.length());
                }
                line.append(rest);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> out = new ArrayList<>();
        for (String line : wrap(text.getString(), maxWidth)) {
            out.add(FormattedText.of(line));
        }
        return out;
    }
}
