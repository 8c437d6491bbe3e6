package com.renronix.allayfolks.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.TicketType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

// Ticket types that keep chunks loaded for the mod's work.
public final class ModTickets {

    /**
     * Each holder becomes ticket type allayfolks:<name>. Calling get() on a holder before
     * registration has run fails, so no ticket can be added earlier.
     */
    public static final DeferredRegister<TicketType> TICKET_TYPES =
            DeferredRegister.create(Registries.TICKET_TYPE, "allayfolks");

    private static final int RUNNING = 6;

    // Chunks held for an escort.
    public static final DeferredHolder<TicketType, TicketType> ESCORT =
            TICKET_TYPES.register("escort", () -> new TicketType(200L, 14));

    // Chunks held ahead of a build.
    public static final DeferredHolder<TicketType, TicketType> BUILD_AHEAD =
            TICKET_TYPES.register("build_ahead", () -> new TicketType(600L, RUNNING));

    // Chunks held ahead of a village build.
    public static final DeferredHolder<TicketType, TicketType> VILLAGE_BUILD_AHEAD =
            TICKET_TYPES.register("village_build_ahead", () -> new TicketType(600L, RUNNING));

    // Chunks held while a scene is set; no timeout.
    public static final DeferredHolder<TicketType, TicketType> SCENE_SET =
            TICKET_TYPES.register("scene_set", () -> new TicketType(0L, RUNNING));

    // Chunks held for the test area.
    public static final DeferredHolder<TicketType, TicketType> TEST_AREA =
            TICKET_TYPES.register("test_area", () -> new TicketType(15000L, RUNNING));

    /**
     * Holder of constants only; never instantiated.
     */
    private ModTickets() {}
}
