/*
 * Shows the cartographer's menu for one allay, built once from a CompoundTag the server sends. The
 * constructor reads the destinations, the map origins, the reported pins and the home into fields.
 * On the list pages, filter() narrows the sorted places by tab, dimension and search into shown.
 * On the map page, tick() sends a View request for unknown or stale cells whenever the view has
 * moved. The answers land through receiveCells in static caches keyed by "dimension@scale", which
 * are reset when the connection object changes. Clicking picks a row, a spot or an area of chunks,
 * and confirm() sends one Explore payload and closes the screen.
 */
package com.renronix.allayfolks.client.screen;

import com.renronix.allayfolks.client.PaperTooltips;
import com.renronix.allayfolks.client.TripSketches;
import com.renronix.allayfolks.dev.ScreenPreview;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.CartographerDestinations;
import com.renronix.allayfolks.entity.job.CartographerMap;
import com.renronix.allayfolks.entity.job.CartographerPayloads;
import com.renronix.allayfolks.registry.ModItems;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.AtlasIds;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The cartographer's menu: lists of biomes and structures the allay can be sent to,
 * and a map of the chunks it has seen, where a single spot or an area of chunks can
 * be picked instead.
 */
public class CartographerScreen extends Screen implements PaperTooltips.Window {

    /**
     * The window's size in GUI pixels. init() centres the window with these values, and the
     * "window" sprite is drawn at exactly this size.
     */
    private static final int WIDTH = 236;
    private static final int HEIGHT = 221;
    /**
     * Offsets of the list inset inside the window. ROW is the height of one list row, which rowAt
     * divides by to find the row under the mouse.
     */
    private static final int LIST_X = 8;
    private static final int LIST_Y = 67;
    private static final int LIST_H = 118;
    private static final int ROW = 11;

    /**
     * The allay's entity id. Every payload to the server carries it, and renderMap looks the
     * entity up by it to draw the allay's head at home.
     */
    private final int allayId;

    // every destination the server sent, across all dimensions, so switching dimension
    // needs no fresh request
    private record Place(Identifier dimension, int kind, Identifier id, int tier, int cost,
                         Component name, String mod, String search) {}
    /**
     * Filled and sorted once in the constructor, then only read. shown is the filtered view that
     * filter() rebuilds from it.
     */
    private final List<Place> places = new ArrayList<>();
    private List<Place> shown = new ArrayList<>();
    /**
     * An absolute game time: the relative "Rest" ticks are added to the game time at construction.
     * For example, game time 1000 with Rest 200 gives 1200, so at time 1100 restLeft() returns 100
     * ticks and the status shows 0:05.
     */
    private final long restUntil;
    /**
     * When above zero, biomes in the player's own dimension count as affordable whatever their
     * cost, and the tooltip names this value.
     */
    private final int freeWithin;
    /**
     * Empty when the allay is idle, otherwise "kind:id". A non-empty trip turns confirm into a
     * stop button and keeps it active.
     */
    private final String trip;
    /**
     * Without it, confirm stays inactive for every pick, and only stopping a running trip remains
     * possible.
     */
    private final boolean spyglass;

    /** Which page is showing, kept across openings so the menu remembers. */
    private static int kind = 0;

    /** The third tab - the map. */
    private static final int MAP = 2;

    // the dimensions any place lives in, in the order the server sent them
    private final List<Identifier> dimensions = new ArrayList<>();
    /**
     * Null only when the server sent no dimensions and "Here" does not parse; tick and the map
     * rendering check for null before using it.
     */
    private Identifier dimension;
    /**
     * Non-null while the dimension popup is open. While it is open it takes every click and hides
     * the tooltips, and escape closes it first.
     */
    private PopupList dimensionList;

    /**
     * Survives rebuildWidgets, because init() refills the new search box from it.
     */
    private String query = "";
    /**
     * Always one of shown or null, because filter() drops a pick that no longer passes the filter.
     */
    private Place picked;
    /**
     * Index of the first visible row, kept between 0 and shown.size() minus the ten visible rows.
     */
    private int scroll;
    /**
     * Recomputed in every init(), so a resize moves the window and all positions derived from it.
     */
    private int left;
    private int top;
    /**
     * Null on the map page, where init() returns before building the box.
     */
    private EditBox searchBox;
    /**
     * Replaced by each init(). updateConfirm checks it for null because tick can run before the
     * first init.
     */
    private AllayGui.AllayButton confirm;
    /**
     * Non-null while the help panel is open. The panel then takes clicks, scrolling and escape
     * ahead of everything else.
     */
    private HelpPanel help;

    /**
     * ARGB with low alpha, so the lines only tint the paper. grid() swaps it for the nether and
     * end colours.
     */
    private static final int GRID = 0x228A4A26;
    /**
     * Colour of the place crosses and of the house roof.
     */
    private static final int RED_X = 0xFFB0281E;
    /**
     * Side of the biome swatch square in list rows, in pixels.
     */
    private static final int SWATCH = 7;

    /**
     * Part of the PaperTooltips.Window contract; gives the window corner that init() computed.
     */
    @Override
    public int windowLeft() {
        return left;
    }

    @Override
    public int windowTop() {
        return top;
    }

    /**
     * Builds a fresh screen from the server's data each time. The static kind and mapZoom carry
     * over from the last opening.
     */
    public static void show(int allayId, CompoundTag data) {
        Minecraft.getInstance().gui.setScreen(new CartographerScreen(allayId, data));
    }

    /**
     * Minecraft calls this whenever the screen is replaced or closed. The -2 Explore therefore
     * also follows the payload that confirm() sends just before onClose().
     */
    @Override
    public void removed() {
        super.removed();
        ClientPacketDistributor.sendToServer(new CartographerPayloads.Explore(allayId, "", -2, ""));
    }

    /**
     * Reads the server's data. Missing keys fall back to zero, empty or false through the getXOr
     * helpers.
     */
    private CartographerScreen(int allayId, CompoundTag data) {
        super(Component.translatable("screen.allayfolks.explore.title"));
        this.allayId = allayId;

        Minecraft mc = Minecraft.getInstance();
        restUntil = (mc.level == null ? 0 : mc.level.getGameTime()) + data.getLongOr("Rest", 0);
        freeWithin = data.getIntOr("FreeWithin", 0);
        spotBase = data.getIntOr("SpotBase", 0);
        // The largest area is a square: for example, TripMaxChunks 50 gives (int) sqrt(50) = 7, so
        // a drag can span at most 7 by 7 chunks. Zero still gives a side of 1.
        areaSide = Math.max(1, (int) Math.sqrt(data.getIntOr("TripMaxChunks", 0)));
        spotMost = data.getIntOr("SpotMost", 0);
        trip = data.getStringOr("Trip", "");
        spyglass = data.getBooleanOr("Spyglass", false);

        // A dimension whose id does not parse is skipped together with its whole list of places.
        for (Tag d : data.getListOrEmpty("Dimensions")) {
            Identifier dim = Identifier.tryParse(((CompoundTag) d).getStringOr("Id", ""));
            if (dim == null) continue;
            dimensions.add(dim);
            for (Tag t : ((CompoundTag) d).getListOrEmpty("List")) {
                CompoundTag e = (CompoundTag) t;
                Identifier id = Identifier.tryParse(e.getStringOr("Id", ""));
                if (id == null) continue;
                // K is the tab the place belongs to: 0 for the biome tab and 1 for the structure
                // tab, as the tab labels in init() show.
                int k = e.getIntOr("K", 0);
                Component name = CartographerDestinations.name(k, id);
                String mod = modName(id.getNamespace());
                // The search text joins the name, the mod's display name and the full id,
                // lowercased, so a query can match any of them, for example "plains minecraft
                // minecraft:plains".
                places.add(new Place(dim, k, id, e.getIntOr("T", 0), e.getIntOr("C", 0), name, mod,
                        (name.getString() + " " + mod + " " + id).toLowerCase(Locale.ROOT)));
            }
        }

        // where the map of each dimension starts out centred
        for (Tag d : data.getListOrEmpty("Dimensions")) {
            Identifier dim = Identifier.tryParse(((CompoundTag) d).getStringOr("Id", ""));
            if (dim != null) origins.put(dim, new int[] {
                    ((CompoundTag) d).getIntOr("X", 0), ((CompoundTag) d).getIntOr("Z", 0)});
        }
        // Reported finds become pins on the map. A find is kept only when both its dimension and
        // its id parse.
        for (Tag t : data.getListOrEmpty("Found")) {
            CompoundTag f = (CompoundTag) t;
            Identifier dim = Identifier.tryParse(f.getStringOr("Dim", ""));
            Identifier id = Identifier.tryParse(f.getStringOr("Id", ""));
            if (dim != null && id != null) pins.add(new Pin(dim, f.getIntOr("X", 0), f.getIntOr("Z", 0),
                    f.getIntOr("K", 0), id));
        }
        // May be null, and then no home marker is drawn, since dimension.equals(null) is false.
        homeDimension = Identifier.tryParse(data.getStringOr("HomeDim", ""));
        homeX = data.getIntOr("HomeX", 0);
        homeZ = data.getIntOr("HomeZ", 0);
        Identifier here = Identifier.tryParse(data.getStringOr("Here", ""));
        // Opens on the player's own dimension when it has places, otherwise on the first dimension
        // sent. For example, a player in a dimension with no places opens on the first one in the
        // list.
        dimension = !dimensions.contains(here) && !dimensions.isEmpty() ? dimensions.get(0) : here;

        // the preview harness picks what to show - only switch to dimensions that exist
        String preview = ScreenPreview.page();
        // Any preview page starting with "explore_map" forces the map tab, and the static kind
        // keeps it for later openings.
        if (preview != null && preview.startsWith("explore_map")) kind = MAP;
        if (preview != null && preview.startsWith("explore_") && !"explore_list".equals(preview)) {
            // The page's suffix becomes a vanilla dimension id: "explore_map_nether" gives
            // minecraft:the_nether and "explore_end" gives minecraft:the_end. It is used only when
            // that dimension was sent.
            Identifier picked = Identifier.withDefaultNamespace(
                    "the_" + preview.substring(preview.startsWith("explore_map_")
                            ? "explore_map_".length() : "explore_".length()));
            if (dimensions.contains(picked)) dimension = picked;
        }

        // Vanilla places come first, because false sorts before true. Then modded places are
        // grouped by mod display name, and each group is ordered by place name.
        places.sort(Comparator.comparing((Place p) -> !"minecraft".equals(p.id().getNamespace()))
                .thenComparing(Place::mod)
                .thenComparing(p -> p.name().getString()));
    }

