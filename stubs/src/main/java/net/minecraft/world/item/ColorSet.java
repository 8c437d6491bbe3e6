// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

/** One thing in each of the sixteen dye colours (wool, beds, candles ...). */
public final class ColorSet<T> {
    private final Map<DyeColor, T> byColor = new EnumMap<>(DyeColor.class);

    public ColorSet(Function<DyeColor, T> make) {
        for (DyeColor color : DyeColor.values()) byColor.put(color, make.apply(color));
    }

    public T pick(DyeColor color) {
        return byColor.get(color);
    }

    public T white() { return pick(DyeColor.WHITE); }
    public T orange() { return pick(DyeColor.ORANGE); }
    public T yellow() { return pick(DyeColor.YELLOW); }
    public T lime() { return pick(DyeColor.LIME); }
    public T gray() { return pick(DyeColor.GRAY); }
    public T lightGray() { return pick(DyeColor.LIGHT_GRAY); }
    public T purple() { return pick(DyeColor.PURPLE); }
    public T brown() { return pick(DyeColor.BROWN); }
    public T red() { return pick(DyeColor.RED); }
    public T black() { return pick(DyeColor.BLACK); }
}
