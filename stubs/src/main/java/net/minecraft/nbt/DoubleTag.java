// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A tag holding one double. */
public record DoubleTag(double value) implements NumericTag {
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }
    public byte getId() { return TAG_DOUBLE; }
    public DoubleTag copy() { return this; }
    public Number box() { return value; }
    public void write(DataOutput out) throws IOException { out.writeDouble(value); }
    @Override
    public String toString() { return value + "d"; }
}
