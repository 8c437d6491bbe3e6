/*
 * Drives a side panel that lets the player choose a blueprint for a builder allay or watch the
 * materials its build still needs, talking to the server through numbered ask requests. A single
 * static `open` reference lets the static receive methods route server replies (list, shape,
 * upload result, needs, give-down result) into whichever panel was constructed last; the
 * constructor sets it and closed clears it. In PICK mode, receivedList fills `all`, filter turns
 * it into caption and entry rows, select either asks for a shape or uploads a local schematic, and
 * pickSelected asks the server to pick once a server key exists. In NEEDS mode, render re-asks for
 * the needs every second and draws them as a GatherGrid, while click pins cells, toggles tracking
 * or opens the choice menu. The hosting screen must forward click, drag, release, scroll, key and
 * character events and call render each frame.
 */
package com.renronix.allayfolks.client.screen;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.build.BuilderPayloads;
import com.renronix.allayfolks.client.BlueprintGhost;
import com.renronix.allayfolks.client.BuilderTrackers;
import com.renronix.allayfolks.client.GatherGrid;
import com.renronix.allayfolks.client.LocalSchematics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The panel that opens beside the allay screen for the builder.
 *
 * <p>Two modes, one panel:
 * <ul>
 *   <li><b>PICK</b> — a searchable, scrollable list of blueprints in groups, with a preview of the
 *       selected one. Local schematics are sent to the server before they can be previewed or picked.</li>
 *   <li><b>NEEDS</b> — a grid of the materials the current build needs, asked for again every
 *       second, with the blocks that can't be built listed below it.</li>
 * </ul>
 */
public final class BlueprintPanel {
    /**
     * Fixed at construction; it decides which server replies the panel accepts and which layout
     * each helper computes.
     */
    public enum Mode { PICK, NEEDS }

    /**
     * Sprite drawn in a row's gutter when that row is the builder's current blueprint.
     */
    private static final Identifier CHECK = AllayFolks.id("icon/check_small");

    /**
     * With PADDING and LIST_W this leaves the preview square 248 - 6 - 146 - 5 - 6 = 85 pixels
     * wide.
     */
    static final int WIDTH = 248;
    private static final int PADDING = 6;
    private static final int TITLE_H = 14;
    private static final int SEARCH_H = 13;
    private static final int ROW = 12;
    /**
     * Twelve rows of twelve pixels give the 144-pixel list area that both modes lay out inside.
     */
    private static final int ROWS = 12;
    private static final int FOOTER_H = 15;
    /** PICK list width (selection info gets the rest). */
    private static final int LIST_W = 146;

    /**
     * A second click on the row that is already selected, within this many milliseconds, counts as
     * a pick.
     */
    private static final int DOUBLE_CLICK_MS = 400;

    /** How often NEEDS mode asks the server for the needs again. */
    private static final int NEEDS_EVERY_MS = 1000;

    /** How long the result of a give-down stays in the readout. */
    private static final int GIVEN_SHOWN_MS = 5000;

    /**
     * A null entry marks a group caption, which is drawn muted and can't be selected; rows with an
     * entry are selectable blueprints.
     */
    private record Row(Component label, @Nullable BuilderPayloads.Entry entry) {}

    /** A received shape with its palette ids resolved to block states. */
    private record Shape(BuilderPayloads.ShapePayload payload, net.minecraft.world.level.block.state.BlockState[] palette) {}

    /**
     * The most recently constructed panel; the static receivers drop replies while it is null, and
     * some also drop them when its mode doesn't match.
     */
    @Nullable
    private static BlueprintPanel open;
    /** The builder state last received from the server. */
    @Nullable
    private static BuilderPayloads.StatePayload state;

    /**
     * Sprite set name passed to AllayGui.sprite and to the choice menu.
     */
    private final String variant;
    private final Mode mode;
    /** Top-left corner of the panel. */
    private final int x;
    private final int y;
    /**
     * Only the widget's focus, key, character and cursor handling is used; drawSearch paints its
     * box and text itself.
     */
    private final net.minecraft.client.gui.components.EditBox search;

    /**
     * The search text filter last ran against; render compares it with the box's value to
     * re-filter on any change.
     */
    private String lastSearch = "";
    /**
     * Index of the first visible row: a list row in PICK mode, a grid row in NEEDS mode; it is
     * clamped to 0 through totalRows() - listRows().
     */
    private int scroll;
    private boolean draggingBar;
    @Nullable
    private List<BuilderPayloads.Entry> all;
    private List<Row> shown = List.of();
    /**
     * May hold a client key starting with "c:" until SENT_AS maps it to a server key.
     */
    @Nullable
    private String selected;
    private long lastClickAt;
    /** Shapes received while this panel is open, by server key. */
    private final Map<String, Shape> shapes = new LinkedHashMap<>();
    /** Client key to the key the server filed it under. */
    private static final Map<String, String> SENT_AS = new java.util.HashMap<>();
    /** Client keys a send is in flight for, and the errors of refused sends. */
    private static final java.util.Set<String> SENDING = new java.util.HashSet<>();
    /**
     * Keyed by client key; the preview shows the stored text instead of a shape.
     */
    private static final Map<String, String> SEND_ERRORS = new java.util.HashMap<>();

    @Nullable
    private BuilderPayloads.NeedsPayload needs;
    /**
     * Time in milliseconds at which render next asks for the needs.
     */
    private long askNeedsAt;
    /** What the last give-down said, and until when the readout carries it. */
    @Nullable
    private Component givenLine;
    private int givenColour;
    private long givenUntil;

