// Stand-in for DataFixerUpper (small working replacement): only what Allay Folks calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** How to build and read one kind of tree (JSON, NBT): numbers, strings, booleans, lists and maps. */
public interface DynamicOps<T> {
    T empty();
    T createNumeric(Number n);
    T createString(String s);
    T createBoolean(boolean b);
    T createList(Stream<T> values);
    T createMap(Stream<Pair<T, T>> entries);

    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<Stream<T>> getStream(T input);
    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    /** Turns a tree of this kind into one of another kind. */
    <U> U convertTo(DynamicOps<U> out, T input);

    default T createByte(byte v) { return createNumeric(v); }
    default T createShort(short v) { return createNumeric(v); }
    default T createInt(int v) { return createNumeric(v); }
    default T createLong(long v) { return createNumeric(v); }
    default T createFloat(float v) { return createNumeric(v); }
    default T createDouble(double v) { return createNumeric(v); }
    default T emptyMap() { return createMap(Stream.empty()); }
    default T createMap(Map<T, T> map) { return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()))); }
    default T createIntList(IntStream s) { return createList(s.mapToObj(this::createInt)); }
    default T createLongList(LongStream s) { return createList(s.mapToObj(this::createLong)); }
    default T createByteList(ByteBuffer b) {
        Stream.Builder<T> out = Stream.builder();
        for (int i = b.position(); i < b.limit(); i++) out.add(createByte(b.get(i)));
        return createList(out.build());
    }

    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }
    default DataResult<IntStream> getIntStream(T input) {
        return getStream(input).flatMap(s -> {
            List<T> l = s.toList();
            int[] out = new int[l.size()];
            for (int i = 0; i < out.length; i++) {
                DataResult<Number> n = getNumberValue(l.get(i));
                if (n.isError()) return DataResult.error(() -> "Some elements are not ints: " + input);
                out[i] = n.result().get().intValue();
            }
            return DataResult.success(IntStream.of(out));
        });
    }
    default DataResult<LongStream> getLongStream(T input) {
        return getStream(input).flatMap(s -> {
            List<T> l = s.toList();
            long[] out = new long[l.size()];
            for (int i = 0; i < out.length; i++) {
                DataResult<Number> n = getNumberValue(l.get(i));
                if (n.isError()) return DataResult.error(() -> "Some elements are not longs: " + input);
                out[i] = n.result().get().longValue();
            }
            return DataResult.success(LongStream.of(out));
        });
    }
    /** The map of a tree with string keys, in order. */
    default DataResult<Map<String, T>> getMap(T input) {
        // This reads the map into string keys, so a key that is not a string fails the whole map,
        // unlike DataFixerUpper, whose getMap returns a MapLike over keys of any tree type.
        return getMapValues(input).flatMap(s -> {
            Map<String, T> out = new LinkedHashMap<>();
            for (Pair<T, T> p : s.toList()) {
                DataResult<String> k = getStringValue(p.getFirst());
                if (k.isError()) return DataResult.error(() -> "Map key is not a string: " + p.getFirst());
                out.put(k.result().get(), p.getSecond());
            }
            return DataResult.success(out);
        });
    }
    default DataResult<T> get(T input, String key) {
        return getMap(input).flatMap(m -> m.containsKey(key) ? DataResult.success(m.get(key)) : DataResult.error(() -> "No key " + key + " in " + input));
    }
    default T createStringMap(Map<String, T> map) {
        return createMap(map.entrySet().stream().map(e -> Pair.of(createString(e.getKey()), e.getValue())));
    }
    default T remove(T input, String key) {
        // This gives remove a default body that rebuilds the map without the key and returns the
        // input unchanged when it is not a map, whereas DataFixerUpper leaves remove abstract for
        // each ops to implement.
        return getMap(input).map(m -> {
            Map<String, T> copy = new LinkedHashMap<>(m);
            copy.remove(key);
            return createStringMap(copy);
        }).result().orElse(input);
    }
    static <T, U> U convertMap(DynamicOps<T> in, DynamicOps<U> out, T input) {
        return out.createMap(in.getMapValues(input).result().orElse(Stream.empty())
                .map(p -> Pair.of(in.convertTo(out, p.getFirst()), in.convertTo(out, p.getSecond()))));
    }
    static <T, U> U convertList(DynamicOps<T> in, DynamicOps<U> out, T input) {
        return out.createList(in.getStream(input).result().orElse(Stream.empty()).map(e -> in.convertTo(out, e)));
    }
}
