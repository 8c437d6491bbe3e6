// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.attribute;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

/** A world's environment: the attributes its dimension sets, the defaults elsewhere. */
public class EnvironmentAttributeSystem {
    private final Map<EnvironmentAttribute<?>, Object> values = new HashMap<>();

    public <T> EnvironmentAttributeSystem with(EnvironmentAttribute<T> attribute, T value) {
        values.put(attribute, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(EnvironmentAttribute<T> attribute, BlockPos pos) {
        Object value = values.get(attribute);
        return value == null ? attribute.defaultValue() : (T) value;
    }
}
