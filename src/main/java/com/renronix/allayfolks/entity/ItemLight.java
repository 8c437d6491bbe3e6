package com.renronix.allayfolks.entity;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.EmptyBlockGetter;

/** Light levels of held items, and which of them burn with a flame. */
public final class ItemLight {

    private ItemLight() {}

    /** Whether the item's light is a flame that flickers. */
    public static boolean flickers(ItemStack stack) {
        // The redstone torch is in FLAMES, so it goes dark under water, but it is ruled out here
        // before that set is checked, so it never flickers.
        if (stack.isEmpty() || stack.is(Items.REDSTONE_TORCH)) return false;
        if (FLAMES.contains(stack.getItem())
                || stack.is(Items.LANTERN)
                || stack.is(Items.SOUL_LANTERN)
                || stack.is(Items.BLAZE_ROD)
                || stack.is(Items.BLAZE_POWDER)) return true;
        // Candles by tag; other torches, lanterns and candles, modded ones too, by name.
        if (stack.is(ItemTags.CANDLES)) return true;
        // Matching uses the path only, ignoring the namespace, so modded items with these words
        // match too.
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        // A name with "redstone" or "sea_lantern" is not a flame, even if it contains "torch" or
        // "lantern".
        return !path.contains("redstone") && !path.contains("sea_lantern")   // lit but not flame
                && (path.contains("torch") || path.contains("lantern") || path.contains("candle"));
    }

    // Items with a fixed light level instead of one from a block.
    private static final Map<Item, Integer> GLOWING_ITEMS =
            Map.ofEntries(
                    Map.entry(Items.BLAZE_ROD, 10),
                    Map.entry(Items.BLAZE_POWDER, 10),
                    Map.entry(Items.FIRE_CHARGE, 10),
                    Map.entry(Items.GLOWSTONE_DUST, 10),
                    Map.entry(Items.PRISMARINE_CRYSTALS, 10),
                    Map.entry(Items.GLOW_BERRIES, 14),
                    Map.entry(Items.GLOW_INK_SAC, 12),
                    Map.entry(Items.NETHER_STAR, 8),
                    Map.entry(Items.SPECTRAL_ARROW, 8));

    /**
     * Fire charge and lava bucket are also covered elsewhere. Under water this set is checked
     * first, so they give 0 there.
     */
    private static final Set<Item> FLAMES = Set.of(     // dark under water
            Items.TORCH, Items.SOUL_TORCH,
            Items.REDSTONE_TORCH, Items.CAMPFIRE,
            Items.SOUL_CAMPFIRE, Items.FIRE_CHARGE,
            Items.LAVA_BUCKET);

    /** Light level of a held item: {@link #GLOWING_ITEMS} first, else the light of the fluid or
     *  block it places; {@link #FLAMES} give none under water. */
    public static int of(ItemStack stack, boolean underwater) {
        // An empty stack gives no light whatever its item.
        if (stack.isEmpty()) return 0;
        // Flames go out under water; glowing items stay lit.
        if (underwater && FLAMES.contains(stack.getItem())) return 0;
        // Fixed levels on the 0 to 15 scale take precedence over any block or fluid light.
        Integer handAuthored = GLOWING_ITEMS.get(stack.getItem());
        if (handAuthored != null) return handAuthored;
        // The fluid's block form is measured without a world or position, so only its default
        // light counts.
        if (stack.getItem() instanceof BucketItem bucket)
            return bucket.content.defaultFluidState().createLegacyBlock()
                    .getLightEmission(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        // Uses the block's default state, so a block whose light depends on its state reports the
        // default state's level.
        if (stack.getItem() instanceof BlockItem blockItem)
            return blockItem.getBlock().defaultBlockState()
                    .getLightEmission(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        return 0;
    }
}
