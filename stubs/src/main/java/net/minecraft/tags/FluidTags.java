// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;

/** The game's fluid tags the mod names. */
public final class FluidTags {
    public static final TagKey<Fluid> LAVA = named("lava");
    public static final TagKey<Fluid> WATER = named("water");

    private FluidTags() {
    }

    private static TagKey<Fluid> named(String name) { return create(Identifier.withDefaultNamespace(name)); }
    public static TagKey<Fluid> create(Identifier id) { return TagKey.create(Registries.FLUID, id); }
}
