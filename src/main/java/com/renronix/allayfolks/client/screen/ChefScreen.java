package com.renronix.allayfolks.client.screen;

import com.renronix.allayfolks.menu.ChefMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.PageButton;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The chef's cookbook: a searchable, paged grid of dishes on the right page,
 * and the picked dish's recipe with the portion and order buttons on the
 * left page.
 */
public class ChefScreen extends AbstractContainerScreen<ChefMenu> {
    private static final Identifier BOOK =
            Identifier.withDefaultNamespace("textures/gui/book.png");
    private static final Identifier SEARCH_ICON =
            Identifier.withDefaultNamespace("icon/search");

    private static final int PAGE = 192;
    /** How far each page sprite reaches across the spine. */
    private static final int PAPER_INSET = 20;
    /** One page of the spread; the screen is two of them wide. */
    private static final int PAPER_WIDTH = 145;
    private static final int CELL = 22;
    private static final int ROW_HEIGHT = 20;
    private static final int COLUMNS = 5;
    private static final int ROWS = 6;
    private static final int PER_PAGE = COLUMNS * ROWS;
    /** Width of the dish grid and of the left page's text column. */
    private static final int CONTENT_WIDTH = COLUMNS * CELL;
    /** Text colours on the paper: ink and its faded tone. */
    private static final int INK = 0xFF3B2412;
    private static final int FAINT = 0xFF8A7A63;
    /** Top of the dish grid, below the title. */
    private static final int CONTENT_TOP = 43;

    private EditBox search;
    private Button minus;
    private Button plus;
    private Button max;
    private Button cook;
    private Button stop;
    private PageButton back;
    private PageButton forward;

    /** {@link ChefMenu#offers} indices passing the search, in their order. */
    private final List<Integer> shown = new ArrayList<>();
    private int page;
    private int selected = -1;
    private int portions = 1;

    private static final int HEADER = 30;
    private static final int SEARCH_Y = 165;
    private static final int SEARCH_WIDTH = 85;
    private static final int ARROW_Y = 175;
    private static final int INDICATOR_Y = 179;
    private static final int ARROW_EDGE = 20;

    public ChefScreen(ChefMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Two page widths (290), so the spread's left half is one full page.
        imageWidth = 2 * PAPER_WIDTH;
        imageHeight = PAGE;
        // Hide the vanilla title and inventory labels.
        inventoryLabelY = 10000;
        // Moved far below the screen so the vanilla labels never show. The title is drawn by
        // drawGrid instead.
        titleLabelY = 10000;
    }

    /** Top edge used for the page content. */
    private int top() { return topPos - 16; }

    /** Centred text on the paper, without shadow. */
    private void ink(GuiGraphicsExtractor g, Component text, int centerX, int y, int color) {
        // Integer halving can put odd-width text one pixel left of true centre.
        g.text(font, text, centerX - font.width(text) / 2, y, color, false);
    }

    /** Left edge of the search text, on the left page. */
    private int searchX() { return spineX() - 72 - 42; }

    /** The spine between the two pages. */
    private int spineX() { return leftPos + PAPER_WIDTH; }

    /** Left margin of the left page's content. */
    private int leftX() { return spineX() - PAPER_WIDTH + 17; }

    /** Left margin of the right page's content. */
    private int rightX() { return spineX() + 17; }

