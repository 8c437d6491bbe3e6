/*
 * Declares the mod's status effects through one NeoForge deferred register under the allayfolks
 * namespace. Every effect here is built from the same private MarkerEffect subclass, so none of
 * them changes a mob by itself; other code can only test whether an entity has one and read its
 * amplifier or duration. The holders stay unbound until MOB_EFFECTS is attached to the mod event
 * bus and the registry event fires, so calling get() on any of them before that fails.
 */
package com.renronix.allayfolks.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModEffects {

    /**
     * Declared before every holder because static fields initialise top to bottom; a register call
     * placed above this field would run against null. Each name below becomes an id such as
     * allayfolks:iron_hide, and renaming one leaves saved references to the old id unmatched
     * unless an alias is added, as ModItems does for items.
     */
    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "allayfolks");

    /** Beneficial effect with no behaviour of its own; only its presence matters. */
    private static final class MarkerEffect extends MobEffect {
        /**
         * Only reached through the MarkerEffect::new references below, so the register decides
         * when each instance is created.
         */
        MarkerEffect() {
            // BENEFICIAL puts every effect here in the helpful category, and the second argument
            // is the RGB colour the effect is drawn with, shared by all of them.
            super(MobEffectCategory.BENEFICIAL, 0xAADFFF);
        }
    }

    /**
     * The supplier runs once at registration, so each name gets its own MarkerEffect object; no
     * two holders share an instance even though they share a class.
     */
    public static final DeferredHolder<MobEffect, MobEffect> ALLAY_BOONS =
            MOB_EFFECTS.register("allay_boons", MarkerEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> AIR_BUBBLE =
            MOB_EFFECTS.register("air_bubble", MarkerEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> JELLY_BOOTS =
            MOB_EFFECTS.register("jelly_boots", MarkerEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> SCULK_VEIL =
            MOB_EFFECTS.register("sculk_veil", MarkerEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> SPORE_FRIEND =
            MOB_EFFECTS.register("spore_friend", MarkerEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> BEE_FRIEND =
            MOB_EFFECTS.register("bee_friend", MarkerEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> PEARL_MAKER =
            MOB_EFFECTS.register("pearl_maker", MarkerEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> FIRE_WARD =
            MOB_EFFECTS.register("fire_ward", MarkerEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> VILLAGE_REPUTATION =
            MOB_EFFECTS.register("village_reputation", MarkerEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> IRON_HIDE =
            MOB_EFFECTS.register("iron_hide", MarkerEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> FIRE_THORNS =
            MOB_EFFECTS.register("fire_thorns", MarkerEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> GRAVE_GUARD =
            MOB_EFFECTS.register("grave_guard", MarkerEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> CLOUD_STEP =
            MOB_EFFECTS.register("cloud_step", MarkerEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> BOAT_PUSH =
            MOB_EFFECTS.register("boat_push", MarkerEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> FAIRY_RING =
            MOB_EFFECTS.register("fairy_ring", MarkerEffect::new);
    public static final DeferredHolder<MobEffect, MobEffect> ECHO_PULSE =
            MOB_EFFECTS.register("echo_pulse", MarkerEffect::new);
    public static final DeferredHolder<MobEffect, MobEffect> BLINK =
            MOB_EFFECTS.register("blink", MarkerEffect::new);
    public static final DeferredHolder<MobEffect, MobEffect> SPRING_JUMP =
            MOB_EFFECTS.register("spring_jump", MarkerEffect::new);
    public static final DeferredHolder<MobEffect, MobEffect> LAVA_CRUST =
            MOB_EFFECTS.register("lava_crust", MarkerEffect::new);
    public static final DeferredHolder<MobEffect, MobEffect> SHOCKWAVE =
            MOB_EFFECTS.register("shockwave", MarkerEffect::new);
    public static final DeferredHolder<MobEffect, MobEffect> PLAY_DEAD =
            MOB_EFFECTS.register("play_dead", MarkerEffect::new);
    public static final DeferredHolder<MobEffect, MobEffect> POLLEN =
            MOB_EFFECTS.register("pollen", MarkerEffect::new);
    public static final DeferredHolder<MobEffect, MobEffect> LAST_STAND =
            MOB_EFFECTS.register("last_stand", MarkerEffect::new);
    /**
     * GHOST_FORM, PLAY_DEAD and BOAT_PUSH each have a tracker counterpart below with its own id,
     * so granting or clearing one leaves its partner untouched.
     */
    public static final DeferredHolder<MobEffect, MobEffect> GHOST_FORM =
            MOB_EFFECTS.register("ghost_form", MarkerEffect::new);

    /** Tracker effect, kept separate from {@link #GHOST_FORM}. */
    public static final DeferredHolder<MobEffect, MobEffect> GHOSTING =
            MOB_EFFECTS.register("ghosting", MarkerEffect::new);

    /** Tracker effect, kept separate from {@link #PLAY_DEAD}. */
    public static final DeferredHolder<MobEffect, MobEffect> PLAYING_DEAD =
            MOB_EFFECTS.register("playing_dead", MarkerEffect::new);

    /** Tracker effect, kept separate from {@link #BOAT_PUSH}. */
    public static final DeferredHolder<MobEffect, MobEffect> BOAT_PUSHING =
            MOB_EFFECTS.register("boat_pushing", MarkerEffect::new);
}