    /**
     * The display name of the loaded mod that owns the namespace, or the namespace itself when no
     * loaded mod matches.
     */
    private static String modName(String namespace) {
        return ModList.get().getModContainerById(namespace)
                .map(c -> c.getModInfo().getDisplayName()).orElse(namespace);
    }

    /** The dimension's own window, falling back to the plain one. */
    private String skin() {
        // A dimension skin such as "cartographer_the_nether" is used only when skinOf returns that
        // same name. Any other answer falls back to skinOf("cartographer").
        String own = "cartographer_" + (dimension == null ? "" : dimension.getPath());
        return own.equals(AllayGui.skinOf(own)) ? own : AllayGui.skinOf("cartographer");
    }

    private boolean isDimension(ResourceKey<Level> key) {
        // False when dimension is null, so the grid, faint text and fog then use the overworld
        // colours.
        return key.identifier().equals(dimension);
    }

    /** The grid and faint text colours follow the dimension. */
    private int grid() { return isDimension(Level.NETHER) ? 0x2EB02010 : isDimension(Level.END) ? 0x306A2FA0 : GRID; }
    /**
     * Plain RGB with no alpha; callers add opacity through ARGB.opaque or withColor.
     */
    private int faint() { return isDimension(Level.NETHER) ? 0x6A3A30 : isDimension(Level.END) ? 0x5E5838 : 0x8A7A63; }

    /**
     * The item drawn beside the help button, chosen by the dimension being shown.
     */
    private ItemStack cornerItem() {
        return new ItemStack(isDimension(Level.NETHER) ? Items.BLAZE_POWDER
                : isDimension(Level.END) ? Items.ENDER_EYE : Items.COMPASS);
    }

