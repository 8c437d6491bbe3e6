/*
 * Picks one face index each tick. The hurt, patted and fed calls set timers that tick counts down,
 * and tick also counts how long the allay has stayed nearly still. current() then tests conditions
 * in a fixed priority order, and the first match wins. A non-negative forced value overrides all
 * of it, so tick must run every tick for the timers to expire.
 */
package com.renronix.allayfolks.entity;

/**
 * Decides which of the allay's eight faces shows, from short-lived
 * events and the allay's own state.
 */
public final class AllayFace {

    public static final int CALM = 0;
    public static final int HAPPY = 1;
    public static final int LOVE = 2;
    public static final int SLEEPY = 3;
    public static final int SAD = 4;
    public static final int SCARED = 5;
    public static final int EAGER = 6;
    public static final int HURT = 7;

    private static final int HURT_TICKS = 40;
    private static final int LOVE_TICKS = 60;
    private static final int HAPPY_TICKS = 100;
    private static final int STILL_TICKS_TO_NOD = 60;
    /**
     * This is a squared speed, so it equals 0.03 blocks per tick.
     */
    private static final double STILL_SPEED_SQR = 0.0009;

    private final AbstractModAllay allay;

    private int hurtTicks;
    private int loveTicks;
    private int happyTicks;
    private int stillTicks;
    /** A face pinned from outside; -1 for none. */
    int forced = -1;

    AllayFace(AbstractModAllay allay) {
        this.allay = allay;
    }

    void hurt() {
        this.hurtTicks = HURT_TICKS;
    }

    void patted() {
        this.loveTicks = LOVE_TICKS;
    }

    void fed() {
        this.happyTicks = HAPPY_TICKS;
    }

    /** Call once per tick; returns the face that should be showing right now. */
    int tick() {
        hurtTicks = Math.max(0, hurtTicks - 1);
        loveTicks = Math.max(0, loveTicks - 1);
        happyTicks = Math.max(0, happyTicks - 1);
        // Any faster movement resets the count, so dozing needs 60 still ticks in a row.
        stillTicks = allay.getDeltaMovement().lengthSqr() < STILL_SPEED_SQR ? stillTicks + 1 : 0;
        return forced >= 0 ? forced : current();
    }

    private int current() {
        AbstractModAllay a = allay;
        // These states come before the timers, so a hurt allay that is playing dead still shows
        // CALM.
        if (a.isDeadOrDying() || a.isNightmare() || a.isPlayingDead()) {
            return CALM;
        }
        if (hurtTicks > 0) {
            return HURT;
        }
        if (a.isFrightened()) {
            return SCARED;
        }
        if (a.isBedtime()) {
            return SLEEPY;
        }
        if (loveTicks > 0) {
            return LOVE;
        }
        // If the allay is fed and patted together, it shows LOVE for 60 ticks, then HAPPY for the
        // 40 left of its 100.
        if (happyTicks > 0 || a.isDancing() || a.isThanking()) {
            return HAPPY;
        }
        if (a.isReaching()) {
            return EAGER;
        }
        if (a.isStuckAtWork()) {
            return SAD;
        }
        // Idle at night with no job: dozing off.
        if (stillTicks >= STILL_TICKS_TO_NOD && !a.hasJob() && AbstractModAllay.isNightTime(a.level())) {
            return SLEEPY;
        }
        return CALM;
    }
}
