// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.core.component;

/** Something that carries data components (a stack, a component map). */
public interface DataComponentGetter {
    @javax.annotation.Nullable
    <T> T get(DataComponentType<? extends T> type);

    default <T> T getOrDefault(DataComponentType<T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }
}
