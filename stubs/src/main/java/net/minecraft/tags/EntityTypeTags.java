// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

/** The game's entity type tags the mod names. */
public final class EntityTypeTags {


    private EntityTypeTags() {
    }

    private static TagKey<EntityType<?>> named(String name) { return create(Identifier.withDefaultNamespace(name)); }
    public static TagKey<EntityType<?>> create(Identifier id) { return TagKey.create(Registries.ENTITY_TYPE, id); }
}
