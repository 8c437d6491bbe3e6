/*
 * Registers the mod's entity types: eleven allay variants that all go through one helper, and one
 * small projectile. The helper sets category, hitbox and tracking range, so the variants are built
 * identically and differ only by id and factory. The projectile is built separately with the MISC
 * category, a 0.2 by 0.2 box, a tracking range of 4 chunks (64 blocks) and position updates every
 * 10 ticks. The spawn eggs in ModItems call get() on these holders, so these types have to be
 * registered by the time those eggs are built.
 */
package com.renronix.allayfolks.registry;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayShots;
import com.renronix.allayfolks.entity.variant.AxolotlAllay;
import com.renronix.allayfolks.entity.variant.BasicAllay;
import com.renronix.allayfolks.entity.variant.BeeAllay;
import com.renronix.allayfolks.entity.variant.BlazeAllay;
import com.renronix.allayfolks.entity.variant.EnderAllay;
import com.renronix.allayfolks.entity.variant.GolemAllay;
import com.renronix.allayfolks.entity.variant.MushroomAllay;
import com.renronix.allayfolks.entity.variant.SculkAllay;
import com.renronix.allayfolks.entity.variant.SlimeAllay;
import com.renronix.allayfolks.entity.variant.SpiritAllay;
import com.renronix.allayfolks.entity.variant.UndeadAllay;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Allay Folks entity types.
 *
 * Allay variants are registered as:
 *  - MobCategory.CREATURE
 *  - sized 0.35 x 0.6 to match vanilla Allay
 *  - clientTrackingRange 10
 */
public class ModEntityTypes {
    /**
     * Must stay above the holders: static initialisation runs in textual order, and register would
     * otherwise be called on a null field.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "allayfolks");

    /**
     * Shared descriptor for every Allay-shaped variant, with the vanilla
     * Allay's size.
     */
    private static <T extends AbstractModAllay> DeferredHolder<EntityType<?>, EntityType<T>> register(
            String id, EntityType.EntityFactory<T> factory) {
        // The function passed to register receives the full id, so register("allay_bee", ...)
        // hands it allayfolks:allay_bee, and the ResourceKey built from that is given to build so
        // the type carries its own registry key. The builder runs only when the registry event
        // fires, not when this method returns. clientTrackingRange is measured in chunks, so 10
        // means clients within 160 blocks keep receiving the entity.
        return ENTITY_TYPES.register(id, name -> EntityType.Builder.of(factory, MobCategory.CREATURE)
                .sized(0.35F, 0.6F)
                .clientTrackingRange(10)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, name)));
    }

    /**
     * Each factory is a constructor reference taking the EntityType and the Level, and the
     * variant's class sets the holder's type parameter.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AxolotlAllay>> ALLAY_AXOLOTL =
            register("allay_axolotl", AxolotlAllay::new);

    public static final DeferredHolder<EntityType<?>, EntityType<BasicAllay>> ALLAY_BASIC =
            register("allay_basic", BasicAllay::new);

    public static final DeferredHolder<EntityType<?>, EntityType<MushroomAllay>> ALLAY_MUSHROOM =
            register("allay_mushroom", MushroomAllay::new);

    public static final DeferredHolder<EntityType<?>, EntityType<SculkAllay>> ALLAY_SCULK =
            register("allay_sculk", SculkAllay::new);

    public static final DeferredHolder<EntityType<?>, EntityType<SlimeAllay>> ALLAY_SLIME =
            register("allay_slime", SlimeAllay::new);

    public static final DeferredHolder<EntityType<?>, EntityType<UndeadAllay>> ALLAY_UNDEAD =
            register("allay_undead", UndeadAllay::new);

    public static final DeferredHolder<EntityType<?>, EntityType<BeeAllay>> ALLAY_BEE =
            register("allay_bee", BeeAllay::new);

    public static final DeferredHolder<EntityType<?>, EntityType<EnderAllay>> ALLAY_ENDER =
            register("allay_ender", EnderAllay::new);

    public static final DeferredHolder<EntityType<?>, EntityType<BlazeAllay>> ALLAY_BLAZE =
            register("allay_blaze", BlazeAllay::new);

    public static final DeferredHolder<EntityType<?>, EntityType<GolemAllay>> ALLAY_GOLEM =
            register("allay_golem", GolemAllay::new);

    public static final DeferredHolder<EntityType<?>, EntityType<SpiritAllay>> ALLAY_SPIRIT =
            register("allay_spirit", SpiritAllay::new);

    /**
     * Small projectile entity registered as {@code undead_skull}.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AllayShots.Skull>> ALLAY_SKULL =
            ENTITY_TYPES.register("undead_skull", name -> EntityType.Builder
                    .<AllayShots.Skull>of(AllayShots.Skull::new, MobCategory.MISC)
                    .sized(0.2F, 0.2F)
                    .clientTrackingRange(4)
                    .updateInterval(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, name)));
}
