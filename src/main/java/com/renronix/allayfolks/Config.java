/*
 * Declares the mod's settings on one shared ModConfigSpec builder and gives game code typed
 * accessors for them. Static blocks and field initializers run in textual order, so each push and
 * pop pair puts the values defined between them into the world, companion, backpack or jobs
 * section. SPEC is built last, after all of them. The accessors check SPEC.isLoaded() first and
 * otherwise fall back to the spec's own defaults. Two matchers turn the string entries of the
 * blueprint and miner lists into id, tag or wildcard tests, and jobEnabled maps a job id to its
 * switch.
 */
package com.renronix.allayfolks;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Settings for world generation, the companion allay, backpacks and allay jobs. Jobs can also be
 * switched off - an off job can't be picked on an allay's screen.
 */
public class Config {
    /**
     * Every field below defines its value on this one builder, so a value's section is set by the
     * push it follows. Moving a field across a static block moves it into another section of the
     * file.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    static {
        // Opens the world section. Each following static block pops the current section before
        // pushing the next, so pushes and pops stay paired.
        BUILDER.comment("World and content").push("world");
    }

    public static final ModConfigSpec.BooleanValue REPLACE_VANILLA_ALLAYS = BUILDER
            .comment(
                    "Turn vanilla Allays into Allay Folks variants when they appear.",
                    "Off: vanilla Allays stay vanilla (the variants can still be spawned with their eggs).")
            .define("replaceVanillaAllays", true);

    public static final ModConfigSpec.BooleanValue GENERATE_HUTS = BUILDER
            .comment("Generate the allay huts (and the variants' homes) in new chunks. Chunks already generated keep theirs.")
            .define("generateHuts", true);

    public static final ModConfigSpec.BooleanValue ANCIENT_CITY_HOMES = BUILDER
            .comment("Put the Sculk Allay's home inside Ancient Cities.")
            .define("ancientCityHomes", true);

    /**
     * defineInRange keeps this within 1 to 8. The accessor further down falls back to the same
     * default, 1, before the file is loaded.
     */
    public static final ModConfigSpec.IntValue ANCIENT_CITY_HOME_SPACING = BUILDER
            .comment("How spread out the Sculk Allay's homes are: 1 = every Ancient City has one, 2 = about 1 city in 4,",
                     "3 = about 1 in 9... (evenly spread over the world). Only affects cities not visited yet.")
            .defineInRange("ancientCityHomeSpacing", 1, 1, 8);

    public static final ModConfigSpec.BooleanValue VILLAGE_HOMES = BUILDER
            .comment("Put a Golem Allay's Allay Chest inside a house in some villages.")
            .define("villageHomes", true);

    public static final ModConfigSpec.IntValue VILLAGE_HOME_CHANCE = BUILDER
            .comment("1 village in this many gets a Golem Allay's chest (1 = every village). Only affects villages without one yet.")
            .defineInRange("villageHomeChance", 7, 1, 32);

    public static final ModConfigSpec.IntValue ALLAY_HOME_MIN_DISTANCE = BUILDER
            .comment("How close (in blocks, sideways) two allays' homes may generate, whatever their variants. 0 = no limit.",
                     "Only affects chunks not generated yet.")
            .defineInRange("allayHomeMinDistance", 96, 0, 256);

    public static final ModConfigSpec.BooleanValue COMPASS_TRADES = BUILDER
            .comment("Sell Allay Compasses: cartographers (journeyman) and wandering traders.")
            .define("compassTrades", true);

    static {
        // Closes world and opens companion. Fields after this block land in the companion section
        // because initializers run top to bottom.
        BUILDER.pop();
        BUILDER.comment("Companion allay").push("companion");
    }

    public static final ModConfigSpec.BooleanValue DEATH_GUIDE = BUILDER
            .comment("An allay with a player when they die remembers the spot and can lead them back.",
                     "Off (e.g. with a graves mod): it never offers, and a death it already remembers is forgotten.")
            .define("deathGuide", true);

    public static final ModConfigSpec.BooleanValue COMPANION_TELEPORTS = BUILDER
            .comment("A companion allay follows its player through teleports (commands, pearls, portals...).")
            .define("companionTeleports", true);

    public static final ModConfigSpec.BooleanValue SYNCED_REACTIONS = BUILDER.comment(
                    "Patting, feeding and handing things to an allay: your arm reaches out in first person and the allay plays its",
                    "side in step with it (nuzzling into the pat, grabbing the food from your hand...). Each player can also turn",
                    "their own arm off (firstPersonArmMoves in allayfolks-client.toml). Off: the short reactions of old, no arm.")
            .define("syncedReactions", true);

