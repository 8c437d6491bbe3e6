// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;

/** The spawn egg of one entity type. */
public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_TYPE = new HashMap<>();

    @Nullable
    private final EntityType<?> type;

    public SpawnEggItem(Item.Properties properties) {
        super(properties);
        this.type = properties.spawnEggType;
        if (type != null) BY_TYPE.put(type, this);
    }

    @Nullable
    public EntityType<?> getType() {
        return type;
    }

    /** The spawn egg of the entity type, if it has one. */
    public static Optional<Holder<Item>> byId(@Nullable EntityType<?> type) {
        SpawnEggItem egg = BY_TYPE.get(type);
        return egg == null ? Optional.empty() : Optional.of(egg.builtInRegistryHolder());
    }
}
