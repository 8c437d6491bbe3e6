package com.renronix.allayfolks.block;

import com.renronix.allayfolks.entity.variant.BasicAllay;
import com.renronix.allayfolks.registry.ModBlockEntityTypes;
import com.renronix.allayfolks.registry.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

/**
 * A walkable half-block of cloud, filling the upper or lower half of its space ({@linkplain #UPPER}).
 * Unless a player who holds clouds stands on or beside it, it decays through {@link #AGE} and vanishes.
 * Side connections to clouds of the same half are kept in the pipe-block direction properties ({@link #joined}).
 */
public class CloudBlock extends HalfTransparentBlock implements EntityBlock {
    /** 0 = pristine, 1..2 = starting to go ragged, 3 = about to go. */
    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 3);
    /**
     * True puts the cloud in the upper half of its cell, false in the lower half.
     */
    public static final BooleanProperty UPPER = BooleanProperty.create("upper");

    /**
     * Both outlines are half a block tall: upper spans y 8..16 sixteenths and lower spans 0..8,
     * each across the full width.
     */
    private static final VoxelShape UPPER_SHAPE = Block.box(0, 8, 0, 16, 16, 16);
    private static final VoxelShape LOWER_SHAPE = Block.box(0, 0, 0, 16, 8, 16);
    /** The thinner collision shapes of a cloud that has begun to give. */
    private static final VoxelShape UPPER_SINKING = Block.box(0, 8, 0, 16, 12, 16);
    /**
     * At age 2 only the bottom half of each slab still collides: 8..12 for upper and 0..4 for
     * lower.
     */
    private static final VoxelShape LOWER_SINKING = Block.box(0, 0, 0, 16, 4, 16);

    /**
     * Passed to makeStuckInBlock: horizontal movement keeps 0.9 of its speed and vertical keeps
     * 0.55.
     */
    private static final Vec3 SLIPPING = new Vec3(0.9, 0.55, 0.9);
    /** Game ticks between steps of decay. */
    public static final int FADE_STEP = 10;

    public CloudBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every side starts unjoined; joined() fills in the real connections when a cloud is
        // placed.
        BlockState state = stateDefinition.any().setValue(AGE, 0).setValue(UPPER, true);
        for (BooleanProperty side : PipeBlock.PROPERTY_BY_DIRECTION.values()) {
            state = state.setValue(side, false);
        }
        registerDefaultState(state);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE, UPPER);
        // All six directions are registered, but joins() only ever sets the four horizontal ones
        // true.
        PipeBlock.PROPERTY_BY_DIRECTION.values().forEach(builder::add);
    }

    @Override
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double fallDistance) {
        // a soft landing: the fall is handled with a zero damage multiplier
        entity.causeFallDamage(fallDistance, 0.0F, level.damageSources().fall());
    }

    /**
     * Lay one real cloud into the world at {@code pos}, stitching its side connections against the
     * neighbours so it reads as part of any drift beside it. Returns whether anything was placed.
     */
    public static boolean place(ServerLevel level, BlockPos pos, boolean upper, Player player) {
        // The state is built before the checks because the obstruction test needs its shape, and
        // that shape depends on UPPER.
        BlockState cloud = joined(level, pos, ModBlocks.CLOUD.get().defaultBlockState().setValue(UPPER, upper));
        // Only air is replaced, so nothing already in the cell is ever overwritten. Every
        // permission check runs before the block is set.
        if (level.isInWorldBounds(pos) && level.getBlockState(pos).isAir() && player.mayBuild() && level.mayInteract(player, pos)
                && unobstructed(level, cloud, pos)) {
            // The snapshot is taken before setBlock, so a cancelled place event has the prior air
            // to restore.
            BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
            level.setBlock(pos, cloud, Block.UPDATE_ALL);
            // If the event is cancelled, the cloud is cleared again. No decay tick is scheduled
            // and the call counts as not placed.
            if (EventHooks.onBlockPlace(player, snapshot, Direction.UP)) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                return false;
            }
            // Only a cloud that stays placed starts its decay timer.
            level.scheduleTick(pos, ModBlocks.CLOUD.get(), FADE_STEP);
            return true;
        }
        return false;
    }

    /**
     * True when no live entity that blocks building, other than an Allay, stands in the cloud's
     * collision space.
     */
    private static boolean unobstructed(ServerLevel level, BlockState cloud, BlockPos pos) {
        // An empty context gives the age-0 full half-block shape, which a freshly built state
        // always has.
        VoxelShape shape = cloud.getCollisionShape(level, pos, CollisionContext.empty());
        // Allays are left out of the check, so a cloud may form around one.
        return shape.isEmpty() || level.getEntities((Entity) null, shape.bounds().move(pos),
                e -> !e.isRemoved() && e.blocksBuilding && !(e instanceof Allay)).isEmpty();
    }

    /**
     * Blow a 3x3 square of cloud around {@code center}. Air cells become clouds; anything already
     * there is left where it is.
     */
    public static boolean placePad(ServerLevel level, BlockPos center, boolean upper, Player player) {
        boolean any = false;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The |= runs place() for all nine cells even after one has succeeded.
                any |= place(level, center.offset(dx, 0, dz), upper, player);
            }
        }
        // Sound and particles play once per pad, and only if at least one cell took.
        if (any) {
            level.playSound(null, center, SoundEvents.WOOL_PLACE, SoundSource.NEUTRAL, 0.6F, 1.7F);
            level.sendParticles(ParticleTypes.CLOUD, center.getX() + 0.5, center.getY() + 0.6, center.getZ() + 0.5, 10, 0.9, 0.2, 0.9, 0.01);
        }
        return any;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Support resets decay. A cloud left alone goes from age 0 to 3 over three steps, then
        // vanishes on the fourth: 40 ticks in all with FADE_STEP at 10.
        if (heldUp(level, pos, state)) {
            // Writes only on a change, which avoids a client update every step while the cloud is
            // held.
            if (state.getValue(AGE) != 0) {
                level.setBlock(pos, state.setValue(AGE, 0), Block.UPDATE_CLIENTS);
            }
        } else if (state.getValue(AGE) >= 3) {
            level.removeBlock(pos, false);
            level.sendParticles(ParticleTypes.CLOUD, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    8, 0.4, 0.3, 0.4, 0.005);
            // A removed cloud must not reschedule, so this branch skips the tick below.
            return;
        } else {
            level.setBlock(pos, state.setValue(AGE, state.getValue(AGE) + 1), Block.UPDATE_CLIENTS);
        }
        // Every surviving branch keeps the decay loop going.
        level.scheduleTick(pos, this, FADE_STEP);
    }

    /**
     * True while a player who holds clouds stands on top of this cloud or of the cells around it.
     */
    private static boolean heldUp(ServerLevel level, BlockPos pos, BlockState state) {
        // The walking surface is y+1 for an upper cloud and y+0.5 for a lower one.
        double top = pos.getY() + (state.getValue(UPPER) ? 1.0 : 0.5);
        // This spans the cell and one neighbour on each side plus 0.3. For a cloud at (10,64,10)
        // that is x and z from 8.7 to 12.3, and y from 64.9 to 65.6 when upper.
        AABB above = new AABB(pos.getX() - 1.3, top - 0.1, pos.getZ() - 1.3, pos.getX() + 2.3, top + 0.6, pos.getZ() + 2.3);
        return !level.getEntitiesOfClass(Player.class, above, BasicAllay::holdsClouds).isEmpty();
    }

    /**
     * Compute which faces touch a matching cloud (same layer) and set their connections accordingly.
     */
    public static BlockState joined(LevelAccessor level, BlockPos pos, BlockState state) {
        // Vertical faces are visited too. They always come out unjoined.
        for (Direction side : Direction.values()) {
            BlockState neighbour = level.getBlockState(pos.relative(side));
            state = state.setValue(PipeBlock.PROPERTY_BY_DIRECTION.get(side), joins(state, side, neighbour));
        }
        return state;
    }

    /** True when the neighbour on this horizontal side is another cloud on the same layer — they knit together. */
    public static boolean joins(BlockState cloud, Direction side, BlockState neighbour) {
        // Getting UPPER from the neighbour is only reached once it is known to be a CloudBlock. An
        // upper and a lower cloud side by side never join.
        return side.getAxis().isHorizontal()
                && neighbour.getBlock() instanceof CloudBlock
                && neighbour.getValue(UPPER) == cloud.getValue(UPPER);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
            BlockPos pos, Direction side, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
        // Only the face toward the changed neighbour is recomputed.
        return state.setValue(PipeBlock.PROPERTY_BY_DIRECTION.get(side), joins(state, side, neighbour));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline ignores age, so a decaying cloud still shows its full half-block.
        return state.getValue(UPPER) ? UPPER_SHAPE : LOWER_SHAPE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int age = state.getValue(AGE);
        // At age 3 nothing collides and entities fall through. At age 2 the thinner sinking slab
        // applies.
        if (age >= 3) return Shapes.empty();
        if (age == 2) return state.getValue(UPPER) ? UPPER_SINKING : LOWER_SINKING;
        return getShape(state, level, pos, context);
    }

    /** Threadbare cloud barely holds a thing up — walking inside it is like drifting through cloud smoke. */
    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects,
            boolean isPrecise) {
        // Clouds at age 0 and 1 have no effect on entities inside them.
        if (state.getValue(AGE) < 2) return;
        entity.makeStuckInBlock(state, SLIPPING);
        // Smoke shows only on the client, on about one call in three.
        if (level.isClientSide() && level.getRandom().nextInt(3) == 0) {
            level.addParticle(ParticleTypes.WHITE_SMOKE,
                    entity.getX() + (level.getRandom().nextDouble() - 0.5) * 0.6,
                    entity.getY() + 0.1,
                    entity.getZ() + (level.getRandom().nextDouble() - 0.5) * 0.6,
                    0.0, 0.02, 0.0);
        }
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CloudBlockEntity(pos, state);
    }

    /** Not drawn as a block model. */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the client ticks clouds, for wisps. The server gets no ticker.
        return level.isClientSide() && type == ModBlockEntityTypes.CLOUD.get()
                ? (l, p, s, be) -> CloudBlockEntity.clientTick(l, p, s, (CloudBlockEntity) be) : null;
    }

    /** Faces between neighbouring clouds are not drawn. */
    @Override
    protected boolean skipRendering(BlockState state, BlockState adjacent, Direction direction) {
        // Any neighbouring cloud hides the shared face, whatever half it fills.
        return adjacent.is(this) || super.skipRendering(state, adjacent, direction);
    }

    /** Sky light passes through clouds unchanged. */
    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        return true;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        // Full brightness means the cloud casts no ambient-occlusion darkening on itself or its
        // neighbours.
        return 1.0F;
    }
}
