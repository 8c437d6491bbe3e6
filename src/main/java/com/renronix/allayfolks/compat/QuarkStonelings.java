package com.renronix.allayfolks.compat;

import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.item.ItemNbt;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

/**
 * Quark's stonelings: whether one is wild, and what it carries.
 */
public final class QuarkStonelings {
    private static final Identifier STONELING = Identifier.fromNamespaceAndPath("quark", "stoneling");

    private QuarkStonelings() { }

    public static boolean isOne(Entity entity) {
        // Compared by registry id, so no Quark classes are needed. Without Quark, no entity has
        // this id.
        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).equals(STONELING);
    }

    /**
     * Whether this stoneling wasn't made by a player; false when it can't be read.
     */
    public static boolean isWild(Mob stoneling) {
        try {
            // Reads the saved data. A missing flag counts as wild, and any failure counts as not
            // wild.
            return !EntityNbt.saveWithoutId(stoneling).getBooleanOr("playerMade", false);
        } catch (Exception | LinkageError fromIt) {
            return false;
        }
    }

    /**
     * The item this stoneling is carrying, or empty when it is carrying nothing (or
     * something that won't read).
     */
    public static ItemStack carrying(Mob stoneling) {
        try {
            CompoundTag save = EntityNbt.saveWithoutId(stoneling);
            // No carryingItem tag means empty, and so does a tag that doesn't parse.
            return save.contains("carryingItem")
                    ? ItemNbt.parse(stoneling.registryAccess(), save.getCompoundOrEmpty("carryingItem"))
                            .orElse(ItemStack.EMPTY)
                    : ItemStack.EMPTY;
        } catch (Exception | LinkageError unreadable) {
            return ItemStack.EMPTY;
        }
    }
}
