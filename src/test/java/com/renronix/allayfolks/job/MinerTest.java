package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.Ores;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * The miner, handed a pickaxe, mines the iron showing in the floor by its home and brings the raw iron to its chest;
 * it knows an ore's kind from its name.
 */
class MinerTest {

    @Test
    void minesTheIronIntoItsChest() {
        JobWorld world = new JobWorld();
        for (int x = 0; x < 3; x++) world.set(world.at(x, -1, 4), Blocks.IRON_ORE.defaultBlockState());
        BlockPos chest = world.at(-3, 0, -3);
        world.set(chest, Blocks.CHEST.defaultBlockState());
        AbstractModAllay allay = world.allay(world.at(0, 0, -4), world.at(-6, 0, -6), new ItemStack(Items.IRON_PICKAXE));
        world.workChest(allay, chest);

        Container store = (Container) world.level.getBlockEntity(chest);
        assertTrue(world.tickUntil(2400, () -> store.countItem(Items.RAW_IRON) >= 3), "raw iron in the chest: " + store.countItem(Items.RAW_IRON));
        for (int x = 0; x < 3; x++) assertTrue(world.level.getBlockState(world.at(x, -1, 4)).isAir());
        allay.discard();
    }

    @Test
    void readsAnOresKindFromItsName() {
        Map<String, String> kinds = Map.of("iron", "c:ores/iron");
        // A known kind after the word "ore" takes that kind's tag.
        assertEquals("c:ores/iron", Ores.namedKind(Identifier.fromNamespaceAndPath("mod", "raw_ore_iron"), kinds));
        // Stone and variant words are stripped from a name ending in "ore".
        assertEquals("minecraft:ores/iron",
                Ores.namedKind(Identifier.fromNamespaceAndPath("minecraft", "deepslate_iron_ore"), Map.of()));
        assertNull(Ores.namedKind(Identifier.fromNamespaceAndPath("minecraft", "deepslate_ore"), Map.of()));
        assertNull(Ores.namedKind(Identifier.fromNamespaceAndPath("minecraft", "ore_block"), Map.of()));
    }
}