    static {
        BUILDER.pop();
        BUILDER.comment("Backpack").push("backpack");
    }

    public static final ModConfigSpec.BooleanValue OPEN_OTHERS_BACKPACKS = BUILDER.comment(
                    "Players may open a backpack another player is wearing (right-click them with an empty hand).",
                    "Its owner can still lock theirs with the Lock switch in its window. Off: only the wearer opens it.")
            .define("openOthersBackpacks", true);

    static {
        BUILDER.pop();
        BUILDER.comment("Allay jobs. Off: that job can't be picked on an allay's screen.").push("jobs");
    }

    /**
     * jobEnabled maps job ids to these values by the same strings as the keys here, so renaming a
     * key means changing its case there too.
     */
    public static final ModConfigSpec.BooleanValue JOB_FARMER = BUILDER.define("farmer", true);

    public static final ModConfigSpec.BooleanValue JOB_LUMBERJACK = BUILDER.define("lumberjack", true);

    public static final ModConfigSpec.BooleanValue JOB_FISHER = BUILDER.define("fisher", true);

    public static final ModConfigSpec.BooleanValue JOB_GARDENER = BUILDER.define("gardener", true);

    public static final ModConfigSpec.BooleanValue JOB_SHEPHERD = BUILDER.define("shepherd", true);

    public static final ModConfigSpec.BooleanValue JOB_CHEF = BUILDER.define("chef", true);

    public static final ModConfigSpec.BooleanValue JOB_COLLECTOR = BUILDER.define("collector", true);

    public static final ModConfigSpec.BooleanValue JOB_BUILDER = BUILDER.define("builder", true);

    public static final ModConfigSpec.BooleanValue BLUEPRINTS_NEED_FINDING = BUILDER.comment(
                    "A builder builds only the game's and mods' buildings its owner has found: walked into, or found by a cartographer",
                    "(Find it!, or noted on a mapping trip). This mod's cottages, structures saved in the world and sent files always show.",
                    "Off: every building is in the list from the start.")
            .define("blueprintsNeedFinding", true);

    public static final ModConfigSpec.ConfigValue<List<? extends String>> BLUEPRINTS_HIDDEN = BUILDER
            .comment("Structures left out of a builder's blueprint list (on top of the trees, crops and building pieces it",
                     "leaves out by itself): an id (\"somemod:houses/well\"), a whole mod's (\"somemod:*\") or a folder's (\"somemod:trees/*\").",
                     "Structures saved in this world with a structure block always show.")
            .defineListAllowEmpty("blueprintsHidden", List.of(), () -> "somemod:*", Config::isBlueprintEntry);

    /**
     * Takes the same entry forms as BLUEPRINTS_HIDDEN, checked by the same isBlueprintEntry
     * validator.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BLUEPRINTS_SHOWN = BUILDER
            .comment("Structures always in the blueprint list, even ones it would leave out by itself (same forms as blueprintsHidden).")
            .defineListAllowEmpty("blueprintsShown", List.of(), () -> "somemod:*", Config::isBlueprintEntry);

    public static final ModConfigSpec.BooleanValue JOB_MINER = BUILDER.define("miner", true);

    public static final ModConfigSpec.IntValue MINER_RANGE = BUILDER
            .comment("How far (in blocks) a miner may be from its player while it mines a vein or brings them the ore -",
                     "it flies back on its own unless stuck. Past this, it leaves the vein and pops over to them.")
            .defineInRange("minerRange", 64, 16, 128);

    /**
     * The range 16 to 48 bounds how far a look round reaches. minerSearch() falls back to 32, the
     * default here, before loading.
     */
    public static final ModConfigSpec.IntValue MINER_SEARCH = BUILDER
            .comment("How far (in blocks) a miner looks for ore round its player - sideways, and as far up or down.",
                     "Only ore in sight counts. Bigger finds more in large caverns, but each look round takes longer.")
            .defineInRange("minerSearch", 32, 16, 48);

