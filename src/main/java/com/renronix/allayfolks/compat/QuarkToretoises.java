package com.renronix.allayfolks.compat;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.EntityNbt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.ModList;

/**
 * Quark's toretoises, and the ore they carry on their shells.
 */
public final class QuarkToretoises {
    private static final Identifier TORETOISE = Identifier.fromNamespaceAndPath("quark", "toretoise");

    private QuarkToretoises() { }

    public static boolean isOne(Entity entity) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).equals(TORETOISE);
    }

    /** Whether this toretoise is carrying ore on its shell right now. */
    public static boolean hasOre(Entity entity) {
        // isOne comes first, so other entities are never saved. An oreType of 0 or less means no
        // ore.
        return isOne(entity)
                && entity.isAlive()
                && EntityNbt.saveWithoutId(entity).getIntOr("oreType", 0) > 0;
    }

    /** The colour of the ore on its shell (0 when there is none). */
    public static int oreColour(Entity entity) {
        // This saves the whole entity on each call. Any oreType outside 1 to 5 gives 0, the same
        // as none.
        return switch (EntityNbt.saveWithoutId(entity).getIntOr("oreType", 0)) {
            case 1 -> 0xD0D0D0;
            case 2 -> 0xD8AF93;
            case 3 -> 0xFF2A2A;
            case 4 -> 0x345EC3;
            case 5 -> 0xE77C56;
            default -> 0;
        };
    }

    /** The nearest toretoise with ore around {@code center} that {@code allowed} accepts; empty without Quark. */
    public static Optional<Animal> nearest(ServerLevel level, BlockPos center, int horizontal, int below, int above,
                                           Predicate<Animal> allowed) {
        if (!ModList.get().isLoaded(TORETOISE.getNamespace())) {
            return Optional.empty(); // not among this game's mods — never worth the scan
        }
        // With a center of (10, 64, 10), horizontal 3, below 2 and above 1, x and z run 7 to 14
        // and y runs 62 to 66. The +1 takes in the far blocks.
        AABB area = new AABB(
                center.getX() - horizontal, center.getY() - below, center.getZ() - horizontal,
                center.getX() + horizontal + 1, center.getY() + above + 1, center.getZ() + horizontal + 1);
        return level.getEntitiesOfClass(Animal.class, area,
                        animal -> QuarkToretoises.hasOre(animal) && allowed.test(animal)).stream()
                .min(Comparator.comparingDouble(animal ->
                        animal.distanceToSqr(center.getX(), center.getY(), center.getZ())));
    }

    /**
     * Knock the ore off this toretoise with a blow from an allay, and gather the items that
     * have just dropped around it.
     */
    public static List<ItemStack> knockOre(ServerLevel level, AbstractModAllay allay, Entity toretoise) {
        List<ItemStack> ore = new ArrayList<>();
        try {
            // The scan just below counts on the ore dropping during this blow.
            toretoise.hurtServer(level, level.damageSources().mobAttack(allay), 1f);
            for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
                    toretoise.getBoundingBox().inflate(2.0), itemEntity -> itemEntity.tickCount == 0)) {
                // Copies are gathered and the entities discarded, so the items exist only in the
                // returned list.
                ore.add(item.getItem().copy());
                item.discard();
            }
        } catch (Exception | LinkageError unexpected) {
            // Quark changed something; skip the mining rather than fail the allay.
            AllayFolks.LOGGER.warn("Couldn't mine a toretoise", unexpected);
        }
        // The list is empty when nothing dropped or the blow failed.
        return ore;
    }
}
