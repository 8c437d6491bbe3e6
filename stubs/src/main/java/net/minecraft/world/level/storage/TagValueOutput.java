// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/** A ValueOutput that writes into a CompoundTag. */
public class TagValueOutput implements ValueOutput {
    /**
     * Stored but never used: encoding failures are not reported to it, unlike Minecraft's
     * TagValueOutput.
     */
    private final ProblemReporter problems;
    private final DynamicOps<Tag> ops;
    private final CompoundTag output;

    TagValueOutput(ProblemReporter problems, DynamicOps<Tag> ops, CompoundTag output) {
        this.problems = problems;
        this.ops = ops;
        this.output = output;
    }

    public static TagValueOutput createWithContext(ProblemReporter problems, HolderLookup.Provider registries) {
        return new TagValueOutput(problems, registries.createSerializationContext(NbtOps.INSTANCE), new CompoundTag());
    }

    /** The tag written so far. */
    public CompoundTag buildResult() {
        return output;
    }

    @Override
    public void store(CompoundTag tag) {
        output.merge(tag);
    }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        output.store(key, codec, ops, value);
    }

    @Override
    public <T> void storeNullable(String key, Codec<T> codec, @Nullable T value) {
        if (value != null) store(key, codec, value);
    }

    @Override
    public <T> void store(MapCodec<T> codec, T value) {
        output.store(codec, ops, value);
    }

    @Override public void putBoolean(String key, boolean value) { output.putBoolean(key, value); }
    @Override public void putByte(String key, byte value) { output.putByte(key, value); }
    @Override public void putShort(String key, short value) { output.putShort(key, value); }
    @Override public void putInt(String key, int value) { output.putInt(key, value); }
    @Override public void putLong(String key, long value) { output.putLong(key, value); }
    @Override public void putFloat(String key, float value) { output.putFloat(key, value); }
    @Override public void putDouble(String key, double value) { output.putDouble(key, value); }
    @Override public void putString(String key, String value) { output.putString(key, value); }
    @Override public void putIntArray(String key, int[] value) { output.putIntArray(key, value); }

    @Override
    public ValueOutput child(String key) {
        CompoundTag child = new CompoundTag();
        output.put(key, child);
        // The child shares this reporter, whereas Minecraft's gives it one for the child key's
        // path.
        return new TagValueOutput(problems, ops, child);
    }

    @Override
    public void discard(String key) {
        output.remove(key);
    }

    @Override
    public boolean isEmpty() {
        return output.isEmpty();
    }
}
