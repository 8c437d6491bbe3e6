package com.renronix.allayfolks.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/** The home blocks' animation files give their light: it follows how far the lid or door stands open. */
class HomeLidFilesTest {

    /** AllayHomeLid.<home>.lightAt(clip, seconds); the class is package-private: reached by reflection. */
    private static int light(String home, String clip, float seconds) throws Exception {
        Class<?> lid = Class.forName("com.renronix.allayfolks.block.AllayHomeLid");
        Field field = lid.getDeclaredField(home);
        field.setAccessible(true);
        Method lightAt = lid.getDeclaredMethod("lightAt", String.class, float.class);
        lightAt.setAccessible(true);
        return (Integer) lightAt.invoke(field.get(null), clip, seconds);
    }

    @Test
    void theChestLightFollowsItsLidClips() throws Exception {
        assertEquals(0, light("CHEST", "peek", 0.0f), "lit before the lid moved");
        int crack = light("CHEST", "peek", 1.0f);
        assertTrue(crack >= 6 && crack < 14, "a peek's crack: " + crack);
        assertEquals(14, light("CHEST", "peek", 2.0f), "wide open in a peek");
        // Held open on its last frame, shut once the close has run out, faint while breathing.
        assertEquals(14, light("CHEST", "open", 5.0f));
        assertEquals(0, light("CHEST", "close", 0.6f));
        int breath = light("CHEST", "breathe", 5.8f);
        assertTrue(breath > 0 && breath <= 6, "breathing loops faintly: " + breath);
        assertEquals(0, light("CHEST", "no_such_clip", 1.0f));
    }

    @Test
    void theDoorLightFollowsItsDoorClips() throws Exception {
        int crack = light("DOOR", "peek", 0.8f);
        assertTrue(crack >= 5 && crack < 13, "a peek's crack: " + crack);
        assertEquals(13, light("DOOR", "peek", 1.7f));
        assertEquals(13, light("DOOR", "enter", 0.4f), "the door swings wide to let its allay in");
        assertEquals(0, light("DOOR", "enter", 1.15f), "lit after the door shut");
    }

    @Test
    void bothLanternsReadTheSharedLanternClips() throws Exception {
        for (String lantern : new String[] {"LANTERN_HANGING", "LANTERN_FLOOR"}) {
            assertEquals(0, light(lantern, "knock", 0.7f), lantern + " lit before its door moved");
            assertEquals(15, light(lantern, "knock", 2.8f), lantern + " knock never opens its door");
        }
    }
}
