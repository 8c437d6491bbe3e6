// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.equipment;

/** The pieces of an armour set. */
public enum ArmorType {
    HELMET, CHESTPLATE, LEGGINGS, BOOTS, BODY
}
