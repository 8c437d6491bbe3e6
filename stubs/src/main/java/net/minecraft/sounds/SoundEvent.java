// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

import java.util.Optional;

/** A named sound, heard within a fixed range or one that grows with volume. */
public record SoundEvent(Identifier location, Optional<Float> fixedRange) {
    public static SoundEvent createVariableRangeEvent(Identifier location) { return new SoundEvent(location, Optional.empty()); }
}
