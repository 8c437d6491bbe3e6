package com.renronix.allayfolks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.renronix.allayfolks.item.AllayBackpacks;

import java.util.HashSet;

import org.junit.jupiter.api.Test;

/** The bag item's icons: one for each look a bag can show, none for "auto". */
class BackpackIconsTest {
    @Test
    void everyLookHasOneIconAndAutoHasNone() {
        assertEquals(AllayBackpacks.LOOKS, new HashSet<>(BackpackLayer.ICON_ORDER));
        assertEquals(AllayBackpacks.LOOKS.size(), BackpackLayer.ICON_ORDER.size());
        assertFalse(BackpackLayer.ICON_ORDER.contains(AllayBackpacks.AUTO));
    }
}
