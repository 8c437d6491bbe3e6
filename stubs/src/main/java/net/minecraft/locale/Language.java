// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.locale;

public class Language {
    private static Language instance = new Language(new java.util.HashMap<>());
    private final java.util.Map<String, String> strings;

    public Language(java.util.Map<String, String> strings) { this.strings = strings; }

    public static Language getInstance() { return instance; }
    public static void inject(Language language) { instance = language; }
    public String getOrDefault(String key, String fallback) { return strings.getOrDefault(key, fallback); }
    public String getOrDefault(String key) { return getOrDefault(key, key); }
    public boolean has(String key) { return strings.containsKey(key); }
    /** The text in display order; all text here runs left to right. */
    public net.minecraft.util.FormattedCharSequence getVisualOrder(net.minecraft.network.chat.FormattedText text) {
        return net.minecraft.util.FormattedCharSequence.forward(text.getString(), net.minecraft.network.chat.Style.EMPTY);
    }
}
