// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.block.state.properties.Property;

/** One state of a block: the block and a value for each of its properties. States are shared, so
 *  == compares them. */
public class BlockState {
    /** A state as {Name: block id, Properties: {name: value}}, or as the text "namespace:block[property=value]". */
    public static final Codec<BlockState> CODEC = Codec.withAlternative(
            net.minecraft.nbt.CompoundTag.CODEC.comapFlatMap(BlockState::fromTag, BlockState::toTag),
            Codec.STRING.comapFlatMap(BlockState::parse, BlockState::toString));

    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block getBlock() { return owner; }

    public Holder<Block> typeHolder() { return owner.builtInRegistryHolder(); }

    public boolean is(Block block) { return owner == block; }

    public boolean is(TagKey<Block> tag) { return typeHolder().is(tag); }

    public boolean is(HolderSet<Block> set) { return set.contains(typeHolder()); }

    public boolean is(Holder<Block> holder) { return holder.value() == owner; }

    public Stream<TagKey<Block>> getTags() { return typeHolder().tags(); }

    public boolean isAir() { return owner.properties().isAir; }

    // ---- properties ---------------------------------------------------------------------

    public Collection<Property<?>> getProperties() { return values.keySet(); }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    /** How slippery the block is under that entity: its block's friction. */
    public float getFriction(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos,
            @javax.annotation.Nullable net.minecraft.world.entity.Entity entity) {
        return getBlock().getFriction();
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        return value == null ? Optional.empty() : Optional.of(property.getValueClass().cast(value));
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        if (values.get(property).equals(value)) return this;
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return owner.stateWith(next);
    }

    // ---- behaviour ----------------------------------------------------------------------

    public boolean canBeReplaced() { return owner.properties().replaceable; }

    public boolean canBeReplaced(BlockPlaceContext context) { return owner.canBeReplaced(this, context); }

