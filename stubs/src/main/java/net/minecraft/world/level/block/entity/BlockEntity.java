// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
    private final BlockEntityType<?> type;
    protected final net.minecraft.core.BlockPos worldPosition;
    private net.minecraft.world.level.block.state.BlockState blockState;
    @javax.annotation.Nullable
    protected net.minecraft.world.level.Level level;
    protected boolean remove;

    public BlockEntity(BlockEntityType<?> type, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() { return type; }

    public net.minecraft.core.BlockPos getBlockPos() { return worldPosition; }

    public net.minecraft.world.level.block.state.BlockState getBlockState() { return blockState; }

    public void setBlockState(net.minecraft.world.level.block.state.BlockState state) { this.blockState = state; }

    @javax.annotation.Nullable
    public net.minecraft.world.level.Level getLevel() { return level; }

    public void setLevel(net.minecraft.world.level.Level level) { this.level = level; }

    public boolean isRemoved() { return remove; }

    public void setRemoved() { this.remove = true; }

    public void setChanged() {
        // The static form called here is empty in this stub, so nothing marks the chunk for saving
        // or updates comparators, as Minecraft's version does.
        if (level != null) setChanged(level, worldPosition, blockState);
    }

    /** Marks the block entity's chunk as needing a save. */
    protected static void setChanged(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
                                     net.minecraft.world.level.block.state.BlockState state) {
    }

    // ---- saving and loading -------------------------------------------------------------

    /** Components set on the block entity from the item that placed it. */
    private net.minecraft.core.component.DataComponentMap components = net.minecraft.core.component.DataComponentMap.EMPTY;

    protected void saveAdditional(net.minecraft.world.level.storage.ValueOutput output) {
    }

    protected void loadAdditional(net.minecraft.world.level.storage.ValueInput input) {
    }

    /**
     * Only the block entity's own data is read here; Minecraft's version also reads the stored
     * data components from the tag.
     */
    public final void loadWithComponents(net.minecraft.world.level.storage.ValueInput input) {
        loadAdditional(input);
    }

    public final void loadCustomOnly(net.minecraft.world.level.storage.ValueInput input) {
        loadAdditional(input);
    }

    /** The block entity's own data, without its id or position. */
    public final net.minecraft.nbt.CompoundTag saveCustomOnly(net.minecraft.core.HolderLookup.Provider registries) {
        net.minecraft.world.level.storage.TagValueOutput output = net.minecraft.world.level.storage.TagValueOutput
                .createWithContext(net.minecraft.util.ProblemReporter.DISCARDING, registries);
        saveAdditional(output);
        return output.buildResult();
    }

    /**
     * The same as saveCustomOnly in this stub, whereas Minecraft's version also writes the block
     * entity's data components.
     */
    public final net.minecraft.nbt.CompoundTag saveWithoutMetadata(net.minecraft.core.HolderLookup.Provider registries) {
        return saveCustomOnly(registries);
    }

    /** A new block entity of the type the tag's id names, loaded from the tag; null when it names none. */
    @javax.annotation.Nullable
    public static BlockEntity loadStatic(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(tag.getStringOr("id", ""));
        BlockEntityType<?> type = id == null ? null
                : net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getOptional(id).orElse(null);
        if (type == null) return null;
        BlockEntity entity = type.create(pos, state);
        if (entity != null) {
            entity.loadWithComponents(net.minecraft.world.level.storage.TagValueInput.create(
                    net.minecraft.util.ProblemReporter.DISCARDING, registries, tag));
        }
        return entity;
    }

    /** The data with the type id and the position. */
    public final net.minecraft.nbt.CompoundTag saveWithFullMetadata(net.minecraft.core.HolderLookup.Provider registries) {
        net.minecraft.nbt.CompoundTag tag = saveCustomOnly(registries);
        net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
        if (id != null) tag.putString("id", id.toString());
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    // ---- client sync --------------------------------------------------------------------

    public net.minecraft.nbt.CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registries) {
        return new net.minecraft.nbt.CompoundTag();
    }

    @javax.annotation.Nullable
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() {
        return null;
    }

    public void handleUpdateTag(net.minecraft.world.level.storage.ValueInput input) {
        loadWithComponents(input);
    }

    public void onDataPacket(net.minecraft.network.Connection connection, net.minecraft.world.level.storage.ValueInput input) {
        loadWithComponents(input);
    }

    // ---- lifecycle ----------------------------------------------------------------------

    public void onLoad() {
    }

    public void onChunkUnloaded() {
    }

    /** A block event sent to this block entity; true when it was handled. */
    public boolean triggerEvent(int id, int param) {
        return false;
    }

    /** Runs before the block is removed: a block entity that is a container drops what it holds. */
    public void preRemoveSideEffects(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        if (level != null && this instanceof net.minecraft.world.Container container) {
            net.minecraft.world.Containers.dropContents(level, pos, container);
        }
    }

    // ---- components ---------------------------------------------------------------------

    protected void collectImplicitComponents(net.minecraft.core.component.DataComponentMap.Builder components) {
    }

    protected void applyImplicitComponents(net.minecraft.core.component.DataComponentGetter input) {
    }

    public void removeComponentsFromTag(net.minecraft.world.level.storage.ValueOutput output) {
    }

    /** Takes over the components of the item that placed it. */
    public final void applyComponentsFromItemStack(net.minecraft.world.item.ItemStack stack) {
        applyImplicitComponents(stack);
    }

    /** The components this block entity puts on its item when picked. */
    public final net.minecraft.core.component.DataComponentMap collectComponents() {
        net.minecraft.core.component.DataComponentMap.Builder builder = net.minecraft.core.component.DataComponentMap.builder();
        collectImplicitComponents(builder);
        return builder.build();
    }
}
