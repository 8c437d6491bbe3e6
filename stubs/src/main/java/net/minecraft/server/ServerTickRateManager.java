// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server;

/** The server's tick rate: frozen, stepping, or sprinting through a number of ticks. */
public class ServerTickRateManager {
    private boolean frozen;
    private long sprintTicksLeft;

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    /** Ticks run normally unless the game is frozen. */
    public boolean runsNormally() {
        return !frozen;
    }

    /** Sprints through the given ticks; tells whether an earlier sprint was cut short. */
    public boolean requestGameToSprint(int ticks) {
        boolean wasSprinting = sprintTicksLeft > 0;
        sprintTicksLeft = ticks;
        return wasSprinting;
    }

    /** Stops a sprint; tells whether one was running. */
    public boolean stopSprinting() {
        boolean wasSprinting = sprintTicksLeft > 0;
        sprintTicksLeft = 0;
        return wasSprinting;
    }

    public boolean isSprinting() {
        return sprintTicksLeft > 0;
    }
}