    public FluidState getFluidState() { return owner.getFluidState(this); }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return owner.properties().mapColor; }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    /**
     * True for any non-air block with collision; Minecraft instead requires isSolid() and excludes
     * cobwebs and bamboo saplings, so a non-air block with a small collision shape blocks motion
     * here but not in the game.
     */
    public boolean blocksMotion() { return owner.hasCollision && !isAir(); }

    public boolean isSolid() {
        BlockBehaviour.Properties p = owner.properties();
        if (p.forceSolidOn) return true;
        if (p.forceSolidOff || !owner.hasCollision || isAir()) return false;
        VoxelShape shape = getCollisionShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        if (shape.isEmpty()) return false;
        AABB box = shape.bounds();
        return box.getXsize() * box.getYsize() * box.getZsize() >= 0.7291666666666666 || box.getYsize() >= 1.0;
    }

    public boolean canOcclude() { return owner.properties().canOcclude; }

    /**
     * Tests the collision shape, where Minecraft tests the block's occlusion shape, so a block
     * whose two shapes differ can give another answer here.
     */
    public boolean isSolidRender() { return canOcclude() && isCollisionShapeFullBlock(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO); }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return Block.isShapeFullBlock(getCollisionShape(level, pos));
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // A single collision box must span the whole face; Minecraft tests the block's support
        // shape and also counts a face that several boxes cover together as sturdy, which this
        // loop does not.
        VoxelShape shape = getCollisionShape(level, pos);
        if (shape.isEmpty()) return false;
        // Sturdy when the shape covers the whole face, flush with it.
        for (AABB box : shape.toAabbs()) {
            boolean covers = switch (face.getAxis()) {
                case X -> box.minY <= 0 && box.maxY >= 1 && box.minZ <= 0 && box.maxZ >= 1;
                case Y -> box.minX <= 0 && box.maxX >= 1 && box.minZ <= 0 && box.maxZ >= 1;
                case Z -> box.minX <= 0 && box.maxX >= 1 && box.minY <= 0 && box.maxY >= 1;
            };
            boolean flush = switch (face) {
                case DOWN -> box.minY <= 0;
                case UP -> box.maxY >= 1;
                case NORTH -> box.minZ <= 0;
                case SOUTH -> box.maxZ >= 1;
                case WEST -> box.minX <= 0;
                case EAST -> box.maxX >= 1;
            };
            if (covers && flush) return true;
        }
        return false;
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.defaultDestroyTime(); }

    public boolean requiresCorrectToolForDrops() { return owner.properties().requiresCorrectToolForDrops; }

    /** Whether the player's held tool takes the block's drops: any tool when it needs none. */
    public boolean canHarvestBlock(BlockGetter level, BlockPos pos, Player player) {
        return !requiresCorrectToolForDrops() || player.getMainHandItem().isCorrectToolForDrops(this);
    }

    public SoundType getSoundType() { return owner.soundType; }

    public SoundType getSoundType(LevelReader level, BlockPos pos, @Nullable Entity entity) { return getSoundType(); }

    public int getLightEmission() { return owner.properties().lightEmission.applyAsInt(this); }

    public int getLightEmission(BlockGetter level, BlockPos pos) { return getLightEmission(); }

    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }

    public RenderShape getRenderShape() { return owner.getRenderShape(this); }

    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(this, level, pos, random); }

    public BlockState updateShape(LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction,
                                  BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        return owner.updateShape(this, level, ticks, pos, direction, neighborPos, neighborState, random);
    }

    @Nullable
    public MenuProvider getMenuProvider(Level level, BlockPos pos) { return owner.getMenuProvider(this, level, pos); }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public void attack(Level level, BlockPos pos, Player player) { owner.attack(this, level, pos, player); }
    public boolean triggerEvent(Level level, BlockPos pos, int id, int param) { return owner.triggerEvent(this, level, pos, id, param); }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, boolean includeData) {
        return owner.getCloneItemStack(level, pos, this, includeData);
    }

    public BlockState rotate(Rotation rotation) { return owner.rotate(this, rotation); }

    public BlockState mirror(Mirror mirror) { return owner.mirror(this, mirror); }

    public long getSeed(BlockPos pos) {
        long seed = (long) (pos.getX() * 3129871) ^ (long) pos.getZ() * 116129781L ^ (long) pos.getY();
        seed = seed * seed * 42317861L + seed * 11L;
        return seed >> 16;
    }

    /** The ticker of this block's block entity, for a block that keeps one. */
    @Nullable
    public <T extends BlockEntity> net.minecraft.world.level.block.entity.BlockEntityTicker<T> getTicker(
            Level level, net.minecraft.world.level.block.entity.BlockEntityType<T> type) {
        return owner instanceof EntityBlock holder ? holder.getTicker(level, this, type) : null;
    }

    /**
     * A player breaks the block: the block is told, then the place is left to the fluid that was
     * there. Returns whether the block was removed.
     */
    public boolean onDestroyedByPlayer(Level level, BlockPos pos, Player player, ItemStack tool, boolean willHarvest,
                                       FluidState fluid) {
        owner.playerWillDestroy(level, pos, this, player);
        return level.setBlock(pos, fluid.createLegacyBlock(), level.isClientSide() ? 11 : 3);
    }

    /** Experience dropped when broken: none for a plain block. */
    public int getExpDrop(LevelAccessor level, BlockPos pos, @Nullable BlockEntity blockEntity,
                          @Nullable Entity breaker, ItemStack tool) {
        return 0;
    }

    @Override
    public String toString() {
        // Gives "namespace:block[property=value]" with the properties in stored order, which the
        // string codec reads back through parse; Minecraft's state text starts with the block's
        // own text, "Block{namespace:block}".
        StringBuilder out = new StringBuilder(String.valueOf(BuiltInRegistries.BLOCK.getKey(owner)));
        if (!values.isEmpty()) {
            out.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) out.append(',');
                first = false;
                out.append(e.getKey().getName()).append('=').append(nameOf(e.getKey(), e.getValue()));
            }
            out.append(']');
        }
        return out.toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String nameOf(Property property, Comparable value) {
        return property.getName(value);
    }

    private static DataResult<BlockState> fromTag(net.minecraft.nbt.CompoundTag tag) {
        String id = tag.getStringOr("Name", "");
        net.minecraft.nbt.CompoundTag props = tag.getCompoundOrEmpty("Properties");
        StringBuilder text = new StringBuilder(id);
        if (!props.isEmpty()) {
            text.append('[');
            for (String key : props.keySet()) {
                if (text.charAt(text.length() - 1) != '[') text.append(',');
                text.append(key).append('=').append(props.getStringOr(key, ""));
            }
            text.append(']');
        }
        return parse(text.toString());
    }

    private net.minecraft.nbt.CompoundTag toTag() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.putString("Name", String.valueOf(BuiltInRegistries.BLOCK.getKey(owner)));
        if (!values.isEmpty()) {
            net.minecraft.nbt.CompoundTag props = new net.minecraft.nbt.CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) props.putString(e.getKey().getName(), nameOf(e.getKey(), e.getValue()));
            tag.put("Properties", props);
        }
        return tag;
    }

    /** Reads "namespace:block[prop=value,...]". */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static DataResult<BlockState> parse(String text) {
        // Minecraft's state codec reads only the Name and Properties form; this text form is an
        // extra in this stub.
        int open = text.indexOf('[');
        Identifier id = Identifier.tryParse(open < 0 ? text : text.substring(0, open));
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) return DataResult.error(() -> "Unknown block: " + text);
        BlockState state = BuiltInRegistries.BLOCK.getValue(id).defaultBlockState();
        if (open >= 0 && text.endsWith("]") && open + 1 < text.length() - 1) {
            for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
                String[] kv = pair.split("=", 2);
                Property property = kv.length == 2 ? state.getBlock().getStateDefinition().getProperty(kv[0]) : null;
                if (property == null) continue;
                Optional<Comparable> value = property.getValue(kv[1]);
                if (value.isPresent()) state = state.setValue(property, value.get());
            }
        }
        return DataResult.success(state);
    }
}
