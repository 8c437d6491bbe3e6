// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.common;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.neoforged.neoforge.fluids.FluidType;

/** What NeoForge itself adds to the game: the swim speed attribute, the water and lava fluid types. */
public class NeoForgeMod {
    public static final Holder<Attribute> SWIM_SPEED = Holder.direct(new Attribute("neoforge.swim_speed", 1.0) { });
    public static final Holder<FluidType> WATER_TYPE = Holder.direct(new FluidType("block.minecraft.water"));
    public static final Holder<FluidType> LAVA_TYPE = Holder.direct(new FluidType("block.minecraft.lava"));
}
