// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.equipment;

import java.util.Map;

import net.minecraft.resources.ResourceKey;

/** An armour material: the defence of each piece, its toughness and knockback resistance, and its look. */
public record ArmorMaterial(Map<ArmorType, Integer> defense, float toughness, float knockbackResistance,
        ResourceKey<EquipmentAsset> assetId) {
}
