/*
 * Checks SkillToggle's two payloads. StatePayload must round-trip through a plain buffer for both
 * true and false. The registered to-server TogglePayload handler must flip the player's toggle and
 * send a StatePayload with the new value to that player. A second handle call flips the toggle
 * back, so the shared player ends as the test found it.
 */
package com.renronix.allayfolks.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.List;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

/** The skill toggle: its payloads on the wire, and the key press flipping the player's attachment. */
class SkillTogglePayloadTest {
    @Test
    void stateSurvivesTheWire() {
        // Both values are tried, so a codec that dropped the flag would fail for one of them.
        for (boolean on : new boolean[] {true, false}) {
            ByteBuf buf = Unpooled.buffer();
            SkillToggle.StatePayload.CODEC.encode(buf, new SkillToggle.StatePayload(on));
            assertEquals(new SkillToggle.StatePayload(on), SkillToggle.StatePayload.CODEC.decode(buf));
            // No bytes remain after decoding, so the payload's encoding holds nothing beyond what
            // decode reads.
            assertEquals(0, buf.readableBytes());
        }
    }

    @Test
    void thePressedKeyFlipsTheToggleAndTellsTheClient() {
        ServerPlayer player = Started.launcher().world().player();
        PayloadRegistrar.Registration<SkillToggle.TogglePayload> toggle =
                PayloadRegistrar.find(SkillToggle.TogglePayload.TYPE).orElseThrow();
        assertEquals(PayloadRegistrar.Direction.TO_SERVER, toggle.direction());
        boolean before = SkillToggle.isOn(player);
        // The sent record is cleared before the handle call, so the check below is about payloads
        // sent for this toggle.
        PacketDistributor.clearSent();

        toggle.handle(new SkillToggle.TogglePayload(), IPayloadContext.of(player));
        assertEquals(!before, SkillToggle.isOn(player));
        List<CustomPacketPayload> sent = PacketDistributor.sentTo(player);
        // Looks for an equal StatePayload carrying the flipped value. The payload is compared by
        // value, as in the round-trip test above.
        assertTrue(sent.contains(new SkillToggle.StatePayload(!before)));

        // Flipping again restores the starting state for other tests on this player.
        toggle.handle(new SkillToggle.TogglePayload(), IPayloadContext.of(player));
        assertEquals(before, SkillToggle.isOn(player));
    }
}
