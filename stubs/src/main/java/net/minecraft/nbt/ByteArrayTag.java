// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

/** A tag holding an array of byte. */
public final class ByteArrayTag implements Tag {
    private byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }
    public ByteArrayTag(java.util.List<? extends Number> values) {
        this.data = new byte[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i).byteValue();
    }
    public byte getId() { return TAG_BYTE_ARRAY; }
    public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }
    public byte[] getAsByteArray() { return data; }
    public int size() { return data.length; }
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (byte v : data) out.writeByte(v);
    }
    @Override
    public Optional<byte[]> asByteArray() { return Optional.of(data); }
    @Override
    public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }
    @Override
    public int hashCode() { return Arrays.hashCode(data); }
    /**
     * Gives [1, 2] here, while Minecraft prints the tag as SNBT, such as [B;1B,2B].
     */
    @Override
    public String toString() { return Arrays.toString(data); }
}
