// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.attribute;

import java.util.Map;
import java.util.function.UnaryOperator;

/** The changes a biome or dimension makes to environment attributes, each applied to a base value. */
public record EnvironmentAttributeMap(Map<EnvironmentAttribute<?>, UnaryOperator<?>> modifiers) {
    public static final EnvironmentAttributeMap EMPTY = new EnvironmentAttributeMap(Map.of());

    /** The base value as this map changes it; unchanged when the map has no modifier for it. */
    @SuppressWarnings("unchecked")
    public <T> T applyModifier(EnvironmentAttribute<T> attribute, T base) {
        UnaryOperator<T> modifier = (UnaryOperator<T>) modifiers.get(attribute);
        return modifier == null ? base : modifier.apply(base);
    }
}
