// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

/** A reference to a value, either a bare value or a registry entry with a key and tags. */
public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    default Stream<TagKey<T>> tags() { return Stream.empty(); }
    default boolean is(TagKey<T> tag) { return tags().anyMatch(tag::equals); }
    default boolean is(Identifier id) { return unwrapKey().map(k -> k.identifier().equals(id)).orElse(false); }
    default boolean is(ResourceKey<T> key) { return unwrapKey().map(key::equals).orElse(false); }
    default boolean is(Predicate<ResourceKey<T>> p) { return unwrapKey().map(p::test).orElse(false); }
    default boolean is(Holder<T> other) {
        if (this == other) return true;
        Optional<ResourceKey<T>> a = unwrapKey(), b = other.unwrapKey();
        return a.isPresent() && b.isPresent() ? a.equals(b) : value() == other.value();
    }
    default String getRegisteredName() { return unwrapKey().map(k -> k.identifier().toString()).orElse("[unregistered]"); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    /** A bare value with no key. */
    record Direct<T>(T value) implements Holder<T> {
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
    }

    /** A registry entry: its key, its value once bound, and its tags. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;
        /**
         * Starts as an empty set, so tags() and is(TagKey) report no tags before bindTags;
         * Minecraft throws an IllegalStateException when a reference's tags are read before they
         * are bound.
         */
        private Set<TagKey<T>> tags = Set.of();

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }
        public ResourceKey<T> key() { return key; }
        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry");
            return value;
        }
        @Override
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        @Override
        public Stream<TagKey<T>> tags() { return tags.stream(); }
        @Override
        public boolean is(TagKey<T> tag) { return tags.contains(tag); }
        public void bindTags(Set<TagKey<T>> tags) { this.tags = new HashSet<>(tags); }
        void addTag(TagKey<T> tag) {
            Set<TagKey<T>> s = new HashSet<>(tags);
            s.add(tag);
            tags = s;
        }
        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
