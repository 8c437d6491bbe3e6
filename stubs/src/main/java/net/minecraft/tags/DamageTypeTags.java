// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageType;

/** The game's damage type tags the mod names. */
public final class DamageTypeTags {
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = named("bypasses_invulnerability");
    public static final TagKey<DamageType> IS_FIRE = named("is_fire");
    public static final TagKey<DamageType> IS_FREEZING = named("is_freezing");

    private DamageTypeTags() {
    }

    private static TagKey<DamageType> named(String name) { return create(Identifier.withDefaultNamespace(name)); }
    public static TagKey<DamageType> create(Identifier id) { return TagKey.create(Registries.DAMAGE_TYPE, id); }
}
