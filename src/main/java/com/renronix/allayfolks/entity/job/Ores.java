package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.AllayFolks;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * What counts as an ore, and of what kind: a block in a {@code c:ores/<kind>} tag, one whose name
 * reads like an ore ({@code iron_ore}, {@code deepslate_iron_ore}, {@code nether_gold_ore}), one in
 * {@code c:ores} or {@code allayfolks:miner_ores}, or one found by {@link OreDetection}. Blocks in
 * {@code allayfolks:not_miner_ores} never count.
 */
public final class Ores {
    /** the kind of an ore no tag or name gave a kind. */
    public static final String OTHER = "other";
    /** the path prefix of the common ore tags. */
    private static final String ORES = "ores/";

    public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ANY_ORE = c("ores");
    public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_COAL = c("ores/coal");
    public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_IRON = c("ores/iron");
    public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_COPPER = c("ores/copper");
    public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_GOLD = c("ores/gold");
    public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_REDSTONE = c("ores/redstone");
    public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_LAPIS = c("ores/lapis");
    public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_DIAMOND = c("ores/diamond");
    public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_EMERALD = c("ores/emerald");
    public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_QUARTZ = c("ores/quartz");
    public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_NETHERITE_SCRAP = c("ores/netherite_scrap");

    public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> STONES = c("stones");
    public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> GRAVELS = c("gravels");

    /* every ore's kind, including the ones the world scan found; null until built. */
    private static volatile Map<net.minecraft.world.level.block.Block, String> kindOfBlock;
    /* the ores known by tag and name alone; null until built. */
    private static volatile Map<net.minecraft.world.level.block.Block, String> taggedAndNamed;

    private Ores() {}

