/*
 * Checks that a tamed allay's thank-you greeting, started by "allayfolks thanks", ends when the
 * client player aims at the allay and clicks. The allay's health must stay at its maximum. After
 * the command and 80 ticks, up to ten rounds each move the client player two blocks in -x from
 * where the allay is heading and turn it to face that point. Each round presses and releases the
 * button and runs two ticks.
 */
package com.renronix.allayfolks.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.Allays;
import com.renronix.allayfolks.entity.Meadow;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import standin.StandInWorld;

/** The thank-you greeting ends when the player hits the speaking allay with the attack key, and the hit does it no harm. */
class ThankYouGreetingTest {
    /**
     * Button code passed to the client's mouse handler.
     */
    private static final int LEFT_BUTTON = 1;

    @Test
    void theAttackKeyEndsTheGreetingUnharmed() throws Exception {
        StandInWorld host = Started.launcher().world();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() == null) host.join("Greeted");
        ServerPlayer player = minecraft.getConnection().serverPlayer();
        new Meadow(player);
        AbstractModAllay allay = Allays.tamedBy(player);
        // Only the player's facing changes; the position stays the same.
        player.snapTo(player.getX(), player.getY(), player.getZ(), -90f, 0f);
        host.tick(2);
        host.server().getCommandDispatcher().execute("allayfolks thanks", host.sourceOf(player));
        assertTrue(allay.isThanking(), "the greeting never started");
        // The greeting runs for 80 ticks before any click. The loop below then allows up to ten
        // tries and stops early once the greeting has ended.
        host.tick(80);

        // The player keeps stepping up to the allay where it speaks, looks at it and clicks the attack key.
        for (int i = 0; i < 10 && allay.isThanking(); i++) {
            // Aims at the bounding box centre plus the allay's current velocity, so the moving
            // allay is near the aimed point after the tick.
            Vec3 at = allay.getBoundingBox().getCenter().add(allay.getDeltaMovement());
            // The first snap sets the position, so the eye position used for the direction is the
            // new one. The second snap adds the angles.
            minecraft.player.snapTo(at.x - 2, allay.getY(), at.z, 0f, 0f);
            Vec3 to = at.subtract(minecraft.player.getEyePosition());
            // Yaw is atan2(-dx, dz) and pitch is atan2(-dy, horizontal distance). With the target
            // 2 blocks in +x at eye height, to = (2, 0, 0), which gives a yaw of -90° and a pitch
            // of 0°.
            minecraft.player.snapTo(at.x - 2, allay.getY(), at.z, (float) Math.toDegrees(Math.atan2(-to.x, to.z)),
                    (float) Math.toDegrees(Math.atan2(-to.y, Math.hypot(to.x, to.z))));
            minecraft.mouseHandler.onPress(LEFT_BUTTON, true);
            minecraft.mouseHandler.onPress(LEFT_BUTTON, false);
            host.tick(2);
        }

        assertFalse(allay.isThanking(), "still thanking");
        // Full health after the clicks shows the hit did no damage.
        assertEquals(allay.getMaxHealth(), allay.getHealth());
        allay.discard();
    }
}
