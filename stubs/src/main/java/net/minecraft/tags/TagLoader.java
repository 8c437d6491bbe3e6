// Stand-in for Minecraft: the loading of a registry's tags from data/<ns>/tags/<registry>/**.json.
package net.minecraft.tags;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.DataFiles;

/**
 * Reads a registry's tag files and binds its tags. A file lists ids, "#ns:path" for another tag's
 * members, or {"id": ..., "required": false} for an entry that may be missing; files of one tag from
 * several packs add up unless one says "replace": true. A tag that names a missing required entry or
 * tag is not bound, and a warning says why.
 */
public final class TagLoader {
    private TagLoader() {
    }

    /** The folder a registry's tags live in: tags/<path>, or tags/<ns>/<path> for a registry outside minecraft. */
    public static String folder(ResourceKey<? extends Registry<?>> registry) {
        Identifier id = registry.identifier();
        return "tags/" + (id.getNamespace().equals("minecraft") ? id.getPath() : id.getNamespace() + "/" + id.getPath());
    }

    /** Binds every tag the data gives this registry; gives back how many were bound. */
    public static <T> int bind(Registry<T> registry, DataFiles data, Consumer<String> warn) {
        Map<Identifier, List<Entry>> files = new LinkedHashMap<>();
        data.json(folder(registry.key())).forEach((id, texts) -> {
            List<Entry> entries = new ArrayList<>();
            for (String text : texts) {
                try {
                    JsonObject json = JsonParser.parseString(text).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) entries.clear();
                    for (JsonElement e : json.getAsJsonArray("values")) entries.add(Entry.of(e));
                } catch (RuntimeException e) {
                    warn.accept("cannot read tag " + id + " of " + registry.key().identifier() + ": " + e.getMessage());
                }
            }
            files.put(id, entries);
        });
        Map<Identifier, Optional<List<Holder<T>>>> resolved = new LinkedHashMap<>();
        int bound = 0;
        for (Identifier id : files.keySet()) {
            Optional<List<Holder<T>>> members = resolve(registry, id, files, resolved, new HashSet<>(), warn);
            if (members.isPresent()) {
                ((MappedRegistry<T>) registry).bindTag(TagKey.create(registry.key(), id), members.get());
                bound++;
            }
        }
        return bound;
    }

    private static <T> Optional<List<Holder<T>>> resolve(Registry<T> registry, Identifier id, Map<Identifier, List<Entry>> files,
            Map<Identifier, Optional<List<Holder<T>>>> resolved, Set<Identifier> visiting, Consumer<String> warn) {
        Optional<List<Holder<T>>> done = resolved.get(id);
        if (done != null) return done;
        if (!visiting.add(id)) {
            warn.accept("tag " + id + " of " + registry.key().identifier() + " names itself through its members");
            return Optional.empty();
        }
        Set<Holder<T>> members = new LinkedHashSet<>();
        List<String> missing = new ArrayList<>();
        for (Entry entry : files.get(id)) {
            if (entry.tag()) {
                Optional<List<Holder<T>>> inner = files.containsKey(entry.id())
                        ? resolve(registry, entry.id(), files, resolved, visiting, warn) : Optional.empty();
                if (inner.isPresent()) members.addAll(inner.get());
                else if (entry.required()) missing.add("#" + entry.id());
            } else {
                Optional<Holder.Reference<T>> element = registry.get(entry.id());
                if (element.isPresent()) members.add(element.get());
                else if (entry.required()) missing.add(entry.id().toString());
            }
        }
        visiting.remove(id);
        Optional<List<Holder<T>>> result = missing.isEmpty() ? Optional.of(List.copyOf(members)) : Optional.empty();
        if (!missing.isEmpty()) {
            warn.accept("tag " + id + " of " + registry.key().identifier() + " is not loaded: it names what is missing: " + missing);
        }
        resolved.put(id, result);
        return result;
    }

    /** One line of a tag file: an element or a tag, and whether it must be there. */
    private record Entry(Identifier id, boolean tag, boolean required) {
        static Entry of(JsonElement json) {
            String name;
            boolean required = true;
            if (json.isJsonObject()) {
                name = json.getAsJsonObject().get("id").getAsString();
                if (json.getAsJsonObject().has("required")) required = json.getAsJsonObject().get("required").getAsBoolean();
            } else {
                name = json.getAsString();
            }
            boolean tag = name.startsWith("#");
            return new Entry(Identifier.parse(tag ? name.substring(1) : name), tag, required);
        }
    }
}
