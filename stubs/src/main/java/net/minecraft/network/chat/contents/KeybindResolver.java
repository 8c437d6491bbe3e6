// Stand-in for Minecraft: only what the stand-in needs.
package net.minecraft.network.chat.contents;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * How a key mapping's name becomes the name of the key bound to it. Until the client sets its own
 * (the key mappings'), the name is translated as it is.
 */
public final class KeybindResolver {
    static Function<String, Supplier<Component>> keyResolver = name -> () -> Component.translatable(name);

    private KeybindResolver() {
    }

    public static void setKeyResolver(Function<String, Supplier<Component>> resolver) {
        keyResolver = resolver;
    }
}
