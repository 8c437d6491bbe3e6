// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** The vanilla potions the mod names. */
public final class Potions {
    public static final Holder<Potion> STRENGTH = register("strength",
            new Potion("strength", new MobEffectInstance(MobEffects.STRENGTH, 3600)));
    public static final Holder<Potion> STRONG_STRENGTH = register("strong_strength",
            new Potion("strength", new MobEffectInstance(MobEffects.STRENGTH, 1800, 1)));

    private Potions() {
    }

    private static Holder<Potion> register(String name, Potion potion) {
        // Only wraps the potion in a keyed holder, unlike Minecraft, which adds it to the potion
        // registry.
        return new Holder.Reference<>(ResourceKey.create(Registries.POTION, Identifier.withDefaultNamespace(name)), potion);
    }
}
