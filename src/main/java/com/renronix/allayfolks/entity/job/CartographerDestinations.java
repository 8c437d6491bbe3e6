package com.renronix.allayfolks.entity.job;

import com.mojang.datafixers.util.Pair;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.Config;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

/**
 * The destination list a Cartographer can map out for the player.
 * <p>
 * Biomes and structures are taken from a dimension's actual generation data, so only those that can appear in the
 * dimension show up. Tag hooks leave room to tune it without code: a {@code cartographer_rare} or
 * {@code cartographer_farthest} structure costs a higher tier, and anything in the {@code cartographer_hidden} tag is
 * left off entirely.
 */
public final class CartographerDestinations {

  public static final int BIOME = 0, STRUCTURE = 1, SPOT = 2, AREA = 3;

  /** The id namespace for Fly-to-a-spot destinations, {@code allayfolks:spot/<x>/<z>}. */
  public static final Identifier SPOT_ID = AllayFolks.id("spot");
  public static final Identifier AREA_ID = AllayFolks.id("area");
  /** The price bands, cheapest to dearest. */
  public static final int TIER_BIOME = 0, TIER_COMMON = 1, TIER_RARE = 2, TIER_FARTHEST = 3;
  /** A random-spread structure with at least this spacing is a rare find, costing a higher tier. */
  private static final int RARE_SPACING = 48;
  /** Structures that always cost the rare tier. */
  public static final TagKey<Structure> RARE =
      TagKey.create(Registries.STRUCTURE, AllayFolks.id("cartographer_rare"));
  /**
   * Structures that always cost the top tier. A concentric-rings placement earns the same treatment without having
   * to be listed.
   */
  public static final TagKey<Structure> FARTHEST =
      TagKey.create(Registries.STRUCTURE, AllayFolks.id("cartographer_farthest"));
  /** Structures left off the list. */
  public static final TagKey<Structure> HIDDEN =
      TagKey.create(Registries.STRUCTURE, AllayFolks.id("cartographer_hidden"));
  /** The biome mirror of {@link #HIDDEN}. */
  public static final TagKey<net.minecraft.world.level.biome.Biome> HIDDEN_BIOMES =
      TagKey.create(net.minecraft.core.registries.Registries.BIOME,
          AllayFolks.id("cartographer_hidden"));
  /** One spot level every this many blocks of distance. */
  public static final int SPOT_LEVEL_EVERY = 500;

  /** One destination; {@code kind} is one of BIOME, STRUCTURE, SPOT or AREA. */
  public record Destination(int kind, Identifier id, int tier) {}

  private CartographerDestinations() {}

  // ===== Area: a rectangle given by two corners ==============

  /** The id of the area spanning {@code (x0,z0)} to {@code (x1,z1)}, corners in any order. */
  public static Identifier areaId(int x0, int z0, int x1, int z1) {
    // Corners are kept as given, so the same rectangle can have several ids. areaOf sorts them
    // back.
    return AllayFolks.id("area/" + x0 + "/" + z0 + "/" + x1 + "/" + z1);
  }

