// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

import java.util.stream.Stream;

/** Ops of another kind that also know the registries (so codecs can look entries up). */
public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider lookupProvider;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        this.delegate = delegate;
        this.lookupProvider = lookupProvider;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider provider) {
        return new RegistryOps<>(delegate instanceof RegistryOps<T> r ? r.delegate : delegate, provider);
    }
    public HolderLookup.Provider lookupProvider() { return lookupProvider; }

    /**
     * Only the methods written out here go to the delegate. A DynamicOps method with a default
     * body, such as listBuilder or mapBuilder, runs that default on this object, whereas the
     * game's RegistryOps passes those on to the delegate as well.
     */
    public T empty() { return delegate.empty(); }
    public T createNumeric(Number n) { return delegate.createNumeric(n); }
    public T createByte(byte v) { return delegate.createByte(v); }
    public T createShort(short v) { return delegate.createShort(v); }
    public T createInt(int v) { return delegate.createInt(v); }
    public T createLong(long v) { return delegate.createLong(v); }
    public T createFloat(float v) { return delegate.createFloat(v); }
    public T createDouble(double v) { return delegate.createDouble(v); }
    public T createString(String s) { return delegate.createString(s); }
    public T createBoolean(boolean b) { return delegate.createBoolean(b); }
    public T createList(Stream<T> values) { return delegate.createList(values); }
    public T createMap(Stream<Pair<T, T>> entries) { return delegate.createMap(entries); }
    public T createIntList(java.util.stream.IntStream s) { return delegate.createIntList(s); }
    public T createLongList(java.util.stream.LongStream s) { return delegate.createLongList(s); }
    public T createByteList(java.nio.ByteBuffer b) { return delegate.createByteList(b); }
    public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }
    public DataResult<Boolean> getBooleanValue(T input) { return delegate.getBooleanValue(input); }
    public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }
    public DataResult<Stream<T>> getStream(T input) { return delegate.getStream(input); }
    public DataResult<java.util.stream.IntStream> getIntStream(T input) { return delegate.getIntStream(input); }
    public DataResult<java.util.stream.LongStream> getLongStream(T input) { return delegate.getLongStream(input); }
    public DataResult<Stream<Pair<T, T>>> getMapValues(T input) { return delegate.getMapValues(input); }
    public <U> U convertTo(DynamicOps<U> out, T input) { return delegate.convertTo(out, input); }
}