    /**
     * Places the search box just under the title at the list's left edge, then registers itself as
     * open before asking, so the reply finds this panel.
     */
    BlueprintPanel(String variant, Mode mode, int x, int y) {
        this.variant = variant;
        this.mode = mode;
        this.x = x;
        this.y = y;
        Font font = Minecraft.getInstance().font;
        search = new net.minecraft.client.gui.components.EditBox(
                font, x + PADDING, y + TITLE_H + 1, LIST_W - 2, SEARCH_H - 1, label("search"));
        search.setBordered(false);
        search.setTextColor(AllayGui.TEXT);
        search.setHint(label("search").withStyle(ChatFormatting.GRAY));
        search.setMaxLength(40);
        open = this;
        if (mode == Mode.PICK) {
            ask(0, "");
        } else {
            ask(3, "");
            // The immediate ask covers the first second; render sends the later ones once this
            // time passes.
            askNeedsAt = Util.getMillis() + NEEDS_EVERY_MS;
        }
    }

    /** Asks the server: 0 for the list, 1 for a shape, 2 to pick, 3 for the needs. */
    static void ask(int what, String key) {
        // Fire and forget; answers come back through the received methods below, possibly after
        // the panel has closed.
        ClientPacketDistributor.sendToServer(new BuilderPayloads.AskPayload(what, key));
    }

    /** The server's list of blueprints; local schematics are added to it. */
    public static void receivedList(BuilderPayloads.ListPayload list) {
        // A list is ignored unless a PICK panel is open.
        BlueprintPanel p = open;
        if (p == null || p.mode != Mode.PICK) return;
        // A fresh list so local schematics can be appended; filter regroups everything, so their
        // place in it doesn't matter.
        List<BuilderPayloads.Entry> all = new java.util.ArrayList<>(list.entries());
        all.addAll(LocalSchematics.entries());
        p.all = all;
        // The server's current pick is preselected only when nothing is selected yet, so a
        // selection made by the player survives a list refresh.
        if (!list.picked().isEmpty() && p.selected == null) p.select(list.picked());
        p.filter();
        // Preview page hook: selects the preview blueprint.
        if ("builder_file".equals(com.renronix.allayfolks.dev.ScreenPreview.page())) {
            p.checkSelect("preview_tower");
        }
        // Scroll the selected entry into view.
        for (int i = 0; i < p.shown.size(); i++) {
            BuilderPayloads.Entry e = p.shown.get(i).entry();
            if (e != null && e.key().equals(p.selected)) p.scroll = Math.max(0, Math.min(i - 6, p.shown.size() - p.listRows()));
        }
    }

    /** A shape arrived; the ghost gets the first look at it. */
    public static void receivedShape(BuilderPayloads.ShapePayload shape) {
        // When the ghost claims the shape, the panel does not store it.
        if (BlueprintGhost.receivedShape(shape)) return;
        BlueprintPanel p = open;
        if (p == null) return;
        // Palette ids are resolved to block states once on arrival, so drawing each frame needn't
        // look them up.
        net.minecraft.world.level.block.state.BlockState[] palette = new net.minecraft.world.level.block.state.BlockState[shape.palette().size()];
        for (int i = 0; i < palette.length; i++) palette[i] = net.minecraft.world.level.block.Block.stateById(shape.palette().get(i));
        p.shapes.put(shape.key(), new Shape(shape, palette));
    }

    /**
     * The server answered a local schematic upload: an empty key carries the error, otherwise the
     * key is remembered and its shape asked for.
     */
    public static void receivedUpload(BuilderPayloads.UploadedPayload uploaded) {
        // Cleared in both outcomes; a refused key stays out of select's upload path because its
        // error is kept instead.
        SENDING.remove(uploaded.clientKey());
        if (uploaded.key().isEmpty()) {
            SEND_ERRORS.put(uploaded.clientKey(), uploaded.error());
            return;
        }
        SENT_AS.put(uploaded.clientKey(), uploaded.key());
        BlueprintPanel p = open;
        // With no panel open, the server key is still remembered, and a later select asks for the
        // shape then.
        if (p != null && !p.shapes.containsKey(uploaded.key())) ask(1, uploaded.key());
    }

    /** Resolve a picked key to one the server knows: client keys wait for their id. */
    @Nullable
    private static String resolved(@Nullable String key) {
        // Client keys resolve to null until their upload is accepted, which keeps the pick button
        // disabled and shows "sending" in the preview.
        if (key != null && key.startsWith("c:")) return SENT_AS.get(key);
        return key;
    }

    /** The answer to the needs the panel asks for every second. */
    public static void receivedNeeds(BuilderPayloads.NeedsPayload needs) {
        BlueprintPanel p = open;
        // The whole payload is replaced; the grid rows are rebuilt from it every time they are
        // drawn.
        if (p == null || p.mode != Mode.NEEDS) return;
        p.needs = needs;
    }

    /** What the last give-down said: nothing, it had none; so much in so many kinds; or room gone. */
    public static void receivedGiven(BuilderPayloads.GivenPayload given) {
        BlueprintPanel p = open;
        if (p == null || p.mode != Mode.NEEDS) return;
        // Chooses the readout from the total given. For example, total 0 with full gives
        // "gave_full"; 12 of one item kind gives "gave_one" with 12 and that item's name; 40 over
        // three kinds gives "gave_many" with 40 and 3. The room note is appended only when
        // something was given and full is set.
        int total = given.counts().stream().mapToInt(Integer::intValue).sum();
        net.minecraft.network.chat.MutableComponent line;
        if (total == 0) {
            line = label(given.full() ? "gave_full" : "gave_none");
        } else if (given.items().size() == 1) {
            line = label("gave_one", total,
                    new net.minecraft.world.item.ItemStack(
                            net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(given.items().get(0))).getHoverName());
        } else {
            line = label("gave_many", total, given.items().size());
        }
        if (total > 0 && given.full()) line.append(label("gave_room"));
        p.givenLine = line;
        // Warning colour when nothing was given or room ran out, otherwise the good colour.
        p.givenColour = given.full() || total == 0 ? AllayGui.WARN : AllayGui.GOOD;
        p.givenUntil = Util.getMillis() + GIVEN_SHOWN_MS;
    }

