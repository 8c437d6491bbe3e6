package com.renronix.allayfolks.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;
import org.junit.jupiter.api.Test;

/** The allay chest is a chest that keeps its things; its light follows how far its lid stands open. */
class AllayChestBlockTest {
    private final BlockWorld world = new BlockWorld();

    @Test
    void theChestKeepsItsThingsThroughASave() {
        BlockPos at = world.origin;
        world.level.setBlock(at, ModBlocks.ALLAY_CHEST.get().defaultBlockState(), 3);
        AllayChestBlockEntity chest = (AllayChestBlockEntity) world.level.getBlockEntity(at);
        chest.setItem(0, new ItemStack(Items.OAK_PLANKS, 12));
        chest.setItem(26, new ItemStack(Items.APPLE, 3));

        CompoundTag saved = chest.saveCustomOnly(world.level.registryAccess());
        AllayChestBlockEntity loaded = new AllayChestBlockEntity(at, chest.getBlockState());
        loaded.loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING, world.level.registryAccess(), saved));

        assertEquals(12, loaded.getItem(0).getCount());
        assertTrue(loaded.getItem(0).is(Items.OAK_PLANKS));
        assertEquals(3, loaded.getItem(26).getCount());
        assertTrue(loaded.getItem(1).isEmpty());
        assertEquals(AllayHomeBlockEntity.EMPTY, loaded.getTheme(), "an unclaimed chest has no theme");
    }

    @Test
    void theLidLightsByHowFarItStandsOpen() {
        // A lid under half a degree is shut; wide open is the chest's full light.
        assertEquals(0, AllayHomeLid.CHEST.light(0.3F));
        assertEquals(14, AllayHomeLid.CHEST.light(120.0F));
        // Between the curve's points the light is interpolated: 50 degrees gives 11.
        assertEquals(11, AllayHomeLid.CHEST.light(50.0F));
        // The door is dimmer wide open, and any crack lets out at least 1.
        assertEquals(13, AllayHomeLid.DOOR.light(100.0F));
        assertEquals(1, AllayHomeLid.DOOR.light(0.6F));
    }
}
