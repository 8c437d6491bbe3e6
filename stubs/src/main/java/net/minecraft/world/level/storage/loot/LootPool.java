// Stand-in for Minecraft: a pool of a loot table, as its data file gives it.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemBlockStatePropertyCondition;

/**
 * Rolls its count of times when its conditions hold; each roll gives one of its entries, picked at
 * random.
 */
public class LootPool {
    private final int rolls;
    private final List<LootItem> entries;
    private final List<LootItemBlockStatePropertyCondition> conditions;

    private LootPool(int rolls, List<LootItem> entries, List<LootItemBlockStatePropertyCondition> conditions) {
        this.rolls = rolls;
        this.entries = List.copyOf(entries);
        this.conditions = List.copyOf(conditions);
    }

    /** {"rolls": n, "entries": [...], "conditions": [...]}. */
    public static LootPool fromJson(JsonObject json) {
        List<LootItem> entries = new ArrayList<>();
        for (JsonElement entry : json.getAsJsonArray("entries")) entries.add(LootItem.fromJson(entry.getAsJsonObject()));
        return new LootPool(json.get("rolls").getAsInt(), entries, LootItemBlockStatePropertyCondition.listFromJson(json));
    }

    public void addRandomItems(Consumer<ItemStack> out, LootContext context) {
        if (entries.isEmpty() || !LootItemBlockStatePropertyCondition.allHold(conditions, context)) return;
        for (int i = 0; i < rolls; i++) {
            entries.get(context.getRandom().nextInt(entries.size())).createItemStack(out, context);
        }
    }
}
