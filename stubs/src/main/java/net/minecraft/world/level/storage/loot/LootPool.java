// Stand-in for Minecraft: a pool of a loot table, as its data file gives it.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootItem;

/**
 * Rolls its count of times (a number, or {min, max}); each roll gives one of its entries, picked by
 * weight: an item, another table, or nothing.
 */
public class LootPool {
    /** One entry: its weight and the item or the table it gives (neither: "minecraft:empty", nothing). */
    private record Entry(int weight, @Nullable LootItem item, @Nullable ResourceKey<LootTable> table) {}

    private final int minRolls;
    private final int maxRolls;
    private final List<Entry> entries;

    private LootPool(int minRolls, int maxRolls, List<Entry> entries) {
        this.minRolls = minRolls;
        this.maxRolls = maxRolls;
        this.entries = List.copyOf(entries);
    }

    /** {"rolls": n or {"min": a, "max": b}, "entries": [...]}. */
    public static LootPool fromJson(JsonObject json) {
        List<Entry> entries = new ArrayList<>();
        for (JsonElement e : json.getAsJsonArray("entries")) {
            JsonObject entry = e.getAsJsonObject();
            int weight = entry.has("weight") ? entry.get("weight").getAsInt() : 1;
            String type = Identifier.parse(entry.get("type").getAsString()).getPath();
            entries.add(switch (type) {
                case "loot_table" -> new Entry(weight, null,
                        ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse(entry.get("value").getAsString())));
                case "empty" -> new Entry(weight, null, null);
                default -> new Entry(weight, LootItem.fromJson(entry), null);
            });
        }
        JsonElement rolls = json.get("rolls");
        int min = rolls.isJsonObject() ? rolls.getAsJsonObject().get("min").getAsInt() : rolls.getAsInt();
        int max = rolls.isJsonObject() ? rolls.getAsJsonObject().get("max").getAsInt() : min;
        return new LootPool(min, max, entries);
    }

    public void addRandomItems(Consumer<ItemStack> out, LootContext context) {
        int total = entries.stream().mapToInt(Entry::weight).sum();
        if (total <= 0) return;
        for (int rolls = minRolls + context.getRandom().nextInt(maxRolls - minRolls + 1); rolls > 0; rolls--) {
            int pick = context.getRandom().nextInt(total);
            for (Entry entry : entries) {
                if ((pick -= entry.weight()) >= 0) continue;
                if (entry.item() != null) entry.item().createItemStack(out, context);
                if (entry.table() != null) {
                    context.getLevel().getServer().reloadableRegistries().getLootTable(entry.table())
                            .getRandomItems(context).forEach(out);
                }
                break;
            }
        }
    }
}