    /** The builder's state; also handed to the ghost of the allay whose screen is open. */
    public static void receivedState(BuilderPayloads.StatePayload payload) {
        // Stored even with no panel open, so a later panel's title and check marks use it.
        state = payload;
        // The ghost is fed only when the current screen is an AllayScreen with an allay, keyed by
        // that allay's entity id.
        if (Minecraft.getInstance().gui.screen() instanceof com.renronix.allayfolks.client.screen.AllayScreen ally
                && ally.getMenu().allay() != null) {
            BlueprintGhost.stateFor(ally.getMenu().allay().getId(), payload);
        }
    }

    /** Top-left corner of the open panel, or null when none is open. */
    @Nullable
    public static int[] shownBox() {
        // A new two-element array {x, y} on each call.
        BlueprintPanel p = open;
        return p == null ? null : new int[]{p.x, p.y};
    }

    /** The builder state last received. */
    @Nullable
    static BuilderPayloads.StatePayload state() {
        return state;
    }

    /** Drops the remembered builder state. */
    static void forgetState() {
        state = null;
    }

    /**
     * Closes the choice menu in every case, but clears `open` only if no newer panel has replaced
     * this one.
     */
    void closed() {
        com.renronix.allayfolks.client.BuildChoiceMenu.close();
        if (open == this) open = null;
    }

    private static Component groupName(String group) {
        // Groups starting with "#" are built-in groups translated by their name without the "#";
        // any other group is taken as a mod id and shows that mod's display name, or the raw id
        // when no such mod is loaded.
        if (group.startsWith("#")) return Component.translatable("screen.allayfolks.builder.group." + group.substring(1));
        if ("minecraft".equals(group)) return Component.literal("Minecraft");
        return Component.literal(net.neoforged.fml.ModList.get().getModContainerById(group)
                .map(mod -> mod.getModInfo().getDisplayName()).orElse(group));
    }

    private static int groupOrder(String group) {
        // Help sorts first at -1, then mod, yours, sent and world, other mods at 4 and Minecraft
        // last at 5; filter breaks ties by lowercase display name.
        return "#help".equals(group) ? -1
                : "#mod".equals(group) ? 0
                : "#yours".equals(group) ? 1
                : "#sent".equals(group) ? 2
                : "#world".equals(group) ? 3
                : "minecraft".equals(group) ? 5
                : 4; // other mods
    }

    private void filter() {
        lastSearch = search.getValue();
        // Leading and trailing spaces are ignored and matching is case-insensitive; an empty query
        // keeps every entry.
        String q = lastSearch.strip().toLowerCase(java.util.Locale.ROOT);
        Map<String, List<BuilderPayloads.Entry>> groups = new LinkedHashMap<>();
        if (all != null) for (BuilderPayloads.Entry e : all) {
            // An entry matches on its name, its detail or its group's display name, so typing a
            // mod's name lists all of that mod's blueprints.
            if (q.isEmpty() || e.name().toLowerCase(java.util.Locale.ROOT).contains(q)
                    || e.detail().toLowerCase(java.util.Locale.ROOT).contains(q)
                    || groupName(e.group()).getString().toLowerCase(java.util.Locale.ROOT).contains(q)) {
                groups.computeIfAbsent(e.group(), k -> new ArrayList<>()).add(e);
            }
        }
        List<String> order = new ArrayList<>(groups.keySet());
        order.sort(java.util.Comparator.comparingInt(BlueprintPanel::groupOrder)
                .thenComparing(g -> groupName(g).getString().toLowerCase(java.util.Locale.ROOT)));
        List<Row> rows = new ArrayList<>();
        for (String g : order) {
            // Each non-empty group gets one caption row before its entries; groups with no match
            // add no caption.
            rows.add(new Row(groupName(g), null));
            List<BuilderPayloads.Entry> list = groups.get(g);
            // Within a group, entries sort by lowercase name, then by detail.
            list.sort(java.util.Comparator.<BuilderPayloads.Entry, String>comparing(e -> e.name().toLowerCase(java.util.Locale.ROOT))
                    .thenComparing(BuilderPayloads.Entry::detail));
            for (BuilderPayloads.Entry e : list) {
                // Help entries show name and detail together through their own translation.
                rows.add(new Row("#help".equals(e.group())
                        ? Component.translatable("screen.allayfolks.builder.help_row", e.name(), e.detail())
                        : Component.literal(e.name()), e));
            }
        }
        shown = rows;
        // Keeps scroll valid for the new row count; when everything fits, the negative upper bound
        // is raised back to 0.
        scroll = Math.max(0, Math.min(scroll, shown.size() - listRows()));
    }

    /**
     * Records the selection at once, then fetches what the preview needs: an upload for an
     * unresolved local key, a shape request for a server key not yet cached, or nothing when the
     * shape is already here.
     */
    private void select(String key) {
        selected = key;
        String real = resolved(key);
        if (real == null) {
            // A local schematic the server doesn't know yet: send it once.
            if (!SENDING.contains(key) && !SEND_ERRORS.containsKey(key)) {
                String refused = LocalSchematics.send(key);
                // A non-null result is the refusal text; storing it shows it in the preview and
                // stops later selects from trying again.
                if (refused != null) SEND_ERRORS.put(key, refused); else SENDING.add(key);
            }
        } else if (!shapes.containsKey(real)) {
            ask(1, real);
        }
    }

    @Nullable
    private BuilderPayloads.Entry selectedEntry() {
        if (all == null || selected == null) return null;
        for (BuilderPayloads.Entry e : all) if (e.key().equals(selected)) return e;
        return null;
    }

    /**
     * One warning line per block that can't be built, with its count, plus one line for unknown
     * blocks; empty until needs arrive.
     */
    private List<net.minecraft.network.chat.Component> extraLines() {
        List<net.minecraft.network.chat.Component> lines = new ArrayList<>();
        if (needs == null) return lines;
        for (int i = 0; i < needs.cantBuild().size(); i++) {
            Block b = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getValue(needs.cantBuild().get(i));
            lines.add(label("cant", b.getName(), needs.cantCounts().get(i)));
        }
        if (needs.unknown() > 0) lines.add(label("unknown", needs.unknown()));
        return lines;
    }

