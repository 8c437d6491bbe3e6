// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.trading;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.loot.LootContext;

/** Trades to pick from, how many to pick, and the random sequence that picks them. */
public record TradeSet(List<Holder<VillagerTrade>> trades, int amount, Optional<Identifier> randomSequence) {
    public int calculateNumberOfTrades(LootContext context) {
        return Math.min(amount, trades.size());
    }
}