    @Override
    protected void init() {
        super.init();
        int lx = leftX();

        // The row and width are SEARCH_Y and SEARCH_WIDTH, as in the clear-x hit box in
        // mouseClicked and the drawing in drawSearch.
        search = new EditBox(font, searchX(), top() + SEARCH_Y, SEARCH_WIDTH, 10,
                Component.translatable("screen.allayfolks.chef.search"));
        // Added with addWidget rather than as a renderable, so the box only takes input.
        // drawSearch paints its text, caret and underline.
        search.setBordered(false);
        search.setResponder(text -> refilter());
        addWidget(search);

        int y = top() + 129;
        // Shift steps by eight. addPortions clamps, so an oversized step stops at the limit.
        minus = addRenderableWidget(Button.builder(Component.literal("-"),
                b -> addPortions(-(minecraft.hasShiftDown() ? 8 : 1))).bounds(lx, y, 16, 16).build());
        plus = addRenderableWidget(Button.builder(Component.literal("+"),
                b -> addPortions(minecraft.hasShiftDown() ? 8 : 1)).bounds(lx + 46, y, 16, 16).build());
        // 999 is more than any allowed count, so this jumps straight to the picked dish's cap.
        max = addRenderableWidget(Button.builder(Component.translatable("screen.allayfolks.chef.max"),
                b -> addPortions(999)).bounds(lx + 64, y, 30, 16).build());
        // The order id carries the dish index and the portion count.
        cook = addRenderableWidget(Button.builder(Component.translatable("screen.allayfolks.chef.cook"),
                b -> order(selected * 1000 + portions))
                .bounds(lx, y + 19, menu.orderLeft() > 0 ? 66 : 110, 14).build());
        // Sends -1, which no order id can equal because cook is only active with a dish picked.
        // Its visibility and the cook width (66 beside it, 110 alone) are decided here, when init
        // runs, not every tick.
        stop = addRenderableWidget(Button.builder(Component.translatable("screen.allayfolks.chef.stop"),
                b -> order(-1)).bounds(lx + 68, y + 19, 42, 14).build());
        stop.visible = menu.orderLeft() > 0;

        back = addRenderableWidget(new LitPageButton(spineX() - PAPER_WIDTH + PAPER_INSET,
                top() + ARROW_Y, false, b -> turn(-1), true));
        // Placed its 23-pixel width plus one pixel in from the right page's outer edge, mirroring
        // the back arrow.
        forward = addRenderableWidget(new LitPageButton(
                spineX() + PAPER_WIDTH - PAPER_INSET - 23 - 1,
                top() + ARROW_Y, true, b -> turn(1), true));

        // Runs on every init, including after a resize, so the list and page fit the current
        // offers.
        refilter();
    }