    /**
     * The default list here and the fallback inside minerSpots are both "quark:stoneling", so
     * changing one means changing the other. isSpotEntry accepts a wildcard only in its ":*" form,
     * not the folder form the blueprint lists allow.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> MINER_SPOTS = BUILDER
            .comment(
                    "Creatures a miner out with its player points out when it sees one, and makes glow on your screen while you or it",
                    "can see it: entity ids (\"quark:stoneling\", \"minecraft:axolotl\"), entity tags (\"#minecraft:skeletons\") or a whole",
                    "mod's (\"somemod:*\"). Tamed ones and players are never pointed out. Empty: it points out nothing.")
            .defineListAllowEmpty("minerSpots", List.of("quark:stoneling"), () -> "minecraft:", Config::isSpotEntry);

    public static final ModConfigSpec.BooleanValue JOB_SMELTER = BUILDER.define("smelter", true);

    public static final ModConfigSpec.BooleanValue JOB_BEEKEEPER = BUILDER.define("beekeeper", true);

    public static final ModConfigSpec.BooleanValue JOB_RANCHER = BUILDER.define("rancher", true);

    public static final ModConfigSpec.BooleanValue JOB_REPAIRER = BUILDER.define("repairer", true);

    public static final ModConfigSpec.BooleanValue JOB_CARTOGRAPHER = BUILDER.define("cartographer", true);

    public static final ModConfigSpec.IntValue CARTOGRAPHER_COST_BIOME = BUILDER
            .comment("Experience levels a cartographer's trip to a biome costs (only once it has found one; free in creative).")
            .defineInRange("cartographerCostBiome", 2, 0, 100);

    public static final ModConfigSpec.IntValue CARTOGRAPHER_COST_COMMON = BUILDER
            .comment("... to a common structure (a village, a ruined portal, a shipwreck...).")
            .defineInRange("cartographerCostCommon", 4, 0, 100);

    public static final ModConfigSpec.IntValue CARTOGRAPHER_COST_RARE = BUILDER
            .comment("... to a rare one (tag allayfolks:cartographer_rare, or one spaced 48+ chunks apart: a mansion, an ancient city...).")
            .defineInRange("cartographerCostRare", 8, 0, 100);

    public static final ModConfigSpec.IntValue CARTOGRAPHER_COST_FARTHEST = BUILDER
            .comment("... to the farthest kind (tag allayfolks:cartographer_farthest, or one placed in rings; strongholds are off the list).")
            .defineInRange("cartographerCostFarthest", 12, 0, 100);

    public static final ModConfigSpec.IntValue CARTOGRAPHER_FREE_WITHIN = BUILDER
            .comment("A biome it finds within this many blocks is free (no levels, and no rest after it). 0: never free.")
            .defineInRange("cartographerFreeWithin", 200, 0, 2000);

    public static final ModConfigSpec.IntValue CARTOGRAPHER_TRIP_LEVELS = BUILDER
            .comment("Experience levels every mapping trip costs (its screen's Map tab: right-drag an area), however small.")
            .defineInRange("cartographerTripLevels", 3, 0, 100);

    public static final ModConfigSpec.IntValue CARTOGRAPHER_TRIP_MINUTES_PER_LEVEL = BUILDER
            .comment("... and one level more for every this many minutes it'll be away.")
            .defineInRange("cartographerTripMinutesPerLevel", 20, 1, 10_000);

    public static final ModConfigSpec.IntValue CARTOGRAPHER_TRIP_MAX_LEVELS = BUILDER
            .comment("The most levels a mapping trip costs, however long.")
            .defineInRange("cartographerTripMaxLevels", 30, 0, 1_000);

    public static final ModConfigSpec.IntValue CARTOGRAPHER_TRIP_SPEED = BUILDER
            .comment("How fast (blocks a second) a cartographer flies on a mapping trip: there, over the area in lanes, and back.")
            .defineInRange("cartographerTripSpeed", 6, 1, 100);

    public static final ModConfigSpec.IntValue CARTOGRAPHER_TRIP_SIGHT = BUILDER
            .comment("How wide (blocks) a strip it maps as it flies over: its lanes are this far apart. Wider = quicker trips. 384 = what a player sees, 12 chunks each side.")
            .defineInRange("cartographerTripSight", 384, 16, 1024);

    public static final ModConfigSpec.IntValue CARTOGRAPHER_TRIP_BASE = BUILDER
            .comment("Seconds every mapping trip takes besides its flying (getting ready, drawing it all up after).")
            .defineInRange("cartographerTripBase", 30, 0, 86_400);

    public static final ModConfigSpec.IntValue CARTOGRAPHER_TRIP_MAX_CHUNKS = BUILDER
            .comment("The most chunks one mapping trip may cover (16384 = 128 x 128 chunks, 2048 blocks a side).")
            .defineInRange("cartographerTripMaxChunks", 16384, 1, 1_048_576);

    public static final ModConfigSpec.BooleanValue CARTOGRAPHER_TRIP_UNLIMITED = BUILDER
            .comment("No size limit on mapping trips (the max above is ignored): any area you can drag, up to 1024 x 1024 chunks (16384 blocks a side) - a trip that big takes days of play.")
            .define("cartographerTripUnlimited", false);

    public static final ModConfigSpec.IntValue CARTOGRAPHER_REST = BUILDER
            .comment("Seconds a cartographer rests after a trip (half of it after one called off) before it'll go on another.")
            .defineInRange("cartographerRest", 300, 0, 86_400);

    public static final ModConfigSpec.IntValue CARTOGRAPHER_RARE_REST = BUILDER
            .comment("... after a trip to a rare or farthest structure (1200 = one Minecraft day).")
            .defineInRange("cartographerRareRest", 1200, 0, 86_400);

    public static final ModConfigSpec.IntValue CARTOGRAPHER_BIOME_RANGE = BUILDER
            .comment("How far (in blocks) a cartographer looks for a biome (like /locate biome's 6400).")
            .defineInRange("cartographerBiomeRange", 6400, 256, 12_800);

    public static final ModConfigSpec.IntValue CARTOGRAPHER_STRUCTURE_RANGE = BUILDER
            .comment("How far (in chunks) a cartographer looks for a structure (like /locate's and explorer maps' 100).",
                     "Bigger finds rarer ones, but a far search can hold the server up for a moment.")
            .defineInRange("cartographerStructureRange", 100, 16, 200);

    public static final ModConfigSpec.ConfigValue<List<? extends String>> CARTOGRAPHER_HIDDEN = BUILDER
            .comment("Places a cartographer won't show or find: biome, structure or dimension ids (\"minecraft:ancient_city\",",
                     "\"minecraft:deep_dark\", \"minecraft:the_end\" - a whole dimension), or a whole mod's (\"somemod:*\").",
                     "Its screen's tooltips show each place's id. (Datapacks: the tags allayfolks:cartographer_hidden too.)")
            .defineListAllowEmpty("cartographerHidden", List.of(), () -> "minecraft:",
                    o -> o instanceof String s && (s.endsWith(":*") || net.minecraft.resources.Identifier.tryParse(s) != null));

    public static final ModConfigSpec.IntValue RANCHER_HERD_SIZE = BUILDER
            .comment("A rancher breeds each kind of animal round its chest up to this many; with a sword in its chest, it culls",
                     "the grown-ups past half of it.")
            .defineInRange("rancherHerdSize", 8, 4, 64);

    static {
        // Closes the jobs section, the last one opened, so the builder is back at the top level
        // before build().
        BUILDER.pop();
    }

    /**
     * Must stay after every define and the final pop, because static initialization runs in
     * textual order and build() collects what has been defined on BUILDER so far.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    // Before the config is loaded, every switch counts as on.
    private static boolean on(ModConfigSpec.BooleanValue value) {
        // The short-circuit means value.get() is only reached once the file is loaded. Every
        // switch passed to on() also defaults to true in the spec, so the unloaded answer matches
        // the declared default.
        return !SPEC.isLoaded() || value.get();
    }

    public static boolean replaceVanillaAllays() {
        return on(REPLACE_VANILLA_ALLAYS);
    }

    public static boolean generateHuts() {
        return on(GENERATE_HUTS);
    }

    public static boolean ancientCityHomes() {
        return on(ANCIENT_CITY_HOMES);
    }

    public static int ancientCityHomeSpacing() {
        // The fallbacks in this and the other int accessors repeat each spec default (1, 7, 96,
        // 32, 64, 8). Code running before load therefore sees the same numbers the spec would
        // give, and changing a default means changing both places.
        return SPEC.isLoaded() ? ANCIENT_CITY_HOME_SPACING.get() : 1;
    }

    public static boolean villageHomes() {
        return on(VILLAGE_HOMES);
    }

    public static int villageHomeChance() {
        return SPEC.isLoaded() ? VILLAGE_HOME_CHANCE.get() : 7;
    }

    public static int allayHomeMinDistance() {
        return SPEC.isLoaded() ? ALLAY_HOME_MIN_DISTANCE.get() : 96;
    }

    public static int minerSearch() {
        return SPEC.isLoaded() ? MINER_SEARCH.get() : 32;
    }

    private static boolean isBlueprintEntry(Object entry) {
        return entry instanceof String s
                && Identifier.tryParse(s.endsWith("*") ? s.substring(0, s.length() - 1) + "x" : s) != null;
    }

    /** Whether an id matches an entry: exactly, or by prefix for an entry ending in "*". */
    public static boolean blueprintListed(List<? extends String> entries, Identifier id) {
        // Both entry forms are compared against this full "namespace:path" text.
        String full = id.toString();
        for (String entry : entries) {
            if (entry.endsWith("*") ? full.startsWith(entry.substring(0, entry.length() - 1))
                    : entry.equals(full))
                return true;
        }
        // Reached only when no entry matched, including for an empty list.
        return false;
    }

