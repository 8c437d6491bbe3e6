/*
 * Checks the camera block, placed from its item as a two-block LOWER/UPPER pair facing the way the
 * player looks. The lower half holds a CameraBlockEntity that stays busy through an unfold of
 * SETUP_TICKS and a fold of PACK_TICKS. After the fold, a crouching empty-hand use on either half
 * removes both halves and puts one camera into the main hand, not onto the ground. Each half
 * becomes air in updateShape once the other half is gone. One test runs the packing on a full
 * Meadow host that ticks, and the others drive game time and serverTick by hand.
 */
package com.renronix.allayfolks.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.Meadow;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The camera is set up two blocks tall, facing where its player looks, and packs back into the hand. */
class CameraBlockTest {
    private final BlockWorld world = new BlockWorld();

    @Test
    void theCameraSetsUpAndPacksBackIntoTheHand() {
        BlockPos at = world.origin;
        ItemStack camera = new ItemStack(ModItems.CAMERA.get());
        // Aiming at the top of the floor puts the lower half at origin and the upper half one
        // above it.
        camera.useOn(world.useOnFloor(camera, at));

        BlockState lower = world.level.getBlockState(at);
        assertTrue(lower.is(ModBlocks.CAMERA.get()));
        assertEquals(DoubleBlockHalf.LOWER, lower.getValue(CameraBlock.HALF));
        assertEquals(DoubleBlockHalf.UPPER, world.level.getBlockState(at.above()).getValue(CameraBlock.HALF));
        // BlockWorld puts the player 2.5 blocks north of origin with yaw 0, which faces +z, so the
        // lens faces SOUTH.
        assertEquals(Direction.SOUTH, lower.getValue(CameraBlock.FACING), "the lens points where the player looks");
        CameraBlockEntity body = (CameraBlockEntity) world.level.getBlockEntity(at);
        assertTrue(body.isBusy(), "unfolding");

        // Packing waits for the setup, then a crouching click on either half packs it.
        world.level.setGameTime(world.level.getGameTime() + CameraBlockEntity.SETUP_TICKS);
        // The click is on the upper half, so a use on either half has to reach the same block
        // entity.
        world.player.setShiftKeyDown(true);
        world.level.getBlockState(at.above()).useWithoutItem(world.level, world.player, world.hit(at.above()));
        assertTrue(body.isBusy(), "folding");
        world.level.setGameTime(world.level.getGameTime() + CameraBlockEntity.PACK_TICKS);
        // The test calls serverTick once itself after moving the clock forward; nothing else ticks
        // the block entity in this world.
        CameraBlockEntity.serverTick(world.level, at, lower, body);

        assertTrue(world.level.getBlockState(at).isAir());
        assertTrue(world.level.getBlockState(at.above()).isAir());
        assertTrue(world.player.getMainHandItem().is(ModItems.CAMERA.get()), "the camera is back in the hand");
    }

    @Test
    void itNeedsRoomForItsTopHalf() {
        BlockPos at = world.origin;
        // Stone directly above origin leaves no room for the upper half.
        world.level.setBlock(at.above(), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 3);
        ItemStack camera = new ItemStack(ModItems.CAMERA.get());
        camera.useOn(world.useOnFloor(camera, at));
        assertFalse(world.level.getBlockState(at).is(ModBlocks.CAMERA.get()));
        // When placing fails, the item is not used up and the count stays 1.
        assertEquals(1, camera.getCount());
    }

    @Test
    void eachHalfGoesWithTheOther() {
        BlockPos at = world.origin;
        BlockState lower = ModBlocks.CAMERA.get().defaultBlockState();
        BlockState upper = lower.setValue(CameraBlock.HALF, DoubleBlockHalf.UPPER);
        // A lower half whose neighbour above is air turns into air.
        assertTrue(lower.updateShape(world.level, world.level, at, Direction.UP, at.above(),
                net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), net.minecraft.util.RandomSource.create()).isAir());
        // With its matching upper half above, the lower half is returned unchanged.
        assertEquals(lower, lower.updateShape(world.level, world.level, at, Direction.UP, at.above(), upper,
                net.minecraft.util.RandomSource.create()));
        // An upper half with stone below, not a lower camera half, turns into air.
        assertTrue(upper.updateShape(world.level, world.level, at.above(), Direction.DOWN, at,
                net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), net.minecraft.util.RandomSource.create()).isAir());
    }

    @Test
    void packingGivesOneCameraBack() {
        Meadow meadow = new Meadow();
        BlockPos at = meadow.origin;
        meadow.use(new ItemStack(ModItems.CAMERA.get()), at.below(), Direction.UP);
        // One tick beyond SETUP_TICKS ensures unfolding has finished before the pack click.
        meadow.host.tick(CameraBlockEntity.SETUP_TICKS + 1);

        // A crouching click with an empty hand packs it.
        meadow.player.setShiftKeyDown(true);
        meadow.use(ItemStack.EMPTY, at.above(), Direction.NORTH);
        meadow.player.setShiftKeyDown(false);
        // PACK_TICKS + 2 gives the fold its full time plus a margin on the running host.
        meadow.host.tick(CameraBlockEntity.PACK_TICKS + 2);

        assertTrue(meadow.player.getMainHandItem().is(ModItems.CAMERA.get()), "the camera isn't back in the hand");
        // No item entity within four blocks shows the camera went only to the hand and was not
        // also dropped.
        assertEquals(List.of(), meadow.level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(4)),
                "a camera was left on the ground");
    }
}
