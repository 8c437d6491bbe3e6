package com.renronix.allayfolks.entity.job;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * A {@link KindGrid} of quantities - a count per kind - rather than per-kind modes. A kind absent
 * from the map reads the fallback count, while a stored {@code 0} means "none".
 */
public final class KindCounts implements KindGrid {
    /**
     * An absent kind reads the fallback, while a stored 0 means none; the two must stay distinct.
     */
    private final Map<String, Integer> counts = new HashMap<>();
    private final String langPrefix;
    private final Supplier<List<String>> kinds;
    private final Function<String, ItemStack> icon;
    private final Function<String, Component> name;
    private final IntSupplier fallback;
    /** Bounds and step size for non-zero counts. */
    public final int min, max, step;

    public KindCounts(String langPrefix, Supplier<List<String>> kinds, Function<String, ItemStack> icon,
                      Function<String, Component> name, IntSupplier fallback, int min, int max, int step) {
        this.langPrefix = langPrefix;
        this.kinds = kinds;
        this.icon = icon;
        this.name = name;
        this.fallback = fallback;
        this.min = min;
        this.max = max;
        this.step = step;
    }

    @Override
    public List<String> shownKinds() {
        return kinds.get();
    }

    @Override
    public ItemStack kindIcon(String kind) {
        return icon.apply(kind);
    }

    @Override
    public Component kindName(String kind) {
        return name.apply(kind);
    }

    @Override
    public String langPrefix() {
        return langPrefix;
    }

    /** The count for {@code kind}, or the clamped fallback when it was never set. */
    public int count(String kind) {
        Integer set = counts.get(kind);
        // The fallback is fetched on every read and clamped, e.g. fallback 0 with min 4 reads 4,
        // so an unset kind never reads 0.
        return set != null ? set : Mth.clamp(fallback.getAsInt(), min, max);
    }

    public boolean isSet(String kind) {
        return counts.containsKey(kind);
    }

    /** A negative count unsets the kind; zero is kept as is, anything else is clamped to the bounds. */
    public void set(String kind, int count) {
        if (count < 0) {
            counts.remove(kind);
        } else {
            // E.g. min 4, max 64: 2 is stored as 4, 100 as 64, and 0 as 0.
            counts.put(kind, count == 0 ? 0 : Mth.clamp(count, min, max));
        }
    }

    public void step(String kind, int direction) {
        int now = count(kind);
        int next;
        // E.g. min 4, step 8, max 64: up goes 0, 4, 12, 20; down from 12 gives 4, then 0; down
        // from 10 gives 2, which set() raises to 4.
        if (direction > 0) {
            // From zero, stepping up lands on the minimum.
            next = now == 0 ? min : Math.min(max, now + step);
        } else {
            next = now <= min ? 0 : now - step;
        }
        set(kind, next);
    }

    @Override
    public void reset() { counts.clear(); }

    @Override
    public boolean isDefault() { return counts.isEmpty(); }

    @Override
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Kinds are top-level keys, one int each.
        counts.forEach(tag::putInt);
        return tag;
    }

    @Override
    public void load(CompoundTag tag) {
        counts.clear();
        // Overlong keys and entries past the size cap are dropped.
        for (String kind : tag.getAllKeys()) {
            // Negatives load as 0, so loading never unsets a kind.
            if (kind.length() <= 128 && counts.size() < 256) {
                set(kind, Math.max(0, tag.getInt(kind)));
            }
        }
    }
}
