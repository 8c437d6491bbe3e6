package com.renronix.allayfolks.entity.job;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.Tags;

/**
 * Which ores a miner wants -- the {@link KindFilter} specialised to ore kinds, plus the
 * two digging toggles.
 *
 * An ore's KIND (see {@link #kindOf}) is its {@code c:ores/} tag, else a kind named from
 * its block id, else {@link #OTHER} for an ore that names no kind.
 */
public final class OreFilter extends KindFilter {
    /** The kind of an ore that names no kind of its own. */
    public static final String OTHER = "other";

    /**
     * Prefix of every kind's path. A kind other than OTHER always contains it, which kinds() and
     * name() rely on.
     */
    private static final String ORES = "ores/";

    private final JobSettings settings;

    /** Binds the given settings, which the digging toggles read and write. */
    public OreFilter(JobSettings settings) {
        super("screen.allayfolks.ores", OreFilter::kinds, OreFilter::icon, OreFilter::name);
        this.settings = settings;
    }

    /** A standalone filter, bound to its own settings defaulted by {@link MinerJob#defineOptions}. */
    public OreFilter() {
        this(MinerJob.defineOptions(new JobSettings()));
    }

    public boolean digs() {
        return settings.on("digs");
    }

    public void setDigs(boolean digs) {
        // Settings hold numbers, so the toggle is stored as 1 or 0.
        settings.set("digs", digs ? 1 : 0);
    }

    public boolean keepsStone() {
        return settings.on("keep_stone");
    }

    public void setKeepsStone(boolean keepsStone) {
        settings.set("keep_stone", keepsStone ? 1 : 0);
    }

    public boolean wants(BlockState state) {
        return wants(kindOf(state));
    }

    /** Whether {@code state}'s kind is first in this filter. */
    public boolean isFirst(BlockState state) {
        return isFirst(kindOf(state));
    }

    /**
     * Loads the filter, then the two toggles from their older keys: {@code NoDigging}
     * (inverted) and {@code KeepStone}.
     */
    public void loadLegacy(CompoundTag tag) {
        load(tag);
        // Missing legacy keys read as false, so an old tag without them loads as digging on and
        // stone not kept.
        setDigs(!tag.getBoolean("NoDigging"));
        setKeepsStone(tag.getBoolean("KeepStone"));
    }

    /** Drops the caches below, so they are rebuilt from the current registries. */
    public static void forgetKinds() {
        // Null makes the next index() or kinds() call rebuild the cache. Icons are cleared too
        // because they come from the index.
        kindOfBlock = null;
        kindList = null;
        ICONS.clear();
    }

    /** Cached: the kind of each ore block, the sorted kind list, and each kind's icon. */
    private static volatile Map<Block, String> kindOfBlock;
    private static volatile List<String> kindList;
    private static final Map<String, ItemStack> ICONS = new ConcurrentHashMap<>();

    /** A single-segment ore tag -- {@code c:ores/<name>}, not {@code c:ores/<name>/<more>}. */
    private static boolean isKind(TagKey<Block> tag) {
        String path = tag.location().getPath();
        // For example, c:ores/iron counts. c:ores/iron/raw has a second segment and bare c:ores/
        // has no name, so neither counts.
        return tag.location().getNamespace().equals("c")
                && path.startsWith(ORES) && path.length() > ORES.length()
                && path.indexOf('/', ORES.length()) < 0;
    }

