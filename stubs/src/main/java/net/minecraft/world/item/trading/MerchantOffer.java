// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/** One trade: what it costs, what it gives, and how often it may be made. */
public class MerchantOffer {
    public static final Codec<MerchantOffer> CODEC = RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("buyItem").forGetter(o -> o.baseCostA.item().asItem()),
            Codec.INT.fieldOf("buyCount").forGetter(o -> o.baseCostA.count()),
            ItemStack.CODEC.fieldOf("sell").forGetter(o -> o.result),
            Codec.INT.fieldOf("uses").forGetter(o -> o.uses),
            Codec.INT.fieldOf("maxUses").forGetter(o -> o.maxUses),
            Codec.INT.fieldOf("xp").forGetter(o -> o.xp),
            Codec.FLOAT.fieldOf("priceMultiplier").forGetter(o -> o.priceMultiplier)
    ).apply(i, (item, count, sell, uses, maxUses, xp, multiplier) -> {
        MerchantOffer offer = new MerchantOffer(new ItemCost(item, count), sell, maxUses, xp, multiplier);
        offer.uses = uses;
        return offer;
    }));

    private final ItemCost baseCostA;
    private final ItemStack result;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;
    private int uses;
    private int demand;
    private boolean rewardExp = true;

    public MerchantOffer(ItemCost baseCostA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this.baseCostA = baseCostA;
        this.result = result;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    /** How much more (above zero) or less (below zero) than its base price the trade is asked at. */
    public int getDemand() {
        return demand;
    }

    /** The first price as a stack (no discounts are kept here). */
    public ItemStack getCostA() {
        return baseCostA.itemStack();
    }

    public ItemCost getItemCostA() {
        return baseCostA;
    }

    public ItemStack getResult() {
        return result;
    }

    /** A copy of what the trade gives. */
    public ItemStack assemble() {
        return result.copy();
    }

    /** Whether the payment covers the price: the first stack enough of the asked item, the second empty. */
    public boolean satisfiedBy(ItemStack first, ItemStack second) {
        return baseCostA.test(first) && second.isEmpty();
    }

    /** Takes the price out of the payment, if it covers it. */
    public boolean take(ItemStack first, ItemStack second) {
        if (!satisfiedBy(first, second)) return false;
        first.shrink(baseCostA.count());
        return true;
    }

    public boolean isOutOfStock() {
        return uses >= maxUses;
    }

    public int getUses() {
        return uses;
    }

    public void increaseUses() {
        uses++;
    }

    public boolean shouldRewardExp() {
        return rewardExp;
    }
}
