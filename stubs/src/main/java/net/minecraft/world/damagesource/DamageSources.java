// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** The hits of one world, each with its damage type as the world's registries hold it. */
public class DamageSources {
    private final RegistryAccess registries;

    public DamageSources(RegistryAccess registries) {
        this.registries = registries;
    }

    public DamageSource source(ResourceKey<DamageType> type) {
        return source(type, null, null);
    }

    public DamageSource source(ResourceKey<DamageType> type, @Nullable Entity entity) {
        return source(type, entity, entity);
    }

    public DamageSource source(ResourceKey<DamageType> type, @Nullable Entity direct, @Nullable Entity causing) {
        // A type or registry missing from the world's data gives a null holder here, so the hit
        // has no tags, whereas Minecraft's DamageSources looks the type up with getOrThrow and
        // fails.
        Holder<DamageType> holder = registries.lookup(Registries.DAMAGE_TYPE).flatMap(r -> r.get(type)).orElse(null);
        return new DamageSource(type, holder, direct, causing);
    }

    /**
     * Builds a new source on each call, where Minecraft's DamageSources makes the common ones once
     * in its constructor and returns those.
     */
    public DamageSource generic() {
        return source(DamageTypes.GENERIC);
    }

    public DamageSource fall() {
        return source(DamageTypes.FALL);
    }

    public DamageSource freeze() {
        return source(DamageTypes.FREEZE);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return source(DamageTypes.MOB_ATTACK, mob);
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player);
    }

    public DamageSource witherSkull(Entity skull, @Nullable Entity owner) {
        return source(DamageTypes.WITHER_SKULL, skull, owner);
    }

    public DamageSource genericKill() {
        return source(DamageTypes.GENERIC_KILL);
    }

    public DamageSource inFire() {
        return source(DamageTypes.IN_FIRE);
    }

    public DamageSource onFire() {
        return source(DamageTypes.ON_FIRE);
    }

    public DamageSource arrow(Entity arrow, @Nullable Entity owner) {
        return source(DamageTypes.ARROW, arrow, owner);
    }
}
