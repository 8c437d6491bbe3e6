// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.Structure;

/** The game's structure tags the mod names. */
public final class StructureTags {
    public static final TagKey<Structure> VILLAGE = named("village");

    private StructureTags() {
    }

    private static TagKey<Structure> named(String name) { return create(Identifier.withDefaultNamespace(name)); }
    public static TagKey<Structure> create(Identifier id) { return TagKey.create(Registries.STRUCTURE, id); }
}
