// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;

public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    @Nullable
    private final ResourceKey<EntityType<?>> key;

    EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune,
            @Nullable ResourceKey<EntityType<?>> key) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.key = key;
    }



    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        /**
         * This stays false in this stub, since this Builder has no fireImmune() setter as
         * Minecraft's does.
         */
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        /**
         * The range is ignored in this stub, unlike Minecraft, which stores it on the built type.
         */
        public Builder<T> clientTrackingRange(int chunks) {
            return this;
        }

        /**
         * The interval is ignored in this stub, unlike Minecraft, which stores it on the built
         * type.
         */
        public Builder<T> updateInterval(int ticks) {
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory, category, dimensions, fireImmune, key);
        }
    }

    @Nullable
    public T create(Level level) {
        return factory.create(this, level);
    }

    @Nullable
    public T create(Level level, EntitySpawnReason reason) {
        return factory.create(this, level);
    }

    /** Makes one standing on the block's centre, runs the hook on it; it is not added to the level. */
    @Nullable
    public T create(net.minecraft.server.level.ServerLevel level, @Nullable java.util.function.Consumer<T> afterCreate,
            net.minecraft.core.BlockPos pos, EntitySpawnReason reason, boolean shouldOffsetY, boolean shouldOffsetYMore) {
        T entity = create(level, reason);
        if (entity == null) return null;
        // This stub always lifts the entity by exactly one block when shouldOffsetY is set and
        // ignores shouldOffsetYMore, unlike Minecraft, which works the lift out from the blocks
        // under the box, turns the entity to a random yaw and finalizes mob spawns.
        entity.snapTo(pos.getX() + 0.5, pos.getY() + (shouldOffsetY ? 1 : 0), pos.getZ() + 0.5);
        if (afterCreate != null) afterCreate.accept(entity);
        return entity;
    }

    public static Identifier getKey(EntityType<?> type) {
        if (type.key != null) return type.key.identifier();
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public static Optional<EntityType<?>> byString(String id) {
        return Optional.ofNullable(Identifier.tryParse(id)).flatMap(BuiltInRegistries.ENTITY_TYPE::getOptional);
    }

    public static Optional<Entity> create(CompoundTag tag, Level level, EntitySpawnReason reason) {
        return byString(tag.getStringOr("id", "")).map(type -> {
            Entity entity = type.create(level, reason);
            if (entity != null) {
                entity.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
            }
            return entity;
        });
    }

    /** Loads an entity from its saved tag, then its passengers, each through postLoad. */
    @Nullable
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, EntitySpawnRequest request, EntityProcessor postLoad) {
        Entity entity = create(tag, level, request.reason()).map(postLoad::process).orElse(null);
        if (entity == null) return null;
        net.minecraft.nbt.ListTag passengers = tag.getListOrEmpty("Passengers");
        for (int i = 0; i < passengers.size(); i++) {
            Entity passenger = loadEntityRecursive(passengers.getCompoundOrEmpty(i), level, request, postLoad);
            if (passenger != null) passenger.startRiding(entity, true, false);
        }
        return entity;
    }

    public MobCategory getCategory() {
        return category;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public boolean fireImmune() {
        return fireImmune;
    }

    public String getDescriptionId() {
        Identifier id = getKey(this);
        return id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath();
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public String toShortString() {
        Identifier id = getKey(this);
        return id == null ? "unregistered" : id.getPath();
    }

    @SuppressWarnings("unchecked")
    public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        return (Holder.Reference<EntityType<?>>) (Object) BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this);
    }

    public boolean is(TagKey<EntityType<?>> tag) {
        return builtInRegistryHolder().is(tag);
    }

    @Nullable
    public static ResourceKey<EntityType<?>> keyOf(String name) {
        return ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name));
    }

    @Override
    public String toString() {
        return "EntityType[" + toShortString() + "]";
    }
}
