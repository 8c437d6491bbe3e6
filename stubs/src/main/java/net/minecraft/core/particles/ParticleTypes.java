// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/** The game's particle types the mod names, registered in the particle registry. */
public final class ParticleTypes {
    public static final SimpleParticleType ASH = simple("ash");
    public static final ParticleType<BlockParticleOption> BLOCK = options("block");
    public static final SimpleParticleType BUBBLE = simple("bubble");
    public static final SimpleParticleType BUBBLE_POP = simple("bubble_pop");
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = simple("campfire_cosy_smoke");
    public static final SimpleParticleType CLOUD = simple("cloud");
    public static final SimpleParticleType CRIT = simple("crit");
    public static final SimpleParticleType DRIPPING_HONEY = simple("dripping_honey");
    public static final SimpleParticleType DRIPPING_LAVA = simple("dripping_lava");
    public static final SimpleParticleType DRIPPING_WATER = simple("dripping_water");
    public static final ParticleType<SpellParticleOption> EFFECT = options("effect");
    public static final SimpleParticleType ELECTRIC_SPARK = simple("electric_spark");
    public static final SimpleParticleType END_ROD = simple("end_rod");
    public static final ParticleType<ColorParticleOption> ENTITY_EFFECT = options("entity_effect");
    public static final SimpleParticleType EXPLOSION = simple("explosion");
    public static final SimpleParticleType FALLING_HONEY = simple("falling_honey");
    public static final SimpleParticleType FALLING_NECTAR = simple("falling_nectar");
    public static final SimpleParticleType FALLING_SPORE_BLOSSOM = simple("falling_spore_blossom");
    public static final SimpleParticleType FALLING_WATER = simple("falling_water");
    public static final SimpleParticleType FIREWORK = simple("firework");
    public static final SimpleParticleType FISHING = simple("fishing");
    public static final SimpleParticleType FLAME = simple("flame");
    public static final ParticleType<ColorParticleOption> FLASH = options("flash");
    public static final SimpleParticleType GLOW = simple("glow");
    public static final SimpleParticleType HAPPY_VILLAGER = simple("happy_villager");
    public static final SimpleParticleType HEART = simple("heart");
    public static final ParticleType<ItemParticleOption> ITEM = options("item");
    public static final SimpleParticleType ITEM_SLIME = simple("item_slime");
    public static final SimpleParticleType LANDING_HONEY = simple("landing_honey");
    public static final SimpleParticleType LARGE_SMOKE = simple("large_smoke");
    public static final SimpleParticleType LAVA = simple("lava");
    public static final SimpleParticleType NOTE = simple("note");
    public static final SimpleParticleType POOF = simple("poof");
    public static final SimpleParticleType PORTAL = simple("portal");
    public static final SimpleParticleType RAIN = simple("rain");
    public static final SimpleParticleType REVERSE_PORTAL = simple("reverse_portal");
    public static final SimpleParticleType SCULK_CHARGE_POP = simple("sculk_charge_pop");
    public static final SimpleParticleType SCULK_SOUL = simple("sculk_soul");
    public static final SimpleParticleType SMALL_FLAME = simple("small_flame");
    public static final SimpleParticleType SMOKE = simple("smoke");
    public static final SimpleParticleType SNOWFLAKE = simple("snowflake");
    public static final SimpleParticleType SOUL = simple("soul");
    public static final SimpleParticleType SOUL_FIRE_FLAME = simple("soul_fire_flame");
    public static final SimpleParticleType SPLASH = simple("splash");
    public static final SimpleParticleType SPORE_BLOSSOM_AIR = simple("spore_blossom_air");
    public static final SimpleParticleType SWEEP_ATTACK = simple("sweep_attack");
    public static final SimpleParticleType TRIAL_SPAWNER_DETECTED_PLAYER = simple("trial_spawner_detected_player");
    public static final SimpleParticleType WAX_OFF = simple("wax_off");
    public static final SimpleParticleType WAX_ON = simple("wax_on");
    public static final SimpleParticleType WHITE_ASH = simple("white_ash");
    public static final SimpleParticleType WHITE_SMOKE = simple("white_smoke");
    public static final SimpleParticleType WITCH = simple("witch");
    public static final ParticleType<DustParticleOptions> DUST = options("dust");
    public static final ParticleType<DustColorTransitionOptions> DUST_COLOR_TRANSITION = options("dust_color_transition");

    private ParticleTypes() {
    }

    /**
     * Every simple type here is made with overrideLimiter false, whereas the game sets it true for
     * a few, such as explosion.
     */
    private static SimpleParticleType simple(String name) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(name), new SimpleParticleType(false));
    }
    /** A type whose options carry values; the options are only passed around here, never saved or sent. */
    private static <T extends ParticleOptions> ParticleType<T> options(String name) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(name), new ParticleType<T>(false) {
            // In the game, each option-carrying type listed above (block, item, dust and the rest)
            // has working codecs; here, asking for either codec throws.
            public MapCodec<T> codec() { throw new UnsupportedOperationException("No codec for particle " + name); }
            public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() { throw new UnsupportedOperationException("No codec for particle " + name); }
        });
    }
}
