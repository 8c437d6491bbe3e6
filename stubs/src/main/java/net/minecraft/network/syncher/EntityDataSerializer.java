// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;

/** How a kind of synced value is copied (nothing is sent over a wire here). */
public interface EntityDataSerializer<T> {
    default T copy(T value) { return value; }

    static <T> EntityDataSerializer<T> simple() { return new EntityDataSerializer<>() { }; }
    static <T> EntityDataSerializer<T> copying(UnaryOperator<T> copy) {
        return new EntityDataSerializer<>() {
            public T copy(T value) { return copy.apply(value); }
        };
    }
}