    private static net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> c(String path) {
        return net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK,
                net.minecraft.resources.Identifier.fromNamespaceAndPath("c", path));
    }

    /** Drops both indexes, so they're built again on next use. */
    public static void forgetKinds() {
        kindOfBlock = null;
        taggedAndNamed = null;
    }

    /* the kinds the common tags name, by their short name (e.g. "iron" to "c:ores/iron");
       refreshed whenever the tag-and-name index is built. */
    private static volatile java.util.Map<String, String> knownKinds = java.util.Map.<String, String>of();
    private static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> MINER_ORES =
            net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK,
                    net.minecraft.resources.Identifier.fromNamespaceAndPath("allayfolks", "miner_ores"));
    private static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> NOT_MINER_ORES =
            net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK,
                    net.minecraft.resources.Identifier.fromNamespaceAndPath("allayfolks", "not_miner_ores"));

    /** Whether a tag is a {@code c:ores/<kind>} tag with a single path segment after the prefix. */
    private static boolean isKind(net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> tag) {
        String path = tag.location().getPath();
        return tag.location().getNamespace().equals("c") && path.startsWith(ORES)
                && path.length() > ORES.length() && path.indexOf('/', ORES.length()) < 0;
    }

    /** The full index, with the world scan's finds; until it can run on the server thread, only
     * what tags and names tell. */
    private static Map<net.minecraft.world.level.block.Block, String> index() {
        // The volatile field is read once, so a concurrent forgetKinds can't null it between check
        // and return.
        Map<net.minecraft.world.level.block.Block, String> index = kindOfBlock;
        if (index != null) return index;
        Map<net.minecraft.world.level.block.Block, String> known = taggedAndNamed();
        net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        net.minecraft.server.level.ServerLevel level = server == null ? null : server.overworld();
        // Off the server thread, or with no overworld, the tag-and-name index is returned without
        // caching the full one, so the scan is tried again on a later call.
        if (level == null || !server.isSameThread()) return known; // no world to scan yet, or not on its thread
        long started = System.currentTimeMillis();
        // Blocks are registry singletons, so identity keys suffice. Scan finds are added over a
        // copy of the tag-and-name index.
        Map<net.minecraft.world.level.block.Block, String> all = new java.util.IdentityHashMap<>(known);
        try {
            Map<net.minecraft.world.level.block.Block, String> found = OreDetection.find(server, level, known, knownKinds);
            // The exclusion tag is applied to scan finds too, not only to tagged and named ores.
            found.keySet().removeIf(block -> block.defaultBlockState().is(NOT_MINER_ORES));
            all.putAll(found);
            AllayFolks.LOGGER.info("Ores: {} known, {} more found in {} ms: {}",
                    known.size(), found.size(), System.currentTimeMillis() - started,
                    found.keySet().stream()
                            .map(block -> net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block).toString())
                            .sorted().limit(60).toList());
        } catch (Exception | LinkageError e) {
            // The index is still cached after a failed scan, holding only tags and names. The scan
            // isn't retried until forgetKinds.
            AllayFolks.LOGGER.warn(
                    "Ores: looking for ores with no tag or name failed, those won't be mined", e);
        }
        kindOfBlock = all;
        return all;
    }

    /* the ores known by their common tags and their names, without the world scan. */
    private static Map<net.minecraft.world.level.block.Block, String> taggedAndNamed() {
        Map<net.minecraft.world.level.block.Block, String> index = taggedAndNamed;
        if (index != null) return index;
        index = new java.util.IdentityHashMap<>();
        Map<String, String> kinds = new java.util.HashMap<>();
        for (net.minecraft.world.level.block.Block block : net.minecraft.core.registries.BuiltInRegistries.BLOCK) {
            net.minecraft.world.level.block.state.BlockState state = block.defaultBlockState();
            // The smallest tag by string order wins, so a block in several kind tags gets a stable
            // kind, e.g. c:ores/copper before c:ores/iron.
            String tagged = state.typeHolder().tags().filter(Ores::isKind)
                    .map(tag -> tag.location().toString()).min(java.util.Comparator.naturalOrder()).orElse(null);
            if (tagged != null) {
                index.put(block, tagged);
                // The short name is what follows "ores/", e.g. "c:ores/iron" gives "iron". The
                // first tag seen for a short name is kept.
                kinds.putIfAbsent(tagged.substring(tagged.indexOf(ORES) + ORES.length()), tagged);
            }
        }
        /* untagged blocks: one named like an ore takes the kind its name gives, if it's no block entity
           and mines like an ore; otherwise one in c:ores or allayfolks:miner_ores counts as "other". */
        for (net.minecraft.world.level.block.Block block : net.minecraft.core.registries.BuiltInRegistries.BLOCK) {
            // Tags were all read in the first pass, so every known kind is in place before any
            // name is matched against it.
            if (index.containsKey(block)) continue;
            net.minecraft.world.level.block.state.BlockState state = block.defaultBlockState();
            net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block);
            String named = namedKind(id, kinds);
            // A named match needs a pickaxe, a tool tier, or no tool at all. A block entity never
            // counts by name.
            if (named != null && !(block instanceof net.minecraft.world.level.block.EntityBlock)
                    && (state.is(net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE)
                    || needsTier(state) || !state.requiresCorrectToolForDrops()))
                index.put(block, named);
            else if (state.is(ANY_ORE) || state.is(MINER_ORES))
                index.put(block, OTHER);
        }
        // Applied last, so the exclusion tag overrides kind tags, names and c:ores alike.
        index.keySet().removeIf(block -> block.defaultBlockState().is(NOT_MINER_ORES));
        // knownKinds is published before the index, so a reader who sees the index also sees its
        // kinds.
        knownKinds = kinds;
        taggedAndNamed = index;
        return index;
    }

    private static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> NEEDS_NETHERITE_TOOL = c("needs_netherite_tool");

    /** Whether the block needs at least a stone tool to drop anything. */
    static boolean needsTier(net.minecraft.world.level.block.state.BlockState state) {
        return state.is(net.minecraft.tags.BlockTags.NEEDS_STONE_TOOL)
                || state.is(net.minecraft.tags.BlockTags.NEEDS_IRON_TOOL)
                || state.is(net.minecraft.tags.BlockTags.NEEDS_DIAMOND_TOOL)
                || state.is(NEEDS_NETHERITE_TOOL);
    }

    /** The kind a block's name says it is: {@code <x>_ore_<kind>} with a known kind takes that kind's
     * tag; a name ending in {@code ore} (or {@code ore} followed by nether, end, deepslate or stone)
     * gives {@code <namespace>:ores/<rest>}, with the stone and variant words stripped. Null if the
     * name doesn't read like an ore or nothing is left after stripping. */
    @Nullable
    public static String namedKind(net.minecraft.resources.Identifier id, java.util.Map<String, String> kinds) {
        // E.g. "deepslate_iron_ore" splits to [deepslate, iron, ore], so "ore" sits at index 2.
        java.util.List<String> parts = new java.util.ArrayList<>(java.util.List.of(id.getPath().split("_")));
        int at = parts.lastIndexOf("ore");
        // The index must be above 0, so a name starting with "ore" never counts. E.g.
        // "raw_ore_iron" takes the tag kinds holds for "iron".
        if (at > 0 && at == parts.size() - 2 && kinds.containsKey(parts.get(at + 1))) return kinds.get(parts.get(at + 1));
        if (at > 0 && (at >= parts.size() - 1 || at == parts.size() - 2
                && java.util.List.of("nether", "end", "deepslate", "stone").contains(parts.get(at + 1)))) {
            // E.g. [deepslate, iron, ore] becomes [iron], giving "<namespace>:ores/iron" in the
            // block's own namespace. "deepslate_ore" strips to nothing and gives null.
            parts.removeAll(java.util.List.of("ore", "deepslate", "nether", "netherrack", "end", "stone", "blackstone", "basalt", "raw"));
            return parts.isEmpty() ? null : id.getNamespace() + ":" + ORES + String.join("_", parts);
        }
        return null;
    }

    public static java.util.Set<net.minecraft.world.level.block.Block> blocks() {
        // Until the world scan has run, this holds only tagged and named ores.
        return index().keySet();
    }

    public static boolean isOre(net.minecraft.world.level.block.state.BlockState state) {
        return index().containsKey(state.getBlock());
    }

    /** A short name for the ore's kind, e.g. "iron" for {@code c:ores/iron}; the block's own name
     * for an ore of kind "other". */
    public static net.minecraft.network.chat.Component shortName(net.minecraft.world.level.block.state.BlockState state) {
        String kind = kindOf(state);
        // E.g. "mymod:ores/netherite_scrap" gives "netherite scrap". A kind without "ores/" falls
        // back to the block's name.
        int at = kind.indexOf(ORES);
        if (kind.equals(OTHER) || at < 0)
            return state.getBlock().getName();
        return net.minecraft.network.chat.Component.literal(kind.substring(at + ORES.length()).replace('_', ' '));
    }

    /** The ore's kind, or "other" for a block with no known kind. */
    public static String kindOf(net.minecraft.world.level.block.state.BlockState state) {
        // A block that isn't an ore at all also gets "other", so this can't be used to test for an
        // ore.
        return index().getOrDefault(state.getBlock(), OTHER);
    }
}
