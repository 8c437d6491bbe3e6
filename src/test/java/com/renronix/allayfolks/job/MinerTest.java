package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.renronix.allayfolks.entity.job.OreHarvest;
import com.renronix.allayfolks.entity.job.Ores;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The miner knows ore from stone by its tags and its name, and mining it yields the ore's drop. */
class MinerTest {

    @Test
    void knowsOreAndMinesIt() {
        JobWorld world = new JobWorld();
        Ores.forgetKinds();

        assertTrue(Ores.isOre(Blocks.IRON_ORE.defaultBlockState()));
        assertEquals("c:ores/iron", Ores.kindOf(Blocks.IRON_ORE.defaultBlockState()));
        assertFalse(Ores.isOre(Blocks.STONE.defaultBlockState()));

        BlockPos ore = world.at(0, 0, 0);
        world.set(ore, Blocks.IRON_ORE.defaultBlockState());
        OreHarvest.Result mined = OreHarvest.breakAsPlayer(world.level, ore, world.player,
                new ItemStack(Items.IRON_PICKAXE), stack -> { });
        assertTrue(mined.items().stream().anyMatch(stack -> stack.is(Items.RAW_IRON)), mined.toString());
        assertTrue(world.level.getBlockState(ore).isAir());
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
