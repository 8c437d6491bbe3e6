// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/** An ordered set of holders: listed directly, or the members of a named tag. */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default Stream<Holder<T>> stream() { return contents().stream(); }
    default int size() { return contents().size(); }
    default Holder<T> get(int i) { return contents().get(i); }
    default boolean contains(Holder<T> h) { return contents().stream().anyMatch(c -> c.is(h)); }
    default Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }
    @Override
    default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    @SafeVarargs
    static <T> Direct<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }
    static <T> Direct<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(List.copyOf(holders)); }
    static <T> Direct<T> empty() { return new Direct<>(List.of()); }

    /** Holders listed one by one. */
    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {
    }

    /** The holders of a tag. */
    record Named<T>(TagKey<T> key, List<Holder<T>> contents) implements HolderSet<T> {
        @Override
        public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }
    }
}
