// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.util.context;

public class ContextMap {
    private final java.util.Map<ContextKey<?>, Object> params = new java.util.HashMap<>();

    /** Gathers parameters for a map. */
    public static class Builder {
        private final ContextMap map = new ContextMap();

        public <T> Builder withParameter(ContextKey<T> key, T value) {
            map.params.put(key, value);
            return this;
        }

        public ContextMap create(ContextKeySet keys) {
            return map;
        }
    }
}