    /** The kind of every ore block: its {@code c:ores/} tag if it carries one, else a
     * kind named from its id (see {@link #namedKind}), else {@link #OTHER} if it is in
     * the common ores tag. */
    private static Map<Block, String> index() {
        // The map is built into a local and published only when complete, so readers never see a
        // half-filled index. Two threads may both build it, and the last assignment wins.
        Map<Block, String> index = kindOfBlock;
        if (index != null) {
            return index;
        }
        // Identity keys fit here because each Block is a single registered instance.
        index = new IdentityHashMap<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            BlockState state = block.defaultBlockState();
            // A block in several kind tags gets the alphabetically least one, so its kind does not
            // depend on tag order.
            String tagged = state.getTags().filter(OreFilter::isKind)
                    .map(tag -> tag.location().toString()).min(Comparator.naturalOrder()).orElse(null);
            if (tagged != null) {
                index.put(block, tagged);
                continue;
            }
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            String named = namedKind(id);
            // A kind named from the id alone only counts for pickaxe-mined blocks that are
            // not block entities.
            if (named != null && state.is(BlockTags.MINEABLE_WITH_PICKAXE)
                    && !(block instanceof EntityBlock)) {
                index.put(block, named);
                continue;
            }
            // An ore that names no kind is an ore all the same.
            if (state.is(Tags.Blocks.ORES)) {
                index.put(block, OTHER);
            }
        }
        kindOfBlock = index;
        return index;
    }

    /**
     * The ore kind a block's id names, for when no tag does: {@code ..._ore}, or
     * {@code ..._ore_nether}, {@code ..._ore_end}, {@code ..._ore_deepslate},
     * {@code ..._ore_stone}. The kind is the id with the ore and host-rock words removed,
     * as {@code <namespace>:ores/<rest>}. Null if the id is no such name or nothing is left.
     */
    @Nullable
    private static String namedKind(ResourceLocation id) {
        List<String> parts = new ArrayList<>(List.of(id.getPath().split("_")));
        int at = parts.lastIndexOf("ore");
        // Rejects ids where "ore" is absent or the first word. "ore" must be the last word, or be
        // followed by exactly one host-rock word. tin_ore and tin_ore_nether pass, while ore_block
        // and tin_ore_block do not.
        if (at <= 0 || (at < parts.size() - 1
                && (at != parts.size() - 2 || !List.of("nether", "end", "deepslate", "stone").contains(parts.get(at + 1))))) {
            return null;
        }
        // Words for the ore itself, its host rock or its stage name no kind.
        parts.removeAll(List.of(
                "ore", "deepslate", "nether", "netherrack", "end", "stone", "blackstone", "basalt", "raw"));
        // Nothing left to name a kind by.
        return parts.isEmpty() ? null : id.getNamespace() + ":" + ORES + String.join("_", parts);
    }

    /** Is this an ore at all? */
    public static boolean isOre(BlockState state) {
        return index().containsKey(state.getBlock());
    }

    /** Which kind of ore this is -- {@link #OTHER} for anything without a kind. */
    public static String kindOf(BlockState state) {
        // Non-ores also report OTHER, so use isOre to tell a kindless ore from a non-ore.
        return index().getOrDefault(state.getBlock(), OTHER);
    }

    /** Every named kind, highest rank first, then by name, with {@link #OTHER} last. Cached. */
    public static List<String> kinds() {
        List<String> list = kindList;
        if (list != null) {
            return list;
        }
        Map<String, Integer> ranks = new HashMap<>();
        index().forEach((block, kind) -> {
            if (!kind.equals(OTHER)) {
                // A kind's rank is the highest rank of any of its blocks.
                ranks.merge(kind, MinerJob.rankOf(block.defaultBlockState()), Math::max);
            }
        });
        list = new ArrayList<>(ranks.keySet());
        // After rank, kinds are compared from "ores/" on, ignoring the namespace, so c:ores/tin
        // and mod:ores/tin sit together. The full id then breaks the tie.
        list.sort(Comparator.comparingInt((String kind) -> ranks.get(kind)).reversed()
                .thenComparing(kind -> kind.substring(kind.indexOf(ORES)))
                .thenComparing(Comparator.naturalOrder()));
        // OTHER is added after sorting so it is always last, even when no block maps to it.
        list.add(OTHER);
        // The cached list is immutable, so no caller can alter it for others.
        list = List.copyOf(list);
        kindList = list;
        return list;
    }

    /**
     * The stack the screen draws for a kind: the kind's block (see {@link #block}), or
     * stone when it has none. Cached per kind.
     */
    public static ItemStack icon(String kind) {
        return ICONS.computeIfAbsent(kind, k -> {
            Block block = block(k);
            return block == null ? new ItemStack(Items.STONE) : new ItemStack(block);
        });
    }

    /**
     * A kind's name: the translated label for {@link #OTHER}, the block's own name when
     * the kind has a block, else the kind's path spelled out.
     */
    public static Component name(String kind) {
        if (kind.equals(OTHER)) {
            return Component.translatable("screen.allayfolks.ores.other");
        }
        Block block = block(kind);
        // The kind's path, capitalised, with underscores as spaces.
        String path = kind.substring(kind.indexOf(ORES) + ORES.length());
        // For example, c:ores/nether_quartz becomes "Nether quartz". This label is used only when
        // the kind has no block.
        String pretty = Character.toUpperCase(path.charAt(0)) + path.substring(1).replace('_', ' ');
        return block != null ? block.getName() : Component.literal(pretty);
    }

    /**
     * The block shown for a kind: one of its blocks that has an item, preferring
     * non-deepslate ones, then the shortest id path.
     */
    @Nullable
    private static Block block(String kind) {
        Block best = null;
        for (Map.Entry<Block, String> entry : index().entrySet()) {
            // Blocks without an item cannot be shown as a stack.
            if (!entry.getValue().equals(kind) || entry.getKey().asItem() == Items.AIR) {
                continue;
            }
            Block block = entry.getKey();
            String path = BuiltInRegistries.BLOCK.getKey(block).getPath();
            // && binds tighter than ||. A block replaces the best when there is none yet, when it
            // is non-deepslate and the best is deepslate, or when both match on deepslate and its
            // path is shorter. Equal lengths keep whichever came first in iteration order.
            if (best == null || !path.contains("deepslate")
                    && BuiltInRegistries.BLOCK.getKey(best).getPath().contains("deepslate")
                    || path.contains("deepslate")
                            == BuiltInRegistries.BLOCK.getKey(best).getPath().contains("deepslate")
                    && path.length() < BuiltInRegistries.BLOCK.getKey(best).getPath().length()) {
                best = block;
            }
        }
        return best;
    }
}
