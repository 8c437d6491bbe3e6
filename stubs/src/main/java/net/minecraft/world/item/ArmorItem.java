// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.Equippable;

/** A piece of armour of a material, worn in the slot its type names with its material's look. */
public class ArmorItem extends Item {
    private final Type type;

    public ArmorItem(ArmorMaterial material, Type type, Item.Properties properties) {
        // In this stub every piece equips with the generic sound and gets no durability,
        // enchantability or repair item, unlike Minecraft, which takes all of these from the
        // material.
        super(properties.component(DataComponents.EQUIPPABLE, new Equippable(type.getSlot(),
                SoundEvents.ARMOR_EQUIP_GENERIC, Optional.of(material.assetId())))
                .component(DataComponents.ATTRIBUTE_MODIFIERS, worn(material, type)));
        this.type = type;
    }

    /** What the piece gives while worn: its material's defence for it, toughness and knockback resistance. */
    private static ItemAttributeModifiers worn(ArmorMaterial material, Type type) {
        Identifier id = Identifier.withDefaultNamespace("armor." + type.getName());
        ItemAttributeModifiers modifiers = ItemAttributeModifiers.EMPTY.withModifierAdded(Attributes.ARMOR, new AttributeModifier(id,
                material.defense().getOrDefault(ArmorType.valueOf(type.name()), 0), AttributeModifier.Operation.ADD_VALUE));
        modifiers = modifiers.withModifierAdded(Attributes.ARMOR_TOUGHNESS,
                new AttributeModifier(id, material.toughness(), AttributeModifier.Operation.ADD_VALUE));
        if (material.knockbackResistance() > 0) modifiers = modifiers.withModifierAdded(Attributes.KNOCKBACK_RESISTANCE,
                new AttributeModifier(id, material.knockbackResistance(), AttributeModifier.Operation.ADD_VALUE));
        return modifiers;
    }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, "helmet"),
        CHESTPLATE(EquipmentSlot.CHEST, "chestplate"),
        LEGGINGS(EquipmentSlot.LEGS, "leggings"),
        BOOTS(EquipmentSlot.FEET, "boots"),
        BODY(EquipmentSlot.BODY, "body");

        private final EquipmentSlot slot;
        private final String name;

        Type(EquipmentSlot slot, String name) {
            this.slot = slot;
            this.name = name;
        }

        public EquipmentSlot getSlot() {
            return slot;
        }

        public String getName() {
            return name;
        }
    }
}
