// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

/** A component that can be styled and appended to. */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private Style style;

    MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
        this.contents = contents;
        this.siblings = siblings;
        this.style = style;
    }

    public static MutableComponent create(ComponentContents contents) { return new MutableComponent(contents, new ArrayList<>(), Style.EMPTY); }

    public ComponentContents getContents() { return contents; }
    public List<Component> getSiblings() { return siblings; }
    public Style getStyle() { return style; }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }
    public MutableComponent append(String text) { return text.isEmpty() ? this : append(Component.literal(text)); }
    public MutableComponent append(Component c) {
        siblings.add(c);
        return this;
    }
    public MutableComponent withStyle(UnaryOperator<Style> f) { return setStyle(f.apply(style)); }
    public MutableComponent withStyle(Style s) { return setStyle(s.applyTo(style)); }
    public MutableComponent withStyle(ChatFormatting... formats) { return setStyle(style.applyFormats(formats)); }
    public MutableComponent withStyle(ChatFormatting format) { return setStyle(style.applyFormat(format)); }
    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent m && m.contents.equals(contents) && m.style.equals(style) && m.siblings.equals(siblings);
    }
    @Override
    public int hashCode() { return Objects.hash(contents, style, siblings); }
    @Override
    public String toString() {
        // When both a style and siblings are present, this stub prints them as two bracket groups,
        // "[style=...][siblings=...]", unlike Minecraft, which joins them in one group as
        // "[style=..., siblings=...]".
        StringBuilder b = new StringBuilder(contents.toString());
        if (!style.isEmpty()) b.append("[style=").append(style).append(']');
        if (!siblings.isEmpty()) b.append("[siblings=").append(siblings).append(']');
        return b.toString();
    }
}