    // --- needs grid ---
    private static final int GRID_COLS = 10;
    /**
     * At most two warning lines fit under the grid; when there are more, the second becomes a
     * "more" summary.
     */
    private static final int EXTRA_SHOWN = 2;

    private int totalRows() {
        if (mode == Mode.PICK) return shown.size();
        // The grid's row count comes from the number of lines after choice-menu changes, spread
        // over GRID_COLS columns.
        return needs == null ? 0 : GatherGrid.rowsOf(gridLines().size(), GRID_COLS);
    }

    private int gridX() {
        // Grid starts 12 pixels in from the panel's left edge.
        return x + 14 - 2;
    }

    private int gridY() {
        return listY() + 2;
    }

    private int gridRows() {
        // Grid cells are 22 pixels tall. With no warning lines, (144 - 4) / 22 = 6 rows; with
        // warnings, (140 - 22) / 22 = 5 rows; at least one row is always kept.
        int height = ROWS * ROW - 4 - (extraLines().isEmpty() ? 0 : EXTRA_SHOWN * 10 + 2);
        return Math.max(1, height / 22);
    }

    /** The lines shown in the grid: the build's needs with the choice menu's changes applied. */
    private List<BuilderTrackers.Line> gridLines() {
        // Rebuilt on each call, so changes made in the choice menu or a new needs reply show on
        // the next frame.
        return needs == null ? List.of()
                : com.renronix.allayfolks.client.BuildChoiceMenu.withChanges(
                        BuilderTrackers.linesOfNeeds(needs.rows()),
                        com.renronix.allayfolks.client.BuildChoiceMenu.Target.builder(allayUuid()));
    }

    static int height() {
        // The same for both modes: 14 + 13 + 144 + 15 + 8 = 194 pixels.
        return TITLE_H + SEARCH_H + ROWS * ROW + FOOTER_H + 8;
    }

    boolean contains(double mx, double my) {
        // Half-open bounds, so the right and bottom edges belong to whatever lies beyond the
        // panel.
        return mx >= x && mx < x + WIDTH && my >= y && my < y + height();
    }

    private int listY() {
        // The list starts 29 pixels below the top, under the title and the search box.
        return y + TITLE_H + SEARCH_H + 2;
    }

    // --- layout ---
    private int listRows() {
        // Rows visible at once; scroll clamping, the scrollbar and rowAt all compare this with
        // totalRows().
        return mode == Mode.PICK ? ROWS : gridRows();
    }

    private int barTop() {
        return mode == Mode.PICK ? listY() : gridY();
    }

    private int barHeight() {
        // The scrollbar runs the full list height in PICK mode and the grid's height in NEEDS
        // mode.
        return mode == Mode.PICK ? ROWS * ROW : gridRows() * 22;
    }

    private int listRight() {
        // The PICK list stops where the preview begins; in NEEDS mode the content runs to the
        // right padding.
        return mode == Mode.PICK ? x + PADDING + LIST_W : x + WIDTH - PADDING;
    }

    private int barX() {
        // The scrollbar sits 3 pixels inside the content's right edge; rowAt and overBar split the
        // pointer at barX() - 1.
        return listRight() - 3;
    }

    private int footerY() {
        // Below the 144-pixel list area in both modes, so buttons don't move between modes.
        return listY() + ROWS * ROW + 3;
    }

    private int previewX() {
        return x + PADDING + LIST_W + 5;
    }

    private int previewW() {
        return x + WIDTH - PADDING - previewX();
    }

    private int rowAt(double mx, double my) {
        // Returns -1 left of the list, over the scrollbar, or above the list.
        if (mx < x + PADDING - 2 || mx >= barX() - 1 || my < listY()) return -1;
        // For example, a pointer 30 pixels below listY() is row 2, and with scroll 5 that is index
        // 7; rows past the visible ones or past totalRows() give -1.
        int row = (int) ((my - listY()) / ROW);
        int index = scroll + row;
        return row < listRows() && index < totalRows() ? index : -1;
    }

    private boolean overBar(double mx, double my) {
        // Only active when the content overflows; one pixel of slack on each side makes the thin
        // bar easier to hit.
        return totalRows() > listRows() && mx >= barX() - 1 && mx < barX() + 3 + 1
                && my >= barTop() && my < barTop() + barHeight();
    }

    private void scrollToBar(double my) {
        int length = barHeight();
        int handle = AllayGui.scrollbarHandle(length, listRows(), totalRows());
        // Centres the handle on the pointer: with 40 rows and 12 visible, a pointer at barTop() +
        // handle / 2 gives scroll 0, and one at the bar's bottom minus handle / 2 gives 28;
        // positions outside are clamped.
        double fraction = (my - barTop() - handle / 2.0) / Math.max(1, length - handle);
        scroll = (int) Math.round(Math.max(0, Math.min(1, fraction)) * Math.max(0, totalRows() - listRows()));
    }

    private static net.minecraft.network.chat.MutableComponent label(String key, Object... args) {
        // Every text of the panel lives under the screen.allayfolks.builder. prefix; the result is
        // mutable so receivedGiven can append to it.
        return Component.translatable("screen.allayfolks.builder." + key, args);
    }

    private static int buttonW(Font font, Component text) {
        // Five pixels of padding on each side of the text.
        return font.width(text) + 10;
    }

    private Component closeLabel() {
        return label(mode == Mode.PICK ? "cancel" : "done");
    }

    private int closeX(Font font) {
        // Right-aligned; the folder button in PICK mode and the track button in NEEDS mode sit 4
        // pixels left of it in the same slot.
        return x + WIDTH - PADDING - buttonW(font, closeLabel());
    }

    /** A selected help entry gets "send to help" on the pick button. */
    private Component pickLabel() {
        // Scans the full list, so the label matches the selection even while a search hides it.
        if (selected != null && all != null) {
            for (BuilderPayloads.Entry e : all) {
                if (e.key().equals(selected) && "#help".equals(e.group())) return label("send_to_help");
            }
        }
        return label("pick");
    }