    private static boolean isSpotEntry(Object entry) {
        // Three forms pass: anything ending in ":*", a "#" entry whose rest parses as an id, and a
        // plain id such as "minecraft:axolotl". Non-String entries are refused.
        return entry instanceof String s
                && (s.endsWith(":*") || Identifier.tryParse(s.startsWith("#") ? s.substring(1) : s) != null);
    }

    /** Whether a miner points out creatures of this type: by id, entity tag or whole mod. */
    public static boolean minerSpots(EntityType<?> type) {
        // Before load, this uses the same one-entry default the spec declares, so a stoneling is
        // still pointed out.
        List<? extends String> spots = SPEC.isLoaded() ? MINER_SPOTS.get() : List.of("quark:stoneling");
        // The type's registry key, used by both the namespace form and the exact-id form below.
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        for (String spot : spots) {
            // Entries are tried in list order and the first match returns true. An empty list
            // falls through to false, so nothing is pointed out.
            if (spot.startsWith("#")) {
                // A tag entry whose text does not parse is skipped rather than ending the whole
                // check.
                net.minecraft.resources.Identifier tag = net.minecraft.resources.Identifier.tryParse(spot.substring(1));
                // The tag is looked up on this type's holder in the entity-type registry, so
                // "#minecraft:skeletons" matches any entity type in that tag.
                if (tag != null && type.builtInRegistryHolder().is(TagKey.create(Registries.ENTITY_TYPE, tag)))
                    return true;
            } else {
                // ":*" compares the namespace exactly, after dropping the two trailing characters.
                // "quark:*" gives "quark", which matches quark:stoneling but not quarkextra:thing.
                // Unlike blueprintListed, this is not a prefix match, and any other entry must
                // equal the full id.
                if (spot.endsWith(":*") ? id.getNamespace().equals(spot.substring(0, spot.length() - 2))
                        : id.toString().equals(spot))
                    return true;
            }
        }
        return false;
    }

