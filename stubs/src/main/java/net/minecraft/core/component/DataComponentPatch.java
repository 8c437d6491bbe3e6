// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.core.component;

import java.util.Map;
import java.util.Set;

/** The components a stack sets or removes on top of its item's defaults. */
public final class DataComponentPatch {
    private final Map<DataComponentType<?>, Object> map;

    public DataComponentPatch(Map<DataComponentType<?>, Object> map) {
        this.map = map;
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public int size() {
        return map.size();
    }

    /** Each changed type, with its value, or null where the default was removed. */
    public Set<Map.Entry<DataComponentType<?>, Object>> entrySet() {
        return map.entrySet();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataComponentPatch patch && patch.map.equals(map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }
}
