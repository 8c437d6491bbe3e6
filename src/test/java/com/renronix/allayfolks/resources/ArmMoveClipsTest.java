package com.renronix.allayfolks.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.client.ArmMovesClient;
import com.renronix.allayfolks.entity.ArmMoves;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The arm-move clips the server sends by name are read by the client into moves it can play. */
class ArmMoveClipsTest {

    /** ArmMovesClient.move(id) and its Move record are package-private: reached by reflection. */
    private static Object move(String id) throws Exception {
        Method move = ArmMovesClient.class.getDeclaredMethod("move", String.class);
        move.setAccessible(true);
        return move.invoke(null, id);
    }

    private static Object get(Object record, String accessor) throws Exception {
        Method m = record.getClass().getDeclaredMethod(accessor);
        m.setAccessible(true);
        return m.invoke(record);
    }

    @Test
    void everyMoveTheServerPlaysReadsIntoAClip() throws Exception {
        for (String id : new String[] { ArmMoves.PAT, ArmMoves.FEED, ArmMoves.GIVE }) {
            Object move = move(id);
            assertNotNull(move, id + " couldn't be read");
            float length = (Float) get(move, "length");
            List<?> keys = (List<?>) get(move, "keys");
            assertTrue(length > 0 && keys.size() >= 2, id + ": " + length + " s, " + keys.size() + " keys");
            // The last key ends the clip, back at rest.
            assertEquals(length, (float) (Float) get(keys.get(keys.size() - 1), "t"), id + " ends before its length");
        }
        // A pat aims at the head; food is let go partway, once the hand reaches the allay.
        assertEquals("head", get(move(ArmMoves.PAT), "target"));
        float letGo = (Float) get(move(ArmMoves.FEED), "letGo");
        assertTrue(letGo > 0 && letGo < (Float) get(move(ArmMoves.FEED), "length"), "feed lets go at " + letGo);
        assertNull(move("no_such_move"));
    }
}
