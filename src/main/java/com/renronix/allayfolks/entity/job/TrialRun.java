package com.renronix.allayfolks.entity.job;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Runs a trial and catches the entities that would join a level while
 * it runs, instead of letting them into the world.
 */
public final class TrialRun {

    /** The entities caught by the running trial, or null when none
     * runs. */
    private static List<Entity> joining;

    private TrialRun() {}

    /**
     * synchronized keeps two trials from swapping the shared static capture.
     */
    public static synchronized List<Entity> run(Runnable trial) {
        List<Entity> caught = new ArrayList<>();
        // A nested trial restores the outer capture when it ends.
        List<Entity> outer = joining;
        joining = caught;
        try {
            trial.run();
        } finally {
            joining = outer;
        }
        return caught;
    }

    /** A server-side join while a trial runs goes to the trial and is
     * cancelled. */
    public static void onJoin(
            EntityJoinLevelEvent event) {
        // Read once, so the check and the add both see the same list.
        List<Entity> caught = joining;
        if (caught != null && !event.getLevel().isClientSide()) {
            caught.add(event.getEntity());
            // A cancelled entity never enters the world; it is returned only in the trial's list.
            event.setCanceled(true);
        }
    }
}
