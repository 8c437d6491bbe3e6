/*
 * Checks BlueprintGhost's record of the shown builder and whether its shape is still wanted.
 * watched returns true when the shape for a builder's blueprint key still has to be asked for.
 * receivedShape returns true only for a shape whose key is awaited. stateFor hides the ghost when
 * the shown builder's state has no placement. The record lasts across calls, so each test ends
 * with hideShown.
 */
package com.renronix.allayfolks.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.build.BuilderPayloads;
import com.renronix.allayfolks.build.Placement;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The blueprint ghost of the shown builder: which shapes it takes, and when it stops showing. */
class BlueprintGhostTest {
    private static final Placement PLACED = new Placement(new BlockPos(10, 64, 10), Rotation.NONE, Mirror.NONE,
            Level.OVERWORLD);

    /**
     * Only the key, used as both the first and second string, and the placement vary between
     * calls.
     */
    private static BuilderPayloads.StatePayload state(String key, Placement placement) {
        return new BuilderPayloads.StatePayload(key, key, 5, 4, 5, 0, false, placement, null, 0, "", 0, 0,
                false, "", 0, 0, null);
    }

    private static BuilderPayloads.ShapePayload shape(String key) {
        return new BuilderPayloads.ShapePayload(key, 5, 4, 5, 0, BuilderPayloads.SHAPE_OK, List.of(), List.of());
    }

    @AfterEach
    void forget() {
        // Without this, one test's shown builder would carry into the next.
        BlueprintGhost.hideShown();
    }

    @Test
    void theShownBuildersShapeIsWantedUntilItArrives() {
        assertTrue(BlueprintGhost.watched(7, state("house", PLACED)));
        assertTrue(BlueprintGhost.isShown(7));
        assertTrue(BlueprintGhost.receivedShape(shape("house")));
        // Once its shape has arrived, the same blueprint asks for nothing more.
        assertFalse(BlueprintGhost.watched(7, state("house", PLACED)));
        // A new blueprint wants its own shape.
        assertTrue(BlueprintGhost.watched(7, state("tower", PLACED)));
    }

    @Test
    void shapesNobodyWaitsForAreLeftToThePanel() {
        // With no builder watched, no shape is awaited, so this returns false.
        assertFalse(BlueprintGhost.receivedShape(shape("house")));
        BlueprintGhost.watched(7, state("house", PLACED));
        // Builder 7 waits for "house", so a "tower" shape is not taken.
        assertFalse(BlueprintGhost.receivedShape(shape("tower")));
    }

    @Test
    void aStateThatIsNoLongerPlacedHidesTheGhost() {
        BlueprintGhost.watched(7, state("house", PLACED));
        // Another builder's state changes nothing.
        BlueprintGhost.stateFor(8, state("house", null));
        assertTrue(BlueprintGhost.isShown(7));
        BlueprintGhost.stateFor(7, state("house", null));
        assertFalse(BlueprintGhost.isShown(7));
    }
}
