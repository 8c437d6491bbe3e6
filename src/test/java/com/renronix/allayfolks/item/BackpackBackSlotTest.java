package com.renronix.allayfolks.item;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.Allays;
import com.renronix.allayfolks.entity.Meadow;
import com.renronix.allayfolks.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** With Curios loaded (as the tests run), a bag picked up while a chestplate is worn goes to the back slot. */
class BackpackBackSlotTest {

    @Test
    void aBagPickedUpOverAChestplateGoesOnTheBack() {
        Meadow meadow = new Meadow(Allays.player("Hiker"));
        meadow.player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.ALLAY_BACKPACK.get()));
        BlockPos spot = meadow.origin.offset(0, 0, -4);
        // Crouched, an empty hand sets the worn bag down on the floor.
        meadow.player.setShiftKeyDown(true);
        meadow.use(ItemStack.EMPTY, spot.below(), Direction.UP);
        assertTrue(meadow.player.getItemBySlot(EquipmentSlot.CHEST).isEmpty(), "the bag wasn't set down");

        meadow.player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        meadow.use(ItemStack.EMPTY, spot, Direction.UP);
        meadow.player.setShiftKeyDown(false);

        assertTrue(AllayBackpacks.worn(meadow.player).is(ModItems.ALLAY_BACKPACK.get()), "the bag isn't on the back");
        assertTrue(meadow.player.getItemBySlot(EquipmentSlot.CHEST).is(Items.IRON_CHESTPLATE));
    }
}
