// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffectInstance;

/** What a potion holds: its potion and any extra effects. */
public record PotionContents(Optional<Holder<Potion>> potion, List<MobEffectInstance> customEffects) {
    /** A stack of the item holding that potion. */
    public static net.minecraft.world.item.ItemStack createItemStack(net.minecraft.world.item.Item item, Holder<Potion> potion) {
        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(item);
        stack.set(net.minecraft.core.component.DataComponents.POTION_CONTENTS, new PotionContents(potion));
        return stack;
    }

    public PotionContents(Holder<Potion> potion) {
        this(Optional.of(potion), List.of());
    }

    /** The potion's own effects, then the extra ones. */
    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> all = new ArrayList<>();
        potion.ifPresent(p -> p.value().effects().forEach(effect -> all.add(new MobEffectInstance(effect))));
        all.addAll(customEffects);
        return all;
    }

    public boolean is(Holder<Potion> other) {
        return potion.isPresent() && potion.get().is(other);
    }
}
