// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.nbt;

import java.util.Optional;

/** A tag holding one number. */
public sealed interface NumericTag extends Tag permits ByteTag, ShortTag, IntTag, LongTag, FloatTag, DoubleTag {
    Number box();

    @Override
    default Optional<Number> asNumber() { return Optional.of(box()); }
}
