package com.renronix.allayfolks.entity;

import net.minecraft.server.level.ServerLevel;

/**
 * A minecart that allays can push.
 */
public interface PushedCart {
    /** Applies a push at the given game time. */
    boolean allayfolks$push(long gameTime);

    /** The cart's top speed on this level. */
    double allayfolks$maxSpeed(ServerLevel level);
}
