// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * What a game test body works with: its level, positions relative to the test's corner, checks,
 * and the ticks it runs over. {@link #tick()} advances the test by one tick: delayed actions and
 * per-tick actions run, and a success condition is tried until it holds.
 */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    /** The test area's size: its template's. */
    private final net.minecraft.core.Vec3i size;
    private final List<Runnable> eachTick = new ArrayList<>();
    private final List<Delayed> delayed = new ArrayList<>();
    private final List<Runnable> successConditions = new ArrayList<>();
    private int tick;
    private boolean succeeded;
    private RuntimeException failure;

    private record Delayed(long at, Runnable action) {
    }

    public GameTestHelper(ServerLevel level, BlockPos origin, net.minecraft.core.Vec3i size) {
        this.level = level;
        this.origin = origin;
        this.size = size;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos absolutePos(BlockPos relative) {
        return origin.offset(relative);
    }

    public BlockPos relativePos(BlockPos absolute) {
        return absolute.subtract(origin);
    }

    public Vec3 absoluteVec(Vec3 relative) {
        return relative.add(origin.getX(), origin.getY(), origin.getZ());
    }

    public Vec3 relativeVec(Vec3 absolute) {
        return absolute.subtract(origin.getX(), origin.getY(), origin.getZ());
    }

    public AABB getBounds() {
        return new AABB(origin.getX(), origin.getY(), origin.getZ(),
                origin.getX() + size.getX(), origin.getY() + size.getY(), origin.getZ() + size.getZ());
    }

    public void setBlock(BlockPos pos, Block block) {
        setBlock(pos, block.defaultBlockState());
    }

    public void setBlock(BlockPos pos, BlockState state) {
        level.setBlock(absolutePos(pos), state, Block.UPDATE_ALL);
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(absolutePos(pos));
    }

    public <T extends BlockEntity> T getBlockEntity(BlockPos pos, Class<T> type) {
        BlockEntity entity = level.getBlockEntity(absolutePos(pos));
        if (!type.isInstance(entity)) {
            throw assertion("Expected a " + type.getSimpleName() + " at " + pos.toShortString());
        }
        return type.cast(entity);
    }

    /**
     * Minecraft's helper marks a spawned Mob as persistence-required. This one does not, so
     * whether the entity may despawn follows its own rules.
     */
    public <E extends Entity> E spawn(EntityType<E> type, Vec3 pos) {
        E entity = type.create(level, EntitySpawnReason.STRUCTURE);
        if (entity == null) {
            throw assertion("Failed to create a " + type);
        }
        Vec3 at = absoluteVec(pos);
        entity.snapTo(at.x, at.y, at.z, entity.getYRot(), entity.getXRot());
        level.addFreshEntity(entity);
        return entity;
    }

    public <E extends Entity> E spawn(EntityType<E> type, float x, float y, float z) {
        return spawn(type, new Vec3(x, y, z));
    }

    public <E extends Entity> E spawn(EntityType<E> type, BlockPos pos) {
        return spawn(type, Vec3.atBottomCenterOf(pos));
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T getBlockEntity(BlockPos pos) {
        return (T) level.getBlockEntity(absolutePos(pos));
    }

    /** Calls action with each position of the test area, relative to its corner. */
    public void forEveryBlockInStructure(Consumer<BlockPos> action) {
        for (int x = 0; x < size.getX(); x++) {
            for (int y = 0; y < size.getY(); y++) {
                for (int z = 0; z < size.getZ(); z++) {
                    action.accept(new BlockPos(x, y, z));
                }
            }
        }
    }

    /** A mob that stands still: its AI is off. */
    public <E extends Mob> E spawnWithNoFreeWill(EntityType<E> type, BlockPos pos) {
        // Minecraft's helper calls removeFreeWill here, which strips only the mob's goals and
        // brain behaviours. setNoAi instead turns the mob's AI off altogether.
        E mob = spawn(type, pos);
        mob.setNoAi(true);
        return mob;
    }

    /**
     * Minecraft's helper sets the item's motion to zero after making it. Here the ItemEntity keeps
     * the motion its constructor gives it, so it may drift from the given point.
     */
    public ItemEntity spawnItem(Item item, float x, float y, float z) {
        Vec3 at = absoluteVec(new Vec3(x, y, z));
        ItemEntity entity = new ItemEntity(level, at.x, at.y, at.z, new ItemStack(item));
        level.addFreshEntity(entity);
        return entity;
    }

    /** The player uses the block: first with the item in hand, then with an empty hand. */
    public void useBlock(BlockPos pos, Player player) {
        BlockPos at = absolutePos(pos);
        BlockState state = level.getBlockState(at);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(at), Direction.NORTH, at, true);
        InteractionResult result = state.useItemOn(player.getMainHandItem(), level, player, InteractionHand.MAIN_HAND, hit);
        if (!result.consumesAction()) {
            state.useWithoutItem(level, player, hit);
        }
    }

    public void destroyBlock(BlockPos pos) {
        level.destroyBlock(absolutePos(pos), true, null, 512);
    }

    public void runAtTickTime(long tickTime, Runnable action) {
        delayed.add(new Delayed(tickTime, action));
    }

    public void assertBlockNotPresent(Block block, BlockPos pos) {
        BlockState state = getBlockState(pos);
        assertTrue(!state.is(block), "Did not expect " + block + " at " + pos.toShortString());
    }

    public void assertBlock(BlockPos pos, Predicate<Block> test, String message) {
        assertTrue(test.test(getBlockState(pos).getBlock()), message);
    }

    public <T extends Comparable<T>> void assertBlockProperty(BlockPos pos, Property<T> property, T value) {
        T actual = getBlockState(pos).getValue(property);
        assertTrue(actual.equals(value), "Expected " + property + " to be " + value + " at " + pos.toShortString()
                + ", was " + actual);
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw assertion(message);
        }
    }

    public void assertFalse(boolean condition, String message) {
        assertTrue(!condition, message);
    }

    public void assertBlockPresent(Block block, BlockPos pos) {
        BlockState state = getBlockState(pos);
        assertTrue(state.is(block), "Expected " + block + " at " + pos.toShortString() + ", got " + state);
    }

    public void fail(String message) {
        throw assertion(message);
    }

    public void succeed() {
        succeeded = true;
    }

    /** Tried on every tick until it runs without a failed check; then the test succeeds. */
    public void succeedWhen(Runnable condition) {
        successConditions.add(condition);
    }

    /** At that tick the check runs once: the test succeeds if it holds and fails if not. */
    public void succeedOnTickWhen(long tickTime, Runnable condition) {
        runAtTickTime(tickTime, () -> {
            condition.run();
            succeed();
        });
    }

    public void onEachTick(Runnable action) {
        eachTick.add(action);
    }

    public void runAfterDelay(long ticks, Runnable action) {
        delayed.add(new Delayed(tick + ticks, action));
    }

    public GameTestSequence startSequence() {
        return new GameTestSequence(this);
    }

    public long getTick() {
        return tick;
    }

    /** Runs one tick of the test; a failed check ends it with that failure. */
    public void tick() {
        if (isDone()) {
            return;
        }
        tick++;
        try {
            for (Runnable action : List.copyOf(eachTick)) {
                action.run();
            }
            for (Delayed d : List.copyOf(delayed)) {
                if (d.at() <= tick) {
                    delayed.remove(d);
                    d.action().run();
                }
            }
            for (Runnable condition : List.copyOf(successConditions)) {
                try {
                    condition.run();
                    succeeded = true;
                } catch (GameTestAssertException notYet) {
                    // Tried again next tick.
                    waitingFor = notYet;
                }
            }
        } catch (RuntimeException e) {
            failure = e;
        }
    }

    private GameTestAssertException waitingFor;

    public boolean isDone() {
        return succeeded || failure != null;
    }

    public RuntimeException getFailure() {
        return failure;
    }

    /** The check that last said "not yet", told when the test runs out of time; null if none. */
    GameTestAssertException waitingFor() {
        return waitingFor;
    }

    void waitingFor(GameTestAssertException notYet) {
        waitingFor = notYet;
    }

    private GameTestAssertException assertion(String message) {
        return new GameTestAssertException(Component.literal(message), tick);
    }
}
