// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.context.UseOnContext;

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

    /**
     * Used on a block: a new one of its type stands in the clicked block if that has no
     * collision, else on the clicked face; the egg is used up unless the player has infinite materials.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (type == null) return InteractionResult.PASS;
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        BlockPos clicked = context.getClickedPos();
        BlockPos at = level.getBlockState(clicked).getCollisionShape(level, clicked).isEmpty() ? clicked
                : clicked.relative(context.getClickedFace());
        Entity entity = type.create(level, null, at, EntitySpawnReason.SPAWN_ITEM_USE, false, false);
        if (entity == null) return InteractionResult.PASS;
        if (entity instanceof Mob mob) {
            net.neoforged.neoforge.event.EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(at),
                    EntitySpawnReason.SPAWN_ITEM_USE, null);
        }
        level.addFreshEntity(entity);
        if (context.getPlayer() == null || !context.getPlayer().hasInfiniteMaterials()) context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }

    /** The spawn egg of the entity type, if it has one. */
    public static Optional<Holder<Item>> byId(@Nullable EntityType<?> type) {
        SpawnEggItem egg = BY_TYPE.get(type);
        return egg == null ? Optional.empty() : Optional.of(egg.builtInRegistryHolder());
    }
}
