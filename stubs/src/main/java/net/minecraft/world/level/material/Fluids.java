// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The game's fluids, registered under their ids. */
public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(Fluid.none(), false));
    public static final Fluid FLOWING_WATER = register("flowing_water", new Fluid(Fluid.item("water_bucket"), false));
    public static final Fluid WATER = register("water", new Fluid(Fluid.item("water_bucket"), true));
    public static final Fluid FLOWING_LAVA = register("flowing_lava", new Fluid(Fluid.item("lava_bucket"), false));
    public static final Fluid LAVA = register("lava", new Fluid(Fluid.item("lava_bucket"), true));

    private Fluids() {}

    private static Fluid register(String name, Fluid fluid) {
        return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(name), fluid);
    }

    static boolean sameKind(Fluid a, Fluid b) {
        return (a == WATER || a == FLOWING_WATER) && (b == WATER || b == FLOWING_WATER)
                || (a == LAVA || a == FLOWING_LAVA) && (b == LAVA || b == FLOWING_LAVA);
    }
}
