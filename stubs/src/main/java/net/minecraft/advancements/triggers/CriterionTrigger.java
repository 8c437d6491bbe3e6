// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.advancements.triggers;

import com.mojang.serialization.Codec;

/** A kind of advancement criterion: how its instances are read from an advancement's file. */
public interface CriterionTrigger<T> {
    Codec<T> codec();
}
