// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A registry kept in maps: entries in registration order, a numeric id each, aliases (old id to new id),
 * tags bound from lists of holders, and an optional default entry for unknown ids (as the item and block
 * registries have "air").
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultId;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byIndex = new ArrayList<>();
    private final Map<Identifier, Identifier> aliases = new LinkedHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null); }
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> k, T value) {
        // This stub never freezes, so registering succeeds for any new key at any time; Minecraft
        // throws once a registry is frozen.
        if (byId.containsKey(k.identifier())) throw new IllegalStateException("Adding duplicate key '" + k + "' to registry");
        Holder.Reference<T> ref = new Holder.Reference<>(k, value);
        byId.put(k.identifier(), ref);
        byValue.put(value, ref);
        byIndex.add(ref);
        return ref;
    }
    /** Lets an old id find the entry of a new one. */
    public void addAlias(Identifier from, Identifier to) {
        if (!from.equals(to)) aliases.putIfAbsent(from, to);
    }
    /** Sets the members of a tag, replacing what it had. */
    public void bindTag(TagKey<T> tag, List<? extends Holder<T>> members) {
        List<Holder<T>> old = tags.put(tag, List.copyOf(members));
        if (old != null) for (Holder<T> h : old) if (h instanceof Holder.Reference<T> r) {
            r.bindTags(r.tags().filter(t -> !t.equals(tag)).collect(Collectors.toSet()));
        }
        for (Holder<T> h : members) if (h instanceof Holder.Reference<T> r) r.addTag(tag);
    }

    private Holder.Reference<T> find(Identifier id) {
        if (id == null) return null;
        Holder.Reference<T> r = byId.get(id);
        if (r == null && aliases.containsKey(id)) r = byId.get(aliases.get(id));
        return r;
    }
    private T orDefault(Holder.Reference<T> r) {
        if (r != null) return r.value();
        Holder.Reference<T> d = defaultId == null ? null : byId.get(defaultId);
        return d == null ? null : d.value();
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r.key().identifier() : defaultId;
    }
    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r == null ? Optional.empty() : Optional.of(r.key());
    }
    @Override
    public int getId(T value) {
        Holder.Reference<T> r = byValue.get(value);
        // Gives -1 for an unknown value even when a default id is set, whereas Minecraft's
        // defaulted registries return the default entry's id.
        return r == null ? -1 : byIndex.indexOf(r);
    }
    @Override
    public T byId(int id) { return id >= 0 && id < byIndex.size() ? byIndex.get(id).value() : orDefault(null); }
    @Override
    public int size() { return byId.size(); }
    @Override
    public T getValue(Identifier id) { return orDefault(find(id)); }
    @Override
    public T getValue(ResourceKey<T> k) { return k == null ? orDefault(null) : orDefault(find(k.identifier())); }
    @Override
    public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(find(id)).map(Holder.Reference::value); }
    @Override
    public Optional<T> getOptional(ResourceKey<T> k) { return getOptional(k.identifier()); }
    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(find(id)); }
    @Override
    public Optional<Holder.Reference<T>> get(int id) { return id >= 0 && id < byIndex.size() ? Optional.of(byIndex.get(id)) : Optional.empty(); }
    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return Optional.ofNullable(find(k.identifier())); }
    @Override
    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        List<Holder<T>> m = tags.get(tag);
        return m == null ? Optional.empty() : Optional.of(new HolderSet.Named<>(tag, m));
    }
    @Override
    public HolderSet.Named<T> getOrThrow(TagKey<T> tag) {
        return get(tag).orElseGet(() -> new HolderSet.Named<>(tag, List.of()));
    }
    @Override
    public boolean containsKey(Identifier id) { return find(id) != null; }
    @Override
    public boolean containsKey(ResourceKey<T> k) { return find(k.identifier()) != null; }
    @Override
    public Set<Identifier> keySet() { return new LinkedHashSet<>(byId.keySet()); }
    @Override
    public Set<ResourceKey<T>> registryKeySet() {
        return byIndex.stream().map(Holder.Reference::key).collect(Collectors.toCollection(LinkedHashSet::new));
    }
    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> r : byIndex) out.add(new AbstractMap.SimpleImmutableEntry<>(r.key(), r.value()));
        return out;
    }
    @Override
    public Stream<T> stream() { return byIndex.stream().map(Holder.Reference::value); }
    @Override
    public Stream<Holder.Reference<T>> listElements() { return new ArrayList<>(byIndex).stream(); }
    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r : Holder.direct(value);
    }
    @Override
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) { return tags.getOrDefault(tag, List.of()); }
    @Override
    public Stream<HolderSet.Named<T>> getTags() {
        return tags.entrySet().stream().map(e -> new HolderSet.Named<>(e.getKey(), e.getValue()));
    }
    @Override
    public Iterator<T> iterator() { return stream().iterator(); }
    @Override
    public String toString() { return "Registry[" + key.identifier() + "]"; }
}
