// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.component;

import net.minecraft.world.level.storage.loot.providers.number.floats.ResolvableFloat;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;

/** How long an item burns as fuel, and how fast it cooks. */
public record CookingFuel(ResolvableInt burnTime, ResolvableFloat speedMultiplier) {
    public CookingFuel(int burnTime) {
        this(new ResolvableInt.Constant(burnTime), new ResolvableFloat.Constant(1.0F));
    }
}
