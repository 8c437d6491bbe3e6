package com.renronix.allayfolks.colony;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class TripPathTest {
    // chunks 0..1 both ways: blocks 0..32; sight 16 gives two lanes at z 8 and 24
    private static final TripPath TRIP = new TripPath(new int[]{0, 0, 1, 1}, new double[]{0, 0}, new double[]{40, 24}, 16);

    @Test
    void aTripZigZagsLaneByLaneThenGoesToItsEnd() {
        assertEquals(2, TRIP.lanes());
        List<double[]> points = TRIP.points();
        assertEquals(6, points.size());
        assertArrayEquals(new double[]{0, 8}, points.get(1));
        assertArrayEquals(new double[]{32, 8}, points.get(2));
        // the second lane runs back from the east wall
        assertArrayEquals(new double[]{32, 24}, points.get(3));
        assertArrayEquals(new double[]{0, 24}, points.get(4));
        // 8 + 32 + 16 + 32 + 40
        assertEquals(128, TRIP.length(), 1e-9);
        assertArrayEquals(new double[]{0, 0}, TRIP.at(-1), 1e-9);
        assertArrayEquals(new double[]{16, 8}, TRIP.at(24 / 128.0), 1e-9);
        assertArrayEquals(new double[]{40, 24}, TRIP.at(1), 1e-9);
    }

    @Test
    void seenCoversTheWalkedPartOfEachLaneBand() {
        // halfway along the first lane: x 0..16 of the band z 0..16
        List<double[]> half = TRIP.seen(24 / 128.0);
        assertEquals(1, half.size());
        assertArrayEquals(new double[]{0, 0, 16, 16}, half.get(0), 1e-9);
        // into the second lane, walked westward from x 32
        List<double[]> more = TRIP.seen(72 / 128.0);
        assertEquals(2, more.size());
        assertArrayEquals(new double[]{16, 16, 32, 32}, more.get(1), 1e-9);
        assertEquals(0, TRIP.seen(0).size());
    }

    @Test
    void aNarrowSightStillGivesLanesAndNoEndPointEndsOnTheLastLane() {
        TripPath trip = new TripPath(new int[]{0, 0, 0, 0}, new double[]{0, 0}, null, 0);
        // sight under one counts as one block: 16 lanes across one chunk
        assertEquals(16, trip.lanes());
        assertArrayEquals(trip.points().get(trip.points().size() - 1), trip.at(2), 1e-9);
        assertEquals(33, trip.points().size());
    }
}
