// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.common;

/** The item abilities NeoForge names. */
public class ItemAbilities {
    public static final ItemAbility FISHING_ROD_CAST = ItemAbility.get("fishing_rod_cast");
    public static final ItemAbility SHEARS_HARVEST = ItemAbility.get("shears_harvest");
}
