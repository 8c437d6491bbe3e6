package com.renronix.allayfolks.event;

import com.renronix.allayfolks.Config;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.entity.ThemedAllayVariants;
import com.renronix.allayfolks.entity.variant.BasicAllay;
import com.renronix.allayfolks.registry.ModEntityTypes;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Replaces plain vanilla allays joining a server level with mod allays, keeping their saved data,
 * position and rotation.
 */
public class AllaySpawnReplacer {
    /** Variants to pick from at random when no themed variant fits the spot. */
    private static final List<Supplier<? extends EntityType<? extends AbstractModAllay>>> FALLBACK_VARIANTS =
            List.of(
                    ModEntityTypes.ALLAY_BASIC,
                    ModEntityTypes.ALLAY_AXOLOTL,
                    ModEntityTypes.ALLAY_MUSHROOM,
                    ModEntityTypes.ALLAY_SLIME,
                    ModEntityTypes.ALLAY_BEE,
                    ModEntityTypes.ALLAY_SCULK);

    /**
     * The allay being duplicated, if any. A vanilla allay joining its level meanwhile is replaced by
     * one of the same type.
     */
    public static AbstractModAllay duplicating;

    @SubscribeEvent
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        Entity e = event.getEntity();
        Level level = event.getLevel();
        // Read once so every check below sees the same value.
        AbstractModAllay parent = duplicating;

        /*
         * Only plain vanilla allays are candidates, checked by exact class, on the server, when
         * replacement is enabled or an allay is being duplicated in this level.
         */
        if (e.getClass() != Allay.class || level.isClientSide()
                || !(Config.replaceVanillaAllays() || (parent != null && parent.level() == level))) {
            return;
        }

        // A duplicate of an allay that can't be copied is dropped.
        if (parent != null && parent.level() == level && !parent.canBeCopied()) {
            // Cancelling keeps the vanilla duplicate out of the level.
            event.setCanceled(true);
            return;
        }

        BlockPos blockPos = e.blockPosition();

        // The variant: the parent's type when duplicating; otherwise a themed variant for the spot,
        // or a random fallback variant.
        Function<Level, AbstractModAllay> factory;
        if (parent != null && parent.level() == level) {
            factory = l -> {
                @SuppressWarnings("unchecked") // type is obtained from an instance of AbstractModAllay.
                EntityType<? extends AbstractModAllay> parentEntityType = (EntityType<? extends AbstractModAllay>) parent.getType();
                // create can return null, which is handled below.
                return parentEntityType.create(l, EntitySpawnReason.NATURAL);
            };
        } else {
            factory = ThemedAllayVariants.pickFactory(level, blockPos).orElseGet(() -> {
                var rng = level.getRandom();
                // Uniform pick among the six fallback variants.
                var type = FALLBACK_VARIANTS.get(rng.nextInt(FALLBACK_VARIANTS.size())).get();
                return l -> type.create(l, EntitySpawnReason.NATURAL);
            });
        }

        AbstractModAllay replacement = factory.apply(level);
        if (replacement == null) {          // creation failed: fall back to a basic allay
            replacement = new BasicAllay(ModEntityTypes.ALLAY_BASIC.get(), level);
        }

        // Copies the vanilla allay's saved state without its type id, then snaps the position and
        // rotation after loading.
        CompoundTag nbt = EntityNbt.saveWithoutId(e);
        EntityNbt.load(replacement, nbt);
        replacement.snapTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());

        // The original is cancelled so only the replacement joins.
        event.setCanceled(true);
        level.addFreshEntity(replacement);
    }
}
