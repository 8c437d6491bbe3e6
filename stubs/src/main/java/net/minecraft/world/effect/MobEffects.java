// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> BLINDNESS = register(MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> DARKNESS = register(MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> DOLPHINS_GRACE = register(MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> GLOWING = register(MobEffectCategory.NEUTRAL);
    public static final Holder<MobEffect> HERO_OF_THE_VILLAGE = register(MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> NIGHT_VISION = register(MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> REGENERATION = register(MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> RESISTANCE = register(MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> SLOWNESS = register(MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> SLOW_FALLING = register(MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> STRENGTH = register(MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> WATER_BREATHING = register(MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> WITHER = register(MobEffectCategory.HARMFUL);

    private MobEffects() {
    }

    private static Holder<MobEffect> register(MobEffectCategory category) {
        return Holder.direct(new MobEffect(category, 0xFFFFFF));
    }
}
