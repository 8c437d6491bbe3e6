/*
 * Checks the Allay in a Jar as a placed block. A filled jar item, used while crouching on the top
 * of the stone floor, becomes a jar block whose block entity keeps the stored allay tag and copies
 * it into its update tag. Replacing that block with air drops exactly one jar item carrying the
 * same tag. The tests also check that the block needs something below it, and that a jar block
 * holding no allay drops nothing.
 */
package com.renronix.allayfolks.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.item.AllayJarItem;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** An Allay in a Jar set down as a block keeps its allay, tells clients who is inside, and gives it back. */
class AllayJarBlockTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own BlockWorld
     * with a fresh stone patch at a new x offset.
     */
    private final BlockWorld world = new BlockWorld();

    /**
     * WitherHeads 2 differs from the 0 fallback that the reads use, so reading back 2 after
     * placing and after dropping proves the whole tag travelled with the allay.
     */
    private static CompoundTag undead() {
        CompoundTag allay = new CompoundTag();
        allay.putString("id", "allayfolks:allay_undead");
        allay.putInt("WitherHeads", 2);
        return allay;
    }

    @Test
    void aJarSetDownKeepsItsAllayAndGivesItBackWhenBroken() {
        BlockPos at = world.origin;
        ItemStack jar = AllayJarItem.filledWith(undead());
        world.player.setShiftKeyDown(true);
        // useOnFloor aims at the top face of the block below `at`, so the placed jar lands at `at`
        // itself.
        InteractionResult used = jar.useOn(world.useOnFloor(jar, at));

        assertTrue(used.consumesAction());
        assertTrue(world.level.getBlockState(at).is(ModBlocks.ALLAY_JAR.get()));
        // Placing uses up the one-item stack, so the stack still held in the test reads as empty.
        assertTrue(jar.isEmpty(), "the jar left the hand");
        AllayJarBlockEntity block = (AllayJarBlockEntity) world.level.getBlockEntity(at);
        assertEquals("allayfolks:allay_undead", block.getAllayId());
        // The update tag carries the allay under "Allay" for the client's renderer.
        assertEquals(2, block.getUpdateTag(world.level.registryAccess()).getCompoundOrEmpty("Allay")
                .getIntOr("WitherHeads", 0));

        // Flags 3 update neighbours and notify clients; the jar is taken out this way, with no
        // player breaking it, and must still drop its item within two blocks.
        world.level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        List<ItemEntity> dropped = world.level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(2));
        assertEquals(1, dropped.size());
        ItemStack back = dropped.get(0).getItem();
        assertTrue(back.is(ModItems.ALLAY_IN_A_JAR.get()));
        assertEquals(2, AllayJarItem.storedAllay(back).getIntOr("WitherHeads", 0));
    }

    @Test
    void aJarNeedsSomethingSolidToStandOn() {
        BlockPos high = world.origin.above(5);
        // Five above origin there is only air below, because the stone lies just one below origin.
        assertTrue(!ModBlocks.ALLAY_JAR.get().defaultBlockState().canSurvive(world.level, high));
        assertTrue(ModBlocks.ALLAY_JAR.get().defaultBlockState().canSurvive(world.level, world.origin));
    }

    @Test
    void anEmptyJarBlockDropsNothing() {
        // A bare default jar state holds no allay, so removing it must leave no item entity
        // behind.
        world.level.setBlock(world.origin, ModBlocks.ALLAY_JAR.get().defaultBlockState(), 3);
        world.level.setBlock(world.origin, Blocks.AIR.defaultBlockState(), 3);
        assertTrue(world.level.getEntitiesOfClass(ItemEntity.class, new AABB(world.origin).inflate(2)).isEmpty());
    }
}