    /** Sends the button id to the server-side menu, then closes the screen. */
    private void order(int buttonId) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, buttonId);
        }
        onClose();
    }

    private ChefMenu.Offer picked() {
        // Null when nothing is picked or the index has fallen outside a shorter offer list.
        return selected >= 0 && selected < menu.offers().size()
                ? menu.offers().get(selected) : null;
    }

    /**
     * Changes the portion count, kept between one and the picked dish's
     * maximum (at most 999).
     */
    private void addPortions(int by) {
        var offer = picked();
        // The 999 cap keeps portions below 1000. That way the order id selected * 1000 + portions
        // splits back cleanly: dish 3 with 12 portions sends 3012.
        int most = offer == null ? 1 : Math.min(offer.max(), 999);
        // The outer max keeps the range valid when a dish's max is zero or negative. Example: max
        // 5, count 4, plus 8 gives 5.
        portions = Mth.clamp(portions + by, 1, Math.max(1, most));
    }

    private int pages() {
        // Rounds up: 31 shown dishes give 2 pages. An empty list still counts one page, so page 0
        // stays valid.
        return Math.max(1, (shown.size() + PER_PAGE - 1) / PER_PAGE);
    }

    private void turn(int by) {
        page = Mth.clamp(page + by, 0, pages() - 1);
    }

    private void refilter() {
        shown.clear();
        // Case-insensitive substring match on the display name. An empty query keeps every offer.
        String text = search == null ? "" : search.getValue().trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < menu.offers().size(); i++) {
            if (text.isEmpty() || menu.offers().get(i).result().getHoverName().getString()
                    .toLowerCase(Locale.ROOT).contains(text)) {
                shown.add(i);
            }
        }
        // Narrowing the search can drop pages, so the current page is pulled back into range.
        page = Mth.clamp(page, 0, pages() - 1);
    }

    private int dishAt(double mx, double my) {
        int x = (int) mx - rightX();
        int y = (int) my - (top() + CONTENT_TOP);
        if (x < 0 || y < 0 || x >= CONTENT_WIDTH
                || y >= ROW_HEIGHT * ROWS) return -1;
        // Example: cursor 50 right and 45 below the grid origin gives column 2, row 2, grid slot
        // page * 30 + 12.
        int i = page * PER_PAGE + (y / ROW_HEIGHT) * COLUMNS + x / CELL;
        // Returns an offers index, not the grid position, or -1 past the last shown dish.
        return i < shown.size() ? shown.get(i) : -1;
    }

    /**
     * The picked dish's ingredient or part under the cursor, in the order
     * the left page draws them.
     */
    private ItemStack needAt(double mx, double my) {
        var offer = picked();
        if (offer == null) return ItemStack.EMPTY;
        // Bounded by both the list size and the drawn count, so undrawn ingredients never show a
        // tooltip.
        for (int i = 0; i < offer.ingredients().size() && i < shownNeeds(offer); i++) {
            int x = needX(i);
            int y = needY(i);
            if (mx >= x && mx < x + 18 && my >= y && my < y + 18) {
                return offer.ingredients().get(i);
            }
        }
        for (int i = 0; i < offer.parts().size() && i < MAX_PARTS; i++) {
            if (mx >= partX(i) && mx < partX(i) + 16 && my >= partY() && my < partY() + 16) {
                return offer.parts().get(i);
            }
        }
        return ItemStack.EMPTY;
    }

    /** How many ingredients the page shows: one row of six. */
    private static int shownNeeds(ChefMenu.Offer offer) {
        return 6;
    }

    // At most this many parts of the chain are drawn.
    private static final int MAX_PARTS = 4;

    private int partX(int i) {
        return leftX() + i * CELL;
    }

    private int partY() { return top() + 112; }

    /**
     * With six drawn, i / 6 is always 0, so every ingredient sits on the single row at top() + 96.
     */
    private int needX(int i) { return leftX() + (i % 6) * 19; }

    private int needY(int i) { return top() + 96 + (i / 6) * 18; }

    /** The x that clears the search, just right of the field. */
    private int clearX() { return searchX() + SEARCH_WIDTH + 3; }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x(), my = event.y(); int button = event.button();
        int dish = dishAt(mx, my);
        if (dish >= 0) {
            selected = dish;
            // A zero step only re-clamps, bringing the old count within the new dish's limit.
            addPortions(0);
            return true;
        }
        // Left button only, and only while there is text, because the x is hidden otherwise.
        if (button == 1 && !search.getValue().isEmpty()
                && mx >= clearX() - 1 && mx < clearX() + 9
                // The x's hit box reaches a little past the glyph.
                && my >= top() + SEARCH_Y - 2 && my < top() + SEARCH_Y + 9) {
            search.setValue("");
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Scrolling up (positive sy) turns back a page. It always reports handled, so super never
        // sees the scroll.
        turn(-(int) Math.signum(sy));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Typing is never a shortcut: an inventory key swallowed mid-word
        // would close the book with the query half-made.
        if (search.isFocused() && key != 41) {
            // canConsumeInput keeps printable keys from reaching the container's close and slot
            // shortcuts even when the box ignores them.
            return search.keyPressed(event) || search.canConsumeInput();
        }
        return super.keyPressed(event);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        var offer = picked();
        boolean pick = offer != null;
        // Uses the same 999 cap as addPortions, so plus and max disable exactly where clamping
        // would stop.
        boolean more = pick && portions < Math.min(offer.max(), 999);
        minus.active = pick && portions > 1;
        plus.active = more;
        max.active = more;
        cook.active = pick;
        back.visible = page > 0;
        // Arrows vanish at the ends, and a single page shows neither.
        forward.visible = page < pages() - 1;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Left page: book.png mirrored about the spine.
        g.pose().pushMatrix();
        // After the flip the sprite runs leftward from spineX + 20 to spineX - 172. The right page
        // spans spineX - 20 to spineX + 172, so the two overlap at the spine.
        g.pose().translate(spineX() + PAPER_INSET, 0);
        g.pose().scale(-1, 1);
        g.blit(RenderPipelines.GUI_TEXTURED, BOOK, 0, topPos, 0, 0, PAGE, PAGE, 256, 256);
        g.pose().popMatrix();

        // Right page: book.png as it is.
        g.blit(RenderPipelines.GUI_TEXTURED, BOOK, spineX() - PAPER_INSET, topPos, 0, 0, PAGE, PAGE, 256, 256);

        drawGrid(g, mx, my);
        drawLeftPage(g);
        drawSearch(g, mx, my);
        ink(g, Component.translatable("book.pageIndicator", page + 1, pages()),
                rightX() + CONTENT_WIDTH / 2, top() + INDICATOR_Y, INK);
    }

    private void drawGrid(GuiGraphicsExtractor g, int mx, int my) {
        ink(g, title, rightX() + CONTENT_WIDTH / 2, top() + 30, INK);

        var offers = menu.offers();
        int hovered = dishAt(mx, my);
        for (int i = 0; i < PER_PAGE && page * PER_PAGE + i < shown.size(); i++) {
            int dish = shown.get(page * PER_PAGE + i);
            int x = rightX() + (i % COLUMNS) * CELL;
            int y = top() + CONTENT_TOP + (i / COLUMNS) * ROW_HEIGHT;
            // The picked dish gets a stronger tint than the hovered one.
            int w = ROW_HEIGHT - 1;
            if (dish == selected) {
                // Alpha 0x80 for the picked dish against 0x40 for hover, same colour.
                g.fill(x + 1, y, x + CELL - 1, y + w, 0x80_C9B896);
            } else if (dish == hovered) {
                g.fill(x + 1, y, x + CELL - 1, y + w, 0x40_C9B896);
            }
            var result = offers.get(dish).result();
            g.item(result, x + 3, y + 2);
            g.itemDecorations(font, result, x + 3, y + 2);
        }
    }

    private void drawLeftPage(GuiGraphicsExtractor g) {
        int lx = leftX();
        int middle = lx + CONTENT_WIDTH / 2;
        var offer = picked();
        if (offer != null) {
            ink(g, Component.translatable("screen.allayfolks.chef.makes"), middle, top() + 30, INK);

            g.pose().pushMatrix();
            // A 16-pixel item at 1.5x is 24 wide, so -12 centres it on the column.
            g.pose().translate(middle - 12, top() + 39);
            g.pose().scale(1.5f, 1.5f);
            g.item(offer.result(), 0, 0);
            g.pose().popMatrix();
            // The dish name wraps to at most two lines.
            var nameLines = font.split(offer.result().getHoverName(), CONTENT_WIDTH);
            // The station line below moves up when the name takes one line.
            int lines = Math.min(2, nameLines.size());
            for (int i = 0; i < lines; i++) {
                var line = nameLines.get(i);
                g.text(font, line, middle - font.width(line) / 2, top() + 66 + i * 9,
                        INK, false);
            }
            if (!offer.station().getString().isEmpty()) {
                // The station line is cut to the column width.
                ink(g, Component.literal(font.plainSubstrByWidth(
                        Component.translatable("screen.allayfolks.chef.at", offer.station()).getString(),
                        CONTENT_WIDTH)), middle, top() + 67 + lines * 9, FAINT);
            }

            // The ingredients, then the chain of parts leading to the result.
            for (int i = 0; i < Math.min(offer.ingredients().size(), shownNeeds(offer)); i++) {
                var item = offer.ingredients().get(i);
                g.item(item, needX(i) + 1, needY(i) + 1);
                g.itemDecorations(font, item, needX(i) + 1, needY(i) + 1);
            }
            for (int i = 0; i < Math.min(offer.parts().size(), MAX_PARTS); i++) {
                g.item(offer.parts().get(i), partX(i), partY());
                g.itemDecorations(font, offer.parts().get(i), partX(i), partY());
                // A > follows every drawn part, since the result is always drawn after the last
                // one.
                g.text(font, ">", partX(i) + 16, partY() + 4, FAINT, false);
            }
            if (!offer.parts().isEmpty()) {
                int end = Math.min(offer.parts().size(), MAX_PARTS);
                // The result takes the slot after the last drawn part, at most partX(4), 88 pixels
                // in.
                g.item(offer.result(), partX(end), partY());
            }

            // The portion count between the - and + buttons.
            ink(g, Component.literal(String.valueOf(portions)), lx + 31, top() + 133, INK);
            return;
        }

        ink(g, Component.translatable("screen.allayfolks.chef.pick"), middle, top() + 30, INK);
        // The running order, if any; otherwise a note when there is nothing to cook.
        if (menu.orderLeft() > 0 && !menu.ordered().isEmpty()) {
            g.pose().pushMatrix();
            // At 2x the item is 32 wide, so -16 centres it.
            g.pose().translate(middle - 16, top() + 40);
            g.pose().scale(2f, 2f);
            g.item(menu.ordered(), 0, 0);
            g.pose().popMatrix();
            g.textWithWordWrap(font, Component.translatable("screen.allayfolks.chef.cooking",
                            menu.orderLeft(), menu.ordered().getHoverName()),
                    lx, top() + 80, CONTENT_WIDTH, 0xFF2E6B1F);
        } else if (menu.offers().isEmpty()) {
            g.textWithWordWrap(font, Component.translatable("screen.allayfolks.chef.empty"),
                    lx, top() + 44, CONTENT_WIDTH, INK);
        }
    }

    private void drawSearch(GuiGraphicsExtractor g, int mx, int my) {
        // A borderless field: an underline from the icon to past the x,
        // darker when hovered and darkest when focused.
        int x = searchX(), y = top() + SEARCH_Y;
        int sx = x - 14, ex = clearX() + 10;
        boolean focused = search.isFocused();
        boolean hovered = mx >= sx && mx < ex && my >= y - 2 && my < y + 10;
        // Focus wins over hover. The colours are the ink, a mid brown and the paper tint.
        g.fill(sx, y + 10, ex, y + 11, focused ? 0xFF3B2412 : hovered ? 0xFF8A6A4A : 0xFFC9B896);
        String text = search.getValue();
        // An empty, unfocused field shows the icon and the placeholder.
        if (text.isEmpty() && !focused) {
            g.blitSprite(RenderPipelines.GUI_TEXTURED, SEARCH_ICON, sx, y - 1, 12, 12);
            g.text(font, Component.translatable("screen.allayfolks.chef.search"), x, y, FAINT, false);
        } else {
            // Only the text that fits the field's width is drawn, and the caret follows that
            // visible text.
            g.text(font, font.plainSubstrByWidth(text, SEARCH_WIDTH), x, y, INK, false);
            // A blinking caret after the text.
            if (focused && (System.currentTimeMillis() / 300L) % 2 == 0) {
                int cursor = x + font.width(font.plainSubstrByWidth(text, SEARCH_WIDTH)) + 1;
                g.fill(cursor, y - 1, cursor + 1, y + 9, 0xFF3B2412);
            }
        }
        // An x to empty the field.
        if (!text.isEmpty()) {
            g.text(font, "x", clearX(), y, 0xFF8A6A4A, false);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        super.extractRenderState(g, mx, my, pt);
        int dish = dishAt(mx, my);
        ItemStack need = needAt(mx, my);
        // Tooltip order is grid dish first, then a recipe ingredient or part, then the slot under
        // the cursor.
        if (dish >= 0) {
            var offer = menu.offers().get(dish);
            List<Component> lines = new ArrayList<>();
            lines.add(offer.result().getHoverName());
            lines.add(Component.translatable("screen.allayfolks.chef.up_to", offer.max())
                    .withStyle(ChatFormatting.GRAY));
            if (!offer.station().getString().isEmpty()) {
                lines.add(Component.translatable("screen.allayfolks.chef.at", offer.station())
                        .withStyle(ChatFormatting.GRAY));
            }
            // Dishes built from parts list those parts.
            if (!offer.parts().isEmpty()) {
                lines.add(Component.translatable("screen.allayfolks.chef.first",
                                String.join(", ", offer.parts().stream()
                                        .map(s -> s.getHoverName().getString()).toList()))
                        .withStyle(ChatFormatting.GRAY));
            }
            g.setComponentTooltipForNextFrame(font, lines, mx, my);
        } else if (!need.isEmpty()) {
            g.setTooltipForNextFrame(font, need, mx, my);
        } else {
            // Otherwise the hovered slot's own tooltip.
            extractTooltip(g, mx, my);
        }
    }

    /**
     * A page button always drawn lit, and drawn a fifth larger while the
     * cursor is on it.
     */
    private static final class LitPageButton extends PageButton {
        private static final Identifier FORWARD =
                Identifier.withDefaultNamespace("widget/page_forward_highlighted");
        private static final Identifier BACKWARD =
                Identifier.withDefaultNamespace("widget/page_backward_highlighted");
        private final boolean forward;

        LitPageButton(int x, int y, boolean forward, Button.OnPress onPress, boolean playTurnSound) {
            super(x, y, forward, onPress, playTurnSound);
            this.forward = forward;
        }

        @Override
        public boolean isHoveredOrFocused() {
            // Always reporting hovered makes the base button draw its highlighted sprite even when
            // idle.
            return true;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float pt) {
            if (!isHovered()) {
                super.extractContents(g, mx, my, pt);
                return;
            }
            // The 23x13 arrow scaled by 1.2, centred on its own spot.
            int scaledWidth = Math.round(23 * 1.2f);
            int scaledHeight = Math.round(13 * 1.2f);
            g.blitSprite(RenderPipelines.GUI_TEXTURED, forward ? FORWARD : BACKWARD,
                    getX() - (scaledWidth - 23) / 2,
                    getY(), scaledWidth, scaledHeight);
        }
    }
}