    public static int minerRange() {
        return SPEC.isLoaded() ? MINER_RANGE.get() : 64;
    }

    public static int rancherHerdSize() {
        return SPEC.isLoaded() ? RANCHER_HERD_SIZE.get() : 8;
    }

    public static boolean compassTrades() {
        return on(COMPASS_TRADES);
    }

    public static boolean deathGuide() {
        return on(DEATH_GUIDE);
    }

    public static boolean companionTeleports() {
        return on(COMPANION_TELEPORTS);
    }

    public static boolean openOthersBackpacks() {
        return on(OPEN_OTHERS_BACKPACKS);
    }

    public static boolean syncedReactions() {
        return on(SYNCED_REACTIONS);
    }

    /**
     * An id with no case here, such as a misspelled or new job, counts as enabled rather than off.
     * Each known id goes through on(), so it also reads as enabled before the config is loaded.
     */
    public static boolean jobEnabled(String id) {
        return switch (id) {
            case "farmer" -> on(JOB_FARMER);
            case "lumberjack" -> on(JOB_LUMBERJACK);
            case "fisher" -> on(JOB_FISHER);
            case "gardener" -> on(JOB_GARDENER);
            case "shepherd" -> on(JOB_SHEPHERD);
            case "chef" -> on(JOB_CHEF);
            case "collector" -> on(JOB_COLLECTOR);
            case "builder" -> on(JOB_BUILDER);
            case "miner" -> on(JOB_MINER);
            case "smelter" -> on(JOB_SMELTER);
            case "beekeeper" -> on(JOB_BEEKEEPER);
            case "rancher" -> on(JOB_RANCHER);
            case "repairer" -> on(JOB_REPAIRER);
            case "cartographer" -> on(JOB_CARTOGRAPHER);
            default -> true;
        };
    }
}
