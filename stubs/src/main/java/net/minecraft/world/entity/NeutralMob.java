// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

/** A mob that is peaceful until angered, and then stays angry at someone for a while. */
public interface NeutralMob {
    boolean isAngry();

    @Nullable
    UUID getPersistentAngerTarget();

    void stopBeingAngry();
}