  /** The bounds of an area id, sorted (minX,minZ,maxX,maxZ), or {@code null} if it is not one. */
  @Nullable
  public static int[] areaOf(Identifier id) {
    String[] parts = id.getPath().split("/");
    // A path with a trailing slash loses its empty last part in split, fails the length check and
    // returns null.
    if (!id.getNamespace().equals(AREA_ID.getNamespace()) || parts.length != 5
        || !parts[0].equals(AREA_ID.getPath())) {
      return null;
    }
    try {
      int x0 = Integer.parseInt(parts[1]), z0 = Integer.parseInt(parts[2]);
      int x1 = Integer.parseInt(parts[3]), z1 = Integer.parseInt(parts[4]);
      // With area/10/-5/-3/20 this yields {-3, -5, 10, 20}.
      return new int[] {Math.min(x0, x1), Math.min(z0, z1), Math.max(x0, x1), Math.max(z0, z1)};
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** The destinations that make sense in this dimension, biomes first, then structures, each sorted by id. */
  public static List<Destination> list(ServerLevel level) {
    List<Destination> out = new ArrayList<>();
    Set<Holder<Biome>> biomes = biomeSource(level).possibleBiomes();
    // Every biome this dimension can generate, unless hidden by tag or config.
    for (Holder<Biome> biome : biomes) {
      // Holders without a registry key are skipped, since a destination needs an id.
      biome.unwrapKey()
          .filter(key -> !biome.is(HIDDEN_BIOMES) && !isHidden(key.identifier()))
          .ifPresent(key -> out.add(new Destination(BIOME, key.identifier(), TIER_BIOME)));
    }
    // Structures that can really spawn in this dimension, kept once per structure id, priced by rarity.
    Map<Identifier, Destination> structures = new LinkedHashMap<>();
    for (Holder<net.minecraft.world.level.levelgen.structure.StructureSet> set
        : level.getChunkSource().getGeneratorState().possibleStructureSets()) {
      for (StructureSet.StructureSelectionEntry entry : set.value().structures()) {
        Holder<Structure> structure = entry.structure();
        var key = structure.unwrapKey();
        if (key.isEmpty()) continue;
        if (structure.is(HIDDEN) || isHidden(key.get().identifier())) continue;
        // A structure none of whose biomes can generate here is left off.
        if (structure.value().biomes().stream().noneMatch(biomes::contains)) continue;
        // A structure listed in several sets keeps the tier from the first set that reaches it.
        structures.putIfAbsent(key.get().identifier(),
            new Destination(STRUCTURE, key.get().identifier(), tierOf(structure, set.value())));
      }
    }
    out.addAll(structures.values());
    // Sorting by kind puts biomes before structures, and the order of the set iteration no longer
    // matters.
    out.sort(Comparator.comparingInt(Destination::kind)
        .thenComparing(d -> d.id().toString()));
    return out;
  }

  // ===== Hidden: ids or whole namespaces ("namespace:*") listed in the config ====================

  /** Whether an id, or its whole namespace, is hidden by the config. */
  public static boolean isHidden(Identifier id) {
    for (String entry : Config.CARTOGRAPHER_HIDDEN.get()) {
      if (entry.equals(id.toString())
          || (entry.endsWith(":*") && entry.substring(0, entry.length() - 2).equals(id.getNamespace()))) {
        return true;
      }
    }
    return false;
  }

  /** The dimensions that are not hidden, with the three vanilla ones first and the rest by id. */
  public static List<ServerLevel> dimensions(MinecraftServer server) {
    List<ServerLevel> out = new ArrayList<>();
    for (ServerLevel level : server.getAllLevels()) {
      if (!isHidden(level.dimension().identifier())) out.add(level);
    }
    List<ResourceKey<Level>> vanilla = List.of(
        Level.OVERWORLD, Level.NETHER, Level.END);
    out.sort(Comparator
        .comparingInt((ServerLevel l) -> vanilla.contains(l.dimension()) ? vanilla.indexOf(l.dimension()) : vanilla.size())
        .thenComparing(l -> l.dimension().identifier().toString()));
    return out;
  }

  /** The position in {@code to} matching {@code from}, scaled between the dimensions and clamped to the border. */
  public static BlockPos origin(BlockPos from, ServerLevel fromLevel, ServerLevel to) {
    // The same dimension returns the position unchanged, with no border clamp.
    if (fromLevel == to) return from;
    // Only X and Z scale. Going from the overworld to the nether at 1/8, x 800 becomes 100.
    double scale = DimensionType.getTeleportationScale(fromLevel.dimensionType(), to.dimensionType());
    return to.getWorldBorder().clampToBounds(from.getX() * scale, from.getY(), from.getZ() * scale);
  }

  /** A dimension's name, falling back to its title-cased path. */
  public static Component dimensionName(Identifier id) {
    return Component.translatableWithFallback(
        "dimension." + id.getNamespace() + "." + id.getPath(), pretty(id.getPath()));
  }

  /** Looks a destination back up by its kind and id. */
  @Nullable
  public static Destination find(ServerLevel level, int kind, Identifier id) {
    // Rebuilds the whole list on every call. Spot and area ids are never in it, so those kinds
    // always return null.
    for (Destination d : list(level)) if (d.kind() == kind && d.id().equals(id)) return d;
    return null;
  }

  /** Map a structure to the tier it costs: the explicit tags first, then the placement's nature. */
  private static int tierOf(Holder<Structure> structure,
      net.minecraft.world.level.levelgen.structure.StructureSet set) {
    // FARTHEST is checked first, so a structure in both tags costs the top tier.
    if (structure.is(FARTHEST)) return TIER_FARTHEST;
    if (structure.is(RARE)) return TIER_RARE;                                       // the tag asks for it
    if (set.placement() instanceof ConcentricRingsStructurePlacement) return TIER_FARTHEST; // rings by nature
    // Spacing is in chunks, so 48 means placement cells 768 blocks wide.
    if (set.placement() instanceof RandomSpreadStructurePlacement spread
        && spread.spacing() >= RARE_SPACING) return TIER_RARE;                       // sparse by nature
    return TIER_COMMON;
  }

  /** What a destination costs, from the config. */
  public static int cost(int tier) {
    return switch (tier) {
      case TIER_BIOME -> Config.CARTOGRAPHER_COST_BIOME.get();
      case TIER_COMMON -> Config.CARTOGRAPHER_COST_COMMON.get();
      case TIER_RARE -> Config.CARTOGRAPHER_COST_RARE.get();
      // The default covers TIER_FARTHEST and any tier out of range.
      default -> Config.CARTOGRAPHER_COST_FARTHEST.get();
    };
  }

  /**
   * What a spot level costs: {@code base}, climbing one level per {@link #SPOT_LEVEL_EVERY} blocks of distance, never
   * more than {@code most}.
   */
  public static int spotCost(int distance, int base, int most) {
    // With base 1, most 5 and distance 1200, the cost is 1 + 2 = 3. The outer max keeps the result
    // at least base, even when most is below base or the distance is negative.
    return Math.max(base, Math.min(most, base + distance / SPOT_LEVEL_EVERY));
  }

  /** Spot cost at a distance, from the configured biome and farthest costs. */
  public static int spotCost(int distance) {
    return spotCost(distance, Config.CARTOGRAPHER_COST_BIOME.get(), Config.CARTOGRAPHER_COST_FARTHEST.get());
  }

  // ===== Spots: ad-hoc "fly to these coordinates", beyond the structures the locator can find ======

  /** The id of the spot at {@code (x, z)}, so each is its own fly destination. */
  public static Identifier spotId(int x, int z) {
    return AllayFolks.id("spot/" + x + "/" + z);
  }

  /** The coordinates of a spot id, or {@code null} if it is not one. */
  @Nullable
  public static int[] spotOf(Identifier id) {
    String[] parts = id.getPath().split("/");
    // A spot id needs exactly three parts, as in spot/-120/45, which yields {-120, 45}.
    if (!id.getNamespace().equals(SPOT_ID.getNamespace()) || parts.length != 3
        || !parts[0].equals(SPOT_ID.getPath())) {
      return null;
    }
    try {
      return new int[] {Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** Whether a destination is free: a biome within the configured free distance, if one is set. */
  public static boolean isFree(int kind, int distance) {
    int within = Config.CARTOGRAPHER_FREE_WITHIN.get();
    // A free distance of zero or less turns free biomes off. The distance limit is inclusive.
    return kind == BIOME && within > 0 && distance <= within;
  }

  /** The configured rest for a tier, in ticks. */
  public static long restTicks(int tier) {
    // Both the rare and farthest tiers use the rare rest.
    int seconds = tier >= TIER_RARE
        ? Config.CARTOGRAPHER_RARE_REST.get() : Config.CARTOGRAPHER_REST.get();
    // Twenty ticks per second. The long multiply avoids int overflow.
    return 20L * seconds;
  }

  // ===== Names: the player sees words, everywhere ==============================================

  /** A destination's name, as it reads in the list and in a chart's caption. */
  public static Component name(int kind, Identifier id) {
    // Spot and area names ignore the id, so every spot reads the same.
    if (kind == SPOT) return Component.translatable("screen.allayfolks.explore.spot");
    if (kind == AREA) return Component.translatable("screen.allayfolks.explore.area");
    return Component.translatableWithFallback(
        (kind == BIOME ? "biome." : "structure.") + id.getNamespace() + "." + id.getPath(),
        pretty(id.getPath()));
  }

  /** A path as words: "igloo" becomes "Igloo", "snowy_taiga" "Snowy Taiga". */
  public static String pretty(String path) {
    // With no slash, lastIndexOf gives -1, so the whole path is used.
    String last = path.substring(path.lastIndexOf('/') + 1);
    StringBuilder out = new StringBuilder();
    for (String word : last.split("_")) {
      // Doubled or edge underscores leave empty words, which are skipped. Only the first letter of
      // each word changes case.
      if (word.isEmpty()) continue;
      out.append(out.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0)))
          .append(word.substring(1));
    }
    return out.toString();
  }

  /** The source the server locates biomes in: the one in charge of this dimension. */
  static BiomeSource biomeSource(ServerLevel level) {
    return level.getChunkSource().getGenerator().getBiomeSource();
  }

  // ===== Finding a single structure ==========================

  @Nullable
  public static BlockPos locateStructure(ServerLevel level, Identifier id, BlockPos from) {
    var structure = level.registryAccess()
        .lookupOrThrow(net.minecraft.core.registries.Registries.STRUCTURE)
        .get(ResourceKey.create(net.minecraft.core.registries.Registries.STRUCTURE, id));
    // An id not in the structure registry finds nothing.
    if (structure.isEmpty()) return null;
    // Locate through the generator, within the configured range.
    var found = level.getChunkSource().getGenerator()
        .findNearestMapStructure(level, HolderSet.direct(structure.get()), from, Config.CARTOGRAPHER_STRUCTURE_RANGE.get(), false);
    return found == null ? null : found.getFirst();
  }

  // ===== Finding a biome: a spiral of the biome source, spread over the server ticks ============

  /**
   * Searches for a biome without giving the server tick hitches: {@code step} does a slice of it, then returns.
   * Each column is sampled at sea level first, then below and above it; the ring stops at
   * {@code Cartographer_Biome_Range}.
   */
  public static final class BiomeSearch {

    /**
     * Biome patches narrower than the spacing can fall between samples and be missed.
     */
    private static final int STEP = 32; // blocks between adjacent samples
    private static final int HEIGHT_STEP = 64; // vertical spread, taken only if sea level misses

    private final ServerLevel level;
    private final ResourceKey<Biome> biome;
    private final BlockPos origin;
    private final int maxRing;
    /** Sample heights, sea level first. Tall worlds and caves hide biomes above and below. */
    private final int[] heights;
    /**
     * The ring and index cursor persist between step calls, so each call resumes where the last
     * one stopped.
     */
    private int ring, index;
    private boolean done;
    @Nullable private BlockPos found;

    public BiomeSearch(ServerLevel level, Identifier biome, BlockPos origin) {
      this.level = level;
      this.biome = ResourceKey.create(net.minecraft.core.registries.Registries.BIOME, biome);
      this.origin = origin;
      // Integer division, so with a range of 3000 there are 93 rings and the farthest sample lies
      // 2976 blocks out along an axis. A range under 32 samples only the origin.
      this.maxRing = Config.CARTOGRAPHER_BIOME_RANGE.get() / STEP;
      List<Integer> ys = new ArrayList<>();
      // Sea level is clamped into the build height, so the first sample stays inside the world
      // even when a dimension's sea level lies outside it.
      int sea = Math.max(level.getMinY(), Math.min(level.getSeaLevel(), level.getMaxY()));
      ys.add(sea);
      // Heights go sea level, then downward, then upward, with both limits inclusive. With minY
      // -64, maxY 319 and sea 63 this gives 63, -1, 127, 191, 255, 319.
      for (int y = sea - HEIGHT_STEP; y >= level.getMinY(); y -= HEIGHT_STEP) ys.add(y);
      for (int y = sea + HEIGHT_STEP; y < level.getMaxY() + 1; y += HEIGHT_STEP) ys.add(y);
      this.heights = ys.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Searches for at most {@code nanos}; true once found or exhausted. */
    public boolean step(long nanos) {
      BiomeSource source = biomeSource(level);
      net.minecraft.world.level.biome.BiomeResolver biomes =
          source.createCachingResolver(level.getChunkSource().randomState());
      long end = System.nanoTime() + nanos;
      // The deadline is checked only between columns, so one column's heights always finish. A
      // zero or negative budget samples nothing and returns the current state.
      while (!done && System.nanoTime() < end) {
        int x = origin.getX() + offsetX() * STEP;
        int z = origin.getZ() + offsetZ() * STEP;
        for (int y : heights) {
          // Noise biomes are stored at quarter resolution, so block coordinates are converted to
          // quart coordinates first.
          if (biomes.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z))
              .is(biome)) {
            found = new BlockPos(x, y, z);
            done = true;
            return true;
          }
        }
        // Ring r has 8r samples on its perimeter, but ring 0 is the origin alone, so the max keeps
        // it at one sample instead of zero.
        if (++index >= Math.max(1, ring * 8)) {
          index = 0;
          // Rings 0 through maxRing inclusive are searched, and the search ends only after the
          // last sample of ring maxRing.
          done = ++ring > maxRing;
        }
      }
      return done;
    }

    /** The finding, or {@code null} if the ring ran out first. */
    @Nullable
    public BlockPos found() {
      return found;
    }

    /** The point on ring {@code ring}'s square for this index, walking it as one ring. */
    private int offsetX() {
      if (ring == 0) return 0;
      // Each side of ring r holds 2r samples starting at a corner, so the four sides cover the
      // square's perimeter once with no repeated corner. For ring 1 the walk is (-1,-1), (0,-1),
      // (1,-1), (1,0), (1,1), (0,1), (-1,1), (-1,0).
      int side = index / (2 * ring), t = index % (2 * ring);
      return switch (side) {
        case 0 -> -ring + t;
        case 1 -> ring;
        case 2 -> ring - t;
        default -> -ring;
      };
    }

    private int offsetZ() {
      if (ring == 0) return 0;
      int side = index / (2 * ring), t = index % (2 * ring);
      return switch (side) {
        case 0 -> -ring;
        case 1 -> -ring + t;
        case 2 -> ring;
        default -> ring - t;
      };
    }
  }
}
