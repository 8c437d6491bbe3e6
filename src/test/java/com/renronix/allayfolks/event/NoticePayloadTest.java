/*
 * Checks ActionBar.Notice in two ways. First, each field survives an encode and decode through its
 * stream codec with no bytes left over. Second, the registered to-client handler stores the
 * received notice as clientNotice and holds it for its reading time, not for its tick count.
 */
package com.renronix.allayfolks.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import io.netty.buffer.Unpooled;
import java.util.Optional;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

/** The status-line notice: its wire layout, and what the client does on receiving it. */
class NoticePayloadTest {
    @Test
    void everyFieldSurvivesTheWire() {
        // Sample values: a literal message, 60 ticks, entity -1, a spot with fractional
        // coordinates, and speech true with ghost false, so the two booleans differ.
        ActionBar.Notice notice = new ActionBar.Notice(Component.literal("Found you!"), 60, -1,
                Optional.of(new Vec3(1.5, 65.4, -2.5)), true, false);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        ActionBar.Notice.CODEC.encode(buf, notice);
        ActionBar.Notice back = ActionBar.Notice.CODEC.decode(buf);
        // The messages are compared by their string text rather than as Component objects.
        assertEquals(notice.message().getString(), back.message().getString());
        assertEquals(notice.ticks(), back.ticks());
        assertEquals(-1, back.entity());
        assertEquals(notice.spot(), back.spot());
        assertEquals(notice.speech(), back.speech());
        assertEquals(notice.ghost(), back.ghost());
        // No bytes remain, so decode read exactly what encode wrote.
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void aFreshLineHoldsAtLeastItsReadingTime() {
        PayloadRegistrar.Registration<ActionBar.Notice> reg = PayloadRegistrar.find(ActionBar.Notice.TYPE).orElseThrow();
        assertEquals(PayloadRegistrar.Direction.TO_CLIENT, reg.direction());
        ActionBar.Notice notice = new ActionBar.Notice(Component.literal("a fresh line of forty characters, or so."),
                1, -1, Optional.empty(), false, false);
        // clientNotice is cleared first, so assertSame can pass only if this handle call stored
        // the notice.
        ActionBar.clientNotice = null;
        // The notice asks for 1 tick, 50 ms. The assertion below expects the shown window to match
        // the reading time instead.
        reg.handle(notice, IPayloadContext.of(Started.launcher().world().player()));
        assertSame(notice, ActionBar.clientNotice);
        // One tick is 50 ms, but the line gets its reading time: 2000 + 65 per character.
        assertEquals(ActionBar.readingMillisFor(notice.message()), ActionBar.clientUntil - ActionBar.clientShownAt);
    }
}
