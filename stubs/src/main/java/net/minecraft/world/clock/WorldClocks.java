// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.clock;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The game's clocks, registered in the clock registry. */
public class WorldClocks {
    public static final ResourceKey<WorldClock> OVERWORLD = ResourceKey.create(Registries.WORLD_CLOCK, Identifier.withDefaultNamespace("overworld"));

    static {
        Registry.register(BuiltInRegistries.WORLD_CLOCK, OVERWORLD, new WorldClock());
    }
}
