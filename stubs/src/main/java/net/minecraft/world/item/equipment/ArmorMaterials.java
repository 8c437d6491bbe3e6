// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.equipment;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The game's armour materials. */
public final class ArmorMaterials {
    public static final ArmorMaterial LEATHER = make("leather", 1, 2, 3, 1, 0.0F, 0.0F);
    public static final ArmorMaterial CHAINMAIL = make("chainmail", 1, 4, 5, 2, 0.0F, 0.0F);
    public static final ArmorMaterial IRON = make("iron", 2, 5, 6, 2, 0.0F, 0.0F);
    public static final ArmorMaterial GOLD = make("gold", 1, 3, 5, 2, 0.0F, 0.0F);
    public static final ArmorMaterial DIAMOND = make("diamond", 3, 6, 8, 3, 2.0F, 0.0F);
    public static final ArmorMaterial TURTLE_SCUTE = make("turtle_scute", 2, 5, 6, 2, 0.0F, 0.0F);
    public static final ArmorMaterial NETHERITE = make("netherite", 3, 6, 8, 3, 3.0F, 0.1F);
    /** Every material above, for looking one up by its look. */
    public static final List<ArmorMaterial> ALL = List.of(LEATHER, CHAINMAIL, IRON, GOLD, DIAMOND, TURTLE_SCUTE, NETHERITE);

    private ArmorMaterials() {
    }

    private static ArmorMaterial make(String name, int boots, int leggings, int chestplate, int helmet, float toughness,
            float knockbackResistance) {
        // No entry is made for ArmorType.BODY, so defense().get(BODY) gives null here, while
        // Minecraft's materials also carry a body defence.
        return new ArmorMaterial(Map.of(ArmorType.BOOTS, boots, ArmorType.LEGGINGS, leggings, ArmorType.CHESTPLATE, chestplate,
                ArmorType.HELMET, helmet), toughness, knockbackResistance,
                ResourceKey.create(EquipmentAssets.ROOT_ID, Identifier.withDefaultNamespace(name)));
    }
}
