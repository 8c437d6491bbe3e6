package com.renronix.allayfolks.entity.job;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Learns what kind of catch an item is from the fishing loot tables: once per biome per server, the
 * treasure, junk and fish tables are rolled a number of times and every item met is filed under the
 * kind of the first table that produced it.
 */
final class FisherCatches {

    /**
     * Rolls per table per biome. Every roll happens on the first cast in a new biome, so more
     * rolls find rarer items at a higher one-off cost.
     */
    private static final int ROLLS = 24;

    /** Item to the kind of table that dropped it. */
    private static final Map<Item, String> KINDS = new ConcurrentHashMap<>();
    private static final Set<ResourceKey<Biome>> LEARNED = ConcurrentHashMap.newKeySet();
    @Nullable private static MinecraftServer server;

    private FisherCatches() {}

    /**
     * Rolls the fishing tables for this cast's biome if it hasn't been learned yet. Treasure is
     * rolled first, then junk, then fish; the first kind to claim an item keeps it.
     */
    static void learn(ServerLevel level, BlockPos at, LootParams params) {
        // A different server, such as a new world in the same game, may have different loot
        // tables, so everything learned before is dropped.
        if (level.getServer() != server) {
            server = level.getServer();
            KINDS.clear();
            LEARNED.clear();
        }
        ResourceKey<Biome> biome = level.getBiome(at).unwrapKey().orElse(null);
        // Biomes without a key are never learned. add() marks the biome before rolling, so
        // concurrent casts roll it only once and a failed roll is not retried.
        if (biome == null || !LEARNED.add(biome)) return;
        // The tables are rolled with this cast's parameters, so biome and luck count.
        try {
            roll(level, BuiltInLootTables.FISHING_TREASURE, params, FisherSettings.TREASURE);
            roll(level, BuiltInLootTables.FISHING_JUNK, params, FisherSettings.JUNK);
            roll(level, BuiltInLootTables.FISHING_FISH, params, FisherSettings.FISH);
        } catch (RuntimeException ignored) {
            // a table that can't be rolled here is left unlearned
        }
    }

    private static void roll(ServerLevel level, ResourceKey<LootTable> table, LootParams params,
                             String kind) {
        LootTable loot = level.getServer().reloadableRegistries().getLootTable(table);
        for (int i = 0; i < ROLLS; i++) {
            for (ItemStack stack : loot.getRandomItems(params)) {
                // putIfAbsent keeps the first kind, so the order treasure, junk, fish decides
                // which kind wins.
                if (!stack.isEmpty()) KINDS.putIfAbsent(stack.getItem(), kind);
            }
        }
    }

    static @Nullable String kindOf(Item item) {
        return KINDS.get(item);
    }
}
