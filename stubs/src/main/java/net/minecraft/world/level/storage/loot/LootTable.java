// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * A loot table from the data (data/<ns>/loot_table/**.json): pools, each rolled its number of times
 * (a number or {min, max}), each roll one entry picked by weight: an item (name, count), another
 * table (value) or nothing.
 */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    /** One pick of a pool: its weight and the item or the table it gives (neither: nothing). */
    private record Entry(int weight, ItemStack item, ResourceKey<LootTable> table) {}

    private record Pool(int min, int max, List<Entry> entries) {}

    private final List<Pool> pools;

    private LootTable(List<Pool> pools) {
        this.pools = pools;
    }

    /** Reads a table's JSON; an entry of a kind the stand-in doesn't know gives nothing. */
    public static LootTable read(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        for (JsonElement p : json.has("pools") ? json.getAsJsonArray("pools").asList() : List.<JsonElement>of()) {
            JsonObject pool = p.getAsJsonObject();
            JsonElement rolls = pool.has("rolls") ? pool.get("rolls") : new com.google.gson.JsonPrimitive(1);
            int min = rolls.isJsonObject() ? rolls.getAsJsonObject().get("min").getAsInt() : rolls.getAsInt();
            int max = rolls.isJsonObject() ? rolls.getAsJsonObject().get("max").getAsInt() : min;
            List<Entry> entries = new ArrayList<>();
            for (JsonElement e : pool.getAsJsonArray("entries")) {
                JsonObject entry = e.getAsJsonObject();
                String type = entry.get("type").getAsString();
                int weight = entry.has("weight") ? entry.get("weight").getAsInt() : 1;
                ItemStack item = type.equals("minecraft:item") ? new ItemStack(
                        BuiltInRegistries.ITEM.getValue(Identifier.parse(entry.get("name").getAsString())),
                        entry.has("count") ? entry.get("count").getAsInt() : 1) : ItemStack.EMPTY;
                ResourceKey<LootTable> table = type.equals("minecraft:loot_table") ? ResourceKey.create(
                        Registries.LOOT_TABLE, Identifier.parse(entry.get("value").getAsString())) : null;
                entries.add(new Entry(weight, item, table));
            }
            pools.add(new Pool(min, max, entries));
        }
        return new LootTable(pools);
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        roll(params.getLevel(), params.getLevel().getRandom(), out);
        return out;
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootContext context) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        roll(context.getLevel(), context.getRandom(), out);
        return out;
    }

    private void roll(ServerLevel level, RandomSource random, List<ItemStack> out) {
        for (Pool pool : pools) {
            int total = pool.entries().stream().mapToInt(Entry::weight).sum();
            for (int rolls = pool.min() + random.nextInt(pool.max() - pool.min() + 1); rolls > 0 && total > 0; rolls--) {
                int pick = random.nextInt(total);
                for (Entry entry : pool.entries()) {
                    if ((pick -= entry.weight()) >= 0) continue;
                    if (!entry.item().isEmpty()) out.add(entry.item().copy());
                    if (entry.table() != null) level.getServer().reloadableRegistries().getLootTable(entry.table()).roll(level, random, out);
                    break;
                }
            }
        }
    }
}
