// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.triggers.CriterionTrigger;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The advancements the server has loaded, by id. */
public class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    /**
     * Loads data/<ns>/advancement/**.json: each criterion's trigger (by its id) and its conditions,
     * read with the trigger's codec. The last pack's file of an id wins. Returns how many loaded.
     */
    public int load(DataFiles data, Consumer<String> warn) {
        for (Map.Entry<Identifier, List<String>> file : data.json("advancement").entrySet()) {
            JsonObject json = JsonParser.parseString(file.getValue().get(file.getValue().size() - 1)).getAsJsonObject();
            Map<String, AdvancementHolder.Criterion<?>> criteria = new LinkedHashMap<>();
            // Only the criteria are read into each advancement here, whereas the game's
            // advancement also reads its parent, display, rewards and requirements from the same
            // file.
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("criteria").entrySet()) {
                JsonObject criterion = entry.getValue().getAsJsonObject();
                CriterionTrigger<?> trigger = BuiltInRegistries.TRIGGER_TYPES.getValue(Identifier.parse(criterion.get("trigger").getAsString()));
                if (trigger == null) {
                    warn.accept("advancement " + file.getKey() + ": no trigger " + criterion.get("trigger"));
                    criteria = null;
                    break;
                }
                AdvancementHolder.Criterion<?> read = read(trigger, criterion.has("conditions") ? criterion.get("conditions") : new JsonObject());
                if (read == null) {
                    warn.accept("advancement " + file.getKey() + ": the conditions of " + entry.getKey() + " don't read");
                    criteria = null;
                    break;
                }
                criteria.put(entry.getKey(), read);
            }
            if (criteria != null) add(new AdvancementHolder(file.getKey(), Map.copyOf(criteria)));
        }
        return advancements.size();
    }

    @Nullable
    private static <T> AdvancementHolder.Criterion<T> read(CriterionTrigger<T> trigger, JsonElement conditions) {
        return trigger.codec().parse(JsonOps.INSTANCE, conditions).result()
                .map(instance -> new AdvancementHolder.Criterion<>(trigger, instance)).orElse(null);
    }

    public void add(AdvancementHolder advancement) {
        advancements.put(advancement.id(), advancement);
    }

    @Nullable
    public AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }
}
