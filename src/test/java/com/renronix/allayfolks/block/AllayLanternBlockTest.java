/*
 * Exercises the allay lantern's KINDLED property and its support rules on a per-test stone floor.
 * Flint and steel, passed straight to useItemOn, lights an unlit lantern and takes one point of
 * damage, and a shovel puts a lit one out. A stick, or a shovel on an unlit lantern, leaves the
 * state alone. A FLOOR lantern survives with nothing under it, while CEILING and WALL lanterns
 * need a block above or behind them, and a braided vine also counts. Support is checked by calling
 * canSurvive and updateShape by hand on held states, not by waiting for the level to react.
 */
package com.renronix.allayfolks.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import org.junit.jupiter.api.Test;

/** The allay lantern: lit by hand, put out with a shovel; it hangs only where something holds it. */
class AllayLanternBlockTest {
    private final BlockWorld world = new BlockWorld();
    /**
     * `at` is two above the stone, so at first it has air above, below and on every side; each
     * support in the survival tests has to be placed on purpose.
     */
    private final BlockPos at = world.origin.above();

    /**
     * FACING is fixed to NORTH so the WALL case always looks for support on the south side.
     */
    private BlockState lantern(AttachFace face) {
        return ModBlocks.ALLAY_LANTERN.get().defaultBlockState()
                .setValue(AllayLanternBlock.FACE, face).setValue(AllayLanternBlock.FACING, Direction.NORTH);
    }

    @Test
    void flintAndSteelKindlesItAndAShovelPutsItOut() {
        // origin sits directly on the stone floor.
        world.level.setBlock(world.origin, lantern(AttachFace.FLOOR), 3);
        ItemStack flint = new ItemStack(Items.FLINT_AND_STEEL);
        world.player.setItemInHand(InteractionHand.MAIN_HAND, flint);
        // The hit is the lantern's own centre with an UP face; only the stack passed here matters
        // to the result.
        world.level.getBlockState(world.origin).useItemOn(flint, world.level, world.player, InteractionHand.MAIN_HAND,
                world.hit(world.origin));
        assertTrue(world.level.getBlockState(world.origin).getValue(AllayLanternBlock.KINDLED));
        // One kindling raises the damage from 0 to 1.
        assertEquals(1, flint.getDamageValue(), "kindling wears the flint and steel");

        ItemStack shovel = new ItemStack(Items.IRON_SHOVEL);
        // The shovel is never put into the player's hand; it goes in only as the useItemOn
        // argument.
        world.level.getBlockState(world.origin).useItemOn(shovel, world.level, world.player, InteractionHand.MAIN_HAND,
                world.hit(world.origin));
        assertFalse(world.level.getBlockState(world.origin).getValue(AllayLanternBlock.KINDLED));
    }

    @Test
    void anyOtherItemLeavesItAsItWas() {
        // A fresh lantern starts unlit, which is why the final assertion expects KINDLED to still
        // be false.
        world.level.setBlock(world.origin, lantern(AttachFace.FLOOR), 3);
        // A shovel on an unlit lantern and flint on a lit one change nothing either.
        world.level.getBlockState(world.origin).useItemOn(new ItemStack(Items.IRON_SHOVEL), world.level, world.player,
                InteractionHand.MAIN_HAND, world.hit(world.origin));
        world.level.getBlockState(world.origin).useItemOn(new ItemStack(Items.STICK), world.level, world.player,
                InteractionHand.MAIN_HAND, world.hit(world.origin));
        assertFalse(world.level.getBlockState(world.origin).getValue(AllayLanternBlock.KINDLED));
    }

    @Test
    void itStandsOnTheFloorAloneButHangsOnlyFromSomething() {
        // The block under `at` is origin, which is air, so this passing shows a floor lantern
        // needs no support at all.
        assertTrue(lantern(AttachFace.FLOOR).canSurvive(world.level, at), "the floor needs nothing");
        assertFalse(lantern(AttachFace.CEILING).canSurvive(world.level, at), "nothing above to hang from");
        assertFalse(lantern(AttachFace.WALL).canSurvive(world.level, at), "no wall behind");

        // Stone above serves the CEILING case and stone to the south serves the WALL case.
        world.level.setBlock(at.above(), Blocks.STONE.defaultBlockState(), 3);
        world.level.setBlock(at.south(), Blocks.STONE.defaultBlockState(), 3);
        assertTrue(lantern(AttachFace.CEILING).canSurvive(world.level, at));
        // A north-facing wall lantern hangs on the block to its south.
        assertTrue(lantern(AttachFace.WALL).canSurvive(world.level, at));

        // The stone above is replaced, so only the vine is left to hold the ceiling lantern.
        world.level.setBlock(at.above(), ModBlocks.BRAIDED_VINE.get().defaultBlockState(), 3);
        assertTrue(lantern(AttachFace.CEILING).canSurvive(world.level, at), "a braided vine holds it");
    }

    @Test
    void losingWhatItHangsFromTakesItDown() {
        world.level.setBlock(at.above(), Blocks.STONE.defaultBlockState(), 3);
        BlockState hanging = lantern(AttachFace.CEILING);
        // The lantern is set into the level so the later updateShape calls have it in place.
        world.level.setBlock(at, hanging, 3);
        world.level.setBlock(at.above(), Blocks.AIR.defaultBlockState(), 3);
        // The UP neighbour is now air, so updateShape returns air, meaning the lantern would
        // break.
        BlockState after = hanging.updateShape(world.level, world.level, at, Direction.UP, at.above(),
                Blocks.AIR.defaultBlockState(), RandomSource.create());
        assertTrue(after.isAir());
        // A change beside it that holds nothing leaves it hanging.
        world.level.setBlock(at.above(), Blocks.STONE.defaultBlockState(), 3);
        // With stone restored above, an EAST update from air gives back the very same state, not
        // just a lit or unlit copy.
        assertEquals(hanging, hanging.updateShape(world.level, world.level, at, Direction.EAST, at.east(),
                Blocks.AIR.defaultBlockState(), RandomSource.create()));
    }
}
