/*
 * Checks how BlueprintItems prices a blueprint. `of` maps a single block state to a Cost: FREE for
 * air and flowing water, null for blocks such as the structure block, otherwise the stacks it
 * takes and any tool it needs. `bill` adds up those costs over every placed block. It gives needs
 * per item, items handed back such as empty buckets, and a count per block that cannot be built.
 */
package com.renronix.allayfolks.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.Vec3i;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

class BlueprintItemsTest {
    /**
     * A single level built on an empty registry access is shared by every test here; only the
     * block-state lookups are exercised against it.
     */
    private static final ServerLevel LEVEL = new ServerLevel(new MinecraftServer(RegistryAccess.EMPTY, Path.of("target/gamedir")),
            Level.OVERWORLD, RegistryAccess.EMPTY, 0L);

    /**
     * Puts the state on the x axis at height 0 with no block entity data.
     */
    private static Blueprint.Placed at(int x, BlockState state) {
        return new Blueprint.Placed(new BlockPos(x, 0, 0), state, null);
    }

    @Test
    void aBlueprintsBillSumsWhatItsBlocksTakeAndGiveBack() {
        // Seven blocks at x 0 to 6 inside an 8-wide box; the air at x 6 adds nothing to the bill.
        Blueprint blueprint = new Blueprint("hut", Blueprint.SOURCE_FILE, new Vec3i(8, 1, 1), List.of(
                at(0, Blocks.OAK_PLANKS.defaultBlockState()),
                at(1, Blocks.OAK_PLANKS.defaultBlockState()),
                at(2, Blocks.SEA_PICKLE.defaultBlockState().setValue(BlockStateProperties.PICKLES, 3)
                        .setValue(BlockStateProperties.WATERLOGGED, false)),
                at(3, Blocks.SEA_PICKLE.defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, true)),
                at(4, Blocks.OAK_DOOR.defaultBlockState().setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER)),
                at(5, Blocks.SPAWNER.defaultBlockState()),
                at(6, Blocks.AIR.defaultBlockState())), Map.of());
        BlueprintItems.Bill bill = BlueprintItems.bill(LEVEL, blueprint);
        // The two oak plank blocks take one plank each.
        assertEquals(2, (int) bill.needs().get(Items.OAK_PLANKS));
        // three pickles in one block take three; a waterlogged block also takes a water bucket and gives the bucket back
        assertEquals(4, (int) bill.needs().get(Items.SEA_PICKLE));
        // Only the x = 3 pickle is waterlogged, so exactly one water bucket is needed.
        assertEquals(1, (int) bill.needs().get(Items.WATER_BUCKET));
        // That same bucket comes back empty, giving one bucket in the back map.
        assertEquals(Map.of(Items.BUCKET, 1), bill.back());
        // the door's upper half comes with its lower half; spawners are never built
        assertEquals(Map.of(Blocks.SPAWNER, 1), bill.cantBuild());
    }

    @Test
    void specialBlocksCostWhatTheyAreMadeFrom() {
        assertSame(BlueprintItems.Cost.FREE, BlueprintItems.of(LEVEL, Blocks.AIR.defaultBlockState()));
        // null, unlike FREE, marks a state with no cost at all.
        assertNull(BlueprintItems.of(LEVEL, Blocks.STRUCTURE_BLOCK.defaultBlockState()));
        // Farmland is paid for with dirt and a water cauldron with a bare cauldron, so the block's
        // contents add no cost.
        assertEquals(List.of(Items.DIRT), items(BlueprintItems.of(LEVEL, Blocks.FARMLAND.defaultBlockState()).takes()));
        assertEquals(List.of(Items.CAULDRON), items(BlueprintItems.of(LEVEL, Blocks.WATER_CAULDRON.defaultBlockState()).takes()));
        assertEquals(Items.FLINT_AND_STEEL, BlueprintItems.of(LEVEL, Blocks.FIRE.defaultBlockState()).tool());
        // A water source block takes a water bucket.
        assertEquals(List.of(Items.WATER_BUCKET), items(BlueprintItems.of(LEVEL, Blocks.WATER.defaultBlockState()).takes()));
        // Water at LEVEL 3 is not a source and costs nothing.
        assertSame(BlueprintItems.Cost.FREE, BlueprintItems.of(LEVEL, Blocks.WATER.defaultBlockState().setValue(BlockStateProperties.LEVEL, 3)));
    }

    /**
     * Reduces stacks to their items so the assertions ignore counts.
     */
    private static List<Item> items(List<net.minecraft.world.item.ItemStack> stacks) {
        return stacks.stream().map(net.minecraft.world.item.ItemStack::getItem).toList();
    }
}
