/*
 * Registers the Pan Flute's single note sound under allayfolks.
 */
package com.renronix.allayfolks.registry;

import com.renronix.allayfolks.AllayFolks;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {
    /**
     * The event's location comes from AllayFolks.id, and a variable-range event has no fixed
     * audible distance: it scales with the volume the sound is played at.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "allayfolks");

    private ModSounds() {}

    /**
     * Pan Flute single-note event, registered as a variable-range sound.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> PAN_FLUTE_NOTE = SOUNDS.register(
            "item.pan_flute.note",
            () -> SoundEvent.createVariableRangeEvent(AllayFolks.id("item.pan_flute.note")));
}
