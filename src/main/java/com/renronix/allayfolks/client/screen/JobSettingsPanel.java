package com.renronix.allayfolks.client.screen;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.colony.ComponentJson;
import com.renronix.allayfolks.entity.job.JobSettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The job settings panel: one mode or count per item, the job's toggles, a
 * search box and an area-only switch. The server fills the open panel through
 * {@link #received}; a copy mode lists other Allays to copy settings from.
 */
public final class JobSettingsPanel {
    private static final Identifier CHECK = AllayFolks.id("icon/check_small");
    private static final Identifier CROSS = AllayFolks.id("icon/cross");
    private static final Identifier STAR = AllayFolks.id("icon/star");

    /** The area-only switch's icon. */
    private static final ItemStack AREA_ICON = new ItemStack(Items.COMPASS);

    /** Text colour for each mode: 0 green, 1 grey, 2 amber. */
    private static final int[] MODE_COLOURS = {0x2E6B1F, 0x8A7A63, 0xB07800};

    /** The forward cycle order on a three-mode job: 0, then 2, then 1. */
    private static final int[] CYCLE = {0, 2, 1};

    /** The panel width. */
    static final int WIDTH = 176;
    private static final int PADDING = 6;
    private static final int TITLE_H = 14;
    private static final int SEARCH_H = 13;
    private static final int ROW = 12;
    /** The rows shared by the toggles and the item list. */
    private static final int ROWS = 10;
    private static final int FOOTER_H = 15;
    private static final int STEP_W = 11;
    private static final int COUNT_W = 28;
    /** Shift steps a count eight at a time. */
    private static final int SHIFT_STEP = 8;

    /** The off/on switch on a toggle row. */
    static final int SWITCH_W = 18;
    static final int SWITCH_H = 9;
    private static final int SWITCH_KNOB = 7;
    private static final int SWITCH_OUTLINE = 0xFF5A4830;

    /** The most item keys one {@code SetPayload} carries; bigger batches are sent as several. */
    private static final int SEND_AT_ONCE = 128;

    /** The area-only switch's width, at the search row's right end. */
    private static final int AREA_W = 33;

    /**
     * Shared by every panel and kept between openings, so the area switch is remembered.
     */
    private static boolean areaOnly;

    /** The open panel, or null: server->client settings updates fill it in place. */
    @Nullable
    private static JobSettingsPanel open;

    /** The sprite variant the panel draws with. */
    private final String variant;
    /** Which job these settings belong to. */
    private final JobSettings spec;
    private final int x;
    private final int y;
    /** How many item rows the list shows: {@code ROWS} less one per toggle row. */
    private final int listRows;
    private final EditBox search;

    /** The value the All-on button sets. */
    private int defaultValue;
    /** The server's item rows, sorted by name; null until the first update arrives. */
    @Nullable
    private List<Row> all;
    /** The rows left after the area switch and the search filter. */
    private List<Row> shown = List.of();
    /** The job's on/off switches, kept out of the item list. */
    private List<Row> toggles = List.of();
    /** The first listed row, for scrolling. */
    private int scroll;
    /** The search text the last filter ran over, to notice typing without a listener. */
    private String lastSearch = "";
    /** Whether an LMB drag is scrolling via the scrollbar (see {@link #click} and {@link #dragged}). */
    private boolean draggingBar;

    /* copy mode: instead of the item list, a list of other Allays to copy settings from */
    private static final int SOURCE_ROW = 22;
    /** The size of a source Allay's head. */
    private static final int HEAD = 16;

    private final IntConsumer menuClick;
    private boolean copying;
    /** The Allays for the copy mode, or null while they load. */
    @Nullable
    private List<Source> sources;

    /** One item or toggle row from the server. */
    private static final class Row {
        final String key;
        final ItemStack icon;
        final Component name;
        /** The mod that registers the item, found through the mod list. */
        final String mod;
        /**
         * On counted jobs this holds the count, 0 (off) or 2 to 64. Otherwise it is an index into
         * spec.modes().
         */
        int mode;
        /** Whether the item is in the area right now. */
        boolean here;

        Row(JobSettings.Entry entry) {
            key = entry.key();
            icon = new ItemStack(BuiltInRegistries.ITEM.getValue(entry.icon()));
            name = Component.translatable(entry.name());
            // Falls back to the bare namespace when no loaded mod has that id.
            mod = ModList.get().getModContainerById(entry.id().getNamespace())
                    .map(container -> container.getModInfo().getDisplayName())
                    .orElse(entry.id().getNamespace());
            mode = entry.mode();
        }
    }

    /** What a control in the open panel is. */
    private enum Part {NONE, ROW, TOGGLE, AREA, ALL_ON, ALL_OFF, DONE, COPY}

    /** A source Allay from a copy-mode reply, with its settings summary. */
    private record Source(UUID id, Component name, EntityType<?> type, CompoundTag look, Component summary, boolean sameJob) {}

    /** The highlighted {@link #sources} row, or -1. */
    private int picked = -1;
    /** The first shown {@link #sources} row. */
    private int sourceScroll;
    /** Set by {@link #checkCopyFrom}: the next reply highlights its first row. */
    private boolean pickFirst;
    /** The two-click send's expiry: the first click arms it, a second before this sends. */
    private long sendSureUntil;
    /** A send was just made: the button shows its sent state until this expires. */
    private long sentUntil;

    /** Opens the panel and asks the server for its rows. */
    JobSettingsPanel(String variant, JobSettings spec, IntConsumer menuClick, int x, int y) {
        this.variant = variant;
        this.spec = spec;
        this.menuClick = menuClick;
        this.x = x;
        this.y = y;
        // Each toggle row costs one list row. For example, 2 toggles leave 8 item rows.
        listRows = ROWS - spec.toggles().size();
        Font font = Minecraft.getInstance().font;
        search = new EditBox(font, x + PADDING, searchY(), 131, ROW, label("search"));
        search.setBordered(false);
        search.setTextColor(AllayGui.TEXT);
        search.setHint(label("search").withStyle(ChatFormatting.GRAY));
        search.setMaxLength(40);
        // This must be set before the request below goes out, since received() and
        // receivedSources() drop any reply that arrives while open is null or belongs to another
        // panel.
        open = this;
        menuClick.accept(50); // ask the server; the list fills in when the reply lands
    }

    /** A server settings update: refreshes {@code open} if its panel is waiting for it. */
    public static void received(List<JobSettings.Entry> entries, int defaultValue, List<String> inArea) {
        JobSettingsPanel panel = open;
        if (panel == null) return;
        List<Row> rows = new ArrayList<>();
        List<Row> toggles = new ArrayList<>();
        // A set makes the per-entry membership check cheap. Repeated keys in inArea collapse.
        Set<String> here = new HashSet<>(inArea);
        for (JobSettings.Entry entry : entries) {
            Row row = new Row(entry);
            row.here = here.contains(entry.key());
            // Keys starting with "#" are this job's toggles; everything else is the list.
            (entry.key().startsWith("#") ? toggles : rows).add(row);
        }
        // Names are lower-cased under Locale.ROOT, so the sort order does not depend on the
        // player's locale.
        rows.sort(Comparator.comparing(r -> r.name.getString().toLowerCase(Locale.ROOT)));
        panel.defaultValue = defaultValue;
        panel.toggles = toggles;
        // all must be in place before filter() runs, because filter() reads it. A later update
        // replaces the rows and keeps the current scroll, clamped.
        panel.all = rows;
        panel.filter();
    }

    /** A copy-mode reply: the Allays the panel can copy settings from. */
    public static void receivedSources(CompoundTag tag) {
        JobSettingsPanel panel = open;
        Minecraft minecraft = Minecraft.getInstance();
        if (panel == null || minecraft.level == null) return;
        List<Source> sources = new ArrayList<>();
        ListTag list = tag.getListOrEmpty("Allays");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag row = list.getCompoundOrEmpty(i);
            Component name = null;
            try {
                name = ComponentJson.fromJson(row.getStringOr("Name", ""), minecraft.level.registryAccess());
            } catch (RuntimeException ignored) {
                // unreadable name: fall back to the type's name below
            }
            var type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.tryParse(row.getStringOr("Type", "")));
            // A name that is missing, empty or failed to parse falls back to the entity type's
            // name.
            if (name == null) {
                name = type.getDescription();
            }
            sources.add(new Source(
                    row.read("Id", UUIDUtil.CODEC).orElse(null),
                    name,
                    type,
                    row.getCompoundOrEmpty("Look"),
                    panel.spec.summary(row.getIntOr("A", 0), row.getIntOr("B", 0)),
                    row.getBooleanOr("Same", false)
            ));
        }
        panel.sources = sources;
        // Only a test's checkCopyFrom sets pickFirst. An empty reply still leaves nothing
        // highlighted.
        panel.picked = panel.pickFirst && !sources.isEmpty() ? 0 : -1;
        // The list was replaced, so the old scroll position no longer applies.
        panel.sourceScroll = 0;
    }

    /** Switches the body to the copy list and asks the server for it. */
    private void startCopying() {
        copying = true;
        sources = null;
        picked = -1;
        sourceScroll = 0;
        // A send left armed or marked sent from an earlier visit must not carry over into this
        // one.
        sendSureUntil = 0;
        sentUntil = 0;
        search.setFocused(false);
        // sources stays null, which shows the loading text, until receivedSources fills it in.
        menuClick.accept(51);
    }

    /** Copies the {@link #picked} Allay's settings onto this one, then reloads the list. */
    private void copyPicked() {
        // picked can be stale if a newer reply shrank the list, so it is checked against the
        // current size.
        if (sources == null || picked < 0 || picked >= sources.size()) return;
        ClientPacketDistributor.sendToServer(new JobSettings.CopyPayload(sources.get(picked).id()));
        copying = false;
        // Clearing all shows the loading text in place of the list until the next settings update
        // arrives through received().
        all = null;
        filter();
    }

    /** The copy button in the header, left of the help button. */
    private int copyButtonW(Font font) {
        return font.width(Component.translatable("screen.allayfolks.job_settings.copy")) + 8;
    }

    private int copyButtonX(Font font) {
        return helpButtonX() - 3 - copyButtonW(font);
    }

    /** Whether the cursor is over the copy button. */
    private boolean overCopyButton(Font font, double mouseX, double mouseY) {
        return !copying && mouseX >= copyButtonX(font) && mouseX < copyButtonX(font) + copyButtonW(font)
                && mouseY >= y + 3 && mouseY < y + TITLE_H - 1;
    }

    private int sourceTop() {
        return toggleY();
    }

    /** The visible copy rows: as many 22px rows as fit the body space. */
    private int sourceRows() {
        // Body height over 22px rows. From y + 15 to y + 151 is 136 pixels, so 6 rows fit.
        return (footerY() - 3 - sourceTop()) / SOURCE_ROW;
    }

    private int sourceAt(double mouseX, double mouseY) {
        // The x range stops short of the scrollbar column, so the bar never picks a row.
        if (sources == null || mouseX < x + PADDING - 2 || mouseX >= x + WIDTH - PADDING - 3 - 1 || mouseY < sourceTop()) {
            return -1;
        }
        int onScreen = (int) ((mouseY - sourceTop()) / SOURCE_ROW);
        int index = sourceScroll + onScreen;
        // The row must be both on screen and inside the list. A click below the last source picks
        // nothing.
        return onScreen < sourceRows() && index < sources.size() ? index : -1;
    }

    private static Component copyLabel(String name) {
        return Component.translatable("screen.allayfolks.job_settings.copy_" + name);
    }

    private int copyFooterX() {
        return allOnX();
    }

    private int backX(Font font) {
        return x + WIDTH - PADDING - buttonW(font, copyLabel("back"));
    }

    /** The send button's label: send, the confirm prompt while armed, or sent. */
    private Component sendLabel() {
        long now = Util.getMillis();
        // The sent state is checked before the armed state, so a fresh send always shows as sent.
        if (now < sentUntil) {
            return copyLabel("sent");
        }
        if (now < sendSureUntil && sources != null) {
            return Component.translatable("screen.allayfolks.job_settings.copy_send_sure", sources.size());
        }
        return copyLabel("send");
    }

    private int sendX(Font font) {
        return backX(font) - 3 - buttonW(font, sendLabel());
    }

    private boolean canSend() {
        // Sending needs a loaded, non-empty list, and is blocked while the sent label is still
        // showing.
        return sources != null && !sources.isEmpty() && Util.getMillis() >= sentUntil;
    }

    /** The copy button names its Allay once one is highlighted and the name fits the gap before send. */
    private Component copyFooterLabel(Font font) {
        if (picked < 0 || sources == null || picked >= sources.size()) {
            return copyLabel("button");
        }
        Component named = Component.translatable("screen.allayfolks.job_settings.copy_button_from", sources.get(picked).name());
        // A name too long for the gap before the send button falls back to the plain label.
        return buttonW(font, named) <= sendX(font) - 3 - copyFooterX() ? named : copyLabel("button");
    }

    /** A copy-mode click: a row highlights, the footer copies, sends, or returns. */
    private boolean clickCopying(Font font, double mouseX, double mouseY) {
        int fy = footerY();
        if (mouseY >= fy && mouseY < fy + FOOTER_H - 2) {
            if (mouseX >= copyFooterX() && mouseX < copyFooterX() + buttonW(font, copyFooterLabel(font))
                    && picked >= 0) {
                copyPicked();
                AllayScreen.playClick();
            } else if (mouseX >= sendX(font) && mouseX < sendX(font) + buttonW(font, sendLabel()) && canSend()) {
                long now = Util.getMillis();
                // This is the two-click send. The first click arms it for 3 seconds. A second
                // click inside that window sends once, disarms, and shows the sent label for 2
                // seconds, during which canSend() is false and further clicks do nothing.
                if (now < sendSureUntil) {
                    ClientPacketDistributor.sendToServer(new JobSettings.SendToAllPayload());
                    sendSureUntil = 0;
                    sentUntil = now + 2000L;
                } else {
                    sendSureUntil = now + 3000L;
                }
                AllayScreen.playClick();
            } else if (mouseX >= backX(font) && mouseX < backX(font) + buttonW(font, copyLabel("back"))) {
                copying = false;
                AllayScreen.playClick();
            }
            // Copy-mode footer clicks never close the panel.
            return false;
        }
        int index = sourceAt(mouseX, mouseY);
        if (index >= 0) {
            picked = index; // highlight only: the footer copy button takes it
            AllayScreen.playClick();
        }
        return false;
    }

    /** The copy mode's body: the head/name/summary rows, then the footer buttons. */
    private void renderCopying(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY) {
        int rx = x + PADDING;
        int right = x + WIDTH - PADDING - 3 - 2;
        int rows = sourceRows();
        if (sources != null && !sources.isEmpty()) {
            int hovered = sourceAt(mouseX, mouseY);
            for (int i = 0; i < rows && sourceScroll + i < sources.size(); i++) {
                int index = sourceScroll + i;
                Source source = sources.get(index);
                int ry = sourceTop() + i * SOURCE_ROW;
                if (index == picked || index == hovered) {
                    graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "row_highlight"),
                            rx - 2, ry, right - rx + 2, SOURCE_ROW - 1);
                }
                AllayGui.renderHead(graphics, source.type(), source.id(), source.look(), rx, ry + 3, HEAD);
                int tx = rx + HEAD + 4;
                String name = font.plainSubstrByWidth(source.name().getString(), right - tx);
                graphics.text(font, name, tx, ry + 2, ARGB.opaque(index == picked ? AllayGui.GOOD : AllayGui.TEXT), false);
                graphics.text(font, font.plainSubstrByWidth(source.summary().getString(), right - tx), tx, ry + 12,
                        ARGB.opaque(AllayGui.FAINT), false);
            }
            if (sources.size() > rows) {
                AllayGui.scrollbar(graphics, x + WIDTH - PADDING - 3, sourceTop(), rows * SOURCE_ROW,
                        sourceScroll, rows, sources.size());
            }
        } else {
            Component empty = sources == null
                    ? Component.translatable("screen.allayfolks.job_settings.loading") : copyLabel("none");
            List<FormattedCharSequence> lines = font.split(empty, WIDTH - 2 * (PADDING + 4));
            // Centres the block of 10px lines in the body. For 3 lines it starts 15 pixels above
            // the middle.
            int ty = sourceTop() + rows * SOURCE_ROW / 2 - lines.size() * 5;
            for (FormattedCharSequence line : lines) {
                graphics.text(font, line, x + (WIDTH - font.width(line)) / 2, ty, ARGB.opaque(AllayGui.FAINT), false);
                ty += 10;
            }
        }
        int fy = footerY();
        boolean inFooter = mouseY >= fy && mouseY < fy + FOOTER_H - 2;
        Component copy = copyFooterLabel(font);
        button(graphics, font, copyFooterX(), fy, copy, picked >= 0,
                inFooter && mouseX >= copyFooterX() && mouseX < copyFooterX() + buttonW(font, copy));
        Component send = sendLabel();
        button(graphics, font, sendX(font), fy, send, canSend(),
                inFooter && mouseX >= sendX(font) && mouseX < sendX(font) + buttonW(font, send));
        button(graphics, font, backX(font), fy, copyLabel("back"), true,
                inFooter && mouseX >= backX(font) && mouseX < backX(font) + buttonW(font, copyLabel("back")));
    }

    /** Drops {@code open} when this panel leaves. */
    void closed() {
        // A newer panel may already have replaced open. Only this panel's own entry is cleared.
        if (open == this) open = null;
    }

    /** The panel's fixed height. */
    static int height() {
        return 172;
    }

    boolean contains(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + WIDTH && mouseY >= y && mouseY < y + height();
    }

    /** Rebuilds {@link #shown} from the row list, the area mode and the search text. */
    private void filter() {
        lastSearch = search.getValue();
        // Surrounding spaces are ignored and matching ignores case. Empty text lets every row
        // through.
        String words = lastSearch.strip().toLowerCase(Locale.ROOT);
        // A row matches on its shown name, its mod's display name, or its key. Before the first
        // update there is nothing to filter.
        shown = all == null ? List.of() : all.stream()
                .filter(row -> !areaOnly || row.here)
                .filter(row -> words.isEmpty()
                        || row.name.getString().toLowerCase(Locale.ROOT).contains(words)
                        || row.mod.toLowerCase(Locale.ROOT).contains(words)
                        || row.key.toLowerCase(Locale.ROOT).contains(words))
                .toList();
        // Clamps the scroll so the last page stays full. If 25 rows are shown in 8 list rows, the
        // furthest scroll is 17. A list shorter than the view makes the upper bound negative, so
        // max(0, ...) pins the scroll to 0.
        scroll = Math.max(0, Math.min(scroll, shown.size() - listRows));
    }

    /** Sets rows to one mode locally and sends them, {@link #SEND_AT_ONCE} keys per packet. */
    private void set(List<Row> rows, int mode) {
        // An empty selection sends no packet at all.
        if (rows.isEmpty()) return;
        List<String> keys = new ArrayList<>();
        for (Row row : rows) {
            // The local mode changes at once, so the row redraws before any server update comes
            // back.
            row.mode = mode;
            keys.add(row.key);
        }
        // Sends in slices of SEND_AT_ONCE. For example, 300 keys go out as 128, 128 and 44.
        // List.copyOf detaches each slice from the keys list that subList only views.
        for (int from = 0; from < keys.size(); from += SEND_AT_ONCE) {
            ClientPacketDistributor.sendToServer(new JobSettings.SetPayload(
                    List.copyOf(keys.subList(from, Math.min(keys.size(), from + SEND_AT_ONCE))), mode));
        }
    }

    /**
     * Where one row click takes its mode. Jobs with fewer than three modes step
     * to the next one. Three-mode jobs follow {@link #CYCLE}, or walk it
     * backwards when {@code back} is set.
     */
    private int nextMode(int mode, boolean back) {
        int modes = spec.modes().length;
        // With two modes this alternates 0, 1, 0. spec.modes() has to be non-empty here, or the
        // modulo divides by zero.
        if (modes < 3) return (mode + 1) % modes;
        int place = mode == 0 ? 0 : mode == 2 ? 1 : 2;
        // Three-mode jobs find the mode's place in CYCLE, then step one place forward or two (one
        // back, mod 3). From mode 0, forward gives CYCLE[1] = 2 and back gives CYCLE[2] = 1. Any
        // mode other than 0 or 2 is treated as place 2, the same as mode 1.
        return CYCLE[(place + (back ? 2 : 1)) % 3];
    }

    /** A count step: a first step up from zero lands on at least two, anything below two is zero (off), 64 at most. */
    private static int nextCount(int count, int by) {
        // Worked steps: 0 by +1 gives 2, 0 by +8 gives 8, 60 by +8 gives 64, 2 by -1 gives 1 and
        // so 0 (off), and 9 by -8 gives 1 and so 0. A count is therefore never 1.
        int next = count + by;
        if (by > 0 && count == 0) next = Math.max(2, by);
        return next < 2 ? 0 : Math.min(64, next);
    }

    /**
     * A rounded off/on switch: a dark outline, a green (on) or grey (off) face
     * with a darker bottom line, and a light knob at the on or off end.
     */
    static void drawSwitch(GuiGraphicsExtractor graphics, int sx, int sy, boolean on) {
        int right = sx + SWITCH_W;
        int bottom = sy + SWITCH_H;
        graphics.fill(sx + 1, sy, right - 1, sy + 1, SWITCH_OUTLINE);
        graphics.fill(sx + 1, bottom - 1, right - 1, bottom, SWITCH_OUTLINE);
        graphics.fill(sx, sy + 1, sx + 1, bottom - 1, SWITCH_OUTLINE);
        graphics.fill(right - 1, sy + 1, right, bottom - 1, SWITCH_OUTLINE);
        graphics.fill(sx + 1, sy + 1, right - 1, bottom - 2, on ? 0xFF5FA84A : 0xFFA89C88);
        graphics.fill(sx + 1, bottom - 2, right - 1, bottom - 1, on ? 0xFF478637 : 0xFF8C806C);
        // the knob rests against the switch's own frame
        int knob = on ? right - 1 - SWITCH_KNOB : sx + 1;
        int edge = on ? knob - 1 : knob + SWITCH_KNOB;
        graphics.fill(edge, sy + 1, edge + 1, bottom - 1, SWITCH_OUTLINE);
        graphics.fill(knob, sy + 1, knob + SWITCH_KNOB, bottom - 2, 0xFFF4ECDA);
        graphics.fill(knob, bottom - 2, knob + SWITCH_KNOB, bottom - 1, 0xFFC8BCA4);
    }

    /** The top of the toggle rows, under the title. */
    private int toggleY() {
        return y + TITLE_H + 1;
    }

    /** The search row's top, under the toggle rows. */
    private int searchY() {
        // The search row moves down 12 pixels per toggle row.
        return toggleY() + spec.toggles().size() * ROW + 2;
    }

    /** The area switch's left edge, at the search row's right end. */
    private int areaX() {
        // With the panel at x = 0 this is 140. The search box ends at 137, leaving a 3px gap.
        return x + WIDTH - PADDING - AREA_W + 3;
    }

    private boolean overArea(double mouseX, double mouseY) {
        return mouseX >= areaX() && mouseX < x + WIDTH - PADDING
                && mouseY >= searchY() && mouseY < searchY() + SEARCH_H - 1;
    }

    private int listY() {
        return searchY() + SEARCH_H + 1;
    }

    private int footerY() {
        // The footer never moves, because toggles take their rows from the shared ROWS budget.
        // With 0 toggles the list starts at y + 31 and ends at y + 151. With 2 toggles it starts
        // at y + 55, shows 8 rows and still ends at y + 151, with the footer at y + 154.
        return y + TITLE_H + SEARCH_H + 4 + ROWS * ROW + 3;
    }

    private int right() {
        return x + WIDTH - PADDING - 3 - 2; // left of the scrollbar slot
    }

    private int plusX() {
        return right() - STEP_W;
    }

    private int minusX() {
        // With the panel at x = 0: right() is 165, plus starts at 154 and minus at 115, with the
        // 28px count between them.
        return plusX() - COUNT_W - STEP_W;
    }

    private int barX() {
        return x + WIDTH - PADDING - 3;
    }

    private boolean overBar(double mouseX, double mouseY) {
        // The bar takes clicks only when the list overflows, and its hit area is one pixel wider
        // on each side than the drawn column.
        return shown.size() > listRows && mouseX >= barX() - 1 && mouseX < barX() + 3 + 1
                && mouseY >= listY() && mouseY < listY() + listRows * ROW;
    }

    /** Scrolls so the scrollbar handle centres on the pointer. */
    private void scrollToBar(double mouseY) {
        int height = listRows * ROW;
        int handle = AllayGui.scrollbarHandle(height, listRows, shown.size());
        // along is where the handle's top falls, as a fraction of the track it can travel.
        // Math.max(1, ...) avoids dividing by zero when the handle fills the whole track.
        double along = (mouseY - listY() - handle / 2.0) / Math.max(1, height - handle);
        // The fraction is clamped to 0..1 and scaled onto 0..(shown.size() - listRows). With 20
        // rows in an 8-row view, the bottom of the track gives a scroll of 12.
        scroll = (int) Math.round(Math.max(0, Math.min(1, along)) * Math.max(0, shown.size() - listRows));
    }

    private int rowAt(double mouseX, double mouseY) {
        if (mouseX < x + PADDING - 2 || mouseX >= x + WIDTH - PADDING - 3 - 1 || mouseY < listY()) return -1;
        int index = scroll + (int) ((mouseY - listY()) / ROW);
        // The visible-row test uses the unrounded fraction. A pointer at or below the last visible
        // row therefore picks nothing, even when more rows exist below.
        return (mouseY - listY()) / ROW < listRows && index < shown.size() ? index : -1;
    }

    /** The toggle under the pointer, or -1: rows span the full width. */
    private int toggleAt(double mouseX, double mouseY) {
        // Toggle rows run past the scrollbar column to the panel's inner edge. A pointer below the
        // toggles gives an index past their size, which returns -1.
        if (mouseX < x + PADDING - 2 || mouseX >= x + WIDTH - PADDING || mouseY < toggleY()) return -1;
        int index = (int) ((mouseY - toggleY()) / ROW);
        return index < toggles.size() ? index : -1;
    }

    private MutableComponent label(String name) {
        return Component.translatable("screen.allayfolks.job_settings." + spec.id() + "." + name);
    }

    private static Component doneLabel() {
        return Component.translatable("screen.allayfolks.job_settings.done");
    }

    private static int buttonW(Font font, Component text) {
        return font.width(text) + 10;
    }

    private int allOnX() {
        return x + PADDING;
    }

    private int allOffX(Font font) {
        return allOnX() + buttonW(font, label("all_on")) + 3;
    }

    private int doneX(Font font) {
        return x + WIDTH - PADDING - buttonW(font, doneLabel());
    }

    /**
     * The footer is checked first. Within the body, toggles, the area switch and list rows sit in
     * separate bands, so the order beneath decides no overlaps.
     */
    private Part partAt(Font font, double mouseX, double mouseY) {
        int fy = footerY();
        if (mouseY >= fy && mouseY < fy + FOOTER_H - 2) {
            if (mouseX >= allOnX() && mouseX < allOnX() + buttonW(font, label("all_on"))) return Part.ALL_ON;
            if (mouseX >= allOffX(font) && mouseX < allOffX(font) + buttonW(font, label("all_off"))) return Part.ALL_OFF;
            if (mouseX >= doneX(font) && mouseX < doneX(font) + buttonW(font, doneLabel())) return Part.DONE;
            return Part.NONE;
        }
        if (toggleAt(mouseX, mouseY) >= 0) return Part.TOGGLE;
        if (overArea(mouseX, mouseY)) return Part.AREA;
        return rowAt(mouseX, mouseY) >= 0 ? Part.ROW : Part.NONE;
    }

    /** Handles a click; true when it falls outside the panel or hits Done. Mouse button 3 cycles backwards. */
    boolean click(Font font, double mouseX, double mouseY, int button) {
        if (!contains(mouseX, mouseY)) return true;
        // In copy mode, clicks never reach the item list. They only return true when they land
        // outside the panel.
        if (copying) return clickCopying(font, mouseX, mouseY);
        if (overCopyButton(font, mouseX, mouseY)) {
            startCopying();
            AllayScreen.playClick();
            return false;
        }
        // clicking the box focuses it; any other control blurs it, its text kept
        search.setFocused(search.isMouseOver(mouseX, mouseY));
        if (search.isFocused()) {
            // The click is forwarded so the EditBox can place its cursor.
            search.mouseClicked(new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, 0)), false);
            return false;
        }
        // A click on the bar starts a drag, and the bar is checked before any other control.
        if (overBar(mouseX, mouseY)) {
            draggingBar = true;
            scrollToBar(mouseY);
            return false;
        }
        switch (partAt(font, mouseX, mouseY)) {
            case ROW -> {
                Row row = shown.get(rowAt(mouseX, mouseY));
                if (spec.counted()) {
                    boolean less = mouseX >= minusX() && mouseX < minusX() + STEP_W;
                    boolean more = mouseX >= plusX() && mouseX < plusX() + STEP_W;
                    if (!less && !more) return false; // only the step buttons change a count
                    int by = Minecraft.getInstance().hasShiftDown() ? SHIFT_STEP : 1;
                    set(List.of(row), nextCount(row.mode, less ? -by : by));
                } else {
                    set(List.of(row), nextMode(row.mode, button == 3));
                }
            }
            // flips the switch between modes 0 and 1
            case TOGGLE -> {
                Row toggle = toggles.get(toggleAt(mouseX, mouseY));
                set(List.of(toggle), 1 - toggle.mode);
            }
            case AREA -> {
                // areaOnly is static, so the choice carries over to the next panel. The scroll
                // resets because the list changes length.
                areaOnly = !areaOnly;
                scroll = 0;
                filter();
            }
            // All-on and All-off reach only the rows left after the area switch and the search
            // filter. Toggles are never in shown, so they are never touched.
            case ALL_ON -> set(shown, defaultValue);
            case ALL_OFF -> set(shown, spec.offValue());
            case DONE -> {
                return true;
            }
            default -> {
                // Clicks on nothing play no sound and leave the panel open.
                return false;
            }
        }
        // Reached by ROW, TOGGLE, AREA, ALL_ON and ALL_OFF, including a count click whose step is
        // already at its limit.
        AllayScreen.playClick();
        return false;
    }

    /** An LMB drag: follows only once it started on the bar. */
    void dragged(double mouseY) {
        if (draggingBar) scrollToBar(mouseY);
    }

    /** Ends a bar drag. */
    void released() {
        draggingBar = false;
    }

    /** Wheel scrolling: the copy list a row at a time, the item list two rows at a time. */
    void scrolled(double amount) {
        if (copying) {
            int most = sources == null ? 0 : Math.max(0, sources.size() - sourceRows());
            // One list row per wheel notch whatever the wheel's amount, clamped between 0 and the
            // last full page.
            sourceScroll = Math.max(0, Math.min(sourceScroll - (int) Math.signum(amount), most));
            return;
        }
        // Two rows per notch, with the same clamp as filter().
        scroll = Math.max(0, Math.min(scroll - (int) Math.signum(amount) * 2, shown.size() - listRows));
    }

    /** Keys reach the search box, focusing it first unless the key is one of the excluded ones. */
    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (copying) {
            // Copy mode claims every key except code 41, so nothing reaches the hidden search box.
            return keyCode != 41; // the copy list has nothing to type into
        }
        // These key codes pass through without pulling focus into the box.
        if (!search.isFocused() && keyCode != 41
                && keyCode != 43 && keyCode != 340
                && keyCode != 344) {
            // a first key focuses the search box and types itself in the same event
            search.setFocused(true);
        }
        // Code 41 is never claimed. Other keys are claimed when the box handled them or can still
        // take input.
        return keyCode != 41
                && (search.keyPressed(new KeyEvent(keyCode, scanCode, modifiers)) || search.canConsumeInput());
    }

    /** Typed characters go to the search box, focusing it. */
    boolean charTyped(char typed, int modifiers) {
        // Copy mode swallows typed characters.
        if (copying) return true;
        search.setFocused(true);
        return search.charTyped(new CharacterEvent(typed));
    }

    /** A switch's state: its spec's default, flipped when the row's mode is not 0. */
    private boolean toggleOn(Row toggle) {
        for (JobSettings.Toggle spec : spec.toggles()) {
            // The row's mode flips the spec's default. With onByDefault true, mode 0 draws as on
            // and mode 1 as off. A toggle key missing from the spec draws as off.
            if (spec.key().equals(toggle.key)) return spec.onByDefault() != (toggle.mode != 0);
        }
        return false;
    }

    /** The help tooltip while the pointer is over the help button, built from the job's spec. */
    List<Component> tooltipAt(Font font, double mouseX, double mouseY) {
        if (!overHelp(mouseX, mouseY)) return List.of();
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("screen.allayfolks.job_settings.help.title"));
        if (spec.counted()) {
            lines.add(label("help.count").withStyle(ChatFormatting.GRAY));
            lines.add(label("help.off").withStyle(ChatFormatting.GRAY));
        } else {
            // one line per mode
            for (String mode : spec.modes()) {
                lines.add(Component.translatable("screen.allayfolks.job_settings.help.mode",
                        label(mode), label(mode + ".hint")).withStyle(ChatFormatting.GRAY));
            }
            lines.add(label("click").withStyle(ChatFormatting.GRAY));
        }
        for (JobSettings.Toggle toggle : spec.toggles()) {
            lines.add(Component.translatable("screen.allayfolks.job_settings.help.mode",
                    label("toggle." + toggle.name()), label("toggle." + toggle.name() + ".hint")).withStyle(ChatFormatting.GRAY));
        }
        lines.add(Component.translatable("screen.allayfolks.job_settings.help.area").withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("screen.allayfolks.job_settings.help.buttons",
                label("all_on"), label("all_off")).withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("screen.allayfolks.job_settings.help.share",
                Component.translatable("screen.allayfolks.job_settings.copy")).withStyle(ChatFormatting.GRAY));
        return lines;
    }

    /** The help button's left edge, at the header's right end. */
    private int helpButtonX() {
        return x + WIDTH - 3 - HelpPanel.BUTTON - 2;
    }

    /** Its top edge, in the header row. */
    private int helpButtonY() {
        return y + 3;
    }

    /** Whether the pointer is over the help button. */
    boolean overHelp(double mouseX, double mouseY) {
        return HelpPanel.overButton(helpButtonX(), helpButtonY(), mouseX, mouseY);
    }

    private MutableComponent label(String name, Object... args) {
        return Component.translatable("screen.allayfolks.job_settings." + spec.id() + "." + name, args);
    }

    void render(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY, float partialTick) {
        // Picks up typing by comparing text each frame, since the box has no change listener.
        if (!search.getValue().equals(lastSearch)) filter();
        // its own stratum, drawn over the host screen
        graphics.nextStratum();
        int h = height();
        // A translucent shadow, offset 3 pixels down and right.
        graphics.fill(x + 3, y + 3, x + WIDTH + 3, y + h + 3, 0x50000000);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "window"), x, y, WIDTH, h);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "header"), x + 3, y + 3, WIDTH - 6, 12);
        graphics.text(font, copying ? copyLabel("title") : label("title"), x + PADDING + 2, y + 5,
                ARGB.opaque(0xFFFFFF), true);
        HelpPanel.drawButton(graphics, font, variant, helpButtonX(), helpButtonY(), mouseX, mouseY, false);
        if (copying) {
            renderCopying(graphics, font, mouseX, mouseY);
            return;
        }

        // the copy button in the header, lit on hover
        Component copy = Component.translatable("screen.allayfolks.job_settings.copy");
        int bx = copyButtonX(font);
        boolean hot = overCopyButton(font, mouseX, mouseY);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                AllayGui.sprite(variant, hot ? "button_highlighted" : "button"),
                bx, y + 3, copyButtonW(font), 11);
        graphics.text(font, copy, bx + 4, y + 4, ARGB.opaque(AllayGui.TEXT), false);

        drawSearch(graphics, font, mouseX, mouseY);
        // the area-only switch: a compass and a switch, lit on hover
        if (overArea(mouseX, mouseY)) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "row_highlight"),
                    areaX() - 2, searchY(), x + WIDTH - PADDING - areaX() + 2, SEARCH_H - 1);
        }
        drawIcon(graphics, AREA_ICON, areaX(), searchY());
        drawSwitch(graphics, areaX() + 12, searchY() + 1, areaOnly);

        Part hovered = partAt(font, mouseX, mouseY);
        int hoveredRow = rowAt(mouseX, mouseY);
        int hoveredToggle = toggleAt(mouseX, mouseY);
        int rx = x + PADDING;
        int right = right();

        // the switches: always drawn, never searched, never area-only
        for (int i = 0; i < toggles.size(); i++) {
            drawToggle(graphics, font, toggles.get(i), rx, toggleY() + i * ROW,
                    hovered == Part.TOGGLE && i == hoveredToggle);
        }

        // The none-in-area text shows only when the area switch is on and the search is blank. A
        // search with no hits always shows none-found.
        if (all == null || shown.isEmpty()) {
            Component empty = all == null
                    ? Component.translatable("screen.allayfolks.job_settings.loading")
                    : areaOnly && lastSearch.isBlank()
                    ? Component.translatable("screen.allayfolks.job_settings.none_in_area")
                    : label("none_found");
            graphics.text(font, empty, x + (WIDTH - font.width(empty)) / 2,
                    listY() + listRows * ROW / 2 - 4, ARGB.opaque(AllayGui.FAINT), false);
        }
        for (int i = 0; i < listRows && scroll + i < shown.size(); i++) {
            Row row = shown.get(scroll + i);
            int ry = listY() + i * ROW;
            if (scroll + i == hoveredRow && hovered == Part.ROW) {
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "row_highlight"),
                        rx - 2, ry, right - rx + 2, ROW);
            }
            // each mode its own mark; an off row gets the cross and a wash over its icon
            boolean counted = spec.counted();
            // Off is count 0 on counted jobs and mode 1 otherwise.
            boolean off = counted ? row.mode == 0 : row.mode == 1;
            // Off rows always get the cross. Counted rows that are on get the check. Other rows
            // draw their own mode's mark.
            drawMark(graphics, rx, ry, off ? 1 : counted ? 0 : row.mode);
            drawIcon(graphics, row.icon, rx + 13, ry);
            if (off) {
                graphics.fill(rx + 13, ry + 1, rx + 23, ry + 11, 0x99D8C8A8);
            }
            // the right column: the mode name, or the count with its step buttons
            int roomEnd;
            if (counted) {
                roomEnd = minusX() - 2;
                drawCount(graphics, font, row, ry, mouseX, mouseY, off);
            } else {
                Component mode = label(spec.modes()[row.mode]);
                int modeW = font.width(mode);
                roomEnd = right - modeW - 4;
                graphics.text(font, mode, right - modeW, ry + 2, ARGB.opaque(MODE_COLOURS[row.mode]), false);
            }
            // The name gets the space from its start up to the mode name or the minus box. It is
            // cut to fit, not wrapped.
            int nameRoom = roomEnd - (rx + 26);
            String name = font.plainSubstrByWidth(row.name.getString(), nameRoom);
            graphics.text(font, name, rx + 26, ry + 2, ARGB.opaque(off ? AllayGui.FAINT : AllayGui.TEXT), false);
        }
        if (shown.size() > listRows) {
            AllayGui.scrollbar(graphics, x + WIDTH - PADDING - 3, listY(), listRows * ROW, scroll, listRows, shown.size());
        }

        int fy = footerY();
        button(graphics, font, allOnX(), fy, label("all_on"), !shown.isEmpty(), hovered == Part.ALL_ON);
        button(graphics, font, allOffX(font), fy, label("all_off"), !shown.isEmpty(), hovered == Part.ALL_OFF);
        button(graphics, font, doneX(font), fy, doneLabel(), true, hovered == Part.DONE);
    }

    /** One toggle row: the item, its name, the switch at the right end. */
    private void drawToggle(GuiGraphicsExtractor graphics, Font font, Row toggle, int rx, int ry, boolean hovered) {
        int end = x + WIDTH - PADDING;
        if (hovered) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "row_highlight"),
                    rx - 2, ry, end - rx + 2, ROW);
        }
        drawIcon(graphics, toggle.icon, rx, ry);
        graphics.text(font, toggle.name, rx + 13, ry + 2, ARGB.opaque(AllayGui.TEXT), false);
        drawSwitch(graphics, end - 2 - SWITCH_W, ry + 1, toggleOn(toggle));
    }

    /** One row's mode glyph: the cross for mode 1, the star for mode 2, else the check. */
    private static void drawMark(GuiGraphicsExtractor graphics, int rx, int ry, int mode) {
        switch (mode) {
            case 1 -> graphics.blitSprite(RenderPipelines.GUI_TEXTURED, CROSS, rx, ry + 1, 10, 10);
            case 2 -> graphics.blitSprite(RenderPipelines.GUI_TEXTURED, STAR, rx, ry, 11, 11);
            default -> graphics.blitSprite(RenderPipelines.GUI_TEXTURED, CHECK, rx + 1, ry + 2, 7, 7);
        }
    }

    /** A small item icon, scaled down to 10 pixels. */
    private static void drawIcon(GuiGraphicsExtractor graphics, ItemStack icon, int ix, int ry) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(ix, ry + 1);
        graphics.pose().scale(10f / 16f, 10f / 16f);
        graphics.fakeItem(icon, 0, 0);
        graphics.pose().popMatrix();
    }

    /** The count row's - box, number, + box: each box lights on its own hover. */
    private void drawCount(GuiGraphicsExtractor graphics, Font font, Row row, int ry,
                           int mouseX, int mouseY, boolean off) {
        boolean inRow = mouseY >= ry && mouseY < ry + ROW;
        // Minus is live above 0 and plus below 64, the limits nextCount keeps.
        step(graphics, font, "-", minusX(), ry, inRow && mouseX >= minusX() && mouseX < minusX() + STEP_W, row.mode > 0);
        step(graphics, font, "+", plusX(), ry, inRow && mouseX >= plusX() && mouseX < plusX() + STEP_W, row.mode < 64);
        Component count = off ? label("off") : Component.literal(Integer.toString(row.mode));
        // A count equal to the All-on value is drawn in the plain colour. Any other non-zero count
        // is drawn green.
        int colour = off ? AllayGui.FAINT : row.mode == defaultValue ? AllayGui.TEXT : AllayGui.GOOD;
        graphics.text(font, count, minusX() + STEP_W + (COUNT_W - font.width(count)) / 2,
                ry + 2, ARGB.opaque(colour), false);
    }

    /** One of the two step buttons, dimmed where it cannot step further. */
    private void step(GuiGraphicsExtractor graphics, Font font, String sign, int sx, int ry,
                      boolean hovered, boolean active) {
        // A disabled button never shows the hover sprite.
        String name = !active ? "button_disabled" : hovered ? "button_highlighted" : "button";
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, name), sx, ry, STEP_W, STEP_W);
        graphics.text(font, sign, sx + (STEP_W - font.width(sign) + 1) / 2, ry + 2,
                ARGB.opaque(active ? AllayGui.TEXT : 0xA09888), false);
    }

    /* Test hooks: read and drive the panel's state. */

    void checkCopyFrom() {
        startCopying();
        pickFirst = true;
    }

    boolean checkLoaded() {
        return all != null;
    }

    int checkRows() {
        return all.size();
    }

    int checkShown() {
        return shown.size();
    }

    int checkScroll() {
        return scroll;
    }

    int checkMaxScroll() {
        // The same bound the scroll clamp in filter() uses.
        return Math.max(0, shown.size() - listRows);
    }

    String checkKey(int index) {
        return shown.get(index).key;
    }

    String checkName(int index) {
        return shown.get(index).name.getString();
    }

    int checkMode(int index) {
        return shown.get(index).mode;
    }

    int checkToggles() {
        return toggles.size();
    }

    double[] checkRow(int onScreen) {
        // Offsets of +6.5 land mid-row in the 12px rows.
        return new double[]{x + PADDING + 30.5, listY() + onScreen * ROW + 6.5};
    }

    /** Click points on a count row's step buttons. */
    double[] checkPlus(int onScreen) {
        return new double[]{plusX() + 4.5, listY() + onScreen * ROW + 6.5};
    }

    double[] checkMinus(int onScreen) {
        return new double[]{minusX() + 4.5, listY() + onScreen * ROW + 6.5};
    }

    double[] checkToggle(int index) {
        return new double[]{x + PADDING + 30.5, toggleY() + index * ROW + 6.5};
    }

    private double[] footer(int bx) {
        return new double[]{bx + 4.5, footerY() + 5.5};
    }

    double[] checkAllOn() {
        return footer(allOnX());
    }

    double[] checkAllOff() {
        return footer(allOffX(Minecraft.getInstance().font));
    }

    /** The pixels between the All-off and Done buttons, and whether at least two are left. */
    int checkFooterGap() {
        Font font = Minecraft.getInstance().font;
        return doneX(font) - (allOffX(font) + buttonW(font, label("all_off")));
    }

    boolean checkFooterFits() {
        // At least two pixels must separate All-off and Done.
        return checkFooterGap() >= 2;
    }

    double[] checkDone() {
        return footer(doneX(Minecraft.getInstance().font));
    }

    /** A click point on the area switch. */
    double[] checkArea() {
        return new double[]{areaX() + 16.5, searchY() + 5.5};
    }

    static boolean checkAreaOnly() {
        return areaOnly;
    }

    static void checkSetAreaOnly(boolean on) {
        areaOnly = on;
    }

    boolean checkHere(int index) {
        return shown.get(index).here;
    }

    /** The scrollbar column's upper edge, for a click at the top end. */
    double[] checkBar() {
        return new double[]{barX() + 1.5, listY() + 3.5};
    }

    /** Types into the focused search box, as the player's keystrokes would. */
    void checkType(String words) {
        search.setFocused(true);
        for (char typed : words.toCharArray()) search.charTyped(new CharacterEvent(typed));
        // Filters at once instead of waiting for the next render.
        filter();
    }

    void checkClearSearch() {
        search.setValue("");
        filter();
    }

    /**
     * The search box, drawn by hand. The EditBox keeps the real typing: this
     * draws its box, a magnifier, the hint or the text, and the blinking cursor.
     */
    private void drawSearch(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY) {
        int bx = search.getX();
        int by = search.getY();
        int bw = search.getWidth();
        int bh = search.getHeight();
        boolean hot = search.isFocused() || search.isMouseOver(mouseX, mouseY);
        graphics.fill(bx, by, bx + bw, by + bh, 0x18000000); // a translucent backing
        graphics.outline(bx, by, bw, bh, 0xFF000000 | (hot ? 0x3B2412 : 0x8A7A63)); // the one-pixel drawn border
        // the magnifier at the box's left end
        int gx = bx + 3;
        int gy = by + 2;
        int ink = hot ? 0x3B2412 : 0x8A7A63;
        int c = 0xFF000000 | ink;
        graphics.fill(gx + 1, gy, gx + 4, gy + 1, c);
        graphics.fill(gx + 1, gy + 4, gx + 4, gy + 5, c);
        graphics.fill(gx, gy + 1, gx + 1, gy + 4, c);
        graphics.fill(gx + 4, gy + 1, gx + 5, gy + 4, c);
        graphics.fill(gx + 4, gy + 5, gx + 5, gy + 6, c);
        graphics.fill(gx + 5, gy + 6, gx + 6, gy + 7, c);
        graphics.fill(gx + 6, gy + 7, gx + 7, gy + 8, c);
        int tx = bx + 12;
        // Centres the 8px text line in the box, one pixel lower.
        int ty = by + (bh - 8) / 2 + 1;
        int room = bw - 14; // past the magnifier and the gap
        String typed = search.getValue();
        if (typed.isEmpty()) {
            graphics.text(font, font.plainSubstrByWidth(label("search").getString(), room - 4),
                    tx + 2, ty, ARGB.opaque(AllayGui.FAINT), false);
        }
        // drop leading characters until the text fits, so its end stays visible
        String shown = typed;
        // Leading characters are dropped one at a time until the rest fits. The tail, where typing
        // happens, stays visible.
        while (font.width(shown) > room - 2 && !shown.isEmpty()) {
            shown = shown.substring(1);
        }
        graphics.text(font, shown, tx, ty, ARGB.opaque(AllayGui.TEXT), false);
        // The cursor blinks every 500 ms and only while the box has focus.
        if (search.isFocused() && Util.getMillis() / 500L % 2L == 0L) {
            // The box's cursor index counts from the full text. Subtracting the dropped characters
            // maps it into the trimmed text, clamped to its ends.
            int cursor = Math.max(0, Math.min(shown.length(), search.getCursorPosition() - (typed.length() - shown.length())));
            int cx = tx + font.width(shown.substring(0, cursor));
            graphics.fill(cx, ty - 1, cx + 1, ty + 9, 0xFF3B2412);
        }
    }

    /** One of the footer-row buttons from the shared spritesheet. */
    private void button(GuiGraphicsExtractor graphics, Font font, int bx, int by, Component text, boolean active, boolean hovered) {
        int width = buttonW(font, text);
        String name = !active ? "button_disabled" : hovered ? "button_highlighted" : "button";
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, name), bx, by, width, 13);
        graphics.text(font, text, bx + (width - font.width(text)) / 2, by + 3,
                ARGB.opaque(active ? AllayGui.TEXT : 0xA09888), false);
    }
}
