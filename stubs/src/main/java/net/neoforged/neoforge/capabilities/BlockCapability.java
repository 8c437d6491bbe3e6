// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.capabilities;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** A capability blocks can offer (an item handler...), with the providers registered for it. */
public class BlockCapability<T, C> {
    private final Identifier name;
    private final Map<BlockEntityType<?>, ICapabilityProvider<? super BlockEntity, C, T>> providers = new LinkedHashMap<>();

    private BlockCapability(Identifier name) {
        this.name = name;
    }

    public static <T, C> BlockCapability<T, C> create(Identifier name) {
        return new BlockCapability<>(name);
    }

    public Identifier name() {
        return name;
    }

    @SuppressWarnings("unchecked")
    <BE extends BlockEntity> void register(BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        providers.put(type, (ICapabilityProvider<? super BlockEntity, C, T>) provider);
    }

    /** The capability of a block entity of the given type, or null when none is registered. */
    public T getCapability(BlockEntityType<?> type, BlockEntity blockEntity, C context) {
        ICapabilityProvider<? super BlockEntity, C, T> provider = providers.get(type);
        return provider == null ? null : provider.getCapability(blockEntity, context);
    }

    /** The capability of the block at a place, through its block entity (looked up when not given). */
    public T getCapability(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
                           @javax.annotation.Nullable net.minecraft.world.level.block.state.BlockState state,
                           @javax.annotation.Nullable BlockEntity blockEntity, C context) {
        BlockEntity entity = blockEntity != null ? blockEntity : level.getBlockEntity(pos);
        return entity == null ? null : getCapability(entity.getType(), entity, context);
    }

    @Override
    public String toString() {
        return "BlockCapability[" + name + "]";
    }
}
