package com.renronix.allayfolks.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;

/**
 * An allay's shyness: it is scared of a nearby player it doesn't trust, more so the faster they move,
 * and comes to trust a player who offers it food while standing still, or an irresistible item.
 */
final class AllayShyness {

    /** The allay looks at the nearest player once every this many ticks */
    private static final int LOOK_INTERVAL_TICKS = 10;

    /** How far out the allay notices a player */
    private static final double NOTICE_RANGE = 10.0;

    /** Scare distances (blocks) for a sprinting, walking, standing and sneaking player */
    private static final double SPRINT_SCARE = 9.0;
    private static final double WALK_SCARE = 6.0;
    private static final double STILL_SCARE = 4.0;
    private static final double SNEAK_SCARE = 3.0;

    /** Movement at or above this counts as sprinting; below {@link #STILL_MOVE} the player counts as standing still */
    private static final double SPRINT_MOVE = 2.4;
    private static final double STILL_MOVE = 0.3;

    /** {@link PlayerStillness} still ticks after which a player offering favorite food is trusted */
    public static final int STILL_FOR_TRUST_TICKS = 100;

    /** Ticks of trust earned by offering an item */
    private static final int TRUST_TICKS = 100;

    /** Ticks of trust given by {@link #trust(Player)} */
    private static final int FED_TRUST_TICKS = 200;

    private final AbstractModAllay allay;

    private final PlayerStillness stillness = new PlayerStillness();



    /** UUID of the trusted player */
    @Nullable
    private UUID trusted;

    /** Ticks left on that trust, counted down every {@link #LOOK_INTERVAL_TICKS} */
    private int trustTicks;

    /**
     * The player the allay is scared of right now, or {@code null}.
     */
    @Nullable
    private Player scaredOf;

    AllayShyness(AbstractModAllay allay) {
        this.allay = allay;
    }

    /** Trust a player for the given number of ticks and stop being scared */
    void trust(Player player, int ticks) {
        trusted = player.getUUID();
        trustTicks = ticks;
        scaredOf = null;
    }

    /**
     * Fed trust lasts FED_TRUST_TICKS, 200 ticks, twice what an offer earns in tick.
     */
    void trust(Player player) {
        trust(player, FED_TRUST_TICKS);
    }

    /** Whether the allay currently trusts the given player */
    boolean trusts(Player player) {
        // With no ticks left no one is trusted, whatever UUID is still stored.
        return trustTicks > 0 && player.getUUID().equals(trusted);
    }

    /**
     * The player the allay is scared of, or {@code null} if none or if it trusts them.
     */
    @Nullable
    Player scaredOf() {
        // scaredOf was set at the last look, but trust is checked again now, so trusting that
        // player silences the scare at once.
        return scaredOf != null && !trusts(scaredOf) ? scaredOf : null;
    }

    /**
     * Every {@link #LOOK_INTERVAL_TICKS}: count down the trust, look at the nearest player, decide whether to trust them,
     * and otherwise whether they're close enough to be scary.
     */
    void tick() {
        // Trust drops by 10 on look ticks only. TRUST_TICKS of 100 lasts ten looks, 100 game
        // ticks.
        if (trustTicks > 0 && allay.tickCount % LOOK_INTERVAL_TICKS == 0) {
            trustTicks = Math.max(0, trustTicks - LOOK_INTERVAL_TICKS);
        }
        if (allay.tickCount % LOOK_INTERVAL_TICKS != 0) {
            return;
        }

        Player player = allay.level().getNearestPlayer(allay, NOTICE_RANGE);
        // No player, a spectator or a dead player clears the scare.
        if (player == null || player.isSpectator() || !player.isAlive()) {
            scaredOf = null;
            return;
        }

        PlayerStillness.State state = stillness.look(player, allay.level().getGameTime());
        // An irresistible item earns trust at once; favorite food only from a trusted or long-still player
        boolean offersFood = allay.holdsFavoriteFood(player) && state.moved < SPRINT_MOVE;
        // A sprinting player never earns trust, even holding an irresistible item.
        boolean irresistible = allay.holdsIrresistibleItem(player) && state.moved < SPRINT_MOVE;
        // Re-trusting resets the count to TRUST_TICKS, whatever was left. An untrusted player
        // offering favorite food must have been still for 100 ticks.
        if (irresistible || (offersFood && (trusts(player) || (state.stillTicks >= STILL_FOR_TRUST_TICKS)))) {
            trust(player, TRUST_TICKS);
        }

        if (trusts(player)) {
            scaredOf = null;
            return;
        }

        // Order matters: crouching wins over any speed. Standing still also needs 20 still ticks,
        // so a player who has just stopped scares at the walking 6 blocks.
        double scareRange = switch (player) {
            case Player ignored when player.isCrouching() -> SNEAK_SCARE;
            case Player ignored when state.moved < STILL_MOVE && state.stillTicks >= 20 -> STILL_SCARE;
            case Player ignored when state.moved >= SPRINT_MOVE -> SPRINT_SCARE;
            default -> WALK_SCARE;
        };
        // Inclusive: a player at exactly the scare range counts.
        scaredOf = allay.distanceTo(player) <= scareRange ? player : null;
    }
}
