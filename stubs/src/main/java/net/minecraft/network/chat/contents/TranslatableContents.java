// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A translation key with arguments. The text is the language's string for the key (else the fallback, else the
 * key itself) with %s / %n$s filled from the arguments and %% as a percent sign.
 */
public final class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }
    public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }

    /** The pieces of the resolved text: strings and argument components, in order. */
    private List<FormattedText> decompose() {
        // Decomposes the string again on every visit, while Minecraft's keeps the pieces until the
        // language changes.
        String format = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        List<FormattedText> out = new ArrayList<>();
        Matcher m = FORMAT.matcher(format);
        int last = 0;
        int next = 0;
        while (m.find(last)) {
            int start = m.start();
            if (start > last) out.add(FormattedText.of(format.substring(last, start)));
            String type = m.group(2);
            if ("%".equals(type)) {
                out.add(FormattedText.of("%"));
            } else if ("s".equals(type)) {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                out.add(argument(index));
            } else {
                // Other types, such as %d, stay in the text as written while the rest is still
                // filled in. Minecraft's rejects them as a format error and shows the whole format
                // string unfilled.
                out.add(FormattedText.of(format.substring(start, m.end())));
            }
            last = m.end();
            if (last == start) break;
        }
        if (last < format.length()) out.add(FormattedText.of(format.substring(last)));
        return out;
    }
    private FormattedText argument(int i) {
        // An index past the arguments gives empty text here, while Minecraft's treats it as a
        // format error.
        if (i < 0 || i >= args.length) return FormattedText.of("");
        Object a = args[i];
        return a instanceof Component c ? c : FormattedText.of(String.valueOf(a));
    }

    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        for (FormattedText t : decompose()) {
            Optional<T> r = t.visit(consumer);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText t : decompose()) {
            Optional<T> r = t.visit(consumer, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && java.util.Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args);
    }
    @Override
    public int hashCode() { return key.hashCode() * 31 + Arrays.hashCode(args); }
    @Override
    public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
