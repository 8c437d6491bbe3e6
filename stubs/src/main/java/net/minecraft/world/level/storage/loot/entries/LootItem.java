// Stand-in for Minecraft: a loot entry that gives an item ("minecraft:item").
package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemBlockStatePropertyCondition;

/** One of its item, passed through its functions in order, when its conditions hold. */
public class LootItem {
    private final Item item;
    private final List<LootItemFunction> functions;
    private final List<LootItemBlockStatePropertyCondition> conditions;

    private LootItem(Item item, List<LootItemFunction> functions, List<LootItemBlockStatePropertyCondition> conditions) {
        this.item = item;
        this.functions = List.copyOf(functions);
        this.conditions = List.copyOf(conditions);
    }

    /** {"type": "minecraft:item", "name": id, "functions": [...], "conditions": [...]}. */
    public static LootItem fromJson(JsonObject json) {
        // This stub reads only type, name, functions and conditions and ignores every other key of
        // the entry; in the game an entry also takes weight and quality, and its pool picks
        // entries in proportion to weight, whereas LootPool here picks uniformly.
        String type = json.get("type").getAsString();
        if (!Identifier.parse(type).equals(Identifier.withDefaultNamespace("item"))) {
            throw new IllegalArgumentException("unknown entry type " + type);
        }
        Identifier name = Identifier.parse(json.get("name").getAsString());
        if (!BuiltInRegistries.ITEM.containsKey(name)) throw new IllegalArgumentException("unknown item " + name);
        Item item = BuiltInRegistries.ITEM.getValue(name);
        List<LootItemFunction> functions = new ArrayList<>();
        if (json.has("functions")) {
            for (JsonElement f : json.getAsJsonArray("functions")) functions.add(LootItemFunction.fromJson(f.getAsJsonObject()));
        }
        return new LootItem(item, functions, LootItemBlockStatePropertyCondition.listFromJson(json));
    }

    public void createItemStack(Consumer<ItemStack> out, LootContext context) {
        if (!LootItemBlockStatePropertyCondition.allHold(conditions, context)) return;
        ItemStack stack = new ItemStack(item);
        for (LootItemFunction function : functions) stack = function.apply(stack, context);
        if (!stack.isEmpty()) out.accept(stack);
    }
}
