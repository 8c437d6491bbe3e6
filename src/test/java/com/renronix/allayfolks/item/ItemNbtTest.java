package com.renronix.allayfolks.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** Stacks to NBT and back, as the homes, crates and toolboxes keep them. */
class ItemNbtTest {
    private final HolderLookup.Provider registries = Launcher.start(new PrintStream(OutputStream.nullOutputStream()))
            .world().server().overworld().registryAccess();

    @Test
    void aStackComesBackWithItsCountNameAndWear() {
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        sword.setDamageValue(40);
        sword.set(DataComponents.CUSTOM_NAME, Component.literal("Nibbler"));
        CompoundTag saved = (CompoundTag) ItemNbt.save(sword, registries);

        ItemStack back = ItemNbt.parseOptional(registries, saved);
        assertTrue(ItemStack.matches(sword, back), "got " + back);
        assertEquals(40, back.getDamageValue());
    }

    @Test
    void emptyOrUnknownTagsReadAsNothing() {
        assertTrue(ItemNbt.parseOptional(registries, new CompoundTag()).isEmpty());
        CompoundTag unknown = new CompoundTag();
        unknown.putString("id", "allayfolks:no_such_item");
        unknown.putInt("count", 3);
        assertTrue(ItemNbt.parseOptional(registries, unknown).isEmpty());
        assertFalse(ItemNbt.parse(registries, unknown).isPresent());
        assertTrue(((CompoundTag) ItemNbt.save(ItemStack.EMPTY, registries)).isEmpty());
    }

    @Test
    void slotsKeepTheirPlacesAndMissingOnesAreLeftAlone() {
        List<ItemStack> items = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        items.set(2, new ItemStack(Items.TORCH, 5));
        items.set(8, new ItemStack(Items.IRON_PICKAXE));
        CompoundTag tag = ItemNbt.saveAllItems(new CompoundTag(), items, registries);
        assertEquals(2, tag.getListOrEmpty("Items").size(), "empty slots aren't written");

        List<ItemStack> loaded = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        loaded.set(0, new ItemStack(Items.STICK));
        ItemNbt.loadAllItems(tag, loaded, registries);
        assertEquals(5, loaded.get(2).getCount());
        assertTrue(loaded.get(8).is(Items.IRON_PICKAXE));
        assertTrue(loaded.get(0).is(Items.STICK), "a slot absent from the tag keeps what it had");
    }

    @Test
    void customDataAndContentsAreReadFromTheStack() {
        ItemStack chest = new ItemStack(Items.CHEST);
        CompoundTag mark = new CompoundTag();
        mark.putInt("AllayfolksRepair", 1);
        chest.set(DataComponents.CUSTOM_DATA, CustomData.of(mark));
        assertTrue(ItemNbt.has(chest, "AllayfolksRepair"));
        assertFalse(ItemNbt.has(chest, "BlockEntityTag"));
        assertEquals(1, ItemNbt.customData(chest).getIntOr("AllayfolksRepair", 0));

        SimpleContainer box = new SimpleContainer(3);
        box.setItem(1, new ItemStack(Items.DIAMOND, 4));
        ItemNbt.saveContents(chest, box);
        List<ItemStack> held = chest.get(DataComponents.CONTAINER).nonEmptyItemCopyStream().toList();
        assertEquals(1, held.size());
        assertEquals(4, held.get(0).getCount());
        assertTrue(ItemContainerContents.EMPTY.nonEmptyItemCopyStream().findAny().isEmpty());
    }
}
