package com.renronix.allayfolks.entity;

import com.mojang.logging.LogUtils;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityProcessor;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

import org.slf4j.Logger;

/**
 * Entity save/load through the {@code ValueOutput} / {@code ValueInput} serialization API,
 * with a {@code CompoundTag} carrier. Each call builds its output/input from a
 * {@code ProblemReporter.ScopedCollector} and the entity's {@code registryAccess()}.
 */
public final class EntityNbt {
    private static final Logger LOGGER = LogUtils.getLogger();

    private EntityNbt() {}

    /** Serialize everything but the entity id into a fresh {@code CompoundTag}. */
    public static CompoundTag saveWithoutId(Entity entity) {
        // Closing the collector reports any problems gathered during the save to LOGGER.
        try (ProblemReporter.ScopedCollector problems =
                new ProblemReporter.ScopedCollector(entity.problemPath(), LOGGER)) {
            TagValueOutput out = TagValueOutput.createWithContext(problems, entity.registryAccess());
            entity.saveWithoutId(out);
            return out.buildResult();
        }
    }

    /** Serialize the entity (with id) into {@code into}; returns whether the entity actually saved. */
    public static boolean save(Entity entity, CompoundTag into) {
        try (ProblemReporter.ScopedCollector problems =
                new ProblemReporter.ScopedCollector(entity.problemPath(), LOGGER)) {
            TagValueOutput out = TagValueOutput.createWithContext(problems, entity.registryAccess());
            // When the entity declines to save, `into` is left untouched and false is returned.
            if (!entity.save(out)) {
                return false;
            }
            // Keys already in `into` that the save does not write are kept. Matching keys are
            // overwritten by the saved values.
            into.merge(out.buildResult());
            return true;
        }
    }

    /** As {@link #save} but through the passenger-capable save path. */
    public static boolean saveAsPassenger(Entity entity, CompoundTag into) {
        try (ProblemReporter.ScopedCollector problems =
                new ProblemReporter.ScopedCollector(entity.problemPath(), LOGGER)) {
            TagValueOutput out = TagValueOutput.createWithContext(problems, entity.registryAccess());
            if (!entity.saveAsPassenger(out)) {
                return false;
            }
            into.merge(out.buildResult());
            return true;
        }
    }

    /** Deserialize {@code tag} into {@code entity}. */
    public static void load(Entity entity, CompoundTag tag) {
        // The tag is read with the entity's own registry access. Problems found while reading are
        // logged when the collector closes.
        try (ProblemReporter.ScopedCollector problems =
                new ProblemReporter.ScopedCollector(entity.problemPath(), LOGGER)) {
            entity.load(TagValueInput.create(problems, entity.registryAccess(), tag));
        }
    }

    /** Look up the entity type for a saved {@code entityId} string, if that type is registered. */
    public static Optional<EntityType<?>> typeOf(String entityId) {
        // A malformed id parses to null and an unregistered one is absent. Either way the result
        // is empty rather than an exception.
        return Optional.ofNullable(Identifier.tryParse(entityId))
                .flatMap(BuiltInRegistries.ENTITY_TYPE::getOptional);
    }

    /** Load an entity and its passengers from a saved tag. */
    @Nullable
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, EntityProcessor postLoad) {
        // Loading uses the LOAD spawn reason. The result may be null when the tag cannot produce
        // an entity.
        return EntityType.loadEntityRecursive(tag, level, new EntitySpawnRequest(EntitySpawnReason.LOAD, false), postLoad);
    }
}
