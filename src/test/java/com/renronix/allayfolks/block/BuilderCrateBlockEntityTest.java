/*
 * Checks the builder crate's block entity. takeNeeds sets the plan as item-to-count needs, and
 * each item gets a material row with need, have and room. store fills a row up to its need and
 * puts any surplus into the leftovers. A later, larger need pulls back from those leftovers.
 * roomFor and insert refuse items outside the plan and stacks that carry extra data such as a
 * custom name. Dropping a need keeps the row only while it still holds items.
 */
package com.renronix.allayfolks.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.registry.ModBlocks;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The builder's crate takes what the plan needs, keeps the rest aside and refuses what it can't use. */
class BuilderCrateBlockEntityTest {
    private final BlockWorld world = new BlockWorld();

    /**
     * Places a crate at origin through the level, so the block entity comes from the real block.
     */
    private BuilderCrateBlockEntity crate() {
        BlockPos at = world.origin;
        world.level.setBlock(at, ModBlocks.BUILDER_CRATE.get().defaultBlockState(), 3);
        return (BuilderCrateBlockEntity) world.level.getBlockEntity(at);
    }

    @Test
    void theCrateTakesWhatThePlanNeedsAndSetsTheRestAside() {
        BuilderCrateBlockEntity crate = crate();
        crate.takeNeeds(Map.of(Items.OAK_PLANKS, 10));
        ItemStack planks = new ItemStack(Items.OAK_PLANKS, 16);

        // Worked example: need 10, stack of 16, so 10 go to the row (have 10, room 0) and 6 go to
        // the leftovers; nothing comes back.
        ItemStack rest = crate.store(planks);
        assertTrue(rest.isEmpty(), "the rest went into the leftovers");
        assertEquals(10, crate.materials().get(0).have());
        assertEquals(0, crate.materials().get(0).room());
        assertEquals(6, crate.leftovers().countItem(Items.OAK_PLANKS));

        // When the plan asks for more, the leftovers move over into the row.
        crate.takeNeeds(Map.of(Items.OAK_PLANKS, 14));
        // Raising the need to 14 moves 4 of the 6 leftovers into the row, leaving 2 aside.
        assertEquals(14, crate.materials().get(0).have());
        assertEquals(2, crate.leftovers().countItem(Items.OAK_PLANKS));
    }

    @Test
    void itRefusesUnwantedAndChangedItems() {
        BuilderCrateBlockEntity crate = crate();
        crate.takeNeeds(Map.of(Items.COBBLESTONE, 5));
        assertEquals(0, crate.roomFor(new ItemStack(Items.DIRT, 5)), "not in the plan");
        ItemStack named = new ItemStack(Items.COBBLESTONE, 5);
        // The custom name makes this stack differ from plain cobblestone, so there is no room for
        // it even though cobblestone is needed.
        named.set(DataComponents.CUSTOM_NAME, Component.literal("keepsake"));
        assertEquals(0, crate.roomFor(named), "a changed stack is nobody's material");
        ItemStack plain = new ItemStack(Items.COBBLESTONE, 7);
        // insert takes min(need 5, count 7) = 5, returns that count and shrinks the given stack in
        // place to 2.
        assertEquals(5, crate.insert(plain));
        assertEquals(2, plain.getCount(), "only the need is taken");
    }

    @Test
    void aDroppedNeedKeepsItsRowWhileItStillHoldsItems() {
        BuilderCrateBlockEntity crate = crate();
        crate.takeNeeds(Map.of(Items.COBBLESTONE, 5, Items.DIRT, 3));
        crate.insert(new ItemStack(Items.COBBLESTONE, 2));
        // An empty plan sets every need to 0: dirt, with have 0, loses its row, and cobblestone
        // keeps its row with 2 held.
        crate.takeNeeds(Map.of());
        assertEquals(1, crate.materials().size(), "the empty dirt row went");
        assertEquals(Items.COBBLESTONE, crate.materials().get(0).item);
        assertEquals(0, crate.materials().get(0).need());
        assertEquals(2, crate.materials().get(0).have());
    }
}
