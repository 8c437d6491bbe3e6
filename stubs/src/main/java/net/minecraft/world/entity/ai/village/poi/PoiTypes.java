// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The game's kinds of points of interest, by key. */
public class PoiTypes {
    public static final ResourceKey<Registry<PoiType>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("point_of_interest_type"));
    /** A village bell, where villagers gather. */
    public static final ResourceKey<PoiType> MEETING = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("meeting"));
}
