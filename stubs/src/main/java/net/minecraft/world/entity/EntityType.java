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

    public static final EntityType<net.minecraft.world.entity.animal.allay.Allay> ALLAY = register("allay",
            Builder.of(net.minecraft.world.entity.animal.allay.Allay::new, MobCategory.CREATURE).sized(0.35F, 0.6F));
    public static final EntityType<net.minecraft.world.entity.animal.bee.Bee> BEE = register("bee",
            Builder.of(net.minecraft.world.entity.animal.bee.Bee::new, MobCategory.CREATURE).sized(0.7F, 0.6F));
    public static final EntityType<net.minecraft.world.entity.animal.feline.Cat> CAT = register("cat",
            Builder.of(net.minecraft.world.entity.animal.feline.Cat::new, MobCategory.CREATURE).sized(0.6F, 0.7F));
    public static final EntityType<net.minecraft.world.entity.animal.chicken.Chicken> CHICKEN = register("chicken",
            Builder.of(net.minecraft.world.entity.animal.chicken.Chicken::new, MobCategory.CREATURE).sized(0.4F, 0.7F));
    public static final EntityType<net.minecraft.world.entity.animal.Cod> COD = register("cod",
            Builder.of(net.minecraft.world.entity.animal.Cod::new, MobCategory.WATER_AMBIENT).sized(0.5F, 0.3F));
    public static final EntityType<net.minecraft.world.entity.animal.cow.Cow> COW = register("cow",
            Builder.of(net.minecraft.world.entity.animal.cow.Cow::new, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<net.minecraft.world.entity.monster.Creeper> CREEPER = register("creeper",
            Builder.of(net.minecraft.world.entity.monster.Creeper::new, MobCategory.MONSTER).sized(0.6F, 1.7F));
    public static final EntityType<net.minecraft.world.entity.monster.EnderMan> ENDERMAN = register("enderman",
            Builder.of(net.minecraft.world.entity.monster.EnderMan::new, MobCategory.MONSTER).sized(0.6F, 2.9F));
    public static final EntityType<net.minecraft.world.entity.animal.fox.Fox> FOX = register("fox",
            Builder.of(net.minecraft.world.entity.animal.fox.Fox::new, MobCategory.CREATURE).sized(0.6F, 0.7F));
    public static final EntityType<net.minecraft.world.entity.animal.goat.Goat> GOAT = register("goat",
            Builder.of(net.minecraft.world.entity.animal.goat.Goat::new, MobCategory.CREATURE).sized(0.9F, 1.3F));
    public static final EntityType<net.minecraft.world.entity.monster.hoglin.Hoglin> HOGLIN = register("hoglin",
            Builder.of(net.minecraft.world.entity.monster.hoglin.Hoglin::new, MobCategory.MONSTER).sized(1.3965F, 1.4F));
    public static final EntityType<net.minecraft.world.entity.animal.equine.Horse> HORSE = register("horse",
            Builder.of(net.minecraft.world.entity.animal.equine.Horse::new, MobCategory.CREATURE).sized(1.3965F, 1.6F));
    public static final EntityType<net.minecraft.world.entity.monster.zombie.Husk> HUSK = register("husk",
            Builder.of(net.minecraft.world.entity.monster.zombie.Husk::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<net.minecraft.world.entity.animal.MushroomCow> MOOSHROOM = register("mooshroom",
            Builder.of(net.minecraft.world.entity.animal.MushroomCow::new, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<net.minecraft.world.entity.animal.pig.Pig> PIG = register("pig",
            Builder.of(net.minecraft.world.entity.animal.pig.Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F));
    public static final EntityType<net.minecraft.world.entity.monster.Pillager> PILLAGER = register("pillager",
            Builder.of(net.minecraft.world.entity.monster.Pillager::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<net.minecraft.world.entity.animal.rabbit.Rabbit> RABBIT = register("rabbit",
            Builder.of(net.minecraft.world.entity.animal.rabbit.Rabbit::new, MobCategory.CREATURE).sized(0.4F, 0.5F));
    public static final EntityType<net.minecraft.world.entity.animal.sheep.Sheep> SHEEP = register("sheep",
            Builder.of(net.minecraft.world.entity.animal.sheep.Sheep::new, MobCategory.CREATURE).sized(0.9F, 1.3F));
    public static final EntityType<net.minecraft.world.entity.monster.Silverfish> SILVERFISH = register("silverfish",
            Builder.of(net.minecraft.world.entity.monster.Silverfish::new, MobCategory.MONSTER).sized(0.4F, 0.3F));
    public static final EntityType<net.minecraft.world.entity.animal.SnowGolem> SNOW_GOLEM = register("snow_golem",
            Builder.of(net.minecraft.world.entity.animal.SnowGolem::new, MobCategory.MISC).sized(0.7F, 1.9F));
    public static final EntityType<net.minecraft.world.entity.npc.villager.Villager> VILLAGER = register("villager",
            Builder.of(net.minecraft.world.entity.npc.villager.Villager::new, MobCategory.MISC).sized(0.6F, 1.95F));
    public static final EntityType<net.minecraft.world.entity.npc.WanderingTrader> WANDERING_TRADER = register("wandering_trader",
            Builder.of(net.minecraft.world.entity.npc.WanderingTrader::new, MobCategory.CREATURE).sized(0.6F, 1.95F));
    public static final EntityType<net.minecraft.world.entity.animal.wolf.Wolf> WOLF = register("wolf",
            Builder.of(net.minecraft.world.entity.animal.wolf.Wolf::new, MobCategory.CREATURE).sized(0.6F, 0.85F));
    public static final EntityType<net.minecraft.world.entity.monster.zombie.Zombie> ZOMBIE = register("zombie",
            Builder.of(net.minecraft.world.entity.monster.zombie.Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        ResourceKey<EntityType<?>> key = keyOf(name);
        return net.minecraft.core.Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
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
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> clientTrackingRange(int chunks) {
            return this;
        }

        public Builder<T> updateInterval(int ticks) {
            return this;
        }

        public Builder<T> eyeHeight(float height) {
            this.dimensions = new EntityDimensions(dimensions.width(), dimensions.height(), height, dimensions.fixed());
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

    public float getWidth() {
        return dimensions.width();
    }

    public float getHeight() {
        return dimensions.height();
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
