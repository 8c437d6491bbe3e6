package com.renronix.allayfolks.client;

import com.renronix.allayfolks.client.ClientConfig.TooltipSpot;
import com.renronix.allayfolks.client.screen.AllayGui;
import com.renronix.allayfolks.client.screen.AllayScreen;
import com.renronix.allayfolks.client.screen.BlueprintPanel;
import com.renronix.allayfolks.client.screen.PopupList;
import com.renronix.allayfolks.mixin.client.ContainerScreenAccess;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTextTooltip;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;

import org.joml.Vector2ic;

/**
 * Paper tooltips: tooltips drawn on the mod's paper window sprite, for the
 * mod's own screens and the mod's own items. Client-only.
 *
 * <h2>Where it is drawn</h2>
 * Depending on the configured spot, the box sits left of the screen's window,
 * centred at the top or bottom of the screen, or follows the mouse. Whenever a
 * spot does not fit or would cover the mouse, the next one is tried, ending at
 * the mouse-following form.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "allayfolks")
public final class PaperTooltips {

    /**
     * Holds only static helpers and the tooltip hook, so it is never instantiated.
     */
    private PaperTooltips() {}

    /** Frame margin around the text. */
    private static final int MARGIN = 8;
    private static final int EXTRA = MARGIN - 4;

    /** Screens whose window a tooltip may hug instead of the mouse. */
    public interface Window {
        /** Left edge of the screen's own panel, or 0 if it has none right now. */
        int windowLeft();

        /** Top edge of the screen's own panel. */
        int windowTop();
    }

    /** Text field of ClientTextTooltip, found once by its type. */
    private static java.lang.reflect.Field textField;

    /** Spot to use instead of the saved config; null reads the config. */
    public static ClientConfig.TooltipSpot previewSpot;

    /** Gap kept to the screen edges and to the window. */
    private static final int EDGE = 4;
    /** Clearance kept around the mouse. */
    private static final int MOUSE_ROOM = 12;
    /** Narrowest text width the left panel may use. */
    private static final int MIN_ROOM = 70;

    /** Tighter margin for mouse-following tooltips on the mod's screens. */
    private static final int MOUSE_MARGIN = 7;

    /** Wrap widths for the mouse spot and for the other spots. */
    private static final int MOUSE_WRAP = 150;
    private static final int WRAP = 200;

    /** Height reserved for the header plate of the left panel. */
    private static final int PANEL_HEAD = 14;

    // Title ink, body ink and a fainter ink for grey text.
    private static final int INK_TITLE = 0x3B2412;
    private static final int INK = 0x56412D;
    private static final int INK_FAINT = 0x6F5B45;

    /** Lines to draw. With a finite width, adjacent lines join into one
     *  paragraph unless the line looks finished (ends . ! ? : or )) or the
     *  next starts a list item (- * > • digit.), and the paragraph is
     *  re-wrapped to that width. The first line is the title and is never
     *  merged. Components that are not text keep their own width and height. */
    private static List<Row> rowsOf(List<ClientTooltipComponent> components, Font font, int maxWidth) {
        List<Row> rows = new java.util.ArrayList<>();
        // The inner merge loop advances i past every line it absorbs, so each component is read
        // exactly once.
        for (int i = 0; i < components.size(); i++) {
            ClientTooltipComponent component = components.get(i);
            var text = textOf(component);
            if (text == null) {
                rows.add(new Row(null, component, i == 0));
                continue;
            }
            // No wrap width: keep the lines as they are.
            if (maxWidth == Integer.MAX_VALUE) {
                rows.add(new Row(inked(text, i == 0), null, i == 0));
                continue;
            }
            FormattedText paragraph = asText(text);
            String last = plain(text);
            // i > 0 keeps the title out of any paragraph. Merging also stops at the last component
            // or at a line that ends a paragraph.
            while (i > 0 && i + 1 < components.size() && !endsParagraph(last)) {
                // A component that is not text, or a line opening a list item, starts a new row
                // instead of being merged.
                if (!(textOf(components.get(i + 1)) instanceof FormattedCharSequence next)
                        || startsItem(plain(next))) {
                    break;
                }
                paragraph = FormattedText.composite(paragraph, FormattedText.of(" "), asText(next));
                last = plain(next);
                i++;
            }
            // A paragraph that already fits stays on one line. Only longer ones are split at the
            // wrap width.
            var lines = font.width(paragraph) <= maxWidth
                    ? java.util.List.of(Language.getInstance().getVisualOrder(paragraph))
                    : font.split(paragraph, maxWidth);
            for (var line : lines) {
                // Since the title never merges, i is 0 here only for the title's own lines.
                rows.add(new Row(inked(line, i == 0), null,  i == 0));
            }
        }
        return rows;
    }

    private static boolean endsParagraph(String line) {
        // An empty line counts as finished, so blank lines always separate paragraphs.
        return line.isEmpty() || ".!?:)".indexOf(line.charAt(line.length() - 1)) >= 0;
    }

    private static boolean startsItem(String line) {
        // An empty line also counts as an item, so it is never appended to the paragraph above it.
        // Only a single digit before the dot counts: "2. Feed" is an item, "12. Feed" is not.
        return line.isEmpty() || "-•*>".indexOf(line.charAt(0)) >= 0
                || (Character.isDigit(line.charAt(0)) && line.length() > 1
                && line.charAt(1) == '.');
    }

    /** Turn a FormattedCharSequence back into text, one run per change of style. */
    private static FormattedText asText(FormattedCharSequence line) {
        List<FormattedText> parts = new java.util.ArrayList<>();
        StringBuilder run = new StringBuilder();
        // The lambda can only change an effectively final holder. This slot keeps the style of the
        // run being built.
        var style = new net.minecraft.network.chat.Style[] {null};
        line.accept((index, at, codepoint) -> {
            // A style change closes the current run. "ab" in red followed by "c" in blue gives two
            // parts, "ab" and "c".
            if (style[0] != null && !at.equals(style[0])) {
                parts.add(FormattedText.of(run.toString(), style[0]));
                run.setLength(0);
            }
            style[0] = at;
            run.appendCodePoint(codepoint);
            return true;
        });
        // Flushes the last run. An empty sequence gives an empty composite.
        if (!run.isEmpty()) {
            parts.add(FormattedText.of(run.toString(), style[0]));
        }
        return FormattedText.composite(parts);
    }

    /** Width tooltip lines should wrap to for the current spot. */
    public static int wrapWidth() {
        // A preview spot overrides the saved config, for both the wrap width and the placement.
        var spot = previewSpot != null ? previewSpot : ClientConfig.tooltipSpot();
        return spot == TooltipSpot.MOUSE ? MOUSE_WRAP : WRAP;
    }

    /** One tooltip line: either text we re-inked ourselves, or a component
     *  we cannot read, which keeps its own width and height. */
    private record Row(net.minecraft.util.FormattedCharSequence text,
                       ClientTooltipComponent component, boolean title) {
        int width(Font font) {
            return text != null ? font.width(text) : component.getWidth(font);
        }

        int height(Font font) {
            // Text rows are always 10 pixels tall; other components report their own height.
            return text != null ? 10 : component.getHeight(font);
        }
    }

    @SubscribeEvent
    public static void onTooltip(RenderTooltipEvent.Pre event) {
        String skin = skinFor(event.getItemStack());
        if (skin == null) {
            return; // not ours: never touch vanilla's tooltip
        }

        List<ClientTooltipComponent> components = event.getComponents();
        GuiGraphicsExtractor graphics = event.getGraphics();
        Font font = event.getFont();
        int screenW = graphics.guiWidth();
        int screenH = graphics.guiHeight();
        int mouseX = event.getX();
        int mouseY = event.getY();

        // Unwrapped rows, for the top and mouse spots.
        List<Row> rows = rowsOf(components, font, Integer.MAX_VALUE);
        int x = -1;
        int y = -1;
        // Outside the mod's screens the tooltip always follows the mouse, whatever the config
        // says.
        TooltipSpot where = onModScreen()
                ? (previewSpot != null ? previewSpot : ClientConfig.tooltipSpot())
                : TooltipSpot.MOUSE;
        if (where == TooltipSpot.LEFT) {
            // The box spans from EDGE to EDGE short of the window. With the window at 120 the box
            // is 112 wide and the text gets 96. With no window (0) the room is negative and falls
            // below MIN_ROOM.
            int boxW = windowLeft() - 2 * EDGE;
            int room = boxW - 2 * MARGIN;
            List<Row> fitted = room >= MIN_ROOM ? rowsOf(components, font, room) : null;

            int boxH = fitted == null ? 0 : PANEL_HEAD + heightOf(fitted, font) + 2 * MARGIN;
            // Also gives up when the mouse is in the panel's area, so the panel never sits under
            // the cursor. A component wider than the room can still fail the width test after
            // wrapping.
            if (fitted == null || widthOf(fitted, font) > room || boxH > screenH - 2 * EDGE
                    || mouseX <= windowLeft() - EDGE) {
                where = TooltipSpot.TOP; // no room on the left: try the top
            } else {
                // Line up with the window's top, clamped to the screen.
                int boxY = Math.max(EDGE, Math.min(screenH - EDGE - boxH, windowTop()));

                event.setCanceled(true);
                graphics.nextStratum(); // stay above the screen's other content
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                        AllayGui.sprite(skin, "window"), EDGE, boxY, boxW, boxH);
                // Header plate with the panel's heading.
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                        AllayGui.sprite(skin, "header"), EDGE + 3, boxY + 3, boxW - 6, 12);
                // The heading is cut to the plate's width, less 6 pixels of inset on each side.
                graphics.text(font, font.plainSubstrByWidth(Component.translatable(
                        "tooltip.allayfolks.info_title").getString(), boxW - 12),
                        EDGE + 6, boxY + EDGE + 1, ARGB.opaque(0xFFFFFF), true);

                // Body text starts below the header plate plus the margin.
                drawRows(graphics, font, fitted, EDGE + MARGIN, boxY + PANEL_HEAD + MARGIN);
                return;
            }
        }

        // The top and mouse spots measure the unwrapped rows, so a line is never re-flowed for
        // them.
        int width = widthOf(rows, font);
        int height = heightOf(rows, font);
        if (where == TooltipSpot.TOP) {
            int[] spot = topSpot(screenW, screenH, mouseX, mouseY, width, height);
            if (spot != null) {
                x = spot[0];
                y = spot[1];
            } else {
                where = TooltipSpot.MOUSE; // no clear spot: follow the cursor
            }
        }
        // Mouse-following tooltips on the mod's screens use a tighter margin.
        int margin = where == TooltipSpot.MOUSE && onModScreen() ? MOUSE_MARGIN : MARGIN;
        // The positioner places the box grown by extra on each side, then the text is offset
        // inward by the same amount. With margin 7, extra is 3. The frame drawn below reaches a
        // further 4 pixels past that box.
        int extra = margin - 4;
        if (where == TooltipSpot.MOUSE) {
            Vector2ic at = event.getTooltipPositioner()
                    .positionTooltip(screenW, screenH, mouseX, mouseY, width + 2 * extra, height + 2 * extra);
            x = at.x() + extra;
            y = at.y() + extra;
        }

        // Cancelling stops the default tooltip from drawing as well.
        event.setCanceled(true);
        // Draw above the screen's other content.
        graphics.nextStratum();
        // The frame surrounds the text with margin on every side.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(skin, "window"),
                x - margin, y - margin, width + 2 * margin, height + 2 * margin);
        drawRows(graphics, font, rows, x, y);
    }

    /** Text of every row first, then the images of components on top. */
    private static void drawRows(GuiGraphicsExtractor graphics, Font font,
            List<Row> rows, int x, int y) {
        // The first pass draws text, including text from non-text components.
        int lineY = y;
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            if (row.text() != null) {
                graphics.text(font, row.text(), x, lineY, ARGB.opaque(INK_TITLE), false);
            } else {
                row.component().extractText(graphics, font, x, lineY);
            }
            lineY += row.height(font) + gapAfter(rows, i);
        }
        // The second pass draws component images after all text, on the same line positions as the
        // first pass.
        lineY = y;
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            if (row.component() != null) {
                row.component().extractImage(font, x, lineY,
                        row.width(font), row.height(font), graphics);
            }
            lineY += row.height(font) + gapAfter(rows, i);
        }
    }

    /** Two pixels between the title rows and the rest. */
    private static int gapAfter(List<Row> rows, int at) {
        // Only the first row is a title, so this is a 2 pixel gap after it when more rows follow.
        return rows.get(at).title() && at + 1 < rows.size() && !rows.get(at + 1).title() ? 2 : 0;
    }

    private static int widthOf(List<Row> rows, Font font) {
        int width = 0;
        for (Row row : rows) {
            width = Math.max(width, row.width(font));
        }
        return width;
    }

    private static int heightOf(List<Row> rows, Font font) {
        // One text row measures 8. A title with two body lines measures 10 + 2 + 10 + 10 = 32.
        int height = rows.size() == 1 ? -2 : 0; // a single line gets no bottom gap
        for (int i = 0; i < rows.size(); i++) {
            height += rows.get(i).height(font) + gapAfter(rows, i);
        }
        return height;
    }

    private static String plain(FormattedCharSequence line) {
        StringBuilder out = new StringBuilder();
        line.accept((index, style, codepoint) -> {
            out.appendCodePoint(codepoint);
            return true;
        });
        return out.toString().strip();
    }

    /** Text position for a box centred at the top of the screen, or at the
     *  bottom if the top would cover the mouse; null when it does not fit or
     *  both would cover the mouse. */
    private static int[] topSpot(int screenW, int screenH,
            int mouseX, int mouseY, int width, int height) {
        int boxW = width + 2 * MARGIN;
        int boxH = height + 2 * MARGIN;
        // The box must fit inside the screen with EDGE clear on every side.
        if (boxW > screenW - 2 * EDGE || boxH > screenH - 2 * EDGE) {
            return null;
        }
        // Odd leftovers round the box one pixel to the left.
        int bx = (screenW - boxW) / 2;
        int by = EDGE;
        if (covers(bx, by, boxW, boxH, mouseX, mouseY)) {
            by = screenH - EDGE - boxH;
        }
        // Re-check the bottom spot too: a tall box can cover the mouse
        // both at the top and at the bottom.
        if (covers(bx, by, boxW, boxH, mouseX, mouseY)) {
            return null;
        }
        // Returns where the text starts, inside the frame.
        return new int[] {bx + MARGIN, by + MARGIN};
    }

    /** Whether the mouse lies within the box grown by MOUSE_ROOM. */
    private static boolean covers(int x, int y, int w, int h, int mouseX, int mouseY) {
        // The test is strict. With MOUSE_ROOM at 12, a mouse exactly 12 pixels left of the box
        // does not count as covered.
        return mouseX > x - MOUSE_ROOM && mouseX < x + w + MOUSE_ROOM
                && mouseY > y - MOUSE_ROOM && mouseY < y + h + MOUSE_ROOM;
    }

    private static boolean onModScreen() {
        // Matches by class name prefix, so any screen class in the mod's packages counts, nested
        // ones included.
        return Minecraft.getInstance().gui.screen() != null
                && Minecraft.getInstance().gui.screen().getClass()
                           .getName().startsWith("com.renronix.allayfolks.");
    }

    /** Left edge of the screen's window, or of an open popup if that lies
     *  further left. */
    private static int windowLeft() {
        int[] popup = PopupList.shownBox();
        if (popup == null) popup = BlueprintPanel.shownBox();
        int left = screenWindowLeft();
        // A left of 0 or less means the screen shows no window, so the popup's left is used alone.
        return popup == null ? left : (left <= 0 ? popup[0] : Math.min(left, popup[0]));
    }

    private static int screenWindowLeft() {
        if (Minecraft.getInstance().gui.screen() instanceof Window window) {
            return window.windowLeft();
        }
        if (Minecraft.getInstance().gui.screen() instanceof AbstractContainerScreen<?> screen) {
            // Container screens expose their panel position through a mixin accessor.
            return ((ContainerScreenAccess) screen).allayfolks$left();
        }
        return 0;
    }

    /** Top edge to line the left panel up with: an open popup's top, else the
     *  screen window's top. */
    private static int windowTop() {
        int[] popup = PopupList.shownBox();
        if (popup == null) popup = BlueprintPanel.shownBox();
        if (popup != null) {
            return popup[1]; // box is top-left
        }
        if (Minecraft.getInstance().gui.screen() instanceof Window window) {
            return window.windowTop();
        }
        if (Minecraft.getInstance().gui.screen() instanceof AbstractContainerScreen<?> screen) {
            return ((ContainerScreenAccess) screen).allayfolks$top();
        }
        // Without a popup or a known screen, the panel lines up with the top gap.
        return EDGE;
    }

    /** Skin for the paper frame, or null to leave the tooltip to vanilla. */
    private static String skinFor(ItemStack stack) {
        // Screen checks come first, so on the mod's screens every tooltip gets the frame, other
        // mods' items included.
        if (Minecraft.getInstance().gui.screen() instanceof AllayScreen screen) {
            return screen.skin();
        }
        // Any other screen of this mod uses the basic skin.
        if (Minecraft.getInstance().gui.screen() != null
                && Minecraft.getInstance().gui.screen().getClass()
                .getName().startsWith("com.renronix.allayfolks.")) {
            return "basic";
        }
        // Outside the mod's screens, tooltips without an item stay vanilla too.
        if (stack.isEmpty()
                || !"allayfolks".equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace())) {
            return null; // any other mod's tooltip stays vanilla
        }
        return "basic"; // our items anywhere else wear the paper frame too
    }

    /** The FormattedCharSequence inside a ClientTextTooltip, read through a
     *  cached reflective field; null for other components or on failure. */
    private static FormattedCharSequence textOf(ClientTooltipComponent component) {
        if (!(component instanceof ClientTextTooltip)) {
            return null;
        }
        try {
            // The field is looked up only until one is found. If several fields match, the last
            // one wins. If none matches, the search repeats on every call.
            if (textField == null) {
                for (var field : ClientTextTooltip.class.getDeclaredFields()) {
                    if (field.getType() == FormattedCharSequence.class) {
                        field.setAccessible(true);
                        textField = field;
                    }
                }
            }
            return textField == null ? null : (FormattedCharSequence) textField.get(component);
        } catch (ReflectiveOperationException | RuntimeException runtimeException) {
            return null;
        }
    }

    /** Recolour each glyph: the title in title ink, the rest through {@link #ink}. */
    private static FormattedCharSequence inked(FormattedCharSequence text, boolean title) {
        // Colours are swapped as glyphs are read, leaving the source sequence untouched.
        return sink -> text.accept((index, style, codepoint) -> sink.accept(index,
                style.withColor(TextColor.fromRgb(title ? INK_TITLE : ink(style))),
                codepoint));
    }

    /** Ink for a glyph's colour: uncoloured text gets INK, greys get INK or
     *  INK_FAINT, other colours are darkened and blended with INK. */
    private static int ink(net.minecraft.network.chat.Style style) {
        TextColor color = style.getColor();
        if (color == null) return INK;
        int rgb = color.getValue(), r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        // A spread under 24 counts as grey: 0xFFFFFF becomes INK, 0xAAAAAA (max 170) becomes
        // INK_FAINT.
        if (max - min < 24) return max >= 200 ? INK : INK_FAINT; // grey family
        // The brightest channel is capped at 150, then each channel is averaged with INK. Pure red
        // 0xFF0000 ends up near (118, 33, 23).
        float scale = Math.min(1f, 150f / max);
        // These are INK's own channels.
        int ir = 0x56, ig = 0x41, ib = 0x2D;
        return (Math.round((r * scale + ir) / 2) << 16)
                | (Math.round((g * scale + ig) / 2) << 8)
                | Math.round((b * scale + ib) / 2);
    }
}