    private int pickX() {
        return x + PADDING;
    }

    private int folderX(Font font) {
        return closeX(font) - 4 - buttonW(font, label("open_folder"));
    }

    @Nullable
    private static java.util.UUID allayUuid() {
        // Null when the current screen isn't an AllayScreen or has no allay; the track button is
        // then drawn disabled.
        return Minecraft.getInstance().gui.screen() instanceof com.renronix.allayfolks.client.screen.AllayScreen ally
                && ally.getMenu().allay() != null ? ally.getMenu().allay().getUUID() : null;
    }

    private static Component trackLabel() {
        return label(com.renronix.allayfolks.client.BuilderWatch.isTracked(allayUuid()) ? "untrack" : "track");
    }

    private int trackX(Font font) {
        return closeX(font) - 4 - buttonW(font, trackLabel());
    }

    private boolean overButton(Font font, double mouseX, double mouseY, int bx, Component text) {
        int fy = footerY();
        // The hit band is FOOTER_H - 2 = 13 pixels tall, matching the drawn button sprite.
        return mouseY >= fy && mouseY < fy + FOOTER_H - 2
                && mouseX >= bx && mouseX < bx + buttonW(font, text);
    }

    /** The grid cell under the pointer. */
    @Nullable
    private BuilderTrackers.Line cellAt(double mouseX, double mouseY) {
        // Only NEEDS mode has grid cells; GatherGrid maps the pointer using the same layout the
        // grid was drawn with.
        return mode != Mode.NEEDS ? null : GatherGrid.at(gridLines(), gridX(), gridY(), GRID_COLS, gridRows(), scroll, mouseX, mouseY);
    }

    // --- behaviour ---

    boolean click(Font font, double mouseX, double mouseY, int button) {
        // An open choice menu takes the click.
        if (com.renronix.allayfolks.client.BuildChoiceMenu.isOpen()) {
            // While the menu is open, clicks elsewhere in the panel do nothing.
            com.renronix.allayfolks.client.BuildChoiceMenu.click(mouseX, mouseY);
            return false;
        }
        if (!contains(mouseX, mouseY)) return true;
        if (overButton(font, mouseX, mouseY, closeX(font), closeLabel())) return true;
        if (mode == Mode.NEEDS) {
            if (overButton(font, mouseX, mouseY, trackX(font), trackLabel())) {
                java.util.UUID tracked = allayUuid();
                com.renronix.allayfolks.client.BuilderWatch.setTracked(tracked, !com.renronix.allayfolks.client.BuilderWatch.isTracked(tracked));
                AllayScreen.playClick();
                return false;
            }
            // Checked after the buttons, so a click that lands on a button never reaches the grid.
            com.renronix.allayfolks.client.BuilderTrackers.Line cell = cellAt(mouseX, mouseY);
            // Button 3 opens the choice menu for the cell.
            if (cell != null && button == 3) {
                com.renronix.allayfolks.client.BuildChoiceMenu.open(variant,
                        com.renronix.allayfolks.client.BuildChoiceMenu.Target.builder(allayUuid()),
                        cell, (int) mouseX, (int) mouseY);
                AllayScreen.playClick();
                return false;
            }
            if (cell != null) {
                // Pin the cell and track this builder.
                GatherGrid.togglePin(cell);
                com.renronix.allayfolks.client.BuilderWatch.setTracked(allayUuid(), true);
                AllayScreen.playClick();
                return false;
            }
            // NEEDS mode returns here in every case, so the row handling below only runs in PICK
            // mode.
            if (overBar(mouseX, mouseY)) { draggingBar = true; scrollToBar(mouseY); return false; }
            return false;
        }
        if (mode == Mode.PICK) {
            // Needs a selection; pickSelected still returns false while a local schematic waits
            // for its server key.
            if (overButton(font, mouseX, mouseY, pickX(), pickLabel()) && selected != null) return pickSelected();
            if (overButton(font, mouseX, mouseY, folderX(font), label("open_folder"))) {
                LocalSchematics.openFolder();
                AllayScreen.playClick();
                return false;
            }
            // Every click that reaches here moves focus to the search box or takes it away,
            // depending on whether the click lands on it.
            search.setFocused(search.isMouseOver(mouseX, mouseY));
            if (search.isFocused()) {
                search.mouseClicked(new net.minecraft.client.input.MouseButtonEvent(mouseX, mouseY,
                        new net.minecraft.client.input.MouseButtonInfo(button, 0)), false);
                return false;
            }
        }
        if (overBar(mouseX, mouseY)) {
            draggingBar = true;
            scrollToBar(mouseY);
            return false;
        }
        int row = rowAt(mouseX, mouseY);
        if (mode == Mode.PICK && row >= 0 && shown.get(row).entry() != null) {
            String key = shown.get(row).entry().key();
            long now = Util.getMillis();
            // Only a second click on a key that was already selected counts; the first click just
            // selects and records the time.
            boolean doubleClick = key.equals(selected) && now - lastClickAt < DOUBLE_CLICK_MS;
            lastClickAt = now;
            select(key);
            AllayScreen.playClick();
            if (doubleClick) return pickSelected();
        }
        return false;
    }

    /** Asks the server to pick the selection, once it has a server key. */
    private boolean pickSelected() {
        // Uses the server key; a local schematic that hasn't been accepted yet can't be picked.
        String real = resolved(selected);
        if (real == null) return false;
        ask(2, real);
        return true;
    }

    void dragged(double mouseY) {
        // Only drags that began on the scrollbar move the list.
        if (draggingBar) scrollToBar(mouseY);
    }

    void released() {
        draggingBar = false;
    }

