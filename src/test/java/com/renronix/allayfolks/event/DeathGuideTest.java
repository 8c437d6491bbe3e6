/*
 * Checks that after the played player dies and respawns, the tamed allay ends up within 8 blocks
 * of the new player. It also checks that the client now plays the respawned server player. The
 * test disconnects the client, joins a fresh player and sets the player and allay side by side. It
 * kills the player, respawns through the client player and then compares the objects and ids.
 */
package com.renronix.allayfolks.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.Allays;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.StandInWorld;

/** The companion that was with its player when they died comes to them after they respawn, and the client plays them again. */
class DeathGuideTest {

    @Test
    void theCompanionComesBackAfterTheRespawn() {
        StandInWorld host = Started.launcher().world();
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.disconnectFromWorld(Component.empty());
        ServerPlayer player = host.join("Mortal");
        AbstractModAllay allay = Allays.tamedBy(player);
        // The player is placed at x 3000.5 and the allay at x 3002.5, two blocks apart, with two
        // ticks run before the death.
        player.snapTo(3000.5, 64, 3000.5, 0f, 0f);
        allay.snapTo(3002.5, 64, 3000.5, 0f, 0f);
        host.tick(2);

        // A generic 1000-damage hit is the death the respawn follows.
        player.hurtServer(player.level(), player.damageSources().generic(), 1000f);
        host.tick(2);
        minecraft.player.respawn();
        host.tick(3);

        ServerPlayer respawned = minecraft.getConnection().serverPlayer();
        // The respawn yields a new ServerPlayer object, so the old reference would point at the
        // dead player. Later checks use the player taken from the connection.
        assertNotSame(player, respawned);
        assertEquals(respawned.getId(), minecraft.player.getId());
        // Distance is measured to the respawned player, not to where the old one died.
        assertTrue(allay.distanceTo(respawned) < 8, "the companion stayed where its player died");
        allay.discard();
    }
}