    /** A flat colour standing for a biome: water, beach, end, nether fog, snow or grass. */
    private static int biomeColour(Identifier id) {
        // Both fallbacks return the same opaque green: one when there is no level, one when the id
        // is not in the biome registry.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return 0xFF7FB238;
        Registry<Biome> registry = minecraft.level.registryAccess().lookupOrThrow(Registries.BIOME);
        Optional<Holder.Reference<Biome>> holder = registry.get(ResourceKey.create(Registries.BIOME, id));
        if (holder.isEmpty()) return 0xFF7FB238;
        Holder.Reference<Biome> biome = holder.get();
        int colour;
        // The order of the tests decides ties: a biome tagged both ocean and snowy takes the water
        // colour, because the first matching test wins.
        if (biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_RIVER)) colour = biome.value().getWaterColor();
        else if (biome.is(BiomeTags.IS_BEACH)) colour = 0xDBD3A0;
        else if (biome.is(BiomeTags.IS_END)) colour = 0xDBDE9E;
        else if (biome.is(BiomeTags.IS_NETHER)) colour = ARGB.colorFromVector3f(
                biome.value().getAttributes().applyModifier(EnvironmentAttributes.FOG_COLOR,
                        ARGB.vector3fFromRGB24(0x330808))) & 0xFFFFFF;
        else if (biome.value().coldEnoughToSnow(SNOW_CHECK, 63)) colour = 0xE8EEF2;
        else colour = biome.value().getGrassColor(0, 0);
        // Every branch yields RGB, so full alpha is added here.
        return 0xFF000000 | colour;
    }

    /** The position the snow test is asked at. */
    private static final BlockPos SNOW_CHECK = new BlockPos(0, 64, 0);

    // the first word found in a structure's path picks its item, so more specific words
    // sit above more general ones
    private static final String[][] ICON_WORDS = {
            {"village", "bell"}, {"portal", "crying_obsidian"}, {"ship", "oak_boat"},
            {"ocean_ruin", "prismarine_shard"}, {"trail_ruin", "brush"},
            {"mansion", "totem_of_undying"}, {"outpost", "crossbow"},
            {"pillager", "crossbow"}, {"mineshaft", "rail"}, {"jungle", "mossy_cobblestone"},
            {"pyramid", "chiseled_sandstone"}, {"igloo", "snow_block"},
            {"swamp_hut", "cauldron"}, {"witch", "cauldron"}, {"stronghold", "ender_eye"},
            {"monument", "prismarine"}, {"fortress", "nether_bricks"},
            {"bastion", "gilded_blackstone"}, {"fossil", "bone_block"},
            {"end_city", "shulker_shell"}, {"treasure", "chest"},
            {"ancient_city", "sculk_shrieker"}, {"trial", "trial_key"},
            {"dungeon", "spawner"}, {"tower", "chiseled_stone_bricks"},
            {"temple", "chiseled_stone_bricks"}, {"castle", "stone_bricks"},
            {"fort", "stone_bricks"}, {"ruin", "cracked_stone_bricks"},
            {"well", "water_bucket"}, {"camp", "campfire"}, {"nest", "bee_nest"},
            {"hive", "bee_nest"}, {"house", "oak_door"}, {"cabin", "oak_door"},
            {"hut", "oak_door"}, {"mine", "rail"}
    };

    /** Resolved once and kept. */
    private static final Map<Identifier, ItemStack> ICONS = new HashMap<>();

    /**
     * Icon size in pixels: map icons are drawn at this size, and list text starts just after it.
     */
    private static final int ICON = 9;

    /** Open the dimension list once, so the preview shows the popup. */
    private boolean previewed;

    /**
     * The map's top-left corner inside the window. 72 by 45 cells at 3 pixels each make a 216 by
     * 135 pixel map, which sits in the 220 by 139 inset drawn 2 pixels further out.
     */
    private static final int MAP_X = LIST_X + 2;
    private static final int MAP_Y = LIST_Y - 13;
    private static final int MAP_COLS = 72;
    private static final int MAP_ROWS = 45;

    /** A structure's item; empty when no word matches. */
    private static ItemStack structureIcon(Identifier id) {
        // computeIfAbsent also stores ItemStack.EMPTY, so a path with no matching word is searched
        // only once. The first word in table order that the path contains wins: "ocean_ruin_warm"
        // matches "ocean_ruin" before it could reach "ruin".
        return ICONS.computeIfAbsent(id, key -> {
            String path = key.getPath();
            for (String[] word : ICON_WORDS) {
                if (path.contains(word[0])) {
                    // The item id is a vanilla id built from the table's second entry.
                    return new ItemStack(BuiltInRegistries.ITEM.getValue(
                            Identifier.withDefaultNamespace(word[1])));
                }
            }
            return ItemStack.EMPTY;
        });
    }

    /**
     * Draws where something is: a cross for a biome or a spot, the structure's item when
     * one is known, and a small house otherwise.
     */
    public static void drawPlace(GuiGraphicsExtractor graphics, int kind, Identifier id, int px, int py,
                                 float iconSize) {
        // Biome places and anything of kind 2 get a cross. Kind 2 is also the number confirm()
        // sends for a spot, so spot pins are crossed too.
        if (kind == 0 || kind == MAP) {
            cross(graphics, px - 2, py - 2, RED_X);
            return;
        }
        // The house extends from x+1 to x+8 and from y to y+9, so these offsets put its middle
        // near the point.
        if (structureIcon(id).isEmpty()) { house(graphics, px - 4, py - 5); return; }
        graphics.pose().pushMatrix();
        // The icon is moved so that its centre lands on the point, then the 16-pixel item is
        // scaled down. For example, size 9 translates by 4.5 and scales by 0.5625.
        graphics.pose().translate(px - iconSize / 2f, py - iconSize / 2f);
        float scale = iconSize / 16f;
        graphics.pose().scale(scale, scale);
        graphics.item(structureIcon(id), 0, 0);
        graphics.pose().popMatrix();
    }

    /** A small pixel house. */
    private static void house(GuiGraphicsExtractor graphics, int x, int y) {
        // Row i runs from x+4-i to x+5+i, giving roof rows 1, 3, 5 and 7 pixels wide, which form a
        // triangle.
        for (int i = 0; i < 4; i++) {            // the roof
            graphics.fill(x + 4 - i, y + i, x + 5 + i, y + i + 1, RED_X);
        }
        int ink = 0xFF3B2412;
        // A 7 by 5 dark block with a 5 by 3 paper inset leaves a one-pixel outline, and the door
        // is a 1 by 2 dark strip in the middle.
        graphics.fill(x + 1, y + 4, x + 8, y + 9, ink);
        graphics.fill(x + 2, y + 5, x + 7, y + 8, 0xFF000000 | PAPER);   // the wall
        graphics.fill(x + 4, y + 6, x + 5, y + 8, ink);          // the door
    }

    /** Ticks until the next trip may start. Zero when it is ready now. */
    private long restLeft() {
        // Never negative, and zero without a level, so a rest that has ended no longer blocks
        // confirm.
        return minecraft != null && minecraft.level != null
                ? Math.max(0, restUntil - minecraft.level.getGameTime()) : 0;
    }

    private void filter() {
        String q = query.toLowerCase(Locale.ROOT).trim();
        // Keeps the places of the current tab and dimension. On the map tab (kind 2) the list is
        // not drawn.
        shown = places.stream()
                .filter(p -> p.kind() == kind && p.dimension().equals(dimension))
                .filter(p -> q.isEmpty() || p.search().contains(q))
                .toList();
        // Keeps the last page full. For example, with 25 rows shown and scroll at 20, scroll drops
        // to 15; with fewer than ten rows it drops to 0.
        scroll = Mth.clamp(scroll, 0, Math.max(0, shown.size() - visibleRows()));
        // a pick that no longer passes the filter is no longer a pick
        if (picked != null && !shown.contains(picked)) picked = null;
    }

    private int visibleRows() {
        // Ten rows of 11 pixels take 110 of the list's 118-pixel height.
        return 10;
    }

    @Override
    protected void init() {
        // init() runs on opening, on resize and on every rebuildWidgets(), so everything built
        // here is rebuilt each time.
        left = (width - WIDTH) / 2;
        top = (height - HEIGHT) / 2;

        String skin = skin();
        // Two 70-wide tabs with 4-pixel gaps, plus a map tab of 220 - 2 * 74 = 72 pixels, make a
        // 220-pixel row.
        int tabW = 70;
        for (int k : new int[]{0, 1, 2}) {
            AllayGui.AllayButton tab = addRenderableWidget(new AllayGui.AllayButton(skin,
                    left + 8 + k * (tabW + 4), top + 22, k == MAP ? 220 - 2 * (tabW + 4) : tabW, 13,
                    Component.translatable(k == 0 ? "screen.allayfolks.explore.biomes"
                            : k == 1 ? "screen.allayfolks.explore.structures"
                            : "screen.allayfolks.explore.map"),
                    b -> { kind = k; scroll = 0; filter(); rebuildWidgets(); }));
            // Marks the tab of the page now showing.
            tab.picked(kind == k);
        }

        // Labelled with the current dimension's name; clicking it opens the popup of dimensions.
        addRenderableWidget(new AllayGui.AllayButton(skin, left + 8, top + 37, 220, 13,
                Component.translatable("screen.allayfolks.explore.dimension",
                        CartographerDestinations.dimensionName(dimension)), b -> openDimensions()));

        if (kind == MAP) {
            // Recentres only when the dimension differs from the last one centred, so a rebuild
            // from a resize or a tab switch keeps a dragged view.
            if (dimension != null && !dimension.equals(centredOn)) recentre();
            // Cleared because the list page's box is not rebuilt on this page.
            searchBox = null;
            // The 56-wide confirm button leaves room for the 30-wide recentre button 4 pixels to
            // its left.
            confirm = addRenderableWidget(new AllayGui.AllayButton(skin, left + WIDTH - 8 - 56,
                    top + HEIGHT - 22, 56, 14,
                    Component.translatable(trip.isEmpty() ? "screen.allayfolks.explore.confirm"
                            : "screen.allayfolks.explore.stop"), b -> confirm()));
            // back to the dimension's starting centre
            addRenderableWidget(new AllayGui.AllayButton(skin, left + WIDTH - 8 - 56 - 4 - 30,
                    top + HEIGHT - 22, 30, 14,
                    Component.translatable("screen.allayfolks.explore.map_here"),
                    b -> { recentre(); playClick(); }));
            // Sets the button's label and state at once. viewDirty makes the next tick ask for the
            // cells in view.
            updateConfirm();
            viewDirty = true;
            // The map page builds no search box or list, so init() stops here.
            return;
        }

        // Placed inside the 14-pixel inset drawn at top + 52.
        searchBox = new EditBox(font, left + 12, top + 55, 212, 10,
                Component.translatable("screen.allayfolks.explore.search"));
        searchBox.setBordered(false);
        searchBox.setTextColor(AllayGui.TEXT);
        searchBox.setTextShadow(false);
        searchBox.setHint(Component.translatable("screen.allayfolks.explore.search").withColor(faint()));
        // The responder is not attached yet, so restoring the query does not trigger it; filter()
        // runs explicitly further down.
        searchBox.setValue(query);
        // Each edit refilters, and confirm is updated too, since the filter may have dropped the
        // pick.
        searchBox.setResponder(text -> {
            query = text;
            filter();
            updateConfirm();
        });
        addRenderableWidget(searchBox);

        confirm = addRenderableWidget(new AllayGui.AllayButton(skin, left + WIDTH - 8 - 70, top + HEIGHT - 22,
                70, 14, Component.translatable(trip.isEmpty() ? "screen.allayfolks.explore.confirm"
                : "screen.allayfolks.explore.stop"), b -> confirm()));
        // Runs after confirm exists, so updateConfirm can set its state.
        filter();
        updateConfirm();

        // The popup opens only once per screen. previewed keeps later rebuilds from reopening it
        // after it is closed.
        if ("explore_list".equals(ScreenPreview.page()) && dimensionList == null && !previewed) {
            previewed = true;
            openDimensions();
        }
    }

    // --- the map ---------------------------------------------------------------------
    //
    // A window of MAP_COLS by MAP_ROWS cells, three screen pixels each, that can be
    // dragged and zoomed. Cells come from the server as the view asks for them.

    /** Index into {@link CartographerMap#SCALES}, kept across openings. */
    private static int mapZoom = 3;
    /**
     * Block coordinates at the centre of the view. They are doubles so that small drags add up
     * without rounding away.
     */
    private double centreX, centreZ;
    /**
     * The dimension the view was last centred on; init() compares against it to decide whether to
     * recentre.
     */
    private Identifier centredOn;
    /**
     * Each dimension's starting centre from the server; spotCost also measures from it.
     */
    private final Map<Identifier, int[]> origins = new HashMap<>();
    /**
     * viewDirty asks tick() to send one View request and is then cleared. dragging is set when
     * button 1 is pressed over the map.
     */
    private boolean viewDirty, dragging;
    /**
     * Total mouse travel in pixels since the press. Under 3 on release counts as a click, which
     * drops a spot.
     */
    private double dragged;

    // a single block picked by clicking, or an area of chunks picked by dragging
    private int[] spot;
    /**
     * Where the spot was dropped. A spot is drawn, priced and confirmable only while its dimension
     * is showing.
     */
    private Identifier spotDimension;
    /**
     * Chunk coordinates {minX, minZ, maxX, maxZ}, both ends inclusive, so {2, 1, 4, 1} covers 3
     * chunks.
     */
    private int[] area;
    /**
     * The chunk where the drag began; it stays one corner of the area while the other corner
     * follows the mouse.
     */
    private int[] areaFrom;
    /**
     * True from the press of button 3 until its release. While it is true no quote is accepted and
     * the chunk count shows.
     */
    private boolean picking;

    /** The server's price for the area; null between asking and answering. */
    private CartographerMap.Quoted quote;

    /**
     * Server limits read in the constructor: spotBase and spotMost go into the spot price, and
     * areaSide caps the area drag.
     */
    private final int spotBase, areaSide, spotMost;

    /**
     * A reported find: its dimension, block x and z, the kind that picks its marker, and its id.
     */
    private record Pin(Identifier dimension, int x, int z, int kind, Identifier id) {}
    private final List<Pin> pins = new ArrayList<>();
    private final Identifier homeDimension;
    /**
     * Block coordinates of home, shown only while homeDimension is the dimension on screen.
     */
    private final int homeX, homeZ;

    // known cells per "dimension@scale", kept while the connection lasts
    private static final Map<String, Long2IntOpenHashMap> CELLS = new HashMap<>();
    /**
     * The connection object the static caches belong to, compared by identity; a different one
     * empties all three caches.
     */
    private static Object cellsFor;
    /**
     * Once a map holds more than 250,000 cells, the next incoming batch clears it before adding.
     */
    private static final int MAX_KEPT = 250_000;

    /**
     * Finished colours by numeric biome id. Numeric ids come from the level's registry, so the
     * cache is cleared with the connection.
     */
    private static final Int2IntOpenHashMap COLOURS = new Int2IntOpenHashMap();
    /** Cells loaded from disk that should be asked for again. */
    private static final Map<String, LongOpenHashSet> STALE = new HashMap<>();

    /**
     * Returned by heightOf for a cell without a height.
     */
    public static final int NONE = Integer.MIN_VALUE;

    /**
     * Plain RGB bases for terrainColour, blended through mix(), which ignores alpha.
     */
    private static final int WATER = 0x4A78C8;
    private static final int ROCK = 0x9C9688;
    private static final int SNOW = 0xF6F8FA;
    private static final int VOID = 0x1C1426;
    private static final int PAPER = 0xE8D5A6;
    /**
     * ARGB fill under the cells, so unknown cells show as this haze.
     */
    private static final int FOG = 0x9A3B2A1C;
    /**
     * Colour of the spot cross and of the area outline.
     */
    private static final int SPOT_X = 0xFF1E50B0;
    /**
     * Grid lines at multiples of 512 blocks are drawn with gridStrong().
     */
    private static final int REGION = 512;

    /**
     * Hands out the live map itself, so any change made through it changes what the screen draws.
     */
    static Map<String, Long2IntOpenHashMap> keptCells() { return CELLS; }

    /**
     * Every read and write goes through here, so a new connection is noticed before any cell is
     * used.
     */
    private static Long2IntOpenHashMap cells(String dimension, int scale) {
        Object connection = Minecraft.getInstance().getConnection();
        // On a change, all three caches are cleared. For a real connection, MapDiskCache.load then
        // refills CELLS and STALE.
        if (connection != cellsFor) {
            cellsFor = connection;
            CELLS.clear();
            STALE.clear();
            COLOURS.clear();
            if (connection != null) MapDiskCache.load(CELLS, STALE);
        }
        // Keys look like "minecraft:overworld@16". The default of -1 marks an unknown cell, and it
        // cannot clash with a stored cell, which uses only bits 0 to 30 and so is never negative.
        return CELLS.computeIfAbsent(dimension + "@" + scale, k -> {
            Long2IntOpenHashMap map = new Long2IntOpenHashMap();
            map.defaultReturnValue(-1);
            return map;
        });
    }

    private static long cellKey(int x, int z) {
        // x takes the high 32 bits and z the low 32. Masking z stops a negative z from filling the
        // high bits: (1, -1) gives 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /** Cells arrive as x, z, biome and a word of surface colour and height code. */
    public static void receiveCells(String dimension, int scale, int[] data) {
        // Going through cells() also applies the connection check before the data is stored.
        Long2IntOpenHashMap map = cells(dimension, scale);
        // The size is checked before adding, so a map can grow past the limit by one batch before
        // it is cleared.
        if (map.size() > MAX_KEPT) {
            map.clear();
            STALE.remove(dimension + "@" + scale);
        }
        // Flagged on every batch, even an empty one.
        MapDiskCache.changed();
        LongOpenHashSet stale = STALE.get(dimension + "@" + scale);
        // Reads groups of four ints; a trailing group of fewer than four is ignored.
        for (int i = 0; i + 3 < data.length; i += 4) {
            // A fresh answer takes the cell off the stale list, so wanted() stops asking for it.
            if (stale != null) stale.remove(cellKey(data[i], data[i + 1]));
            // biome in the low 12 bits, surface colour above it, height code on top
            int code = data[i + 3] & 0xFFFF;
            // The incoming word holds the height code in its low 16 bits and the surface colour in
            // bits 16 to 21. Only the low 13 bits of the code are kept.
            int colour = (data[i + 3] >>> 16) & 0x3F;
            // For example, biome 5, colour 7 and code 1088 pack into 5 | 7 << 12 | 1088 << 18;
            // heightOf then returns 1088 - 1024 = 64.
            map.put(cellKey(data[i], data[i + 1]),
                    (data[i + 2] & 0xFFF) | (colour << 12) | ((code & 0x1FFF) << 18));
        }
    }

    /**
     * Blocks per cell at the current zoom.
     */
    private static int scale() { return CartographerMap.SCALES[mapZoom]; }

    /**
     * The cell at the view's top-left: the centre cell minus half the grid. With centreX 100 and
     * scale 16, that is floor(6.25) - 36 = -30.
     */
    private int originCellX() { return Mth.floor(centreX / scale()) - MAP_COLS / 2; }
    private int originCellZ() { return Mth.floor(centreZ / scale()) - MAP_ROWS / 2; }

    private void recentre() {
        // A dimension with no origin starts at 0, 0. viewDirty makes the next tick request the new
        // view.
        int[] at = origins.getOrDefault(dimension, new int[2]);
        centreX = at[0];
        centreZ = at[1];
        centredOn = dimension;
        viewDirty = true;
    }

    /**
     * The inverse of mapX/mapY: 3 pixels per cell, times blocks per cell, gives a block
     * coordinate.
     */
    private double blockAtX(double mouseX) { return (originCellX() + (mouseX - left - MAP_X) / 3.0) * scale(); }
    private double blockAtZ(double mouseY) { return (originCellZ() + (mouseY - top - MAP_Y) / 3.0) * scale(); }

    private int spotCost() {
        // Distance runs from the dimension's starting centre, not from the player: a spot at 30,
        // 40 with origin 0, 0 is 50 blocks away.
        int[] from = origins.getOrDefault(spotDimension, new int[2]);
        int distance = Mth.floor(Math.sqrt(Mth.square((double) spot[0] - from[0])
                + Mth.square((double) spot[1] - from[1])));
        return CartographerDestinations.spotCost(distance, spotBase, spotMost);
    }

    private boolean spotAffordable() {
        // With no player, or in creative (instabuild), any spot counts as affordable.
        return minecraft == null || minecraft.player == null
                || minecraft.player.getAbilities().instabuild
                || minecraft.player.experienceLevel >= spotCost();
    }

    /** Taken only when it answers the area still on the screen. */
    public static void receiveQuote(CartographerMap.Quoted quoted) {
        // An answer is dropped when this screen is not open, the area was cleared, or a new drag
        // is still under way.
        if (!(Minecraft.getInstance().gui.screen() instanceof CartographerScreen screen)
                || screen.area == null || screen.picking) return;
        // Only an answer for exactly the area on screen is taken, so a late reply to an earlier
        // drag is ignored.
        if (screen.area[0] != quoted.x0() || screen.area[1] != quoted.z0()
                || screen.area[2] != quoted.x1() || screen.area[3] != quoted.z1()) return;
        screen.quote = quoted;
        // A fresh quote can enable the send button right away.
        screen.updateConfirm();
    }

    /**
     * A quote of zero or fewer chunks cannot be sent; the status texts show that a negative count
     * is too big and zero is already known.
     */
    private boolean quoteReady() { return quote != null && quote.chunks() > 0; }
    private boolean quoteAffordable() {
        return quote != null && (minecraft == null || minecraft.player == null
                || minecraft.player.getAbilities().instabuild
                || minecraft.player.experienceLevel >= quote.cost());
    }

    /** Whether the map shows the dimension the player is in. */
    private boolean isHere() {
        // False without a level. Area picking and drawing the area need this to be true.
        return minecraft != null && minecraft.level != null
                && minecraft.level.dimension().identifier().equals(dimension);
    }

    private boolean overMap(double mouseX, double mouseY) {
        // The map's 216 by 135 pixel rectangle; the right and bottom edges are outside it.
        int x = left + MAP_X, y = top + MAP_Y;
        return mouseX >= x && mouseX < x + MAP_COLS * 3
                && mouseY >= y && mouseY < y + MAP_ROWS * 3;
    }

    private void askForView() {
        int scale = scale(), x0 = originCellX(), z0 = originCellZ();
        // Called first so the connection check and the map's creation happen before wanted() reads
        // it.
        cells(dimension.toString(), scale);
        // only the cells not yet known, or known but stale
        BitSet wanted = new BitSet(MAP_COLS * MAP_ROWS);
        // Bits run row by row: bit i is column i % 72 of row i / 72, so bit 73 is column 1 of row
        // 1.
        for (int i = 0; i < MAP_COLS * MAP_ROWS; i++) {
            if (wanted(dimension.toString(), scale, x0 + i % MAP_COLS, z0 + i / MAP_COLS)) wanted.set(i);
        }
        // Nothing is sent when every cell in view is known and fresh. toLongArray packs the bits
        // for the payload.
        if (!wanted.isEmpty()) {
            ClientPacketDistributor.sendToServer(new CartographerMap.View(allayId, dimension.toString(), scale, x0, z0,
                    MAP_COLS, MAP_ROWS, wanted.toLongArray()));
        }
    }

    public static int knownCell(String dimension, int scale, int x, int z) {
        // Returns -1 for a cell never received.
        return cells(dimension, scale).get(cellKey(x, z));
    }

    public static int biomeOf(int cell) {
        // Unknown cells have no biome (-1) and no surface (0).
        return cell < 0 ? -1 : cell & 0xFFF;
    }

    public static int surfaceOf(int cell) {
        return cell < 0 ? 0 : (cell >>> 12) & 0x3F;
    }

    /** The height a cell carries, or {@link #NONE} when it has none. */
    public static int heightOf(int cell) {
        // Height codes 0 and 1 carry no height. Any other code is stored 1024 above the height, so
        // code 1024 means height 0.
        int code = cell < 0 ? 0 : cell >>> 18;
        return code <= 1 ? NONE : code - 1024;
    }

    public static boolean wanted(String dimension, int scale, int x, int z) {
        // A cell is asked for while it is unknown or its height code is 0, and also while it sits
        // in the stale set.
        if (!isDone(knownCell(dimension, scale, x, z))) return true;
        LongOpenHashSet stale = STALE.get(dimension + "@" + scale);
        return stale != null && stale.contains(cellKey(x, z));
    }

    public static boolean isDone(int cell) {
        // Code 1 counts as done even though heightOf returns NONE for it, so such a cell is not
        // asked for again.
        return cell >= 0 && cell >>> 18 != 0;
    }

    /** A cell's colour: its surface or biome, water shaded by depth, land by height and slope. */
    public static int terrainColour(int cell, int west, int north) {
        // West and north are the neighbouring cells and are used only for edges and slope.
        // renderMap passes the cell itself for unknown neighbours.
        int biome = biomeOf(cell);
        int colour = mapColour(biome) & 0xFFFFFF;
        int height = heightOf(cell);
        Minecraft minecraft = Minecraft.getInstance();
        // Without a height or a level, only the biome colour remains.
        if (height == NONE || minecraft.level == null) return 0xFF000000 | colour;
        int sea = minecraft.level.getSeaLevel();
        int surface = surfaceOf(cell);
        // Surface id 0 means no surface colour was recorded.
        MapColor real = surface == 0 ? null : MapColor.byId(surface);
        // A cell with no surface whose height is at most one block above the level's bottom is
        // drawn as void.
        if (real == null && height <= minecraft.level.getMinY() + 1) return 0xFF000000 | VOID;
        // A recorded land surface replaces the biome colour; plant and grass are then tinted by
        // the biome.
        if (real != null && real != MapColor.WATER) {
            colour = realColour(real, biome);
            int plant = MapColor.PLANT.id;
            // darken the edges of foliage
            if (surface == plant && (surfaceOf(west) != plant && surfaceOf(west) != 0
                    || surfaceOf(north) != plant && surfaceOf(north) != 0)) {
                colour = mix(colour, 0x061003, 0.3f);
            }
            // Land below sea level is lifted to the sea, so it is never painted as water below.
            if (height < sea) height = sea;
        } else if (real == MapColor.WATER && height >= sea - 1) {
            // Water at or above sea - 1 is forced to sea - 2, so it takes the water branch with
            // the lightest shade.
            height = sea - 2;
        }
        if (height < sea - 1) {
            // Ocean and river biomes keep their own colour; other biomes get a fixed blue blended
            // with paper.
            int water = isWaterColour(biome) ? colour : mix(WATER, PAPER, 0.22f);
            int depth = sea - height;
            // Shallow water is lighter and deep water darker. With sea 63, height 61 gives depth 2
            // (38% white), height 50 gives depth 13 (unchanged), and height 30 gives depth 33 (25%
            // toward deep blue).
            water = depth < 4 ? mix(water, 0xFFFFFF, 0.38f)
                    : depth < 10 ? mix(water, 0xFFFFFF, 0.16f)
                    : depth < 24 ? water : mix(water, 0x0A1A40, 0.25f);
            return 0xFF000000 | water;
        }
        int above = height - sea;
        if (real == null) {
            // Only cells with no surface colour get height tints. Above 130 they go 80% toward
            // snow. Above 85 they blend toward rock: 100 above the sea gives 15 / 45 + 0.35, about
            // 0.68, capped at 0.75.
            if (above > 130) colour = mix(colour, SNOW, 0.8f);
            else if (above > 85) colour = mix(colour, ROCK, Math.min(0.75f, (above - 85) / 45f + 0.35f));
        }
        // A neighbour without a height is taken as level with this cell, so it adds no slope.
        int w = heightOf(west) == NONE ? height : heightOf(west);
        int n = heightOf(north) == NONE ? height : heightOf(north);
        // Slope compares the cell with the mean of its west and north neighbours. Height 70
        // against 64 and 66 gives 5, lightened by min(0.16, 0.10) = 0.10. A slope within ±2 is
        // left alone.
        int slope = height - (w + n) / 2;
        if (slope > 2) colour = mix(colour, 0xFFFFFF, Math.min(0.16f, slope * 0.02f));
        else if (slope < -2) colour = mix(colour, 0x2A1A0A, Math.min(0.16f, -slope * 0.02f));
        return 0xFF000000 | colour;
    }

    private static int realColour(MapColor real, int biome) {
        // Starts from the block map colour. Only plant and grass are retinted, and only when the
        // numeric biome id resolves.
        int colour = real.col;
        Minecraft minecraft = Minecraft.getInstance();
        Optional<Holder.Reference<Biome>> holder = minecraft.level == null ? Optional.empty()
                : minecraft.level.registryAccess().lookupOrThrow(Registries.BIOME).get(biome);
        if (holder.isPresent()) {
            if (real == MapColor.PLANT) {
                colour = mix(holder.get().value().getFoliageColor(), 0x0C1C06, 0.4f);
            } else if (real == MapColor.GRASS) {
                colour = mix(holder.get().value().getGrassColor(0, 0), 0xFFFFFF, 0.08f);
            }
        }
        // Every surface colour is softened 18% toward paper.
        return mix(colour, PAPER, 0.18f);
    }

    private static boolean isWaterColour(int biome) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return false;
        Optional<Holder.Reference<Biome>> holder = minecraft.level.registryAccess().lookupOrThrow(Registries.BIOME)
                .get(biome);
        // Ocean and river tags decide it, looked up by numeric biome id.
        return holder.isPresent() && (holder.get().is(BiomeTags.IS_OCEAN) || holder.get().is(BiomeTags.IS_RIVER));
    }

    private static int mapColour(int biome) {
        // Computed once per biome id. An id with no key keeps the fixed green.
        if (!COLOURS.containsKey(biome)) {
            int colour = 0xFF7FB238;
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level != null) {
                Registry<Biome> registry = minecraft.level.registryAccess().lookupOrThrow(Registries.BIOME);
                Identifier id = registry.getKey(registry.byId(biome));
                if (id != null) colour = biomeColour(id);
            }
            // Stored with full alpha and 22% paper; terrainColour masks the alpha off again.
            COLOURS.put(biome, 0xFF000000 | mix(colour, PAPER, 0.22f));
        }
        return COLOURS.get(biome);
    }

    private int fog() {
        // Nether and end fogs are ARGB with alpha 0xB0; the overworld uses FOG.
        return isDimension(Level.NETHER) ? 0xB0300C08
                : isDimension(Level.END) ? 0xB0241238 : FOG;
    }

    private static int mix(int a, int b, float t) {
        // Per-channel linear blend that drops alpha: t = 0 gives a and t = 1 gives b.
        // mix(0x000000, 0xFFFFFF, 0.5f) rounds 127.5 to 128 in each channel, giving 0x808080.
        int r = Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * The inverse of blockAtX/blockAtZ. Floor keeps points just left of a cell boundary in the
     * cell to the left, including negative ones.
     */
    private int mapX(double blockX) { return left + MAP_X + Mth.floor((blockX / scale() - originCellX()) * 3); }
    private int mapY(double blockZ) { return top + MAP_Y + Mth.floor((blockZ / scale() - originCellZ()) * 3); }
    private boolean inMap(int x, int y) {
        // The same rectangle as overMap, for integer pixel points.
        return x >= left + MAP_X && x < left + MAP_X + MAP_COLS * 3
                && y >= top + MAP_Y && y < top + MAP_Y + MAP_ROWS * 3;
    }

    private void renderMap(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int scale = scale(), x0 = originCellX(), z0 = originCellZ();
        // Fetched once, so the connection check runs once per frame rather than per cell.
        Long2IntOpenHashMap known = cells(dimension.toString(), scale);
        int mx = left + MAP_X, my = top + MAP_Y;
        // Semi-transparent brown for the biome border lines.
        int ink = 0x553B2412;

        // Fog goes down first; cells without a biome are skipped below and leave the fog showing.
        graphics.fill(mx, my, mx + MAP_COLS * 3, my + MAP_ROWS * 3, fog());

        for (int r = 0; r < MAP_ROWS; r++) {
            for (int c = 0; c < MAP_COLS; c++) {
                int cell = known.get(cellKey(x0 + c, z0 + r));
                int biome = biomeOf(cell);
                if (biome < 0) continue;
                int x = mx + c * 3, y = my + r * 3;
                // unknown neighbours shade as if they were this cell
                int westCell = known.get(cellKey(x0 + c - 1, z0 + r));
                int northCell = known.get(cellKey(x0 + c, z0 + r - 1));
                graphics.fill(x, y, x + 3, y + 3, terrainColour(
                        cell, westCell < 0 ? cell : westCell, northCell < 0 ? cell : northCell));
                // biome borders
                int west = c > 0 ? biomeOf(westCell) : biome;
                int north = r > 0 ? biomeOf(northCell) : biome;
                // An unknown neighbour has biome -1 and draws no border.
                if (west >= 0 && west != biome) graphics.fill(x, y, x + 1, y + 3, ink);
                if (north >= 0 && north != biome) graphics.fill(x, y, x + 3, y + 1, ink);
            }
        }

        // Grid lines run at multiples of step blocks, stepping from just before the view's first
        // block to its end.
        int step = gridStep();
        // floorDiv rounds down for negatives too: with x0 * scale = -40 and step 16, the first
        // line is at -48, just off the view.
        for (int b = Math.floorDiv(x0 * scale, step) * step; b <= (x0 + MAP_COLS) * scale; b += step) {
            int gx = mapX(b);
            // Lines landing exactly on the map's edge are skipped. Multiples of 512 blocks get the
            // stronger colour, and the % test also holds for negative multiples.
            if (gx > mx && gx < mx + MAP_COLS * 3) graphics.fill(gx, my, gx + 1, my + MAP_ROWS * 3,
                    b % REGION == 0 ? gridStrong() : grid());
        }
        for (int b = Math.floorDiv(z0 * scale, step) * step; b <= (z0 + MAP_ROWS) * scale; b += step) {
            int gy = mapY(b);
            if (gy > my && gy < my + MAP_ROWS * 3) graphics.fill(mx, gy, mx + MAP_COLS * 3, gy + 1,
                    b % REGION == 0 ? gridStrong() : grid());
        }

        // TripSketches draws with its own projection that does not floor, and hands back a tooltip
        // for what is under the mouse, if anything.
        List<Component> tripTip = Minecraft.getInstance().level == null ? null
                : TripSketches.draw(graphics, dimension.toString(), new TripSketches.Projection() {
                    @Override public double x(double blockX) { return mx + (blockX / scale - x0) * 3; }
                    @Override public double y(double blockZ) { return my + (blockZ / scale - z0) * 3; }
                }, mx, my, mx + MAP_COLS * 3, my + MAP_ROWS * 3, mouseX, mouseY);

        Minecraft minecraft = Minecraft.getInstance();
        boolean here = minecraft.level != null
                && minecraft.level.dimension().identifier().equals(dimension);

        // the places the allay has reported from here
        List<Component> tip = null;
        // Pins, then home, then the player each overwrite tip, so of overlapping markers the
        // player's tooltip wins.
        for (Pin pin : pins) {
            if (!pin.dimension().equals(dimension)) continue;
            // The marker sits at the middle of the block, hence the + 0.5.
            int px = mapX(pin.x() + 0.5), py = mapY(pin.z() + 0.5);
            if (!inMap(px, py)) continue;
            drawPlace(graphics, pin.kind(), pin.id(), px, py, ICON);
            if (Math.abs(mouseX - px) <= 4 && Math.abs(mouseY - py) <= 4) {
                tip = pinTip(CartographerDestinations.name(pin.kind(), pin.id()), pin.x(), pin.z(), here);
            }
        }

        // the area being picked or asked about
        if (area != null && isHere()) {
            // Chunk numbers are turned into blocks by multiplying by 16, and the far edge adds 16
            // so the last chunk is covered: chunks 2 to 3 span blocks 32 to 64.
            int ax0 = Mth.clamp(mapX(area[0] * 16), mx, mx + MAP_COLS * 3);
            int az0 = Mth.clamp(mapY(area[1] * 16), my, my + MAP_ROWS * 3);
            int ax1 = Mth.clamp(mapX(area[2] * 16 + 16), mx, mx + MAP_COLS * 3);
            int az1 = Mth.clamp(mapY(area[3] * 16 + 16), my, my + MAP_ROWS * 3);
            // at least one pixel wide, even when clamped to an edge
            ax1 = Math.max(ax1, ax0 + 1);
            az1 = Math.max(az1, az0 + 1);
            graphics.fill(ax0, az0, ax1, az1, 0x401E50B0);
            graphics.outline(ax0, az0, ax1 - ax0, az1 - az0, SPOT_X);
        }
        if (spot != null && spotDimension.equals(dimension)) {
            int px = mapX(spot[0] + 0.5), py = mapY(spot[1] + 0.5);
            if (inMap(px, py)) cross(graphics, px - 2, py - 2, SPOT_X);
        }
        // home wears the allay's face when it is loaded, a house otherwise
        if (dimension.equals(homeDimension)) {
            int px = mapX(homeX + 0.5), py = mapY(homeZ + 0.5);
            if (inMap(px, py)) {
                // Only an allay loaded in this client's level shows its head; otherwise a house
                // marks home.
                if (minecraft.level != null && minecraft.level.getEntity(allayId) instanceof LivingEntity allay) {
                    AllayGui.renderHead(graphics, allay, px - 5, py - 5, 10);
                } else {
                    house(graphics, px - 4, py - 5);
                }
                // Home uses a 5-pixel hover radius against 4 for the other markers, matching its
                // 10-pixel head.
                if (Math.abs(mouseX - px) <= 5 && Math.abs(mouseY - py) <= 5) {
                    tip = pinTip(Component.translatable("screen.allayfolks.explore.map_home"),
                            homeX, homeZ, here);
                }
            }
        }
        // and the player, drawn with the vanilla map marker turned the way they face
        if (here && minecraft.player != null) {
            int px = mapX(minecraft.player.getX()), py = mapY(minecraft.player.getZ());
            if (inMap(px, py)) {
                // Takes the sprite of the vanilla player map decoration; the rotation and position
                // bytes passed are unused because the sprite is rotated here.
                TextureAtlasSprite sprite = minecraft.getAtlasManager()
                        .getAtlasOrThrow(AtlasIds.MAP_DECORATIONS)
                        .getSprite(new MapDecoration(MapDecorationTypes.PLAYER, (byte) 0, (byte) 0, (byte) 0,
                                Optional.empty()).getSpriteLocation());
                graphics.pose().pushMatrix();
                graphics.pose().translate(px, py);
                // Turned by the player's yaw plus 180 degrees, then drawn 8 by 8 around the point.
                graphics.pose().rotate((float) Math.toRadians(minecraft.player.getYRot() + 180));
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, -4, -4, 8, 8);
                graphics.pose().popMatrix();

                if (Math.abs(mouseX - px) <= 4 && Math.abs(mouseY - py) <= 4) {
                    tip = List.of(Component.translatable("screen.allayfolks.explore.map_you")
                            .withStyle(ChatFormatting.YELLOW));
                }
            }
        }

        // what the box below says
        Component status = Component.translatable("screen.allayfolks.explore.map_hint");
        // The hint in the faint colour is the default message.
        int colour = faint();
        // A running trip takes the status over, whatever is picked.
        if (!trip.isEmpty()) {
            status = Component.translatable("screen.allayfolks.allay.exploring",
                    Component.translatable("screen.allayfolks.explore.spot"));
            colour = AllayGui.GOOD;
        } else if (area != null && (picking || !overMap(mouseX, mouseY))) {
            if (!picking && quote != null) {
                if (quote.chunks() < 0) {
                    status = Component.translatable("screen.allayfolks.explore.area_too_big");
                    colour = AllayGui.WARN;
                } else if (quote.chunks() == 0) {
                    status = Component.translatable("screen.allayfolks.explore.area_known");
                    colour = AllayGui.WARN;
                } else if (!spyglass) {
                    status = Component.translatable("screen.allayfolks.explore.no_spyglass");
                    colour = AllayGui.WARN;
                } else if (restLeft() > 0) {
                    // Ticks are rounded up to whole seconds: 21 ticks become 2 seconds, shown as
                    // 0:02.
                    long seconds = (restLeft() + 19) / 20;
                    status = Component.translatable("screen.allayfolks.explore.resting",
                            (seconds / 60) + ":" + String.format("%02d", seconds % 60));
                    colour = AllayGui.WARN;
                } else {
                    status = Component.translatable("screen.allayfolks.explore.area_cost",
                            quote.chunks(), quote.cost(), AbstractModAllay.clock(quote.seconds()));
                    colour = quoteAffordable() ? AllayGui.GOOD : AllayGui.WARN;
                }
            } else {
                // Both ends are inclusive, so chunks 2 to 4 by 1 to 1 count 3 by 1 = 3.
                int chunks = (area[2] - area[0] + 1) * (area[3] - area[1] + 1);
                status = picking ? Component.literal(chunks + " chunks")
                                 : Component.translatable("screen.allayfolks.explore.area_asking");
            }
        } else if (spot != null && spotDimension.equals(dimension) && !overMap(mouseX, mouseY)) {
            if (!spyglass) {
                status = Component.translatable("screen.allayfolks.explore.no_spyglass");
                colour = AllayGui.WARN;
            } else if (restLeft() > 0) {
                long seconds = (restLeft() + 19) / 20;
                status = Component.translatable("screen.allayfolks.explore.resting",
                        (seconds / 60) + ":" + String.format("%02d", seconds % 60));
                colour = AllayGui.WARN;
            } else {
                status = Component.translatable("screen.allayfolks.explore.spot_cost", spotCost());
                colour = spotAffordable() ? AllayGui.GOOD : AllayGui.WARN;
            }
        }
        // the cell under the cursor, with its block or chunk coordinates
        if (overMap(mouseX, mouseY) && !picking) {
            // Pixel offsets divided by 3 give the column and row of the cell under the mouse.
            int c = (mouseX - mx) / 3, r = (mouseY - my) / 3;
            int cell = known.get(cellKey(x0 + c, z0 + r));
            int biome = biomeOf(cell);
            // The block at the cell's middle: at scale 16, cell 5 gives 80 + 8 = 88.
            int bx = (x0 + c) * scale + scale / 2, bz = (z0 + r) * scale + scale / 2;
            Component where = Component.literal(" (" + bx + ", " + bz + ")");
            // At 16 blocks per cell or fewer, chunk coordinates are shown instead: 88 becomes
            // floorDiv(88, 16) = 5.
            if (scale <= 16) {
                where = Component.literal(" (" + Math.floorDiv(bx, 16)
                        + ", " + Math.floorDiv(bz, 16) + ")");
            }
            if (biome >= 0 && minecraft.level != null) {
                // a biome's proper name, matching the lists
                Registry<Biome> registry = minecraft.level.registryAccess().lookupOrThrow(Registries.BIOME);
                Identifier id = registry.getKey(registry.byId(biome));
                // Names the biome the way the lists do, by treating it as a kind 0 place.
                status = (id == null ? Component.literal("?") : CartographerDestinations.name(0, id))
                        .copy().append(where);
                colour = AllayGui.TEXT;
            } else {
                status = Component.translatable("screen.allayfolks.explore.map_unknown").append(where);
            }
        }
        // 124 pixels end at left + 134, short of the recentre button at left + 138.
        drawStatus(graphics, status, 124, colour);

        // how wide the view is
        Component scaleText = step == 16
                ? Component.translatable("screen.allayfolks.explore.map_scale_chunks", scale * MAP_COLS)
                : Component.translatable("screen.allayfolks.explore.map_scale",
                        scale * MAP_COLS, step / 16);
        int sw = font.width(scaleText);
        // A paper box sized to the text sits in the map's bottom-right corner, so the label stays
        // readable over the terrain.
        graphics.fill(mx + MAP_COLS * 3 - sw - 4, my + MAP_ROWS * 3 - 11,
                mx + MAP_COLS * 3, my + MAP_ROWS * 3, 0xD0E8D5A6);
        graphics.text(font, scaleText, mx + MAP_COLS * 3 - sw - 2, my + MAP_ROWS * 3 - 10,
                ARGB.opaque(AllayGui.TEXT), false);

        // A marker's tooltip beats the trip sketch's, and neither shows while a popup is open.
        if (tip == null) tip = tripTip;
        if (tip != null && help == null && dimensionList == null) {
            graphics.setComponentTooltipForNextFrame(font, AllayGui.shiftTooltip(tip), mouseX, mouseY);
        }
    }

    /** A marked place: the name, its coordinates and, in this dimension, how far away. */
    private List<Component> pinTip(Component name, int x, int z, boolean here) {
        // The name is yellow and the block coordinates grey; a distance line is added only in the
        // player's own dimension.
        List<Component> lines = new ArrayList<>();
        lines.add(name.copy().withStyle(ChatFormatting.YELLOW));
        lines.add(Component.literal(x + ", " + z).withStyle(ChatFormatting.GRAY));
        LocalPlayer player = Minecraft.getInstance().player;
        if (here && player != null) {
            // Distance is measured from the middle of the block to the player, rounded down to
            // whole blocks.
            int distance = Mth.floor(Math.sqrt(
                    Mth.square(x + 0.5 - player.getX()) + Mth.square(z + 0.5 - player.getZ())));
            lines.add(Component.translatable("screen.allayfolks.explore.map_away", distance)
                    .withStyle(ChatFormatting.GRAY));
        }
        return lines;
    }

    private static void cross(GuiGraphicsExtractor graphics, int x, int y, int colour) {
        // Two diagonals of 5 pixels each make an X whose top-left is x, y, so callers pass the
        // point minus 2 to centre it.
        for (int i = 0; i < 5; i++) {
            graphics.fill(x + i, y + i, x + i + 1, y + i + 1, colour);
            graphics.fill(x + 4 - i, y + i, x + 5 - i, y + i + 1, colour);
        }
    }

    /** Grid spacing in blocks: a chunk, widened fourfold until the lines are six pixels apart. */
    private static int gridStep() {
        // Integer maths: at scale 4, 16 * 3 / 4 = 12 pixels, so 16 is kept. At scale 16 it is 3
        // pixels, so the step grows to 64, which gives 12.
        int step = 16;
        while (step * 3 / scale() < 6) step *= 4;
        return step;
    }

    /** The grid at double alpha, for region lines. */
    private int gridStrong() {
        // Alpha is doubled and capped at 255 while the colour stays: 0x22 becomes 0x44.
        return grid() & 0xFFFFFF | Math.min(255, (grid() >>> 24) * 2) << 24;
    }

    /** Two lines at most, shrunk down to 60% until it fits. */
    private void drawStatus(GuiGraphicsExtractor graphics, Component status, int room, int colour) {
        // While the text needs more than two lines, it shrinks by 0.1 and is split at room /
        // shrink. The scaled text then still fills only room pixels. The shrinking stops near 0.6,
        // and any lines past the second are dropped.
        List<FormattedCharSequence> lines = font.split(status, room);
        float shrink = 1f;
        while (lines.size() > 2 && shrink > 0.6f) {
            shrink -= 0.1f;
            lines = font.split(status, (int) (room / shrink));
        }
        float lineHeight = 9f * shrink;
        // The one or two lines are centred on a point 15 pixels above the window's bottom.
        float y = top + HEIGHT - 15 - lineHeight * Math.min(2, lines.size()) / 2f;
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            graphics.pose().pushMatrix();
            graphics.pose().translate(left + 10, y + i * lineHeight);
            graphics.pose().scale(shrink, shrink);
            graphics.text(font, lines.get(i), 0, 0, ARGB.opaque(colour), false);
            graphics.pose().popMatrix();
        }
    }

    private boolean renderPopups(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Help is drawn in place of the popup list, and true tells the caller to skip its own
        // tooltips.
        if (help != null) {
            help.render(graphics, font);
            return true;
        }
        if (dimensionList != null) {
            dimensionList.render(graphics, font, mouseX, mouseY);
            List<Component> lines = dimensionList.tooltipAt(mouseX, mouseY);
            if (!lines.isEmpty()) {
                graphics.setComponentTooltipForNextFrame(font, AllayGui.shiftTooltip(lines), mouseX, mouseY);
            }
            return true;
        }
        return false;
    }

    private void openDimensions() {
        List<PopupList.Entry> entries = new ArrayList<>();
        for (Identifier dim : dimensions) {
            // Each entry's tooltip counts that dimension's places across both list tabs.
            long count = places.stream().filter(p -> p.dimension().equals(dim)).count();
            entries.add(new PopupList.Entry(CartographerDestinations.dimensionName(dim), true, dim.equals(dimension),
                    List.of(Component.translatable("screen.allayfolks.explore.dimension_count", count)
                                    .withStyle(ChatFormatting.GRAY),
                            Component.literal(dim.toString()).withStyle(ChatFormatting.DARK_GRAY))));
        }
        dimensionList = new PopupList(skin(), Component.translatable("screen.allayfolks.explore.pick_dimension"),
                entries, left + 20, top + 52, 196, i -> {
            // Picking a dimension clears the pick and the scroll. The rebuild refilters, and on
            // the map page it recentres, since centredOn no longer matches.
            dimension = dimensions.get(i);
            scroll = 0;
            picked = null;
            rebuildWidgets();
        });
        playClick();
    }

    /** Biomes in the player's own dimension are free when freeWithin allows it. */
    private boolean affordable(Place p) {
        // && binds before ||: a biome in the player's dimension is free when freeWithin is
        // positive. Otherwise no player, creative mode or enough levels makes a place affordable.
        return p.kind() == 0 && freeWithin > 0 && here(p) || minecraft == null || minecraft.player == null
                || minecraft.player.getAbilities().instabuild || minecraft.player.experienceLevel >= p.cost();
    }

    private boolean here(Place p) {
        // False without a level.
        return minecraft != null && minecraft.level != null
                && p.dimension().equals(minecraft.level.dimension().identifier());
    }

    private void updateConfirm() {
        if (confirm != null && kind == MAP) {
            // An area wins over a spot when both could apply. The label reads send for an area,
            // and confirm for a spot or nothing.
            boolean mapping = area != null && trip.isEmpty();
            confirm.setMessage(Component.translatable(!trip.isEmpty() ? "screen.allayfolks.explore.stop"
                    : mapping ? "screen.allayfolks.explore.send" : "screen.allayfolks.explore.confirm"));
            // Stopping a trip is always allowed. Otherwise a spyglass and an ended rest are
            // needed, plus either a priced, affordable area or an affordable spot in the dimension
            // on screen.
            confirm.active = !trip.isEmpty() || spyglass && restLeft() <= 0 && (mapping
                    ? quoteReady() && quoteAffordable()
                    : spot != null && spotDimension.equals(dimension) && spotAffordable());
        } else if (confirm != null) {
            // On the list pages, a pick that is affordable is needed as well as the spyglass and
            // an ended rest.
            confirm.active = !trip.isEmpty() || spyglass && picked != null && affordable(picked) && restLeft() <= 0;
        }
    }

    private void confirm() {
        if (!trip.isEmpty()) {
            // Kind -1 with empty strings is the stop message; the screen then closes, and
            // removed() follows with its own message.
            ClientPacketDistributor.sendToServer(new CartographerPayloads.Explore(allayId, "", -1, ""));
            onClose();
        } else if (kind == MAP) {
            if (area != null) {
                // An area goes as kind 3 with an id built from its chunk corners, in the dimension
                // on screen.
                ClientPacketDistributor.sendToServer(new CartographerPayloads.Explore(allayId, dimension.toString(), 3,
                        CartographerDestinations.areaId(area[0], area[1], area[2], area[3]).toString()));
                onClose();
            } else if (spot != null) {
                // A spot goes as kind 2, in the dimension where it was dropped.
                ClientPacketDistributor.sendToServer(new CartographerPayloads.Explore(allayId, spotDimension.toString(),
                        2, CartographerDestinations.spotId(spot[0], spot[1]).toString()));
                onClose();
            }
        } else if (picked != null) {
            // A list pick sends its own dimension, kind and id.
            ClientPacketDistributor.sendToServer(new CartographerPayloads.Explore(allayId,
                    picked.dimension().toString(), picked.kind(), picked.id().toString()));
            onClose();
        }
    }

    @Override
    public void tick() {
        // While the map is open, TripSketches is asked on every tick.
        if (kind == MAP) TripSketches.ask();
        updateConfirm();
        // At most one View request per tick, however many moves or zooms marked the view dirty.
        if (kind == MAP && viewDirty && dimension != null) {
            viewDirty = false;
            askForView();
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Not pausing keeps game time moving, so restLeft() counts down while the screen is open.
        return false;
    }

    private int helpX() {
        // The help button sits 7 pixels in from the window's top-right corner.
        return left + WIDTH - HelpPanel.BUTTON - 7;
    }

    private int helpY() {
        return top + 7;
    }

    private void playClick() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // 41 is the escape key.
        int key = event.key();
        // escape closes a popup before the screen
        if (key == 41 && help != null) {
            help = null;
            return true;
        }
        if (key == 41 && dimensionList != null) {
            dimensionList = null;
            return true;
        }
        // Any other key, including escape with no popup open, goes to Screen.
        return super.keyPressed(event);
    }

    private int rowAt(double mouseX, double mouseY) {
        int x = left + LIST_X;
        int y = top + LIST_Y + 3;
        // Outside the list's 220-pixel width, or above its first row, there is no row.
        if (mouseX < x || mouseX >= x + WIDTH - 16 || mouseY < y) return -1;
        // For example, 25 pixels below the first row gives row 2. Adding scroll turns it into an
        // index into shown, and it is -1 past the last row.
        int row = (int) ((mouseY - y) / ROW);
        int index = row + scroll;
        return row < visibleRows() && index < shown.size() ? index : -1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // With help open, a click outside the panel closes it, and every click stops here.
        if (help != null) {
            if (!help.contains(mouseX, mouseY)) {
                help = null;
                playClick();
            }
            return true;
        }
        if (dimensionList != null) {
            // A click that the popup reports as done closes it; the click never reaches the page
            // beneath.
            if (dimensionList.click(mouseX, mouseY)) dimensionList = null;
            return true;
        }
        // Only button 1 on the help button opens the panel.
        if (button == 1 && HelpPanel.overButton(helpX(), helpY(), mouseX, mouseY)) {
            help = new HelpPanel(font, skin(), "explore", left + 4, top + 21, 228, 196);
            playClick();
            return true;
        }
        if (kind == MAP) {
            // Button 1 over the map starts a drag; release decides whether it was a pan or a
            // click.
            dragging = button == 1 && overMap(mouseX, mouseY);
            dragged = 0;
            // Button 3 over the map, in the player's dimension, starts an area of one chunk at the
            // cursor. It drops the spot and any old quote.
            if (button == 3 && overMap(mouseX, mouseY) && isHere()) {
                picking = true;
                areaFrom = new int[]{Math.floorDiv(Mth.floor(blockAtX(mouseX)), 16),
                        Math.floorDiv(Mth.floor(blockAtZ(mouseY)), 16)};
                area = new int[]{areaFrom[0], areaFrom[1], areaFrom[0], areaFrom[1]};
                quote = null;
                spot = null;
                updateConfirm();
                return true;
            }
            // A click that started a drag is consumed; anything else goes to the widgets.
            return dragging || super.mouseClicked(event, doubleClick);
        }
        int row = rowAt(mouseX, mouseY);
        if (row >= 0) {
            Place clicked = shown.get(row);
            // clicking the picked row again sends the allay
            if (clicked == picked && confirm.active) {
                confirm();
                return true;
            }
            picked = clicked;
            updateConfirm();
            playClick();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (help != null) {
            help.scroll(scrollY);
            return true;
        }
        if (kind == MAP) {
            // A positive scrollY lowers the zoom index, kept within SCALES. The centre is held in
            // blocks, so the view zooms around it.
            int zoom = Mth.clamp(mapZoom - (int) Math.signum(scrollY), 0, CartographerMap.SCALES.length - 1);
            if (zoom != mapZoom) {
                mapZoom = zoom;
                viewDirty = true;
            }
            return true;
        }
        // Moves one row per scroll event, within the same range filter() keeps.
        scroll = Mth.clamp(scroll - (int) Math.signum(scrollY), 0, Math.max(0, shown.size() - visibleRows()));
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        if (kind == MAP && picking && button == 3) {
            // The mouse is clamped to the map first, so dragging off the map stops the corner at
            // its edge.
            int cx = Math.floorDiv(Mth.floor(blockAtX(Mth.clamp(mouseX, left + MAP_X,
                    left + MAP_X + MAP_COLS * 3 - 1))), 16);
            int cz = Math.floorDiv(Mth.floor(blockAtZ(Mth.clamp(mouseY, top + MAP_Y,
                    top + MAP_Y + MAP_ROWS * 3 - 1))), 16);
            // the area may not grow past the largest trip
            int reach = Math.max(0, areaSide - 1);
            cx = Mth.clamp(cx, areaFrom[0] - reach, areaFrom[0] + reach);
            cz = Mth.clamp(cz, areaFrom[1] - reach, areaFrom[1] + reach);
            // Stored as min and max, so dragging up or left still gives a well-formed area.
            area = new int[]{Math.min(cx, areaFrom[0]), Math.min(cz, areaFrom[1]),
                    Math.max(cx, areaFrom[0]), Math.max(cz, areaFrom[1])};
            return true;
        }
        if (kind == MAP && dragging) {
            int scale = scale();
            int x0 = originCellX();
            int z0 = originCellZ();
            dragged += Math.abs(dragX) + Math.abs(dragY);
            // The view moves with the mouse: 3 pixels are one cell, so a 6-pixel drag to the right
            // at scale 16 lowers centreX by 32 blocks.
            centreX -= dragX / 3.0 * scale;
            centreZ -= dragY / 3.0 * scale;
            // New cells are requested only when the origin cell actually changed, not on every
            // sub-cell drag.
            viewDirty |= x0 != originCellX() || z0 != originCellZ();
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        if (kind == MAP && picking && button == 3) {
            picking = false;
            // The quote is asked for only on release. receiveQuote ignores answers while picking
            // is true.
            ClientPacketDistributor.sendToServer(new CartographerMap.Quote(allayId, area[0], area[1], area[2], area[3]));
            playClick();
            return true;
        }
        // a click that barely moved drops a spot, or takes away the one under it
        if (kind == MAP && dragging && dragged < 3 && overMap(mouseX, mouseY)) {
            int[] at = {Mth.floor(blockAtX(mouseX)), Mth.floor(blockAtZ(mouseY))};
            // A click within 3 pixels of the current spot in this dimension removes it; anywhere
            // else moves it there.
            boolean same = spot != null && spotDimension.equals(dimension) && Math.abs(mapX(spot[0]) - mouseX) <= 3
                    && Math.abs(mapY(spot[1]) - mouseY) <= 3;
            spot = same ? null : at;
            // Set even when the spot is cleared. Any click also drops the area and its quote.
            spotDimension = dimension;
            area = null;
            quote = null;
            updateConfirm();
            playClick();
        }
        // Cleared on any release, so the next drag needs a fresh press over the map.
        dragging = false;
        return super.mouseReleased(event);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        String skin = skin();
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(skin, "window"), left, top, WIDTH, HEIGHT);
        // The header ribbon is at least 90 pixels wide, and grows with the title.
        int ribbon = Math.max(90, font.width(title) + 23);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(skin, "header"), left + 4, top + 5,
                ribbon + 14, 15);
        graphics.pose().pushMatrix();
        graphics.pose().translate(left + 10, top + 5);
        graphics.pose().scale(0.8f, 0.8f);
        // The pocket map item is drawn at 0.8 scale in front of the title.
        graphics.item(new ItemStack(ModItems.POCKET_MAP.get()), 0, 1);
        graphics.pose().popMatrix();
        graphics.item(cornerItem(), helpX() - 19, top + 4);
        HelpPanel.drawButton(graphics, font, skin, helpX(), helpY(), mouseX, mouseY, help != null);
        graphics.text(font, title, left + 25, top + 9, ARGB.opaque(0xFFFFFF), true);
        // The map page draws only the map's inset; the search and list insets are for the list
        // pages.
        if (kind == MAP) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(skin, "inset"), left + MAP_X - 2,
                    top + MAP_Y - 2, 220, 139);
            return;
        }
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(skin, "inset"), left + 8, top + 52, 220, 14);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(skin, "inset"), left + LIST_X, top + LIST_Y,
                220, 124);
        // graph paper behind the list
        int gx0 = left + LIST_X + 2;
        int gy0 = top + LIST_Y + 2;
        int gx1 = left + WIDTH - 8 - 2;
        int gy1 = top + LIST_Y + LIST_H + 4;
        // Faint graph paper: vertical lines every 16 pixels starting 11 in, horizontal lines every
        // 16 starting 8 down.
        for (int gx = gx0 + 11; gx < gx1; gx += 16) {
            graphics.fill(gx, gy0, gx + 1, gy1, grid());
        }
        for (int gy = gy0 + 8; gy < gy1; gy += 16) {
            graphics.fill(gx0, gy, gx1, gy + 1, grid());
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // This preview pins the mouse to the corner, so the hint status shows rather than a
        // hovered cell.
        if ("explore_map_hint".equals(ScreenPreview.page())) {
            mouseX = 0;
            mouseY = 0;
        }
        // Kept so the popups still react to the real mouse after it is hidden from everything
        // else.
        int realMouseX = mouseX;
        int realMouseY = mouseY;
        // nothing under a popup reacts to the mouse
        if (help != null || dimensionList != null) {
            mouseX = -1;
            mouseY = -1;
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        String skin = skin();
        // The map draws its own status and tooltips, so the list drawing below is skipped.
        if (kind == MAP && dimension != null) {
            renderMap(graphics, mouseX, mouseY);
            renderPopups(graphics, realMouseX, realMouseY);
            return;
        }
        int x = left + LIST_X + 3;
        int y = top + LIST_Y + 3;
        // Rows narrow by 5 pixels when there are more than ten, leaving room for the scrollbar.
        int width = 214 - (shown.size() > visibleRows() ? 5 : 0);
        int hovered = rowAt(mouseX, mouseY);
        Place tip = null;
        for (int row = 0; row < visibleRows() && row + scroll < shown.size(); row++) {
            Place p = shown.get(row + scroll);
            int rowY = y + row * ROW;
            // Both the picked row and the hovered row get the highlight.
            if (p == picked || row + scroll == hovered) {
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(skin, "row_highlight"), x - 1, rowY,
                        width + 2, ROW);
            }
            if (row + scroll == hovered) tip = p;
            Component cost = Component.translatable("screen.allayfolks.explore.cost", p.cost());
            int costW = font.width(cost);
            // The cost is right-aligned, green when affordable and warning-coloured otherwise.
            graphics.text(font, cost, x + width - costW, rowY + 2, ARGB.opaque(affordable(p) ? AllayGui.GOOD : AllayGui.WARN),
                    false);
            if (p.kind() == 0) {
                // a swatch of the biome's colour
                graphics.fill(x + 2, rowY + 2, x + 2 + SWATCH, rowY + 2 + SWATCH, 0xFF3B2412);
                graphics.fill(x + 3, rowY + 3, x + 1 + SWATCH, rowY + 1 + SWATCH, biomeColour(p.id()));
            } else if (structureIcon(p.id()).isEmpty()) {
                house(graphics, x + 1, rowY + 1);
            } else {
                graphics.pose().pushMatrix();
                graphics.pose().translate(x + 1, rowY + 1);
                // 0.5625 is 9 / 16, so the 16-pixel item shrinks to ICON size.
                graphics.pose().scale(0.5625f, 0.5625f);
                graphics.item(structureIcon(p.id()), 0, 0);
                graphics.pose().popMatrix();
            }
            int textX = x + ICON + 4;
            // a modded place's mod name follows in the faint colour
            String mod = "minecraft".equals(p.id().getNamespace()) ? "" : " (" + p.mod() + ")";
            // The name plus any mod suffix is cut to fit between the icon and the cost.
            String text = font.plainSubstrByWidth(p.name().getString() + mod, width - costW - 6 - ICON - 3);
            // The name part is drawn in the normal or picked colour and the remainder in the faint
            // colour. Text cut inside the name has no faint part.
            int nameEnd = Math.min(text.length(), p.name().getString().length());
            graphics.text(font, text.substring(0, nameEnd), textX, rowY + 2,
                    ARGB.opaque(p == picked ? AllayGui.GOOD : AllayGui.TEXT), false);
            if (text.length() > nameEnd) {
                graphics.text(font, text.substring(nameEnd), textX + font.width(text.substring(0, nameEnd)), rowY + 2,
                        ARGB.opaque(faint()), false);
            }
        }
        if (shown.isEmpty()) {
            // Shown when the filter or the dimension leaves no rows.
            graphics.text(font, Component.translatable("screen.allayfolks.explore.nothing"), x + 1, y + 2,
                    ARGB.opaque(faint()), false);
        }
        // The scrollbar tracks scroll against ten visible rows out of shown.size().
        AllayGui.scrollbar(graphics, left + WIDTH - 8 - 3 - 3, y, visibleRows() * ROW, scroll, visibleRows(),
                shown.size());

        int colour = AllayGui.TEXT;
        Component status;
        if (!trip.isEmpty()) {
            // the trip is "kind:id"
            int split = trip.indexOf(':');
            // Splits at the first colon: "1:minecraft:village_plains" gives kind 1 and the id
            // minecraft:village_plains.
            Identifier id = Identifier.tryParse(trip.substring(split + 1));
            status = Component.translatable("screen.allayfolks.allay.exploring",
                    id == null ? Component.empty()
                            : CartographerDestinations.name(Integer.parseInt(trip.substring(0, split)), id));
            colour = AllayGui.GOOD;
        } else if (!spyglass) {
            status = Component.translatable("screen.allayfolks.explore.no_spyglass");
            colour = AllayGui.WARN;
        } else if (restLeft() > 0) {
            // Rest time is rounded up to whole seconds, as on the map page.
            long seconds = (restLeft() + 19) / 20;
            status = Component.translatable("screen.allayfolks.explore.resting",
                    (seconds / 60) + ":" + String.format("%02d", seconds % 60));
            colour = AllayGui.WARN;
        } else if (picked != null) {
            // An unaffordable pick shows how many levels it needs instead of its name.
            status = affordable(picked) ? picked.name()
                    : Component.translatable("screen.allayfolks.explore.need_levels", picked.cost());
            colour = affordable(picked) ? AllayGui.GOOD : AllayGui.WARN;
        } else {
            status = Component.translatable("screen.allayfolks.explore.pick");
            colour = faint();
        }
        // 144 pixels end at left + 154, short of the confirm button at left + 158.
        drawStatus(graphics, status, 144, colour);

        // With a popup open, the row tooltip is not drawn.
        if (renderPopups(graphics, realMouseX, realMouseY)) return;

        if (tip != null) {
            List<Component> lines = new ArrayList<>();
            lines.add(tip.name().copy().withStyle(ChatFormatting.YELLOW));
            // The tier number picks its translation key, for example
            // "screen.allayfolks.explore.tier.2".
            lines.add(Component.translatable("screen.allayfolks.explore.tier." + tip.tier())
                    .withStyle(ChatFormatting.GRAY));
            // The free line appears under the same condition that makes affordable() skip the
            // cost.
            if (tip.kind() == 0 && freeWithin > 0 && here(tip)) {
                lines.add(Component.translatable("screen.allayfolks.explore.free_within", freeWithin)
                        .withStyle(ChatFormatting.GREEN));
            }
            lines.add(Component.literal(tip.mod() + " - " + tip.id()).withStyle(ChatFormatting.DARK_GRAY));
            graphics.setComponentTooltipForNextFrame(font, AllayGui.shiftTooltip(lines), mouseX, mouseY);
        }
    }
}
