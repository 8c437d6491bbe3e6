// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.item.DyeColor;

/** One of a thing for each of the sixteen dye colours (wool, beds, candles ...). */
public final class ColorSet<T> {
    static final String[] COLORS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};

    private final Map<String, T> byColor = new LinkedHashMap<>();

    private ColorSet() {}

    /** Makes the sixteen, named by colour. */
    public static <T> ColorSet<T> of(Function<String, T> maker) {
        ColorSet<T> set = new ColorSet<>();
        for (String color : COLORS) set.byColor.put(color, maker.apply(color));
        return set;
    }

    public T pick(DyeColor color) { return byColor.get(color.getName()); }

    public T white() { return byColor.get("white"); }
    public T orange() { return byColor.get("orange"); }
    public T magenta() { return byColor.get("magenta"); }
    public T lightBlue() { return byColor.get("light_blue"); }
    public T yellow() { return byColor.get("yellow"); }
    public T lime() { return byColor.get("lime"); }
    public T pink() { return byColor.get("pink"); }
    public T gray() { return byColor.get("gray"); }
    public T lightGray() { return byColor.get("light_gray"); }
    public T cyan() { return byColor.get("cyan"); }
    public T purple() { return byColor.get("purple"); }
    public T blue() { return byColor.get("blue"); }
    public T brown() { return byColor.get("brown"); }
    public T green() { return byColor.get("green"); }
    public T red() { return byColor.get("red"); }
    public T black() { return byColor.get("black"); }

    public java.util.Collection<T> all() { return byColor.values(); }
}
