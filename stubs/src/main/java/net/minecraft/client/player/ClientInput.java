// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;

/** The local player's movement input this tick. */
public class ClientInput {
    public Input keyPresses = Input.EMPTY;
    /** Sideways (x) and forward (y) movement asked for this tick, each -1 to 1. */
    protected net.minecraft.world.phys.Vec2 moveVector = net.minecraft.world.phys.Vec2.ZERO;

    public net.minecraft.world.phys.Vec2 getMoveVector() {
        return moveVector;
    }
}