    void scrolled(double amount) {
        // Uses only the sign of the wheel amount: PICK moves two rows per notch, NEEDS one grid
        // row. For example, scroll 0 with a negative amount in PICK becomes min(2, totalRows() -
        // 12), then never below 0.
        scroll = Math.max(0, Math.min(scroll - (int) Math.signum(amount) * (mode == Mode.PICK ? 2 : 1), totalRows() - listRows()));
    }

    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // In NEEDS mode every key code except 41 is reported as handled.
        if (mode != Mode.PICK) return keyCode != 41;
        // The pick keys are left to enterPicks; other keys focus the search box and go to it.
        if (keyCode == 40 || keyCode == 88) return true;
        if (!search.isFocused() && keyCode != 41
                && keyCode != 43
                && keyCode != 340
                && keyCode != 344) search.setFocused(true);
        // Code 41 is never reported handled; any other key counts as handled when the box used it
        // or can take input.
        return keyCode != 41
                && (search.keyPressed(new net.minecraft.client.input.KeyEvent(keyCode, scanCode, modifiers))
                || search.canConsumeInput());
    }

    boolean enterPicks(int keyCode) {
        // True only in PICK mode, for a pick key, when a selection with a server key was sent.
        return mode == Mode.PICK && (keyCode == 40 || keyCode == 88) && pickSelected();
    }

    boolean charTyped(char character, int modifiers) {
        // NEEDS mode swallows typed characters; PICK mode sends them to the search box, focusing
        // it first.
        if (mode != Mode.PICK) return true;
        search.setFocused(true);
        return search.charTyped(new net.minecraft.client.input.CharacterEvent(character));
    }

    List<net.minecraft.network.chat.Component> tooltipAt(double mouseX, double mouseY) {
        // An open choice menu owns the cursor.
        if (com.renronix.allayfolks.client.BuildChoiceMenu.isOpen()) return List.of();
        if (mode == Mode.NEEDS) {
            BuilderTrackers.Line cell = cellAt(mouseX, mouseY);
            // The tooltip depends on whether an allay screen is open.
            return cell == null ? List.of() : GatherGrid.tooltip(cell, allayUuid() != null);
        }
        // NEEDS mode has already returned, so this folder tooltip and the row tooltips below only
        // apply in PICK mode.
        if (overButton(Minecraft.getInstance().font, mouseX, mouseY, folderX(Minecraft.getInstance().font), label("open_folder"))) {
            return List.of(label("open_folder_hint"));
        }
        int row = rowAt(mouseX, mouseY);
        if (row < 0) return List.of();
        if (mode == Mode.PICK) {
            BuilderPayloads.Entry e = shown.get(row).entry();
            return e == null ? List.of()
                    : List.of(Component.literal(e.name()), Component.literal(e.detail()).withStyle(ChatFormatting.GRAY));
        }
        return List.of();
    }

    // --- rendering ---

    void render(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY, float partialTicks) {
        // The search text is polled each frame; a change re-runs filter before anything is drawn.
        if (!search.getValue().equals(lastSearch)) filter();
        long now = Util.getMillis();
        if (mode == Mode.NEEDS && now >= askNeedsAt) {
            // Ask for the needs again every NEEDS_EVERY_MS while the panel is open.
            askNeedsAt = now + NEEDS_EVERY_MS;
            ask(3, "");
        }
        graphics.pose().pushMatrix();
        graphics.pose().translate(0, 0);
        int h = height();
        // A translucent shadow offset 3 pixels down and right, drawn before the window.
        graphics.fill(x + 3, y + 3, x + WIDTH + 3, y + h + 3, 0x50000000);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "window"), x, y, WIDTH, h);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "header"), x + 3, y + 3, WIDTH - 6, 12);
        // The NEEDS title names the build when the last builder state has a non-empty name.
        Component title = mode == Mode.PICK ? label("pick_title")
                : state != null && !state.name().isEmpty()
                ? label("needs_title_of", state.name()) : label("needs_title");
        // Trimmed so the title stays inside the header.
        graphics.text(font, font.plainSubstrByWidth(title.getString(), WIDTH - PADDING * 2 - 4), x + PADDING + 2, y + 5, ARGB.opaque(0xFFFFFF), true);
        if (mode == Mode.PICK) renderPick(graphics, font, mouseX, mouseY, now);
        else renderNeeds(graphics, font, mouseX, mouseY);
        // The scrollbar is drawn only when there are more rows than fit.
        if (totalRows() > listRows()) AllayGui.scrollbar(graphics, barX(), barTop(), barHeight(), scroll, listRows(), totalRows());
        Component close = closeLabel();
        button(graphics, font, closeX(font), footerY(), close, true, overButton(font, mouseX, mouseY, closeX(font), close));
        graphics.pose().popMatrix();
        // The choice menu draws over the panel.
        com.renronix.allayfolks.client.BuildChoiceMenu.render(graphics, font, mouseX, mouseY);
    }

    /**
     * Draws the search box and the list on the left, then on the right a preview square with the
     * selection's name, size and block count, then the footer buttons.
     */
    private void renderPick(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY, long now) {
        drawSearch(graphics, font, mouseX, mouseY);
        int rx = x + PADDING;
        int right = barX() - 2;
        if (all == null || shown.isEmpty()) {
            // No list yet reads "loading"; a list with no rows matching the search reads "none
            // found".
            Component empty = all == null ? label("loading") : label("none_found");
            graphics.text(font, empty, rx + (LIST_W - font.width(empty)) / 2, listY() + ROWS * ROW / 2 - 4, ARGB.opaque(AllayGui.FAINT), false);
        }
        int hovered = rowAt(mouseX, mouseY);
        // Draws at most ROWS rows, starting at scroll.
        for (int i = 0; i < ROWS && scroll + i < shown.size(); i++) {
            Row row = shown.get(scroll + i);
            int ry = listY() + i * ROW;
            if (row.entry() == null) {
                // A group caption: muted, with a rule after it.
                String text = font.plainSubstrByWidth(row.label().getString(), right - rx);
                graphics.text(font, text, rx, ry + 2, ARGB.opaque(AllayGui.FAINT), false);
                int lineX = rx + font.width(text) + 3;
                // The rule after a caption is skipped when the caption fills the width.
                if (lineX < right) graphics.fill(lineX, ry + 6, right, ry + 7, 0x408A7A63);
            } else {
                // The selected row and the row under the pointer share the highlight; the selected
                // row's text is also drawn in the good colour.
                boolean picked = row.entry().key().equals(selected);
                if (picked || scroll + i == hovered) {
                    graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "row_highlight"),
                            rx - 2, ry, right - rx + 2, ROW);
                }
                // A check in the gutter marks the builder's current blueprint.
                boolean current = state != null && row.entry().key().equals(state.key());
                if (current) graphics.blitSprite(RenderPipelines.GUI_TEXTURED, CHECK, rx + 1, ry + 3, 7, 7);
                graphics.text(font, font.plainSubstrByWidth(row.label().getString(), right - rx - 10), rx + 10, ry + 2,
                        ARGB.opaque(picked ? AllayGui.GOOD : AllayGui.TEXT), false);
            }
        }
        // right side: a square preview of the selection, its name and size below
        int px = previewX();
        int pw = previewW();
        int py = y + TITLE_H + 1;
        // The preview is square, as tall as it is wide.
        int ph = pw;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "inset"), px, py, pw, ph);
        BuilderPayloads.Entry sel = selectedEntry();
        String real = resolved(selected);
        Shape current = real == null ? null : shapes.get(real);
        String sendError = selected == null ? null : SEND_ERRORS.get(selected);
        int ty = py + ph + 3;
        // The cases are checked in order: nothing selected, upload refused, waiting for a server
        // key, waiting for the shape, shape status 2 shown as unreadable, status 1 shown as too
        // big, and otherwise the drawn shape.
        if (sel == null) {
            centred(graphics, font, label("pick_one"), px, pw, py + ph / 2 - 4, AllayGui.FAINT);
        } else if (sendError != null) {
            centred(graphics, font, label("send_refused", sendError), px, pw, py + ph / 2 - 12, AllayGui.WARN);
        } else if (real == null) {
            centred(graphics, font, label("sending"), px, pw, py + ph / 2 - 4, AllayGui.FAINT);
        } else if (current == null) {
            centred(graphics, font, label("loading"), px, pw, py + ph / 2 - 4, AllayGui.FAINT);
        } else if (current.payload().status() == 2) {
            centred(graphics, font, label("unreadable"), px, pw, py + ph / 2 - 4, AllayGui.WARN);
        } else if (current.payload().status() == 1) {
            centred(graphics, font, label("too_big"), px, pw, py + ph / 2 - 4, AllayGui.FAINT);
        } else {
            // Clips the shape 2 pixels inside the inset so it can't spill over its frame.
            graphics.enableScissor(px + 2, py + 2, px + pw - 2, py + ph - 2);
            drawShape(graphics, current, px + pw / 2f, py + ph / 2f, pw - 6, now);
            graphics.disableScissor();
        }
        if (sel != null) {
            for (FormattedCharSequence line : font.split(Component.literal(sel.name()), pw)) {
                // The name stops 30 pixels above the footer, leaving room for the size and block
                // lines.
                if (ty > footerY() - 30) break;
                graphics.text(font, line, px, ty, ARGB.opaque(AllayGui.TEXT), false);
                ty += 10;
            }
            // Size and block count are shown for any shape except an unreadable one, including one
            // too big to draw.
            if (current != null && current.payload().status() != 2) {
                BuilderPayloads.ShapePayload p = current.payload();
                graphics.text(font, label("size", p.sizeX(), p.sizeY(), p.sizeZ()), px, ty, ARGB.opaque(AllayGui.FAINT), false);
                graphics.text(font, label("blocks", p.count()), px, ty + 10, ARGB.opaque(AllayGui.FAINT), false);
            }
        }
        // Drawn disabled until the selection has a server key.
        button(graphics, font, pickX(), footerY(), pickLabel(), real != null,
                overButton(font, mouseX, mouseY, pickX(), pickLabel()));
        Component folder = label("open_folder");
        button(graphics, font, folderX(font), footerY(), folder, true, overButton(font, mouseX, mouseY, folderX(font), folder));
    }

    /**
     * Draws a ready count, the material grid, up to two warning lines, the track button and the
     * give-down readout; while needs haven't arrived only "loading" is drawn.
     */
    private void renderNeeds(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY) {
        int rx = x + PADDING;
        int right = barX() - 2;
        int top = y + TITLE_H + 2;
        if (needs == null) {
            graphics.text(font, label("loading"), rx, top + 1, ARGB.opaque(AllayGui.FAINT), false);
            return;
        }
        List<BuilderPayloads.NeedRow> rows = needs.rows();
        // "nothing picked" appears only when there are no rows and the last builder state has an
        // empty key.
        if (rows.isEmpty() && state != null && state.key().isEmpty()) {
            graphics.text(font, label("nothing_picked"), rx, top + 1, ARGB.opaque(AllayGui.FAINT), false);
        } else {
            // A row counts as ready once have reaches need; for example, 3 ready out of 5 rows
            // shows the count 3 of 5, and 5 of 5 shows "all ready" in the good colour.
            int done = (int) rows.stream().filter(r -> r.have() >= r.need()).count();
            graphics.text(font, done == rows.size() ? label("all_ready") : label("ready_count", done, rows.size()),
                    rx, top + 1, ARGB.opaque(done == rows.size() ? AllayGui.GOOD : AllayGui.TEXT), false);
        }
        // Re-clamped each frame because the number of grid rows can shrink between replies.
        scroll = Math.max(0, Math.min(scroll, totalRows() - listRows()));
        GatherGrid.draw(graphics, font, variant, gridLines(), gridX(), gridY(), GRID_COLS, gridRows(), scroll, mouseX, mouseY);
        // blocks that can't be built, below the grid
        List<net.minecraft.network.chat.Component> extra = extraLines();
        // Warning lines start 4 pixels below the last grid row.
        int ey = gridY() + gridRows() * 22 + 4;
        for (int i = 0; i < extra.size() && i < EXTRA_SHOWN; i++) {
            // With five warning lines, the first is shown and the second slot reads "more_cant"
            // with 4.
            Component line = i == EXTRA_SHOWN - 1 && extra.size() > EXTRA_SHOWN
                    ? label("more_cant", extra.size() - i) : extra.get(i);
            graphics.text(font, font.plainSubstrByWidth(line.getString(), right - rx), rx, ey + i * 10, ARGB.opaque(AllayGui.WARN), false);
        }
        Component track = trackLabel();
        button(graphics, font, trackX(font), footerY(), track, allayUuid() != null, overButton(font, mouseX, mouseY, trackX(font), track));
        // The last give-down's result for a few seconds, otherwise the hint.
        boolean given = givenLine != null && Util.getMillis() < givenUntil;
        Component foot = given ? givenLine : label("into_crate");
        graphics.text(font, font.plainSubstrByWidth(foot.getString(), trackX(font) - 4 - pickX()),
                pickX(), footerY() + 3, ARGB.opaque(given ? givenColour : AllayGui.FAINT), false);
    }

    /**
     * Wraps the text to the box width minus 6 and centres each line, stepping 10 pixels per line
     * downward from ty.
     */
    private static void centred(GuiGraphicsExtractor graphics, Font font, Component text, int bx, int bw, int ty, int rgb) {
        for (FormattedCharSequence line : font.split(text, bw - 6)) {
            graphics.text(font, line, bx + (bw - font.width(line)) / 2, ty, ARGB.opaque(rgb), false);
            ty += 10;
        }
    }

    /** Draws the shape through {@link BlueprintPicture}. */
    private static void drawShape(GuiGraphicsExtractor graphics, Shape shape, float cx, float cy, int box, long now) {
        BlueprintPicture.draw(graphics, shape.payload(), shape.palette(), cx, cy, box, now);
    }

    /**
     * Paints the search box by hand: a tinted fill, an outline and a magnifier that darken while
     * focused or hovered, then the hint or the typed text and a blinking cursor.
     */
    private void drawSearch(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY) {
        int bx = search.getX();
        int by = search.getY();
        int bw = search.getWidth();
        int bh = search.getHeight();
        boolean hot = search.isFocused() || search.isMouseOver(mouseX, mouseY);
        graphics.fill(bx, by, bx + bw, by + bh, 0x18000000);
        graphics.outline(bx, by, bw, bh, 0xFF000000 | (hot ? 0x3B2412 : 0x8A7A63));
        // a small magnifier glyph: a ring and its handle
        int gx = bx + 3;
        int gy = by + 2;
        int c = 0xFF000000 | (hot ? 0x3B2412 : 0x8A7A63);
        graphics.fill(gx + 1, gy, gx + 4, gy + 1, c);
        graphics.fill(gx + 1, gy + 4, gx + 4, gy + 5, c);
        graphics.fill(gx, gy + 1, gx + 1, gy + 4, c);
        graphics.fill(gx + 4, gy + 1, gx + 5, gy + 4, c);
        graphics.fill(gx + 4, gy + 5, gx + 5, gy + 6, c);
        graphics.fill(gx + 5, gy + 6, gx + 6, gy + 7, c);
        graphics.fill(gx + 6, gy + 7, gx + 7, gy + 8, c);
        int tx = bx + 12;
        int ty = by + (bh - 8) / 2 + 1;
        int room = bw - 14;
        String typed = search.getValue();
        if (typed.isEmpty()) {
            // The hint shows only while nothing is typed.
            graphics.text(font, font.plainSubstrByWidth(label("search").getString(), room - 4),
                    tx + 2, ty, ARGB.opaque(AllayGui.FAINT), false);
        }
        // Long text shows its end.
        String shown = typed;
        while (font.width(shown) > room - 2 && !shown.isEmpty()) shown = shown.substring(1);
        graphics.text(font, shown, tx, ty, ARGB.opaque(AllayGui.TEXT), false);
        // The cursor blinks on and off every 500 milliseconds while the box has focus.
        if (search.isFocused() && (Util.getMillis() / 500) % 2 == 0) {
            // Shifts the cursor by the number of characters dropped: with 30 typed, the last 20
            // shown and the cursor at 25, it sits after 15 shown characters; the result is clamped
            // to the shown text.
            int cursor = Math.max(0, Math.min(shown.length(), search.getCursorPosition() - (typed.length() - shown.length())));
            int cx = tx + font.width(shown.substring(0, cursor));
            graphics.fill(cx, ty - 1, cx + 1, ty + 9, 0xFF3B2412);
        }
    }

    /**
     * Inactive buttons use the disabled sprite and greyed text regardless of hover; every button
     * is 13 pixels tall.
     */
    private void button(GuiGraphicsExtractor graphics, Font font, int bx, int by, Component text, boolean active, boolean hovered) {
        int width = buttonW(font, text);
        String name = !active ? "button_disabled" : hovered ? "button_highlighted" : "button";
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, name), bx, by, width, 13);
        graphics.text(font, text, bx + (width - font.width(text)) / 2, by + 3,
                ARGB.opaque(active ? AllayGui.TEXT : 0xA09888), false);
    }

    // --- preview hooks ---

    /** Selects, from the results, the first entry whose detail contains the given text. */
    boolean checkSelect(String words) {
        // Looks only through the filtered rows and matches detail case-sensitively, selecting the
        // first match.
        for (Row row : shown) if (row.entry() != null && row.entry().detail().contains(words)) {
            select(row.entry().key());
            return true;
        }
        return false;
    }

    /** Whether the data for the current mode has arrived. */
    boolean checkLoaded() {
        // PICK mode is loaded once a list has arrived, NEEDS mode once needs have arrived.
        return mode == Mode.PICK ? all != null : needs != null;
    }
}
