package com.renronix.allayfolks.client;

import net.minecraft.world.entity.Entity;

/**
 * Client-only: gives off-world stand-in entities a fresh negative id each,
 * below any real entity id, so no two stand-ins share one.
 */
public final class StandIns {
    private static int next = -1;

    private StandIns() {
    }

    public static <T extends Entity> T made(T entity) {
        // Each call uses one id: -1, then -2, -3 and so on. Null passes through and uses none.
        if (entity != null) entity.setId(next--);
        return entity;
    }
}
