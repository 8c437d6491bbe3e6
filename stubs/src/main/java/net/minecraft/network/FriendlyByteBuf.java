// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A byte buffer (delegating every netty call to the buffer it wraps, indices included) with the game's
 * read/write helpers: var-ints, UTF strings, positions, ids, UUIDs, tags, enums and collections.
 */
public class FriendlyByteBuf extends ByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    // ---- var-ints (7 bits a byte, high bit = more follows)

    public static int readVarInt(ByteBuf buf) {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }
    public static ByteBuf writeVarInt(ByteBuf buf, int v) {
        while ((v & -128) != 0) {
            buf.writeByte(v & 0x7F | 0x80);
            v >>>= 7;
        }
        buf.writeByte(v);
        return buf;
    }
    public static long readVarLong(ByteBuf buf) {
        long value = 0;
        int shift = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((b & 0x80) != 0);
        return value;
    }
    public static ByteBuf writeVarLong(ByteBuf buf, long v) {
        while ((v & -128L) != 0L) {
            buf.writeByte((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        buf.writeByte((int) v);
        return buf;
    }
    /** A UTF-8 string: its byte length as a var-int, then the bytes; longer than maxLength chars fails. */
    public static String readUtf(ByteBuf buf, int maxLength) {
        int bytes = readVarInt(buf);
        // The checks in this method throw a plain RuntimeException here. Minecraft throws netty's
        // DecoderException, a RuntimeException subclass, so a catch for DecoderException will not
        // see them.
        if (bytes > maxLength * 3) throw new RuntimeException("The received encoded string buffer length is longer than maximum allowed (" + bytes + " > " + maxLength * 3 + ")");
        if (bytes < 0) throw new RuntimeException("The received encoded string buffer length is less than zero! Weird string!");
        if (buf.readableBytes() < bytes) throw new RuntimeException("Not enough bytes in buffer, expected " + bytes + ", but got " + buf.readableBytes());
        String s = buf.toString(buf.readerIndex(), bytes, StandardCharsets.UTF_8);
        buf.readerIndex(buf.readerIndex() + bytes);
        if (s.length() > maxLength) throw new RuntimeException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }
    public static void writeUtf(ByteBuf buf, CharSequence s, int maxLength) {
        // A plain RuntimeException here; Minecraft throws netty's EncoderException for a string
        // over the limit.
        if (s.length() > maxLength) throw new RuntimeException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] b = s.toString().getBytes(StandardCharsets.UTF_8);
        writeVarInt(buf, b.length);
        buf.writeBytes(b);
    }

    public int readVarInt() { return readVarInt(this); }
    public FriendlyByteBuf writeVarInt(int v) { writeVarInt(this, v); return this; }
    public long readVarLong() { return readVarLong(this); }
    public FriendlyByteBuf writeVarLong(long v) { writeVarLong(this, v); return this; }
    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }
    public String readUtf(int maxLength) { return readUtf(this, maxLength); }
    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, MAX_STRING_LENGTH); }
    public FriendlyByteBuf writeUtf(String s, int maxLength) { writeUtf(this, s, maxLength); return this; }

    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }
    public FriendlyByteBuf writeBlockPos(BlockPos pos) { writeLong(pos.asLong()); return this; }
    public Identifier readIdentifier() { return Identifier.parse(readUtf()); }
    public FriendlyByteBuf writeIdentifier(Identifier id) { return writeUtf(id.toString()); }
    public UUID readUUID() { return new UUID(readLong(), readLong()); }
    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }
    public byte[] readByteArray(int maxLength) {
        int n = readVarInt();
        // A plain RuntimeException here; Minecraft throws netty's DecoderException.
        if (n > maxLength) throw new RuntimeException("ByteArray with size " + n + " is bigger than allowed " + maxLength);
        byte[] b = new byte[n];
        readBytes(b);
        return b;
    }
    public FriendlyByteBuf writeByteArray(byte[] b) {
        writeVarInt(b.length);
        writeBytes(b);
        return this;
    }
    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }
    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }
    public CompoundTag readNbt() {
        Tag t = NbtIo.readAnyTag(this, NbtAccounter.create(2097152L));
        // Any tag other than a compound, such as a list or a string, gives null here. Minecraft
        // gives null only for an end tag and throws DecoderException for any other tag that is not
        // a compound.
        return t instanceof CompoundTag c ? c : null;
    }
    public FriendlyByteBuf writeNbt(Tag tag) {
        NbtIo.writeAnyTag(tag == null ? net.minecraft.nbt.EndTag.INSTANCE : tag, this);
        return this;
    }
    public Component readComponent() { return ComponentSerialization.TRUSTED_CONTEXT_FREE_STREAM_CODEC.decode(this); }
    public FriendlyByteBuf writeComponent(Component c) {
        ComponentSerialization.TRUSTED_CONTEXT_FREE_STREAM_CODEC.encode(this, c);
        return this;
    }

    // ---- plain delegation to the wrapped buffer

    @Override
    public io.netty.buffer.ByteBufAllocator alloc() {
        return source.alloc();
    }
    @Override
    public byte[] array() {
        return source.array();
    }
    @Override
    public int arrayOffset() {
        return source.arrayOffset();
    }
    @Override
    public io.netty.buffer.ByteBuf asReadOnly() {
        ByteBuf r = source.asReadOnly();
        return r == source ? this : r;
    }
    @Override
    public int bytesBefore(byte a0) {
        return source.bytesBefore(a0);
    }
    @Override
    public int bytesBefore(int a0, byte a1) {
        return source.bytesBefore(a0, a1);
    }
    @Override
    public int bytesBefore(int a0, int a1, byte a2) {
        return source.bytesBefore(a0, a1, a2);
    }
    @Override
    public int capacity() {
        return source.capacity();
    }
    @Override
    public io.netty.buffer.ByteBuf capacity(int a0) {
        ByteBuf r = source.capacity(a0);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf clear() {
        ByteBuf r = source.clear();
        return r == source ? this : r;
    }
    @Override
    public int compareTo(io.netty.buffer.ByteBuf a0) {
        return source.compareTo(a0);
    }
    @Override
    public io.netty.buffer.ByteBuf copy() {
        ByteBuf r = source.copy();
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf copy(int a0, int a1) {
        ByteBuf r = source.copy(a0, a1);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf discardReadBytes() {
        ByteBuf r = source.discardReadBytes();
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf discardSomeReadBytes() {
        ByteBuf r = source.discardSomeReadBytes();
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf duplicate() {
        ByteBuf r = source.duplicate();
        return r == source ? this : r;
    }
    @Override
    public int ensureWritable(int a0, boolean a1) {
        return source.ensureWritable(a0, a1);
    }
    @Override
    public io.netty.buffer.ByteBuf ensureWritable(int a0) {
        ByteBuf r = source.ensureWritable(a0);
        return r == source ? this : r;
    }
    @Override
    public boolean equals(java.lang.Object a0) {
        return source.equals(a0);
    }
    @Override
    public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) {
        return source.forEachByte(a0, a1, a2);
    }
    @Override
    public int forEachByte(io.netty.util.ByteProcessor a0) {
        return source.forEachByte(a0);
    }
    @Override
    public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) {
        return source.forEachByteDesc(a0, a1, a2);
    }
    @Override
    public int forEachByteDesc(io.netty.util.ByteProcessor a0) {
        return source.forEachByteDesc(a0);
    }
    @Override
    public boolean getBoolean(int a0) {
        return source.getBoolean(a0);
    }
    @Override
    public byte getByte(int a0) {
        return source.getByte(a0);
    }
    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) {
        ByteBuf r = source.getBytes(a0, a1, a2, a3);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, byte[] a1) {
        ByteBuf r = source.getBytes(a0, a1);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) {
        ByteBuf r = source.getBytes(a0, a1, a2, a3);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) {
        ByteBuf r = source.getBytes(a0, a1, a2);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1) {
        ByteBuf r = source.getBytes(a0, a1);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException {
        ByteBuf r = source.getBytes(a0, a1, a2);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, java.nio.ByteBuffer a1) {
        ByteBuf r = source.getBytes(a0, a1);
        return r == source ? this : r;
    }
    @Override
    public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
        return source.getBytes(a0, a1, a2, a3);
    }
    @Override
    public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException {
        return source.getBytes(a0, a1, a2);
    }
    @Override
    public char getChar(int a0) {
        return source.getChar(a0);
    }
    @Override
    public java.lang.CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) {
        return source.getCharSequence(a0, a1, a2);
    }
    @Override
    public double getDouble(int a0) {
        return source.getDouble(a0);
    }
    @Override
    public float getFloat(int a0) {
        return source.getFloat(a0);
    }
    @Override
    public int getInt(int a0) {
        return source.getInt(a0);
    }
    @Override
    public int getIntLE(int a0) {
        return source.getIntLE(a0);
    }
    @Override
    public long getLong(int a0) {
        return source.getLong(a0);
    }
    @Override
    public long getLongLE(int a0) {
        return source.getLongLE(a0);
    }
    @Override
    public int getMedium(int a0) {
        return source.getMedium(a0);
    }
    @Override
    public int getMediumLE(int a0) {
        return source.getMediumLE(a0);
    }
    @Override
    public short getShort(int a0) {
        return source.getShort(a0);
    }
    @Override
    public short getShortLE(int a0) {
        return source.getShortLE(a0);
    }
    @Override
    public short getUnsignedByte(int a0) {
        return source.getUnsignedByte(a0);
    }
    @Override
    public long getUnsignedInt(int a0) {
        return source.getUnsignedInt(a0);
    }
    @Override
    public long getUnsignedIntLE(int a0) {
        return source.getUnsignedIntLE(a0);
    }
    @Override
    public int getUnsignedMedium(int a0) {
        return source.getUnsignedMedium(a0);
    }
    @Override
    public int getUnsignedMediumLE(int a0) {
        return source.getUnsignedMediumLE(a0);
    }
    @Override
    public int getUnsignedShort(int a0) {
        return source.getUnsignedShort(a0);
    }
    @Override
    public int getUnsignedShortLE(int a0) {
        return source.getUnsignedShortLE(a0);
    }
    @Override
    public boolean hasArray() {
        return source.hasArray();
    }
    @Override
    public boolean hasMemoryAddress() {
        return source.hasMemoryAddress();
    }
    @Override
    public int hashCode() {
        return source.hashCode();
    }
    @Override
    public int indexOf(int a0, int a1, byte a2) {
        return source.indexOf(a0, a1, a2);
    }
    @Override
    public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) {
        return source.internalNioBuffer(a0, a1);
    }
    @Override
    public boolean isDirect() {
        return source.isDirect();
    }
    @Override
    public boolean isReadOnly() {
        return source.isReadOnly();
    }
    @Override
    public boolean isReadable() {
        return source.isReadable();
    }
    @Override
    public boolean isReadable(int a0) {
        return source.isReadable(a0);
    }
    @Override
    public boolean isWritable() {
        return source.isWritable();
    }
    @Override
    public boolean isWritable(int a0) {
        return source.isWritable(a0);
    }
    @Override
    public io.netty.buffer.ByteBuf markReaderIndex() {
        ByteBuf r = source.markReaderIndex();
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf markWriterIndex() {
        ByteBuf r = source.markWriterIndex();
        return r == source ? this : r;
    }
    @Override
    public int maxCapacity() {
        return source.maxCapacity();
    }
    @Override
    public int maxWritableBytes() {
        return source.maxWritableBytes();
    }
    @Override
    public long memoryAddress() {
        return source.memoryAddress();
    }
    @Override
    public java.nio.ByteBuffer nioBuffer() {
        return source.nioBuffer();
    }
    @Override
    public java.nio.ByteBuffer nioBuffer(int a0, int a1) {
        return source.nioBuffer(a0, a1);
    }
    @Override
    public int nioBufferCount() {
        return source.nioBufferCount();
    }
    @Override
    public java.nio.ByteBuffer[] nioBuffers() {
        return source.nioBuffers();
    }
    @Override
    public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) {
        return source.nioBuffers(a0, a1);
    }
    @Override
    public java.nio.ByteOrder order() {
        return source.order();
    }
    @Override
    public io.netty.buffer.ByteBuf order(java.nio.ByteOrder a0) {
        ByteBuf r = source.order(a0);
        return r == source ? this : r;
    }
    @Override
    public boolean readBoolean() {
        return source.readBoolean();
    }
    @Override
    public byte readByte() {
        return source.readByte();
    }
    @Override
    public io.netty.buffer.ByteBuf readBytes(byte[] a0, int a1, int a2) {
        ByteBuf r = source.readBytes(a0, a1, a2);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf readBytes(byte[] a0) {
        ByteBuf r = source.readBytes(a0);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) {
        ByteBuf r = source.readBytes(a0, a1, a2);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1) {
        ByteBuf r = source.readBytes(a0, a1);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0) {
        ByteBuf r = source.readBytes(a0);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException {
        ByteBuf r = source.readBytes(a0, a1);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf readBytes(java.nio.ByteBuffer a0) {
        ByteBuf r = source.readBytes(a0);
        return r == source ? this : r;
    }
    @Override
    public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
        return source.readBytes(a0, a1, a2);
    }
    @Override
    public io.netty.buffer.ByteBuf readBytes(int a0) {
        ByteBuf r = source.readBytes(a0);
        return r == source ? this : r;
    }
    @Override
    public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException {
        return source.readBytes(a0, a1);
    }
    @Override
    public char readChar() {
        return source.readChar();
    }
    @Override
    public java.lang.CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) {
        return source.readCharSequence(a0, a1);
    }
    @Override
    public double readDouble() {
        return source.readDouble();
    }
    @Override
    public float readFloat() {
        return source.readFloat();
    }
    @Override
    public int readInt() {
        return source.readInt();
    }
    @Override
    public int readIntLE() {
        return source.readIntLE();
    }
    @Override
    public long readLong() {
        return source.readLong();
    }
    @Override
    public long readLongLE() {
        return source.readLongLE();
    }
    @Override
    public int readMedium() {
        return source.readMedium();
    }
    @Override
    public int readMediumLE() {
        return source.readMediumLE();
    }
    @Override
    public io.netty.buffer.ByteBuf readRetainedSlice(int a0) {
        ByteBuf r = source.readRetainedSlice(a0);
        return r == source ? this : r;
    }
    @Override
    public short readShort() {
        return source.readShort();
    }
    @Override
    public short readShortLE() {
        return source.readShortLE();
    }
    @Override
    public io.netty.buffer.ByteBuf readSlice(int a0) {
        ByteBuf r = source.readSlice(a0);
        return r == source ? this : r;
    }
    @Override
    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }
    @Override
    public long readUnsignedInt() {
        return source.readUnsignedInt();
    }
    @Override
    public long readUnsignedIntLE() {
        return source.readUnsignedIntLE();
    }
    @Override
    public int readUnsignedMedium() {
        return source.readUnsignedMedium();
    }
    @Override
    public int readUnsignedMediumLE() {
        return source.readUnsignedMediumLE();
    }
    @Override
    public int readUnsignedShort() {
        return source.readUnsignedShort();
    }
    @Override
    public int readUnsignedShortLE() {
        return source.readUnsignedShortLE();
    }
    @Override
    public int readableBytes() {
        return source.readableBytes();
    }
    @Override
    public int readerIndex() {
        return source.readerIndex();
    }
    @Override
    public io.netty.buffer.ByteBuf readerIndex(int a0) {
        ByteBuf r = source.readerIndex(a0);
        return r == source ? this : r;
    }
    @Override
    public int refCnt() {
        return source.refCnt();
    }
    @Override
    public boolean release() {
        return source.release();
    }
    @Override
    public boolean release(int a0) {
        return source.release(a0);
    }
    @Override
    public io.netty.buffer.ByteBuf resetReaderIndex() {
        ByteBuf r = source.resetReaderIndex();
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf resetWriterIndex() {
        ByteBuf r = source.resetWriterIndex();
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf retain() {
        ByteBuf r = source.retain();
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf retain(int a0) {
        ByteBuf r = source.retain(a0);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf retainedDuplicate() {
        ByteBuf r = source.retainedDuplicate();
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf retainedSlice() {
        ByteBuf r = source.retainedSlice();
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf retainedSlice(int a0, int a1) {
        ByteBuf r = source.retainedSlice(a0, a1);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf setBoolean(int a0, boolean a1) {
        ByteBuf r = source.setBoolean(a0, a1);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf setByte(int a0, int a1) {
        ByteBuf r = source.setByte(a0, a1);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) {
        ByteBuf r = source.setBytes(a0, a1, a2, a3);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf setBytes(int a0, byte[] a1) {
        ByteBuf r = source.setBytes(a0, a1);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) {
        ByteBuf r = source.setBytes(a0, a1, a2, a3);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) {
        ByteBuf r = source.setBytes(a0, a1, a2);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1) {
        ByteBuf r = source.setBytes(a0, a1);
        return r == source ? this : r;
    }
    @Override
    public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException {
        return source.setBytes(a0, a1, a2);
    }
    @Override
    public io.netty.buffer.ByteBuf setBytes(int a0, java.nio.ByteBuffer a1) {
        ByteBuf r = source.setBytes(a0, a1);
        return r == source ? this : r;
    }
    @Override
    public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
        return source.setBytes(a0, a1, a2, a3);
    }
    @Override
    public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException {
        return source.setBytes(a0, a1, a2);
    }
    @Override
    public io.netty.buffer.ByteBuf setChar(int a0, int a1) {
        ByteBuf r = source.setChar(a0, a1);
        return r == source ? this : r;
    }
    @Override
    public int setCharSequence(int a0, java.lang.CharSequence a1, java.nio.charset.Charset a2) {
        return source.setCharSequence(a0, a1, a2);
    }
    @Override
    public io.netty.buffer.ByteBuf setDouble(int a0, double a1) {
        ByteBuf r = source.setDouble(a0, a1);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf setFloat(int a0, float a1) {
        ByteBuf r = source.setFloat(a0, a1);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf setIndex(int a0, int a1) {
        ByteBuf r = source.setIndex(a0, a1);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf setInt(int a0, int a1) {
        ByteBuf r = source.setInt(a0, a1);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf setIntLE(int a0, int a1) {
        ByteBuf r = source.setIntLE(a0, a1);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf setLong(int a0, long a1) {
        ByteBuf r = source.setLong(a0, a1);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf setLongLE(int a0, long a1) {
        ByteBuf r = source.setLongLE(a0, a1);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf setMedium(int a0, int a1) {
        ByteBuf r = source.setMedium(a0, a1);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf setMediumLE(int a0, int a1) {
        ByteBuf r = source.setMediumLE(a0, a1);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf setShort(int a0, int a1) {
        ByteBuf r = source.setShort(a0, a1);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf setShortLE(int a0, int a1) {
        ByteBuf r = source.setShortLE(a0, a1);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf setZero(int a0, int a1) {
        ByteBuf r = source.setZero(a0, a1);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf skipBytes(int a0) {
        ByteBuf r = source.skipBytes(a0);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf slice() {
        ByteBuf r = source.slice();
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf slice(int a0, int a1) {
        ByteBuf r = source.slice(a0, a1);
        return r == source ? this : r;
    }
    @Override
    public java.lang.String toString() {
        return source.toString();
    }
    @Override
    public java.lang.String toString(java.nio.charset.Charset a0) {
        return source.toString(a0);
    }
    @Override
    public java.lang.String toString(int a0, int a1, java.nio.charset.Charset a2) {
        return source.toString(a0, a1, a2);
    }
    @Override
    public io.netty.buffer.ByteBuf touch() {
        ByteBuf r = source.touch();
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf touch(java.lang.Object a0) {
        ByteBuf r = source.touch(a0);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf unwrap() {
        ByteBuf r = source.unwrap();
        return r == source ? this : r;
    }
    @Override
    public int writableBytes() {
        return source.writableBytes();
    }
    @Override
    public io.netty.buffer.ByteBuf writeBoolean(boolean a0) {
        ByteBuf r = source.writeBoolean(a0);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf writeByte(int a0) {
        ByteBuf r = source.writeByte(a0);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf writeBytes(byte[] a0, int a1, int a2) {
        ByteBuf r = source.writeBytes(a0, a1, a2);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf writeBytes(byte[] a0) {
        ByteBuf r = source.writeBytes(a0);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) {
        ByteBuf r = source.writeBytes(a0, a1, a2);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1) {
        ByteBuf r = source.writeBytes(a0, a1);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0) {
        ByteBuf r = source.writeBytes(a0);
        return r == source ? this : r;
    }
    @Override
    public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException {
        return source.writeBytes(a0, a1);
    }
    @Override
    public io.netty.buffer.ByteBuf writeBytes(java.nio.ByteBuffer a0) {
        ByteBuf r = source.writeBytes(a0);
        return r == source ? this : r;
    }
    @Override
    public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
        return source.writeBytes(a0, a1, a2);
    }
    @Override
    public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException {
        return source.writeBytes(a0, a1);
    }
    @Override
    public io.netty.buffer.ByteBuf writeChar(int a0) {
        ByteBuf r = source.writeChar(a0);
        return r == source ? this : r;
    }
    @Override
    public int writeCharSequence(java.lang.CharSequence a0, java.nio.charset.Charset a1) {
        return source.writeCharSequence(a0, a1);
    }
    @Override
    public io.netty.buffer.ByteBuf writeDouble(double a0) {
        ByteBuf r = source.writeDouble(a0);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf writeFloat(float a0) {
        ByteBuf r = source.writeFloat(a0);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf writeInt(int a0) {
        ByteBuf r = source.writeInt(a0);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf writeIntLE(int a0) {
        ByteBuf r = source.writeIntLE(a0);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf writeLong(long a0) {
        ByteBuf r = source.writeLong(a0);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf writeLongLE(long a0) {
        ByteBuf r = source.writeLongLE(a0);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf writeMedium(int a0) {
        ByteBuf r = source.writeMedium(a0);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf writeMediumLE(int a0) {
        ByteBuf r = source.writeMediumLE(a0);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf writeShort(int a0) {
        ByteBuf r = source.writeShort(a0);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf writeShortLE(int a0) {
        ByteBuf r = source.writeShortLE(a0);
        return r == source ? this : r;
    }
    @Override
    public io.netty.buffer.ByteBuf writeZero(int a0) {
        ByteBuf r = source.writeZero(a0);
        return r == source ? this : r;
    }
    @Override
    public int writerIndex() {
        return source.writerIndex();
    }
    @Override
    public io.netty.buffer.ByteBuf writerIndex(int a0) {
        ByteBuf r = source.writerIndex(a0);
        return r == source ? this : r;
    }
}
