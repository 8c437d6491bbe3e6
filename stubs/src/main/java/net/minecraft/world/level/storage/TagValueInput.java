// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/** A ValueInput that reads from a CompoundTag. */
public class TagValueInput implements ValueInput {
    /**
     * Stored but never used: a value that fails to decode just comes back empty, whereas
     * Minecraft's TagValueInput also reports the failure to this reporter.
     */
    private final ProblemReporter problems;
    private final HolderLookup.Provider lookup;
    private final DynamicOps<Tag> ops;
    private final CompoundTag input;

    private TagValueInput(ProblemReporter problems, HolderLookup.Provider lookup, CompoundTag input) {
        this.problems = problems;
        this.lookup = lookup;
        this.ops = lookup.createSerializationContext(NbtOps.INSTANCE);
        this.input = input;
    }

    public static ValueInput create(ProblemReporter problems, HolderLookup.Provider lookup, CompoundTag tag) {
        return new TagValueInput(problems, lookup, tag);
    }

    @Override public HolderLookup.Provider lookup() { return lookup; }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        return input.read(key, codec, ops);
    }

    @Override
    public <T> Optional<T> read(MapCodec<T> codec) {
        return input.read(codec, ops);
    }

    @Override
    public Optional<ValueInput> child(String key) {
        // The child gets this same reporter, whereas Minecraft's gives it one for the child key's
        // path.
        return input.getCompound(key).map(tag -> new TagValueInput(problems, lookup, tag));
    }

    @Override
    public ValueInput childOrEmpty(String key) {
        return child(key).orElseGet(() -> new TagValueInput(problems, lookup, new CompoundTag()));
    }

    @Override public boolean getBooleanOr(String key, boolean fallback) { return input.getBooleanOr(key, fallback); }
    @Override public byte getByteOr(String key, byte fallback) { return input.getByteOr(key, fallback); }
    @Override public int getShortOr(String key, short fallback) { return input.getShortOr(key, fallback); }
    @Override public Optional<Integer> getInt(String key) { return input.getInt(key); }
    @Override public int getIntOr(String key, int fallback) { return input.getIntOr(key, fallback); }
    @Override public long getLongOr(String key, long fallback) { return input.getLongOr(key, fallback); }
    @Override public Optional<Long> getLong(String key) { return input.getLong(key); }
    @Override public float getFloatOr(String key, float fallback) { return input.getFloatOr(key, fallback); }
    @Override public double getDoubleOr(String key, double fallback) { return input.getDoubleOr(key, fallback); }
    @Override public Optional<String> getString(String key) { return input.getString(key); }
    @Override public String getStringOr(String key, String fallback) { return input.getStringOr(key, fallback); }
    @Override public Optional<int[]> getIntArray(String key) { return input.getIntArray(key); }

    @Override
    public Optional<CompoundTag> getCompound(String key) {
        return input.getCompound(key);
    }

    @Override
    public CompoundTag asTag() {
        return input;
    }
}
