// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server.level;

/** A kind of chunk ticket: how long it keeps chunks loaded (0 = until removed) and what it does. */
public class TicketType<T> {
    public static final int FLAG_LOADING = 2;
    public static final int FLAG_SIMULATION = 4;

    private final long timeout;
    private final int flags;

    public TicketType(long timeout, int flags) {
        this.timeout = timeout;
        this.flags = flags;
    }

    public int flags() {
        return flags;
    }

}
