// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.alchemy;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;

/** A kind of potion: its name and its effects. */
public record Potion(String name, List<MobEffectInstance> effects) {
    public Potion(String name, MobEffectInstance... effects) {
        this(name, List.of(effects));
    }
}
