/*
 * Declares the client config spec: one shared builder defines four settings in order, and then
 * SPEC is built from it, so every define must stay above that build. Each accessor checks whether
 * SPEC is loaded and, if it is not, falls back to the same default its define uses. For example,
 * minerMarker gives OUTLINE and ghostRange gives 16 before loading.
 */
package com.renronix.allayfolks.client;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The mod's client settings, each read with its default while the config isn't loaded yet.
 */
public final class ClientConfig {
    public enum MinerMarker { OUTLINE, PING, BOTH, OFF }

    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.EnumValue<MinerMarker> MINER_MARKER = BUILDER
            .comment(
                    "How your miner allay shows the vein it's mining, through walls: an outline round its blocks in the ore's",
                    "colour (the block it's at bright), a ping marker over the middle of the vein, both, or nothing.")
            .defineEnum("minerMarker", MinerMarker.OUTLINE);

    public static final ModConfigSpec.BooleanValue ARM_MOVES = BUILDER
            .comment(
                    "Your arm reaches out in first person when you pat, feed or hand something to an allay, and the allay plays",
                    "its side in step with it. Off: the game's own hand, and allays react to you the short way of old.")
            .define("firstPersonArmMoves", true);

    public enum TooltipSpot { TOP, LEFT, MOUSE }

    public static final ModConfigSpec.EnumValue<TooltipSpot> TOOLTIP_SPOT = BUILDER
            .comment(
                    "Where tooltips show on the mod's screens, so they don't cover what you're looking at: centred at the top of the",
                    "screen, down its left side, or by the mouse as in the rest of the game.")
            .defineEnum("tooltipSpot", TooltipSpot.LEFT);

    /**
     * The spec keeps the value within 8 to 64, with 16 as the default.
     */
    public static final ModConfigSpec.IntValue GHOST_RANGE = BUILDER
            .comment(
                    "How far off (blocks) a builder's planned building shows as a see-through ghost. Lower it if a big one slows",
                    "your game down, more so with shaders. Its outline box always shows.")
            .defineInRange("ghostRange", 16, 8, 64);

    /**
     * Built after every define on BUILDER, and a setting defined below this line would not be part
     * of SPEC.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * The ghost range, or the default 16 while {@code SPEC} isn't loaded.
     */
    public static int ghostRange() {
        return SPEC.isLoaded() ? GHOST_RANGE.get() : 16;
    }

    private ClientConfig() {}

    public static boolean armMoves() {
        // Before loading this counts as on, which matches the default true of firstPersonArmMoves.
        return !SPEC.isLoaded() || ARM_MOVES.get();
    }

    public static TooltipSpot tooltipSpot() {
        // Falls back to LEFT, the same default the define uses.
        return SPEC.isLoaded() ? TOOLTIP_SPOT.get() : TooltipSpot.LEFT;
    }

    public static MinerMarker minerMarker() {
        // reading the yet unloaded value at startup would hard-fail, fall back to the default instead
        return SPEC.isLoaded() ? MINER_MARKER.get() : MinerMarker.OUTLINE;
    }
}
