// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

/** A tag holding an array of int. */
public final class IntArrayTag implements Tag {
    private int[] data;

    public IntArrayTag(int[] data) { this.data = data; }
    public IntArrayTag(java.util.List<? extends Number> values) {
        this.data = new int[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i).intValue();
    }
    public byte getId() { return TAG_INT_ARRAY; }
    public IntArrayTag copy() { return new IntArrayTag(data.clone()); }
    public int[] getAsIntArray() { return data; }
    public int size() { return data.length; }
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }
    @Override
    public Optional<int[]> asIntArray() { return Optional.of(data); }
    @Override
    public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }
    @Override
    public int hashCode() { return Arrays.hashCode(data); }
    /**
     * Gives [1, 2] here, while Minecraft prints the tag as SNBT, such as [I;1,2].
     */
    @Override
    public String toString() { return Arrays.toString(data); }
}
