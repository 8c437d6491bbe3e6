/*
 * Drives ScreenPreview through the system property alone. A value with the tour prefix reports
 * touring and gives its first plus-separated page. A plain value is itself the page. A blank value
 * gives no page at all.
 */
package com.renronix.allayfolks.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** -Dallayfolks.preview names one page, or a tour of pages shot in turn. */
class ScreenPreviewTest {
    @AfterEach
    void clear() {
        // Clearing the property after each test stops it from leaking into later tests that run in
        // the same JVM.
        System.clearProperty("allayfolks.preview");
    }

    @Test
    void previewPropertyNamesThePageOrTheTourOfPages() {
        System.setProperty("allayfolks.preview", "tour:outfits+bagsdown");
        assertTrue(ScreenPreview.touring());
        assertEquals("outfits", ScreenPreview.page(), "a tour starts on its first page");

        System.setProperty("allayfolks.preview", "roster");
        assertFalse(ScreenPreview.touring());
        assertEquals("roster", ScreenPreview.page());

        // A single space counts as blank, so page() returns null rather than the space itself.
        System.setProperty("allayfolks.preview", " ");
        assertNull(ScreenPreview.page(), "a blank page is no preview");
    }
}
