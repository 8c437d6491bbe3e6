// Stand-in for Minecraft: only what Allay Folks calls, and the tables the data packs give.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;

/**
 * A loot table: the stacks it always gives, and the pools a data pack's table rolls (the empty
 * table gives nothing).
 */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<ItemStack> items;
    private final List<LootPool> pools;

    public LootTable(List<ItemStack> items) {
        this(items, List.of());
    }

    private LootTable(List<ItemStack> items, List<LootPool> pools) {
        this.items = List.copyOf(items);
        this.pools = List.copyOf(pools);
    }

    /** A table from its data file: {"pools": [...]}; throws on a part the stand-in doesn't read. */
    public static LootTable fromJson(JsonObject json) {
        List<LootPool> pools = new ArrayList<>();
        if (json.has("pools")) {
            for (JsonElement pool : json.getAsJsonArray("pools")) pools.add(LootPool.fromJson(pool.getAsJsonObject()));
        }
        return new LootTable(List.of(), pools);
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        return getRandomItems(new LootContext.Builder(params).create(Optional.empty()));
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootContext context) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        for (ItemStack stack : items) out.add(stack.copy());
        for (LootPool pool : pools) pool.addRandomItems(out::add, context);
        return out;
    }
}
