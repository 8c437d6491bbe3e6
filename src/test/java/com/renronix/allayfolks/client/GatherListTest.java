/*
 * Checks BuilderTrackers: linesOfNeeds turns need rows into gather lines, sorted and counting what
 * is left to get, and count shortens large numbers.
 */
package com.renronix.allayfolks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renronix.allayfolks.build.BuilderPayloads;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The builder's gather list: what each row still needs, and the order the rows come in. */
class GatherListTest {
    private static BuilderPayloads.NeedRow need(Item item, int have, int need) {
        return new BuilderPayloads.NeedRow(BuiltInRegistries.ITEM.getKey(item), have, need, false);
    }

    @Test
    void rowsAreShortFirstMostMissingFirstAndCountWhatIsLeftToGet() {
        // Missing counts are stone 10 - 4 = 6, dirt 5 - 5 = 0 and planks 20 - 2 = 18.
        List<BuilderTrackers.Line> lines = BuilderTrackers.linesOfNeeds(List.of(
                need(Items.STONE, 4, 10), need(Items.DIRT, 5, 5), need(Items.OAK_PLANKS, 2, 20)));
        // Planks (18 missing) come before stone (6), and dirt, with none missing, comes last as
        // READY.
        assertEquals(List.of(Items.OAK_PLANKS, Items.STONE, Items.DIRT),
                lines.stream().map(line -> line.stack().getItem()).toList());
        assertEquals(List.of(BuilderTrackers.Line.SHORT, BuilderTrackers.Line.SHORT, BuilderTrackers.Line.READY),
                lines.stream().map(BuilderTrackers.Line::kind).toList());
        assertEquals(List.of(18, 6, 0), lines.stream().map(BuilderTrackers.Line::toGet).toList());
    }

    @Test
    void countsShortenByThousandsAndMillionsRoundingDown() {
        assertEquals("999", BuilderTrackers.count(999));
        // 1,999 shows as "1.9k", not "2.0k": the digits are cut, not rounded.
        assertEquals("1.9k", BuilderTrackers.count(1_999));
        // 10,500 shows as "10k" with no decimal.
        assertEquals("10k", BuilderTrackers.count(10_500));
        // 1,250,000 is cut to "1.2M".
        assertEquals("1.2M", BuilderTrackers.count(1_250_000));
    }
}
