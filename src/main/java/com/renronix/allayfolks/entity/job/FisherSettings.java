package com.renronix.allayfolks.entity.job;

import java.util.List;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;

/**
 * What a fisher throws back rather than bringing home, per kind of catch.
 *
 * Keeping everything is the default. The kinds are read off the item: the mod's own tags first,
 * then the fisher's tools, then vanilla items named outright, then what the loot tables taught
 * FisherCatches, then common fish tags, and last a guess from the item's name, rarity and food.
 */
public final class FisherSettings extends JobSettings {

    /**
     * Mode numbers are indexes into MODES, so the two must stay in the same order.
     */
    public static final int KEEP = 0, THROW_BACK = 1;

    public static final String FISH = "fish", JUNK = "junk", TREASURE = "treasure";

    private static final String[] MODES = {"keep", "throw_back"};

    /** Vanilla's junk, so the defaults read sanely without waiting on any tags. */
    private static final Set<Item> JUNK_ITEMS = Set.of(
            Items.LILY_PAD, Items.BOWL, Items.LEATHER, Items.LEATHER_BOOTS, Items.ROTTEN_FLESH,
            Items.STICK, Items.STRING, Items.POTION, Items.BONE, Items.INK_SAC, Items.TRIPWIRE_HOOK,
            Items.BAMBOO);

    private static final Set<Item> TREASURE_ITEMS = Set.of(
            Items.NAME_TAG, Items.SADDLE, Items.NAUTILUS_SHELL, Items.ENCHANTED_BOOK, Items.BOW);

    @Override public String id() { return "fisher"; }
    @Override public String[] modes() { return MODES; }
    @Override protected boolean rowsAreEverywhere() { return true; }

    private static final TagKey<Item> TAG_FISH = tag("allayfolks", "fisher_fish");
    private static final TagKey<Item> TAG_JUNK = tag("allayfolks", "fisher_junk");
    private static final TagKey<Item> TAG_TREASURE = tag("allayfolks", "fisher_treasure");
    private static final TagKey<Item> RAW_FISH = tag("c", "foods/raw_fish");
    private static final TagKey<Item> COOKED_FISH = tag("c", "foods/cooked_fish");

    private static TagKey<Item> tag(String namespace, String path) {
        return ItemTags.create(Identifier.fromNamespaceAndPath(namespace, path));
    }

    /** What kind of catch this is. A fisher tool counts as treasure when enchanted, junk otherwise. */
    public static String kindOf(ItemStack stack) {
        // The mod's own tags come first, so data packs can override every rule below.
        if (stack.is(TAG_TREASURE)) return TREASURE;
        if (stack.is(TAG_JUNK)) return JUNK;
        if (stack.is(TAG_FISH)) return FISH;
        // Checked before the fixed item sets, so enchantment decides the kind for any fisher tool.
        if (FisherJob.isFisherTool(stack)) return stack.isEnchanted() ? TREASURE : JUNK;
        if (TREASURE_ITEMS.contains(stack.getItem())) return TREASURE;
        if (JUNK_ITEMS.contains(stack.getItem())) return JUNK;

        // The loot answers for anything fishing has rolled.
        String learnt = FisherCatches.kindOf(stack.getItem());
        // What the tables taught wins over the fish tags and the guess below, but not over the
        // checks above.
        if (learnt != null) return learnt;

        // ItemTags.FISHES is vanilla's tag; the "c" tags are the shared cross-mod food tags.
        if (stack.is(ItemTags.FISHES) || stack.is(RAW_FISH) || stack.is(COOKED_FISH)) return FISH;

        // Nothing else knows this item: guess from its name, enchantments, rarity and food.
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        // This is a plain substring test, so a word anywhere in the registry path counts.
        for (String word : TREASURE_WORDS) {
            if (path.contains(word)) return TREASURE;
        }
        // An item that is unenchanted and of common rarity is fish if edible and junk if not.
        // Anything enchanted or rarer is treasure.
        if (!stack.isEnchanted() && stack.getRarity() == Rarity.COMMON) {
            return stack.has(DataComponents.FOOD) ? FISH : JUNK;
        }
        return TREASURE;
    }

    /**
     * This is static, so it is set before any call to kindOf, even though it is declared below it.
     */
    private static final String[] TREASURE_WORDS = {
            "treasure", "chest", "crate", "bounty", "lockbox", "loot", "relic"
    };

    /** Whether this catch goes back to the water under the current settings. */
    public boolean throwsBack(ItemStack stack) {
        // A default setup keeps every catch, so kindOf is not worked out at all.
        return !isDefault() && modeOf(kindOf(stack)) == THROW_BACK;
    }

    @Override protected List<Entry> rows() {
        // Each kind shows one vanilla item as its icon.
        return List.of(
                kindRow(FISH, Items.COD),
                kindRow(JUNK, Items.LEATHER_BOOTS),
                kindRow(TREASURE, Items.NAME_TAG));
    }
}
