package com.renronix.allayfolks.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModEntityTypes;
import com.renronix.allayfolks.registry.ModItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** An allay door set down as a home: an allay moves in, and a knock brings her out in front of it. */
class AllayDoorHomeTest {
    private final BlockWorld world = new BlockWorld();

    private AbstractModAllay tameAllay() {
        AbstractModAllay allay = (AbstractModAllay) ModEntityTypes.ALLAY_BASIC.get().create(world.level, EntitySpawnReason.COMMAND);
        allay.snapTo(world.origin.getX() + 2.5, world.origin.getY(), world.origin.getZ() + 0.5, 0f, 0f);
        allay.skipSpawnAnimation();
        CompoundTag tag = EntityNbt.saveWithoutId(allay);
        tag.store("Owner", UUIDUtil.CODEC, world.player.getUUID());
        EntityNbt.load(allay, tag);
        world.level.addFreshEntity(allay);
        return allay;
    }

    @Test
    void anAllayMovesInAndAKnockBringsHerOutInFront() {
        world.level.setDayTime(6000L);
        BlockPos at = world.origin;
        ItemStack door = new ItemStack(ModItems.ALLAY_DOOR.get());
        door.useOn(world.useOnFloor(door, at));
        assertTrue(world.level.getBlockState(at).is(ModBlocks.ALLAY_DOOR.get()));
        Direction front = world.level.getBlockState(at).getValue(AllayDoorBlock.FACING);
        assertEquals(Direction.NORTH, front, "the door faces the player who set it down");
        AllayHomeBlockEntity home = (AllayHomeBlockEntity) world.level.getBlockEntity(at);

        AbstractModAllay allay = tameAllay();
        UUID id = allay.getUUID();
        assertTrue(home.tryAddOccupant(allay));
        assertEquals(1, home.getOccupantCount());
        assertTrue(allay.isRemoved(), "she is inside, not in the world");
        assertEquals(id, home.getResident());
        assertFalse(home.isAvailableFor(UUID.randomUUID()), "the home is hers alone");

        // A punch knocks; she answers after the knock's delay.
        world.level.getBlockState(at).attack(world.level, at, world.player);
        for (int tick = 0; tick < 40 && home.getOccupantCount() > 0; tick++) {
            world.level.setGameTime(world.level.getGameTime() + 1);
            AllayHomeBlockEntity.serverTick(world.level, at, world.level.getBlockState(at), home);
        }
        assertEquals(0, home.getOccupantCount(), "she came out");
        var out = world.level.getEntity(id);
        assertTrue(out instanceof AbstractModAllay);
        assertEquals(at.relative(front), out.blockPosition(), "out in front of the door");
    }

    @Test
    void aHomeWithSomeoneInItTakesNobodyElse() {
        world.level.setBlock(world.origin, ModBlocks.ALLAY_DOOR.get().defaultBlockState(), 3);
        AllayHomeBlockEntity home = (AllayHomeBlockEntity) world.level.getBlockEntity(world.origin);
        assertTrue(home.tryAddOccupant(tameAllay()));
        AbstractModAllay second = tameAllay();
        assertFalse(home.tryAddOccupant(second));
        assertFalse(second.isRemoved());
        assertEquals(1, home.getOccupantCount());
    }
}
