package com.renronix.allayfolks.entity.job;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * A {@link KindGrid} of three-state modes per kind: {@code MINE} (taken, the default and never
 * stored), {@code FIRST} (prioritized) and {@code SKIP} (left alone). When the {@code onlyFirst}
 * flag is set, only {@code FIRST} kinds are wanted while any exist; with none, every
 * {@code MINE} kind is still taken.
 */
public class KindFilter implements KindGrid {
    /**
     * MINE is the default and is never kept in the map.
     */
    public enum Mode { MINE, FIRST, SKIP }

    /** Cap on stored entries for the item flavour; existing entries can always be edited. */
    public static final int MAX_USER_KINDS = 27;

    /**
     * Insertion order matters: the item flavour shows and saves entries in this order.
     */
    private final Map<String, Mode> modes = new LinkedHashMap<>();
    private boolean onlyFirst;
    private final String langPrefix;
    private final Supplier<List<String>> kinds;
    private final Function<String, ItemStack> icon;
    private final Function<String, Component> name;
    /** {@code true} for the item flavour, whose shown kinds are the stored entries themselves. */
    private final boolean userKinds;

    public KindFilter(String langPrefix, Supplier<List<String>> kinds, Function<String, ItemStack> icon,
                      Function<String, Component> name) {
        this(langPrefix, kinds, icon, name, false);
    }

    private KindFilter(String langPrefix, Supplier<List<String>> kinds, Function<String, ItemStack> icon,
                       Function<String, Component> name, boolean userKinds) {
        this.langPrefix = langPrefix;
        this.kinds = kinds;
        this.icon = icon;
        this.name = name;
        this.userKinds = userKinds;
    }

    /** The item-kind flavour: one saved id per item, shown in the order they were added.
     *  Names use the item's hover name. */
    public static KindFilter ofItems(String langPrefix) {
        // The array lets the supplier reach the instance it belongs to; each call snapshots the
        // current keys.
        final KindFilter[] self = new KindFilter[1];
        self[0] = new KindFilter(langPrefix, () -> List.copyOf(self[0].modes.keySet()),
                KindFilter::itemIcon, kind -> itemIcon(kind).getHoverName(), true);
        return self[0];
    }

    private static ItemStack itemIcon(String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        // Malformed or unregistered ids read as air from the defaulted registry and show a
        // barrier.
        Item item = location == null ? Items.AIR : BuiltInRegistries.ITEM.get(location);
        return item == Items.AIR ? new ItemStack(Items.BARRIER) : new ItemStack(item);
    }

    /** An item's saved form: its registry id. */
    public static String itemKind(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /** {@code true} when the kinds are free-standing item ids. */
    public boolean userKinds() {
        return userKinds;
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

    /** The kind's mode, defaulting to {@code MINE}. */
    public Mode mode(String kind) {
        return modes.getOrDefault(kind, Mode.MINE);
    }

    public void setMode(String kind, Mode mode) {
        // For the item flavour, removing an entry also drops the kind from shownKinds().
        if (mode == Mode.MINE) {
            modes.remove(kind);
        } else if (modes.containsKey(kind) || !userKinds || modes.size() < MAX_USER_KINDS) {
            // Existing entries can always be changed; only new item entries must fit under the cap.
            modes.put(kind, mode);
        }
    }

    public boolean onlyFirst() {
        return onlyFirst;
    }

    public void setOnlyFirst(boolean onlyFirst) {
        this.onlyFirst = onlyFirst;
    }

    /** How many kinds carry the given mode. */
    public int count(Mode mode) {
        return (int) modes.values().stream().filter(m -> m == mode).count();
    }

    /** Whether the kind should be taken right now. */
    public boolean wants(String kind) {
        Mode mode = mode(kind);
        // SKIP is never wanted and FIRST always is; MINE is wanted unless onlyFirst is set and at
        // least one FIRST exists.
        return mode != Mode.SKIP && (mode == Mode.FIRST || !onlyFirst || count(Mode.FIRST) == 0);
    }

    public boolean isFirst(String kind) {
        return mode(kind) == Mode.FIRST;
    }

    @Override
    public void reset() {
        modes.clear();
        onlyFirst = false;
    }

    @Override
    public boolean isDefault() {
        return modes.isEmpty() && !onlyFirst;
    }

    @Override
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        CompoundTag kinds = new CompoundTag();
        modes.forEach((kind, mode) -> kinds.putString(kind, mode.name()));
        // Empty parts are left out, so a default filter saves an empty tag.
        if (!kinds.isEmpty()) tag.put("Kinds", kinds);
        if (onlyFirst) tag.putBoolean("OnlyFirst", true);
        // Item-kind lists also persist their entry order (space-joined ids).
        if (userKinds && !modes.isEmpty()) tag.putString("Order", String.join(" ", modes.keySet()));
        return tag;
    }

    @Override
    public void load(CompoundTag tag) {
        modes.clear();
        CompoundTag kinds = tag.getCompound("Kinds");
        // Saved order first, then any stored kinds it doesn't mention.
        List<String> order = new ArrayList<>();
        // Only the item flavour reads a saved order; others use the stored keys' order.
        if (userKinds && !tag.getString("Order").isEmpty()) {
            order.addAll(List.of(tag.getString("Order").split(" ")));
        }
        for (String kind : kinds.getAllKeys()) {
            if (!order.contains(kind)) {
                order.add(kind);
            }
        }
        for (String kind : order) {
            // Order entries without a stored mode are skipped; for the item flavour, setMode also
            // stops new entries at MAX_USER_KINDS.
            if (kinds.contains(kind) && kind.length() <= 128) {
                try {
                    // A stored "MINE" passes through setMode and is simply not kept.
                    setMode(kind, Mode.valueOf(kinds.getString(kind)));
                } catch (IllegalArgumentException e) {
                    // unknown mode names are skipped
                }
            }
        }
        // A missing flag reads as false.
        onlyFirst = tag.getBoolean("OnlyFirst");
    }
}
