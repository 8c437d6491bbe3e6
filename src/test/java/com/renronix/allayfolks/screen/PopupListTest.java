/*
 * Builds PopupList menus from Entry lists and clicks at pixel spots to see what is picked. The
 * layout the tests rely on is a 16 px title strip, a left inset of 6 px, rows 11 px high and
 * columns 54 px wide. Entries fill five rows per column, in column order. click returns true for a
 * pick or for a click outside the window, and false on padding or rows that cannot be picked.
 * entryAt gives -1 where no entry is.
 */
package com.renronix.allayfolks.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.client.screen.PopupList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** Picking from the screens' popup lists: which entry a click lands on, and which clicks pick. */
class PopupListTest {
    private static PopupList.Entry entry(String name) {
        // The second flag enables the entry and the third marks it current, as the disabled and
        // current rows below show. This helper makes enabled entries that are not current.
        return new PopupList.Entry(Component.literal(name), true, false, List.of());
    }

    private static List<PopupList.Entry> entries(int count) {
        List<PopupList.Entry> list = new ArrayList<>();
        for (int i = 0; i < count; i++) list.add(entry("e" + i));
        return list;
    }

    @Test
    void clickPicksTheEntryUnderTheMouseInColumnOrder() {
        List<Integer> picked = new ArrayList<>();
        // Nine entries make two columns of five rows, 54 px wide, filled column-major.
        PopupList popup = new PopupList("basic", Component.literal("t"), entries(9), 0, 0, 120, picked::add);
        // Column 1, row 2: x 6 + 54 + 5, y 16 + 22 + 5.
        assertTrue(popup.click(65, 43));
        // With five rows per column, column 1 row 2 is index 1 × 5 + 2 = 7.
        assertEquals(List.of(7), picked);
    }

    @Test
    void disabledCurrentAndHeadingRowsAreNotPicked() {
        List<Integer> picked = new ArrayList<>();
        List<PopupList.Entry> list = List.of(
                new PopupList.Entry(Component.literal("off"), false, false, List.of()),
                new PopupList.Entry(Component.literal("now"), true, true, List.of()),
                PopupList.Entry.heading(Component.literal("head")));
        PopupList popup = new PopupList("basic", Component.literal("t"), list, 0, 0, 120, picked::add);
        for (int row = 0; row < 3; row++) {
            // The y of each click is the middle of a row: 16 + row × 11 + 5.
            assertFalse(popup.click(10, 16 + row * 11 + 5));
        }
        assertTrue(picked.isEmpty());
    }

    @Test
    void theCurrentEntryStaysPickableInAColumnMenu() {
        List<Integer> picked = new ArrayList<>();
        List<List<PopupList.Entry>> columns = List.of(
                List.of(entry("a")),
                List.of(new PopupList.Entry(Component.literal("now"), true, true, List.of())));
        // Column 0 holds one entry, so the first entry of column 1 is index 1; indices count
        // across the columns in order.
        PopupList popup = PopupList.columns("basic", Component.literal("t"), columns, 0, 0, 120, picked::add);
        assertTrue(popup.click(6 + 54 + 5, 16 + 5));
        assertEquals(List.of(1), picked);
    }

    @Test
    void outsideClicksCloseAndPaddingClicksDoNothing() {
        List<Integer> picked = new ArrayList<>();
        // This window sits at 10, 10, so 500, 500 is well outside it.
        PopupList popup = new PopupList("basic", Component.literal("t"), entries(2), 10, 10, 120, picked::add);
        // An outside click returns true but picks nothing.
        assertTrue(popup.click(500, 500));
        // The title strip is inside the window but on no entry.
        assertFalse(popup.click(20, 12));
        assertTrue(picked.isEmpty());
    }

    @Test
    void heightOfAColumnMenuMatchesTheBuiltMenu() {
        List<List<PopupList.Entry>> columns = List.of(entries(3), entries(5));
        PopupList popup = PopupList.columns("basic", Component.literal("t"), columns, 0, 0, 120, i -> { });
        // The taller column sets the height: 16 + 5 × 11 = 71, plus 6 below the last row, gives
        // 77.
        assertEquals(77, PopupList.heightOf(columns));
        // Column 0 has only three entries, so row 4 at x 11, y 65 lies in the gap and entryAt
        // gives -1.
        assertEquals(PopupList.heightOf(columns), popup.height());
        // A gap under the shorter column picks nothing.
        assertEquals(-1, popup.entryAt(6 + 5, 16 + 4 * 11 + 5));
    }
}
