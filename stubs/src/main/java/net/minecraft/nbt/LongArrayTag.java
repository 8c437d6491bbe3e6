// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

/** A tag holding an array of long. */
public final class LongArrayTag implements Tag {
    private long[] data;

    public LongArrayTag(long[] data) { this.data = data; }
    public LongArrayTag(java.util.List<? extends Number> values) {
        this.data = new long[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i).longValue();
    }
    public byte getId() { return TAG_LONG_ARRAY; }
    public LongArrayTag copy() { return new LongArrayTag(data.clone()); }
    public long[] getAsLongArray() { return data; }
    public int size() { return data.length; }
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }
    @Override
    public Optional<long[]> asLongArray() { return Optional.of(data); }
    @Override
    public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.data, data); }
    @Override
    public int hashCode() { return Arrays.hashCode(data); }
    /**
     * Gives [1, 2] here, while Minecraft prints the tag as SNBT, such as [L;1L,2L].
     */
    @Override
    public String toString() { return Arrays.toString(data); }
}
