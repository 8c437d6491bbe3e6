/*
 * AllayStatus.of takes a record of eleven boolean facts and picks one Kind. When several facts
 * hold at once, the first rule that matches wins. These tests set several facts together and check
 * which one wins. working() fills in the facts of a staying allay with a job and a home and leaves
 * the varied ones as parameters. The last test builds its facts from a tamed allay itself.
 */
package com.renronix.allayfolks.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The roster status: the first fact that applies decides, in a fixed order. */
class AllayStatusTest {
    /** Facts of a staying allay with a job and a home, nothing wrong. */
    private static AllayStatus.Facts working(boolean paused, boolean waitingForTool, boolean hasHome,
            boolean full, boolean dayOff) {
        // The arguments are positional: slots one to five and seven are fixed, and waitingForTool,
        // hasHome, full, dayOff and paused fill slots six, eight, nine, ten and eleven, so paused
        // comes first in the call but fills the last slot.
        return new AllayStatus.Facts(false, false, true, false, true, waitingForTool, true, hasHome, full, dayOff, paused);
    }

    @Test
    void aStayingAllayWithAJobAndAHomeIsWorking() {
        assertEquals(AllayStatus.Kind.WORKING, AllayStatus.of(working(false, false, true, false, false)));
    }

    @Test
    void guidingAndPerchingOutrankEverything() {
        // Every other fact is set, so GUIDING shows that the first fact beats them all; clearing
        // only the first fact gives PERCHED, which puts the second fact next in rank.
        assertEquals(AllayStatus.Kind.GUIDING,
                AllayStatus.of(new AllayStatus.Facts(true, true, true, true, true, true, true, false, true, true, true)));
        assertEquals(AllayStatus.Kind.PERCHED,
                AllayStatus.of(new AllayStatus.Facts(false, true, true, true, true, true, true, false, true, true, true)));
    }

    @Test
    void anAllayThatIsNotStayingFollowsOrLightsTheWay() {
        // With the third fact false, FOLLOWING wins even though the job-side facts are set; with
        // everything false except the fourth fact, the result is LIGHTING.
        assertEquals(AllayStatus.Kind.FOLLOWING,
                AllayStatus.of(new AllayStatus.Facts(false, false, false, false, true, true, true, false, true, true, true)));
        assertEquals(AllayStatus.Kind.LIGHTING,
                AllayStatus.of(new AllayStatus.Facts(false, false, false, true, false, false, false, false, false, false, false)));
    }

    @Test
    void aPausedJobComesBeforeAMissingToolOrHome() {
        // Each line clears the fact that won the line before: paused beats a missing tool, which
        // beats a missing home.
        assertEquals(AllayStatus.Kind.PAUSED, AllayStatus.of(working(true, true, false, true, true)));
        assertEquals(AllayStatus.Kind.NEEDS_TOOL, AllayStatus.of(working(false, true, false, true, true)));
        assertEquals(AllayStatus.Kind.NEEDS_HOME, AllayStatus.of(working(false, false, false, true, true)));
    }

    @Test
    void aFullPackComesBeforeADayOff() {
        // With a home and nothing paused or missing, a full pack beats a day off.
        assertEquals(AllayStatus.Kind.FULL, AllayStatus.of(working(false, false, true, true, true)));
        assertEquals(AllayStatus.Kind.DAY_OFF, AllayStatus.of(working(false, false, true, false, true)));
    }

    @Test
    void withoutAJobItIsHomeOrWaiting() {
        // With slots five and seven false, the eighth fact alone decides between IDLE and NO_HOME.
        assertEquals(AllayStatus.Kind.IDLE,
                AllayStatus.of(new AllayStatus.Facts(false, false, true, false, false, false, false, true, false, false, false)));
        assertEquals(AllayStatus.Kind.NO_HOME,
                AllayStatus.of(new AllayStatus.Facts(false, false, true, false, false, false, false, false, false, false, false)));
    }

    @Test
    void theAllaysOwnFactsReportAPausedJob() {
        AbstractModAllay allay = Allays.tamedBy(Allays.player("Pauser"));
        allay.menuSetJobPaused(true);
        // statusFacts is called with null here; the facts report the pause while hasJob is false,
        // so a pause is kept even without a job.
        assertEquals(true, allay.statusFacts(null).paused());
        assertEquals(false, allay.statusFacts(null).hasJob());
        assertEquals(true, allay.jobPausedShown(), "the pause shows on the client too");
    }
}
