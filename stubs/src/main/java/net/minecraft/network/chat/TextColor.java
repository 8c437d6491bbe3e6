// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.ChatFormatting;

/** A text colour: an RGB value, named when it is one of the sixteen. */
public final class TextColor {
    public static final Codec<TextColor> CODEC = Codec.STRING.comapFlatMap(TextColor::parseColor, TextColor::serialize);
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb, null); }
    public static TextColor fromLegacyFormat(ChatFormatting f) { return f.isColor() ? new TextColor(f.getColor(), f.getName()) : null; }
    public static DataResult<TextColor> parseColor(String s) {
        if (s.startsWith("#")) {
            try {
                // Any hex number that fits an int is accepted. For example, "#1000000" parses to
                // 0x1000000 and the constructor's mask turns it into 0x000000. Minecraft's
                // parseColor returns an out-of-range error for values outside 0 to 0xFFFFFF.
                return DataResult.success(fromRgb(Integer.parseInt(s.substring(1), 16)));
            } catch (NumberFormatException e) {
                return DataResult.error(() -> "Invalid color value: " + s);
            }
        }
        ChatFormatting f = ChatFormatting.getByName(s);
        return f == null || !f.isColor() ? DataResult.error(() -> "Invalid color name: " + s) : DataResult.success(fromLegacyFormat(f));
    }

    public int getValue() { return value; }
    public String serialize() { return name != null ? name : String.format(java.util.Locale.ROOT, "#%06X", value); }
    @Override
    public boolean equals(Object o) { return o instanceof TextColor t && t.value == value && java.util.Objects.equals(t.name, name); }
    @Override
    public int hashCode() { return value * 31 + (name == null ? 0 : name.hashCode()); }
    @Override
    public String toString() { return serialize(); }
}
