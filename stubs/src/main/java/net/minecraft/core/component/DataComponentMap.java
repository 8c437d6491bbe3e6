// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.core.component;

/** A fixed set of components, each type to its value. */
public final class DataComponentMap implements DataComponentGetter, Iterable<java.util.Map.Entry<DataComponentType<?>, Object>> {
    public static final DataComponentMap EMPTY = new DataComponentMap(java.util.Map.of());

    private final java.util.Map<DataComponentType<?>, Object> map;

    private DataComponentMap(java.util.Map<DataComponentType<?>, Object> map) {
        this.map = map;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    @SuppressWarnings("unchecked")
    @javax.annotation.Nullable
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) map.get(type);
    }

    public boolean has(DataComponentType<?> type) {
        return map.containsKey(type);
    }

    public java.util.Set<DataComponentType<?>> keySet() {
        return map.keySet();
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    /**
     * Iterates map entries of type and value here, whereas the game's DataComponentMap iterates
     * TypedDataComponent values.
     */
    @Override
    public java.util.Iterator<java.util.Map.Entry<DataComponentType<?>, Object>> iterator() {
        return map.entrySet().iterator();
    }

    public static class Builder {
        private final java.util.Map<DataComponentType<?>, Object> map = new java.util.LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, @javax.annotation.Nullable T value) {
            if (value == null) map.remove(type);
            else map.put(type, value);
            return this;
        }

        public DataComponentMap build() {
            return map.isEmpty() ? EMPTY : new DataComponentMap(new java.util.LinkedHashMap<>(map));
        }
    }
}
