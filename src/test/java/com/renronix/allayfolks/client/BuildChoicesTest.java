/*
 * Checks how a builder's choices, received as two parallel item lists, change its gather list.
 * received stores them under the builder's UUID string, and withChanges applies them for a target
 * builder. Pairing stone with cobblestone tags the cobblestone line with insteadOf stone. Pairing
 * dirt with air adds a separate SKIPPED line for dirt. With no stored choices, or no builder,
 * withChanges hands back the very same list.
 */
package com.renronix.allayfolks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.renronix.allayfolks.build.BuilderPayloads;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** A builder's swaps and skips, as the server tells them, applied to the gather list. */
class BuildChoicesTest {
    private static BuilderTrackers.Line line(ItemStack stack) {
        // Every test line counts 4 and is SHORT, so only the item and the choices differ.
        return new BuilderTrackers.Line(stack, 4, 0, 0, false, BuilderTrackers.Line.SHORT);
    }

    @Test
    void aSwapTagsItsLineAndASkipGetsALineOfItsOwn() {
        UUID builder = UUID.randomUUID();
        BuildChoiceMenu.received(new BuilderPayloads.ChoicesPayload(builder.toString(), BlockPos.ZERO, false,
                List.of(BuiltInRegistries.ITEM.getKey(Items.STONE), BuiltInRegistries.ITEM.getKey(Items.DIRT)),
                List.of(BuiltInRegistries.ITEM.getKey(Items.COBBLESTONE), BuiltInRegistries.ITEM.getKey(Items.AIR))));
        List<BuilderTrackers.Line> shown = BuildChoiceMenu.withChanges(
                List.of(line(new ItemStack(Items.COBBLESTONE)), line(new ItemStack(Items.OAK_PLANKS))),
                BuildChoiceMenu.Target.builder(builder));
        // Two lines come in, and the skip adds a third.
        assertEquals(3, shown.size());
        assertSame(Items.STONE, shown.get(0).insteadOf());
        // Oak planks has no choice paired with it, so its line stays untagged.
        assertNull(shown.get(1).insteadOf());
        assertSame(Items.DIRT, shown.get(2).stack().getItem());
        // The skip line comes after the original lines.
        assertEquals(BuilderTrackers.Line.SKIPPED, shown.get(2).kind());
    }

    @Test
    void withoutChoicesTheListComesBackAsItWas() {
        List<BuilderTrackers.Line> lines = List.of(line(new ItemStack(Items.COBBLESTONE)));
        // assertSame checks identity, so withChanges returns the given list itself, not a copy.
        assertSame(lines, BuildChoiceMenu.withChanges(lines, BuildChoiceMenu.Target.builder(UUID.randomUUID())));
        // No builder at all asks nothing and changes nothing.
        assertSame(lines, BuildChoiceMenu.withChanges(lines, BuildChoiceMenu.Target.builder(null)));
    }
}
