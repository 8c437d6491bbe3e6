package com.renronix.allayfolks.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.UUID;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

class StreamCodecTest {
    record Note(int id, String text, BlockPos pos, UUID who, Direction facing, List<Integer> marks, CompoundTag extra, Component label) {
    }

    private static final StreamCodec<ByteBuf, Note> NOTE = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Note::id,
            ByteBufCodecs.STRING_UTF8, Note::text,
            ByteBufCodecs.BLOCK_POS, Note::pos,
            ByteBufCodecs.UUID, Note::who,
            ByteBufCodecs.DIRECTION, Note::facing,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(4)), Note::marks,
            ByteBufCodecs.COMPOUND_TAG, Note::extra,
            ByteBufCodecs.COMPONENT, Note::label,
            Note::new);

    @Test
    void aCompositeReadsBackWhatItWrote() {
        CompoundTag extra = new CompoundTag();
        extra.putString("k", "v");
        Note note = new Note(300, "héllo", new BlockPos(-5, 70, 123456), UUID.randomUUID(), Direction.WEST,
                List.of(1, -1, 7), extra, Component.translatable("note.title", "x").append(Component.literal("!")));
        ByteBuf buf = Unpooled.buffer();
        NOTE.encode(buf, note);
        ByteBufCodecs.RESOURCE_LOCATION.encode(buf, Identifier.fromNamespaceAndPath("allayfolks", "tail"));

        Note back = NOTE.decode(buf);
        assertEquals(note.id(), back.id());
        assertEquals(note.text(), back.text());
        assertEquals(note.pos(), back.pos());
        assertEquals(note.who(), back.who());
        assertEquals(note.facing(), back.facing());
        assertEquals(note.marks(), back.marks());
        assertEquals(extra, back.extra());
        assertEquals(note.label().getString(), back.label().getString());
        // every field was read to its end, so what follows still reads right
        assertEquals("allayfolks:tail", ByteBufCodecs.RESOURCE_LOCATION.decode(buf).toString());
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void varIntsTakeOneToFiveBytes() {
        ByteBuf buf = Unpooled.buffer();
        ByteBufCodecs.VAR_INT.encode(buf, 127);
        assertEquals(1, buf.readableBytes());
        ByteBufCodecs.VAR_INT.encode(buf, 300);
        assertEquals(3, buf.readableBytes());
        ByteBufCodecs.VAR_INT.encode(buf, -1);
        assertEquals(8, buf.readableBytes());
        assertEquals(127, ByteBufCodecs.VAR_INT.decode(buf));
        assertEquals(300, ByteBufCodecs.VAR_INT.decode(buf));
        assertEquals(-1, ByteBufCodecs.VAR_INT.decode(buf));
    }

    @Test
    void oversizedListsAndArraysAreRefusedBeforeWriting() {
        ByteBuf buf = Unpooled.buffer();
        StreamCodec<ByteBuf, List<Integer>> two = ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(2));
        assertThrows(IllegalArgumentException.class, () -> two.encode(buf, List.of(1, 2, 3)));
        assertThrows(IllegalArgumentException.class, () -> ByteBufCodecs.byteArray(2).encode(buf, new byte[3]));
        assertEquals(0, buf.writerIndex());

        // a count over the limit (or negative) on the wire is refused too
        ByteBufCodecs.VAR_INT.encode(buf, 3);
        assertThrows(IllegalArgumentException.class, () -> two.decode(buf));
        ByteBufCodecs.VAR_INT.encode(buf, -2);
        assertThrows(IllegalArgumentException.class, () -> two.decode(buf));
    }

    @Test
    void unitWritesNothingAndMapConvertsBothWays() {
        ByteBuf buf = Unpooled.buffer();
        StreamCodec<ByteBuf, String> fixed = StreamCodec.unit("same");
        fixed.encode(buf, "other");
        assertEquals(0, buf.writerIndex());
        assertEquals("same", fixed.decode(buf));

        StreamCodec<ByteBuf, Long> asLong = ByteBufCodecs.VAR_INT.map(Integer::longValue, Long::intValue);
        asLong.encode(buf, 42L);
        assertEquals(42L, asLong.decoder().apply(new FriendlyByteBuf(buf)));
    }
}
