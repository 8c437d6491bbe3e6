// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/** Where a block entity or entity writes its saved data. */
public interface ValueOutput {
    /** Merges every key of the tag into this output. */
    void store(CompoundTag tag);

    <T> void store(String key, Codec<T> codec, T value);

    <T> void storeNullable(String key, Codec<T> codec, @Nullable T value);

    <T> void store(MapCodec<T> codec, T value);

    void putBoolean(String key, boolean value);

    void putByte(String key, byte value);

    void putShort(String key, short value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putString(String key, String value);

    void putIntArray(String key, int[] value);

    /** A nested output under the key. */
    ValueOutput child(String key);

    void discard(String key);

    boolean isEmpty();
}
