// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.phys.shapes.Shapes;

/** A block: its behaviour, its states and its default state. */
public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;

    /** Every state of every block, in the order made: a state's id is its place here. */
    private static final List<BlockState> STATES = new ArrayList<>();
    private static final Map<BlockState, Integer> STATE_IDS = new HashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> byValues = new HashMap<>();
    private BlockState defaultBlockState;
    @Nullable
    private Item item;
    private int itemsLookedAt = -1;
    @Nullable
    private java.util.function.Supplier<List<ItemStack>> dropsInstead;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        this.createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        synchronized (STATES) {
            for (BlockState state : stateDefinition.getPossibleStates()) {
                byValues.put(state.getValues(), state);
                STATE_IDS.put(state, STATES.size());
                STATES.add(state);
            }
        }
        this.registerDefaultState(stateDefinition.any());
    }

    protected MapCodec<? extends Block> codec() {
        return MapCodec.unit(this);
    }

    @Override
    protected Block asBlock() {
        return this;
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    /** The state of this block with exactly these values. */
    public BlockState stateWith(Map<Property<?>, Comparable<?>> values) {
        BlockState state = byValues.get(values);
        if (state == null) throw new IllegalArgumentException("No state of " + this + " with " + values);
        return state;
    }

    @SuppressWarnings("deprecation")
    public Holder<Block> builtInRegistryHolder() {
        return BuiltInRegistries.BLOCK.wrapAsHolder(this);
    }

    public SoundType getSoundType(BlockState state) {
        return soundType;
    }

    /** The state a block item places for this click. */
    @Nullable
    public BlockState getStateForPlacement(net.minecraft.world.item.context.BlockPlaceContext context) {
        return defaultBlockState();
    }

    /** Called after a block item has set this block down. */
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable net.minecraft.world.entity.LivingEntity placer, ItemStack stack) {
    }

    // ---- ids and names ------------------------------------------------------------------

    public static int getId(@Nullable BlockState state) {
        if (state == null) return 0;
        Integer id = STATE_IDS.get(state);
        return id == null ? -1 : id;
    }

    public static BlockState stateById(int id) {
        BlockState state = id >= 0 && id < STATES.size() ? STATES.get(id) : null;
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public String getDescriptionId() {
        Identifier id = this.id != null ? this.id.identifier() : BuiltInRegistries.BLOCK.getKey(this);
        return "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getName() {
        return Component.translatable(getDescriptionId());
    }

    /** This block's item: the block item that places it, or air. */
    @Override
    public Item asItem() {
        // Looked up again only when items were registered since the last look.
        if (item == null && itemsLookedAt != BuiltInRegistries.ITEM.size()) {
            java.util.Objects.requireNonNull(net.minecraft.world.item.Items.AIR); // the items register when Items is first used
            itemsLookedAt = BuiltInRegistries.ITEM.size();
            for (Item each : BuiltInRegistries.ITEM) {
                // An item whose block the stand-in lacks resolves to air, which is not air's item.
                if (each instanceof BlockItem placing && placing.getBlock() == this && this != Blocks.AIR) {
                    item = each;
                    break;
                }
            }
        }
        return item == null ? air() : item;
    }

    private static Item air() {
        return BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("air"));
    }

    public static Block byItem(@Nullable Item item) {
        return item instanceof BlockItem placing ? placing.getBlock() : Blocks.AIR;
    }

    // ---- shapes -------------------------------------------------------------------------

    /** A box in sixteenths of a block. */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    public static boolean isShapeFullBlock(VoxelShape shape) {
        if (shape.isEmpty()) return false;
        AABB box = shape.bounds();
        if (box.minX > 0 || box.minY > 0 || box.minZ > 0 || box.maxX < 1 || box.maxY < 1 || box.maxZ < 1) return false;
        // Full when one part covers the whole cube.
        for (AABB part : shape.toAabbs()) {
            if (part.minX <= 0 && part.minY <= 0 && part.minZ <= 0 && part.maxX >= 1 && part.maxY >= 1 && part.maxZ >= 1) {
                return true;
            }
        }
        return false;
    }

    /** Whether the face of the block at pos holds something in its centre. */
    public static boolean canSupportCenter(LevelReader level, BlockPos pos, Direction face) {
        VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
        for (AABB box : shape.toAabbs()) {
            boolean flush = switch (face) {
                case DOWN -> box.minY <= 0;
                case UP -> box.maxY >= 1;
                case NORTH -> box.minZ <= 0;
                case SOUTH -> box.maxZ >= 1;
                case WEST -> box.minX <= 0;
                case EAST -> box.maxX >= 1;
            };
            boolean centre = switch (face.getAxis()) {
                case X -> box.minY <= 0.4375 && box.maxY >= 0.5625 && box.minZ <= 0.4375 && box.maxZ >= 0.5625;
                case Y -> box.minX <= 0.4375 && box.maxX >= 0.5625 && box.minZ <= 0.4375 && box.maxZ >= 0.5625;
                case Z -> box.minX <= 0.4375 && box.maxX >= 0.5625 && box.minY <= 0.4375 && box.maxY >= 0.5625;
            };
            if (flush && centre) return true;
        }
        return false;
    }

    /** Whether a face shows: not when the neighbour is a full opaque block. */
    public static boolean shouldRenderFace(BlockGetter level, BlockPos pos, BlockState state, BlockState neighbor, Direction face) {
        return !neighbor.isSolidRender();
    }

    /** The state updated against each of its six neighbours. */
    public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) {
        BlockState out = state;
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            out = out.updateShape(level, level, pos, direction, neighbor, level.getBlockState(neighbor), level.getRandom());
        }
        return out;
    }

    // ---- drops --------------------------------------------------------------------------

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        return getDrops(state, level, pos, blockEntity, null, ItemStack.EMPTY);
    }

    /** What breaking the block gives: nothing for air or a block without loot, nothing when the
     *  block needs a proper tool and the tool isn't one, else what its loot table gives, or without
     *  one what the block drops. */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos,
                                           @Nullable BlockEntity blockEntity, @Nullable Entity breaker, ItemStack tool) {
        Block block = state.getBlock();
        if (state.isAir() || block.properties.dropsNothing()) return List.of();
        if (state.requiresCorrectToolForDrops() && (tool == null || !tool.isCorrectToolForDrops(state))) return List.of();
        // Silk Touch takes a block that needs a tool and drops another item (an ore, stone) as itself.
        if (state.requiresCorrectToolForDrops() && block.dropsInstead != null && block.asItem() != air() && tool != null
                && tool.getEnchantmentLevel(level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT)
                        .getOrThrow(net.minecraft.world.item.enchantment.Enchantments.SILK_TOUCH)) > 0) {
            return List.of(new ItemStack(block.asItem()));
        }
        List<ItemStack> out = new ArrayList<>();
        // The block's loot table from the data packs, when it has one.
        net.minecraft.world.level.storage.loot.LootTable table = level.getServer().reloadableRegistries().getLootTable(
                net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE,
                        BuiltInRegistries.BLOCK.getKey(block).withPrefix("blocks/")));
        if (table != net.minecraft.world.level.storage.loot.LootTable.EMPTY) {
            return table.getRandomItems(new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                    .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, net.minecraft.world.phys.Vec3.atCenterOf(pos))
                    .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_STATE, state)
                    .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_ENTITY, blockEntity)
                    .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, breaker)
                    .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.TOOL, tool == null ? ItemStack.EMPTY : tool)
                    .create(java.util.Set.of()));
        }
        for (ItemStack stack : block.dropsInstead != null ? block.dropsInstead.get() : block.drops(state)) {
            if (!stack.isEmpty()) out.add(stack.copy());
        }
        return out;
    }

    /** Set by {@link Blocks} for a block whose loot is not its own item. */
    void dropsInstead(java.util.function.Supplier<List<ItemStack>> drops) {
        this.dropsInstead = drops;
    }

    /** What this block drops when broken with the right tool: its own item. */
    protected List<ItemStack> drops(BlockState state) {
        Item own = asItem();
        return own == air() ? List.of() : List.of(new ItemStack(own));
    }

    /** Drops a stack into the world at the block. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (level.isClientSide() || stack.isEmpty()) return;
        ItemEntity entity = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        entity.setDefaultPickUpDelay();
        level.addFreshEntity(entity);
    }

    public void playerDestroy(ServerLevel level, net.minecraft.server.level.ServerPlayer player, BlockPos pos, BlockState state,
                              @Nullable BlockEntity blockEntity, ItemStack tool) {
        for (ItemStack drop : getDrops(state, level, pos, blockEntity, player, tool)) popResource(level, pos, drop);
    }

    /** Before a player breaks the block; returns the state broken. */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, net.minecraft.world.entity.player.Player player) {
        return state;
    }

    /** After the block was broken. */
    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {
    }

    /** An entity landed on the block after a fall: it takes the fall's damage, as on any plain block. */
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double fallDistance) {
        entity.causeFallDamage(fallDistance, 1.0F, entity.damageSources().fall());
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
