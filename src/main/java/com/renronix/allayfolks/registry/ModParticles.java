/*
 * Registers three particle types under allayfolks; a type here only names the particle and its
 * parameters, while how it looks is left to client-side particle providers.
 */
package com.renronix.allayfolks.registry;

import com.renronix.allayfolks.item.PanFluteNote;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModParticles {

    /**
     * SimpleParticleType(false) in the entries below leaves overrideLimiter off, so those
     * particles obey the usual distance and particle-setting limits instead of always being
     * spawned.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "allayfolks");

    /** Flash particle for allay smithing. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SMITH_FLASH =
            PARTICLE_TYPES.register("smith_flash", () -> new SimpleParticleType(false));

    /**
     * Pan Flute note particle. Unlike {@link #SMITH_FLASH} it uses its own
     * particle type, {@link PanFluteNote.Type}.
     */
    public static final DeferredHolder<ParticleType<?>, PanFluteNote.Type> PAN_FLUTE_NOTE =
            PARTICLE_TYPES.register("pan_flute_note", PanFluteNote.Type::new);

    /** Slime drip particle. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SLIME_DRIP =
            PARTICLE_TYPES.register("slime_drip", () -> new SimpleParticleType(false));
}
