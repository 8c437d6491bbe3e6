// Stand-in for Minecraft: the loot condition "minecraft:block_state_property", as a data file gives it.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** Holds when the block broken is the named block with each named property at the named value. */
public final class LootItemBlockStatePropertyCondition {
    private final Block block;
    private final Map<Property<?>, String> values;

    private LootItemBlockStatePropertyCondition(Block block, Map<Property<?>, String> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    /**
     * The conditions of a pool or an entry: {"conditions": [{"condition": "minecraft:block_state_property",
     * "block": id, "properties": {"name": "value", ...}}, ...]}; throws on any other condition.
     */
    public static List<LootItemBlockStatePropertyCondition> listFromJson(JsonObject json) {
        if (!json.has("conditions")) return List.of();
        List<LootItemBlockStatePropertyCondition> out = new java.util.ArrayList<>();
        for (JsonElement condition : json.getAsJsonArray("conditions")) out.add(fromJson(condition.getAsJsonObject()));
        return out;
    }

    private static LootItemBlockStatePropertyCondition fromJson(JsonObject json) {
        String kind = json.get("condition").getAsString();
        if (!Identifier.parse(kind).equals(Identifier.withDefaultNamespace("block_state_property"))) {
            throw new IllegalArgumentException("unknown condition " + kind);
        }
        Identifier id = Identifier.parse(json.get("block").getAsString());
        if (!BuiltInRegistries.BLOCK.containsKey(id)) throw new IllegalArgumentException("unknown block " + id);
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        Map<Property<?>, String> values = new HashMap<>();
        if (json.has("properties")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("properties").entrySet()) {
                Property<?> property = block.getStateDefinition().getProperty(entry.getKey());
                if (property == null) throw new IllegalArgumentException(id + " has no property " + entry.getKey());
                // Only an exact value is read here; the game also accepts a {"min", "max"} range
                // for a property, which this getAsString call rejects by throwing, since Gson
                // gives no string for a JSON object.
                values.put(property, entry.getValue().getAsString());
            }
        }
        return new LootItemBlockStatePropertyCondition(block, values);
    }

    /** Whether all the conditions hold in this roll. */
    public static boolean allHold(List<LootItemBlockStatePropertyCondition> conditions, LootContext context) {
        for (LootItemBlockStatePropertyCondition condition : conditions) {
            if (!condition.test(context)) return false;
        }
        return true;
    }

    public boolean test(LootContext context) {
        BlockState state = context.getOptionalParameter(LootContextParams.BLOCK_STATE);
        if (state == null || !state.is(block)) return false;
        for (Map.Entry<Property<?>, String> entry : values.entrySet()) {
            if (!state.hasProperty(entry.getKey()) || !valueName(state, entry.getKey()).equals(entry.getValue())) return false;
        }
        return true;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }
}
