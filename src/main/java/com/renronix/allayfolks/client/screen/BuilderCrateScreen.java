package com.renronix.allayfolks.client.screen;

import com.renronix.allayfolks.build.BuilderPayloads;
import com.renronix.allayfolks.client.BuildChoiceMenu;
import com.renronix.allayfolks.menu.BuilderCrateMenu;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

/**
 * The builder's crate screen: the material cells with their counts, a progress
 * bar, the leftover strip, and buttons for helpers, material changes and
 * cancelling. {@code BuilderCrateMenu} holds the state; this paints it.
 */
public class BuilderCrateScreen extends AbstractContainerScreen<BuilderCrateMenu> {
    private static final int W = 176;
    private static final int GOLD = 0xB06A0A; // the leftovers label and partly filled counts
    private static final int RIBBON_TEXT = 0xFFFFFF; // the title's white
    private final String building;
    private final String variant;       // the skin, read from the title
    private final int rows;              // shown material rows, for laying tiles and buttons
    @Nullable private final net.minecraft.core.BlockPos cratePos; // the crate looked at when opened, or null
    private AllayGui.AllayButton helpersButton; // opens the helpers list
    private PopupList popup;             // the open popup list, if any
    private boolean waitingHelpers;
    private BuilderPayloads.HelpersPayload shownHelpers; // the last helpers list received
    private int sureIndex = -1;          // which helper waits on a second click (busy ones only)
    private int previewTicks;            // ticks counted on screenshot pages
    private static final long SURE_MS = 3000L; // cancel not clicked twice in this long, it goes back to ×
    private long sureUntil;
    private AllayGui.AllayButton cancel; // its label shows whether a second click will confirm
    private AllayGui.AllayButton putIn;
    private AllayGui.AllayButton takeAll;
    private AllayGui.AllayButton changesButton;
    private final AllayGui.ShiftHints hints = new AllayGui.ShiftHints();

    public BuilderCrateScreen(BuilderCrateMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, W, BuilderCrateMenu.height(menu.shownRows()));
        this.rows = menu.shownRows();
        // The skin rides the title — [building, ?, skin] — when it is translatable.
        String building = title.getString();
        String skin = "basic";
        // Only a translatable title with at least three arguments carries the skin, in argument 2,
        // with argument 0 as the building. Any other title is shown whole as the building, with
        // the "basic" skin.
        if (title.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents tc
                && tc.getArgs().length >= 3) {
            Object[] a = tc.getArgs();
            building = String.valueOf(a[0] instanceof Component c ? c.getString() : a[0]);
            skin = String.valueOf(a[2] instanceof Component c ? c.getString() : a[2]);
        }
        this.building = building;
        this.variant = AllayGui.skinOf(skin);
        // The crate looked at — from the client's own hit result, otherwise null.
        net.minecraft.world.phys.HitResult hit = net.minecraft.client.Minecraft.getInstance().hitResult;
        // This is whatever block the crosshair hit when the screen was built; nothing here checks
        // that it is a crate. With no block hit, the changes button stays hidden and all choice
        // features are off.
        this.cratePos = hit instanceof net.minecraft.world.phys.BlockHitResult bl && hit.getType()
                == net.minecraft.world.phys.HitResult.Type.BLOCK ? bl.getBlockPos() : null;
    }

    private static final Component SWAP = Component.literal("⇄");

    /** What this crate builds with — only when a crate position is known. */
    @Nullable
    private BuildChoiceMenu.Target choiceTarget() {
        return cratePos == null ? null : BuildChoiceMenu.Target.crate(cratePos);
    }

    /** The menu cell shows the replacement; the changes are keyed by the planned item — swap back for the key. */
    private net.minecraft.world.item.Item plannedFor(net.minecraft.world.item.Item cellItem) {
        BuildChoiceMenu.Target t = choiceTarget();
        // Reverse lookup from replacement to planned item. If several planned items share one
        // replacement, whichever entry the map yields first wins. With no target or no match, the
        // cell's own item is the key.
        if (t != null) for (var e : BuildChoiceMenu.changes(t).entrySet())
            if (e.getValue() == cellItem) return e.getKey();
        return cellItem;
    }

    /** The summary list of what this build will use instead; picking a row opens the choice for it. */
    private void openChanges() {
        BuildChoiceMenu.Target target = choiceTarget();
        if (target == null) return;
        java.util.List<net.minecraft.world.item.Item> keys = new java.util.ArrayList<>(BuildChoiceMenu.changes(target).keySet());
        java.util.List<PopupList.Entry> entries = new java.util.ArrayList<>();
        int w = 0;
        for (var key : keys) { // planned → replacement — skipped reads as such, not as a swap
            net.minecraft.world.item.Item r = BuildChoiceMenu.changes(target).get(key);
            Component text = r == net.minecraft.world.item.Items.AIR
                    ? Component.translatable("screen.allayfolks.build_choice.list_skipped",
                            new net.minecraft.world.item.ItemStack(key).getHoverName())
                    : Component.translatable("screen.allayfolks.build_choice.list_used",
                            new net.minecraft.world.item.ItemStack(key).getHoverName(),
                            new net.minecraft.world.item.ItemStack(r).getHoverName());
            entries.add(new PopupList.Entry(text, true, false,
                    List.of(Component.translatable("screen.allayfolks.build_choice.list.hint"))));
            w = Math.max(w, font.width(text) + 14);
        }
        if (entries.isEmpty()) {
            Component none = Component.translatable("screen.allayfolks.build_choice.list_none");
            entries.add(new PopupList.Entry(none, false, false, List.of()));
            w = font.width(none) + 14;
        }
        Component lt = Component.translatable("screen.allayfolks.build_choice.list_title");
        int popW = Mth.clamp(Math.max(w, font.width(lt) + 16), 120, width - 8);
        // Math.max keeps the upper bound at least 4, so a popup wider than the window still starts
        // at x 4.
        int popX = Mth.clamp(leftPos + 8, 4, Math.max(4, width - popW - 4));
        int popY = topPos + 20;
        popup = new PopupList(variant, lt, entries, popX, popY, popW,
                i -> { if (i < keys.size()) BuildChoiceMenu.open(variant, target, keys.get(i), popX + 20, popY + 20 + i * 11); });
    }

    /** Rows of material cells that fit the player's current GUI-scaled window height. */
    public static int rowsToFit() {
        return BuilderCrateMenu.rowsToFit(net.minecraft.client.Minecraft.getInstance().getWindow().getGuiScaledHeight());
    }

    @Override
    protected void init() {
        super.init();
        // Button ids share one space: 0 and 1 scroll, 2 puts in, 3 takes all, 4 cancels, 5 asks
        // for helpers, 100 plus the row count reports the rows shown, and 200 plus an index picks
        // a helper. A row count of 100 or more would collide with the helper picks.
        this.press(100 + this.rows); // tells the server how many rows are shown
        // Hints are tied to button instances, and init rebuilds every button, so the old entries
        // must go.
        hints.clear(); // buttons re-initialise on resize
        // The footer switches with the crate's state: put in while building,
        // take all once done.
        this.putIn = lineButton("put_in", 2);
        this.takeAll = lineButton("take_all", 3);
        // The cancel button, in the header's top-right: one click arms it,
        // a second confirms.
        cancel = addRenderableWidget(new AllayGui.AllayButton(variant,
                0, topPos + 7, AllayGui.AllayButton.smallWidth(CROSS), 11, CROSS,
                b -> cancelPressed()).small());
        hints.add(cancel, Component.translatable("container.allayfolks.builder_crate.cancel.hint"));
        // The + button asking for helpers, left of the changes button.
        helpersButton = addRenderableWidget(new AllayGui.AllayButton(variant,
                leftPos + 10, topPos + 7, AllayGui.AllayButton.smallWidth(PLUS), 11, PLUS,
                b -> askHelpers()).small());
        hints.add(helpersButton, Component.translatable("container.allayfolks.builder_crate.helpers.hint"));
        changesButton = addRenderableWidget(new AllayGui.AllayButton(variant,
                helpersButton.getX() + helpersButton.getWidth() + 2, topPos + 7,
                AllayGui.AllayButton.smallWidth(SWAP), 11, SWAP, b -> openChanges()).small());
        hints.add(changesButton, Component.translatable("screen.allayfolks.build_choice.list_button.hint"));
        changesButton.visible = cratePos != null; // only where there's a crate to choose for
        // Cleared after the widgets are rebuilt; a list kept from before a resize would point at
        // the old layout.
        popup = null; // a re-init (resize) mustn't leave a list painting over deleted buttons
        showButtons();
    }

    private static final Component CROSS = Component.literal("×");
    private static final Component PLUS = Component.literal("+");

    /** Asks the server for the helpers list. */
    private void askHelpers() {
        waitingHelpers = true;
        // A new list may come back in a different order, so an armed index from the old one must
        // not carry over.
        sureIndex = -1;
        press(5); // screen button — the server answers with the list
    }

    /** The answer came — and this is still our crate, unclosed. */
    public static void receivedHelpers(BuilderPayloads.HelpersPayload p) {
        // Static and called when the answer arrives. It acts only if this screen is still open and
        // still waiting, so a late answer after closing, or after the list was dismissed, is
        // dropped.
        if (net.minecraft.client.Minecraft.getInstance().gui.screen() instanceof BuilderCrateScreen s
                && s.waitingHelpers) {
            s.waitingHelpers = false;
            s.shownHelpers = p;
            s.openHelpers();
        }
    }

    /** The helpers list as it stands now: a label and a hint for each helper. */
    private void openHelpers() {
        BuilderPayloads.HelpersPayload p = shownHelpers;
        if (p == null) return;
        String k = "container.allayfolks.builder_crate.helpers.";
        List<PopupList.Entry> entries = new java.util.ArrayList<>();
        int w = 0;
        for (int i = 0; i < p.helpers().size(); i++) {
            BuilderPayloads.Helper helper = p.helpers().get(i);
            // Statuses 1 (building) and 2 (helping) need the second-click confirmation.
            boolean busy = helper.status() == 1
                    || helper.status() == 2;
            String sub = switch (helper.status()) {
                case 1 -> "building";
                case 2 -> "helping";
                case 3 -> "here";
                case 4 -> "far";
                default -> "free";
            };
            Component label = busy && i == sureIndex
                    ? Component.translatable(k + "sure_" + sub, helper.name(), helper.detail())
                    : Component.translatable(k + sub, helper.name(), helper.detail());
            // Only a free helper gets the alternative hint, and only when the list was requested
            // as a take-over.
            String foot = helper.status() == 0 && p.takeOver()
                    ? "free_take.hint" : sub + ".hint";
            entries.add(new PopupList.Entry(label, helper.ok(),
                    helper.status() == 3,
                    List.of(Component.translatable(k + foot))));
            w = Math.max(w, font.width(label) + 14);
        }
        if (entries.isEmpty()) {
            Component none = Component.translatable(k + "none");
            entries.add(new PopupList.Entry(none, false, false, List.of()));
            w = font.width(none) + 14;
        }
        Component title = Component.translatable(k + (p.takeOver() ? "title_take" : "title"));
        int popW = Mth.clamp(Math.max(w, font.width(title) + 16), 120, width - 8);
        int popX = Mth.clamp(leftPos + 8, 4, Math.max(4, width - popW - 4));
        popup = new PopupList(variant, title, entries, popX, topPos + 20, popW, this::pickHelper);
    }

    /** A row picked: a busy helper first asks for a second click; an index off the list does nothing. */
    private void pickHelper(int i) {
        BuilderPayloads.Helper helper = shownHelpers != null && i < shownHelpers.helpers().size()
                ? shownHelpers.helpers().get(i) : null;
        if (helper == null) return; // the list moved under the cursor
        boolean busy = helper.status() == 1
                || helper.status() == 2;
        // A first click on a busy row arms it. Clicking another busy row moves the arming there.
        // Only a second click on the same row goes to the server.
        if (busy && sureIndex != i) {
            sureIndex = i;
            // This replaces the popup in place, which is why mouseClicked checks that the popup is
            // unchanged before clearing it.
            openHelpers(); // the row flips into its ARE-YOU-SURE line
            return;
        }
        sureIndex = -1;
        // Set so receivedHelpers reopens the list with the server's fresh answer instead of
        // ignoring it.
        waitingHelpers = true; // the server answers with a fresh list
        // The index is the row's place in the last list received, so the server has to read it
        // against the same order it sent.
        press(200 + i);
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event,
                                 boolean doubleClick) {
        double mouseX = event.x(); double mouseY = event.y(); int button = event.button();
        // While the choice menu is open, every click goes to it and its result is returned, even
        // outside it.
        if (BuildChoiceMenu.isOpen())
            return BuildChoiceMenu.click(mouseX, mouseY); // swallow — the crate beneath is frozen for the moment
        // Mouse button 3 on a planned cell chooses for just that one block type.
        if (button == 3 && popup == null && menu.getCarried().isEmpty() && choiceTarget() != null
                && hoveredSlot instanceof BuilderCrateMenu.Cell cell && menu.cellItem(cell.cell) != null) {
            BuildChoiceMenu.open(variant, choiceTarget(), plannedFor(menu.cellItem(cell.cell)),
                    (int) mouseX, (int) mouseY);
            return true;
        }
        if (popup != null) {
            PopupList p = popup;
            // The row callback can swap in a new list: picking a busy helper rebuilds the popup
            // through openHelpers. So the list is only dropped if the one clicked is still the
            // current one; otherwise the freshly opened list would vanish.
            if (p.click(mouseX, mouseY) && popup == p) { popup = null; sureIndex = -1; }
            return true; // the click never reaches the screen behind
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
        int keyCode = event.key();
        // Escape (41) closes the topmost layer — the choice before the crate behind it.
        if (keyCode == 41
                && BuildChoiceMenu.isOpen()) { BuildChoiceMenu.close(); return true; }
        if (keyCode == 41 && popup != null) {
            popup = null; sureIndex = -1;
            return true;
        }
        return super.keyPressed(event);
    }

    /** Cancel asks twice: the first click arms it for a few seconds, a second within that sends the cancel. */
    private void cancelPressed() {
        long now = net.minecraft.util.Util.getMillis();
        // sureUntil starts at 0, so the first click always arms. After a confirmed cancel it is
        // reset to 0, so the next click arms again rather than cancelling at once.
        if (now >= sureUntil) {
            sureUntil = now + SURE_MS;
            // showButtons swaps the label and the width, then re-aligns the button to the right
            // edge.
            showButtons(); // now shows the word
            return;
        }
        sureUntil = 0L;
        press(4);
    }

    /** A footer button: lang key → terse label + hover sentence. */
    private AllayGui.AllayButton lineButton(String key, int id) {
        Component label = Component.translatable("container.allayfolks.builder_crate." + key);
        int bw = font.width(label) + 12; // a little breathing around the word
        AllayGui.AllayButton b = new AllayGui.AllayButton(variant,
                leftPos + W - 8 - bw, topPos + BuilderCrateMenu.buttonY(rows), bw, 14, label,
                btn -> press(id));
        addRenderableWidget(b);
        hints.add(b, Component.translatable("container.allayfolks.builder_crate." + key + ".hint"));
        return b;
    }

    /** Matches the buttons to the menu's state. */
    private void showButtons() {
        boolean fin = menu.done();
        putIn.visible = !fin;
        takeAll.visible = fin;
        takeAll.active = !crateEmpty();
        // The cancel button shows × until armed, the sure word while armed.
        Component now = net.minecraft.util.Util.getMillis() < sureUntil
                ? Component.translatable("screen.allayfolks.builder.sure") : CROSS;
        // Compared by text so the message and width are only reset when the label really changes,
        // not on every tick.
        if (!now.getString().equals(cancel.getMessage().getString())) {
            cancel.setMessage(now);
            cancel.setWidth(AllayGui.AllayButton.smallWidth(now));
        }
        // The width changes with the label, so x is recomputed on every call to keep the right
        // edge fixed at leftPos + W - 10. init creates the button at x 0 and relies on this line
        // to place it.
        cancel.setX(leftPos + W - 10 - cancel.getWidth());
        cancel.visible = !fin;
        if (changesButton != null) changesButton.visible = !fin && cratePos != null;
    }

    /** Whether the crate's own slots, leftovers included, hold nothing. */
    private boolean crateEmpty() {
        // Assumes the menu lists the crate's 39 slots first, before the player's inventory: cells
        // at 0–29, then the nine-slot leftover strip at 30–38.
        for (int i = 0; i < 39; i++)
            if (menu.slots.get(i).hasItem()) return false;
        return true;
    }

    /** Anything left in the leftover strip. */
    private boolean leftoversIn() {
        for (int i = 30; i < 39; i++)
            if (menu.slots.get(i).hasItem()) return true;
        return false;
    }

    @Override
    public void removed() {
        BuildChoiceMenu.close(); // the choice menu closes with the crate
        super.removed();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        showButtons(); // the footer follows the menu's state
        // Called only for its side effect; the result is discarded.
        if (choiceTarget() != null) BuildChoiceMenu.changes(choiceTarget()); // keeps this crate's changes at hand
        // Screenshot pages: open the helpers list, and on "_sure" pages pick the first building helper.
        String pg = com.renronix.allayfolks.dev.ScreenPreview.page();
        if (pg != null && pg.startsWith("builder_crate_")) {
            previewTicks++;
            // The helpers are asked for at tick 10. At tick 25 the pick only happens if the answer
            // has already arrived.
            if (previewTicks == 10) askHelpers();
            else if (previewTicks == 25 && pg.endsWith("_sure") && shownHelpers != null) {
                for (int i = 0; i < shownHelpers.helpers().size(); i++)
                    if (shownHelpers.helpers().get(i).status() == 1) {
                        pickHelper(i);
                        break;
                    }
            }
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY,
                                 float partialTick) {
        hints.tick();
        PopupList p = popup;
        int mx = mouseX, my = mouseY;
        // While the choice menu is open the screen beneath gets no hover:
        // it is drawn with the mouse at -1,-1.
        if (BuildChoiceMenu.isOpen()) {
            // With the choice menu open, the screen and any popup get no hover, and only the
            // choice menu sees the real mouse.
            super.extractRenderState(g, -1, -1, partialTick);
            if (p != null) p.render(g, font, -1, -1);
            BuildChoiceMenu.render(g, font, mx, my);
            return;
        }
        // While the list is up the screen freezes under it: no slot hover and
        // no item tooltips bleeding through.
        if (p != null) { mouseX = -1; mouseY = -1; }
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        if (p != null) {
            p.render(g, font, mx, my);
            // The list's own tooltip, drawn here since super saw no hover.
            java.util.List<Component> tip = p.tooltipAt(mx, my);
            if (!tip.isEmpty()) {
                g.pose().pushMatrix();
                g.pose().translate(0.0F, 0.0F);
                g.setComponentTooltipForNextFrame(font, tip, mx, my);
                g.pose().popMatrix();
            }
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        int x = leftPos;
        int y = topPos;
        // The whole window in the skin's window sprite.
        g.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "window"), x, y, W, imageHeight);
        // The header stripe behind the title.
        g.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "header"), x + 8, y + 5, 160, 14);
        // The progress track, after the summary line's end.
        int barX = x + 8 + font.width(readyText()) + 4;
        int barY = y + 22;
        int barW = x + W - 8 - barX;
        g.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "inset"), barX, barY, barW, 7);
        int total = menu.needInAll();
        if (total > 0 || menu.done()) {
            // total > 0 guards the division; once done, the bar is full whatever the counts say.
            // For example, barW 100 gives 96 px inside, and 30 of 120 gives 24 px. The min keeps
            // over-supply from spilling past the track.
            int inside = menu.done() ? barW - 4
                    : (int) ((barW - 4) * Math.min(1f, (float) menu.haveInAll() / total));
            g.fill(barX + 2, barY + 2, barX + 2 + inside, barY + 5, 0xFF6CB848); // green fill
            g.fill(barX + 2, barY + 2, barX + 2 + inside, barY + 3, 0xFFA8E080); // lighter top line
        }
        // The material cells, 32 by 28 apart: an inset and a slot frame for
        // each planned cell.
        for (int i = 0; i < rows * 5; i++) {
            if (menu.cellItem(i) == null) continue; // unfilled space stays plain
            // Five cells per row, 32 by 28 px apart: cell 7 sits in column 2, row 1, at x + 72, y
            // + 60.
            int cx = x + 8 + (i % 5) * 32;
            int cy = y + 32 + (i / 5) * 28;
            g.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "inset"), cx, cy, 31, 27);
            g.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "slot"), cx + 8 - 1, cy + 2 - 1, 18, 18);
        }
        // The scrollbar beside the material rows.
        AllayGui.scrollbar(g, x + W - 7, y + 32, rows * 28 - 2,
                menu.scrollRow(), rows, menu.rows());
        if (menu.done()) {
            if (menu.cellItem(0) == null) {
                // The empty shelves: a line asking for the leftovers to be
                // taken back, or saying all is taken, then a grey second line.
                int mid = y + 32 + rows * 28 / 2;
                Component body = Component.translatable(leftoversIn()
                        ? "container.allayfolks.builder_crate.take_back"
                        : "container.allayfolks.builder_crate.all_taken");
                Component line2 = Component.translatable(
                        "container.allayfolks.builder_crate.packs_away");
                g.text(font, body, x + (W - font.width(body)) / 2, mid - 10,
                        ARGB.opaque(AllayGui.TEXT), false);
                g.text(font, line2, x + (W - font.width(line2)) / 2, mid + 2,
                        ARGB.opaque(AllayGui.FAINT), false);
            }
        }
        // A pulsing gold ring around the leftover strip while leftovers wait
        // to be taken back.
        if (menu.done() && leftoversIn()) {
            // t swings between 0 and 1 over about 42 ticks (2π / 0.15). With no level it holds at
            // 0.5, a steady alpha of 170.
            float t = 0.5f + 0.5f * Mth.sin((minecraft.level == null ? 0.0f : minecraft.level.getGameTime() % 24000L
                    + partialTick) * 0.15f);
            // Alpha runs 110 to 230, so the ring never fully disappears.
            int a = (int) (110 + 120 * t);
            int c = (a << 24) | 0xE0A020;
            int ly = y + BuilderCrateMenu.leftoversY(rows) - 3;
            // The ring spans the nine 18 px slots plus a 2 px margin: x + 5 to x + 171, and 22 px
            // tall.
            int x1 = x + 5, x2 = x + 7 + 9 * 18 + 2, y2 = ly + 22;
            g.fill(x1, ly, x2, ly + 1, c);
            g.fill(x1, y2 - 1, x2, y2, c);
            g.fill(x1, ly, x1 + 1, y2, c);
            g.fill(x2 - 1, ly, x2, y2, c);
        }
        // Slot frames for the leftover strip, the hotbar and the player's
        // three inventory rows.
        for (int i = 0; i < 9; i++) {
            g.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "slot"), x + 7 + i * 18, y + BuilderCrateMenu.leftoversY(rows) - 1, 18, 18);
            g.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "slot"), x + 7 + i * 18, y + BuilderCrateMenu.hotbarY(rows) - 1, 18, 18);
            for (int r = 0; r < 3; r++) {
                g.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "slot"), x + 7 + i * 18, y + BuilderCrateMenu.inventoryY(rows) - 1 + r * 18, 18, 18);
            }
        }
    }

    /** Title, summary line and the leftovers label. */
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The building's name, centred in the header and cut to fit.
        String title = font.plainSubstrByWidth(building, 148);
        g.text(font, title, (W - font.width(title)) / 2, 8, ARGB.opaque(RIBBON_TEXT), true);
        // The summary ink: green when done or everything is ready, grey when
        // nothing is needed, dark otherwise.
        int ink = menu.done() ? AllayGui.GOOD
                : menu.kinds() <= 0 ? AllayGui.FAINT
                : menu.ready() >= menu.kinds() ? AllayGui.GOOD : AllayGui.TEXT;
        g.text(font, readyText(), 8, 22, ARGB.opaque(ink), false);
        // The leftovers label, gold while leftovers wait to be taken back.
        g.text(font, Component.translatable("container.allayfolks.builder_crate.leftovers"), 8,
                BuilderCrateMenu.buttonY(rows) + 3, ARGB.opaque(menu.done() && leftoversIn() ? GOLD : AllayGui.TEXT), false);
    }

    /** The summary line: all done, how many kinds are ready, or nothing. */
    private Component readyText() {
        if (menu.done())
            return Component.translatable("container.allayfolks.builder_crate.all_done");
        return menu.kinds() > 0
                ? Component.translatable("container.allayfolks.builder_crate.ready",
                menu.ready(), menu.kinds())
                : Component.translatable("container.allayfolks.builder_crate.nothing");
    }

    /** A material cell: its item, its count against the need, and a tick once full. */
    @Override
    protected void extractSlot(GuiGraphicsExtractor g, net.minecraft.world.inventory.Slot slot,
                                 int mouseX, int mouseY) {
        if (slot instanceof BuilderCrateMenu.Cell c) {
            net.minecraft.world.item.Item item = menu.cellItem(c.cell);
            if (item == null) return; // nothing planned here
            net.minecraft.world.item.ItemStack in = slot.getItem();
            int have = in.isEmpty() ? 0 : in.getCount();
            int want = menu.cellNeed(c.cell);
            if (in.isEmpty()) {
                // The planned item, shaded over, while none is in yet.
                g.fakeItem(new net.minecraft.world.item.ItemStack(item), slot.x, slot.y);
                g.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, 0x99D8CBB0);
            } else {
                // The items that are in.
                g.fakeItem(in, slot.x, slot.y);
            }
            // The count as have/need, scaled down to fit under the slot.
            String fill = shortCount(have) + "/" + shortCount(want);
            int fillInk = have >= want ? AllayGui.GOOD : have > 0 ? GOLD : AllayGui.FAINT;
            // The count is shrunk to fit 29 px and never enlarged. Text 40 px wide gets a scale of
            // 0.725 and is centred on slot.x + 8.
            float fit = Math.min(1.0f, 29.0f / font.width(fill));
            g.pose().pushMatrix();
            g.pose().translate(slot.x + 8 - font.width(fill) * fit / 2.0f,
                    slot.y + 17 + (1.0f - fit) * 4); // scaled words sink toward the cell's base
            g.pose().scale(fit, fit);
            g.text(font, fill, 0, 0, ARGB.opaque(fillInk), false);
            g.pose().popMatrix();
            // A green tick once the cell has all it needs.
            if (have >= want) {
                int kx = slot.x + 14, ky = slot.y - 2;
                // Pixel offsets of a check mark. Each step is drawn 2 px tall so the stroke stays
                // joined.
                int[][] tick = {{0,2},{1,3},{2,2},{3,1},{4,0}};
                for (int[] d : tick) g.fill(kx + d[0], ky + d[1], kx + d[0] + 1, ky + d[1] + 2, 0xFF2E6B1F);
            }
            return;
        }
        super.extractSlot(g, slot, mouseX, mouseY);
    }

    /** {@code 1234} → {@code 1.2k}, {@code 120345} → {@code 120k} — exact up to 999, then in thousands. */
    private static String shortCount(int n) {
        if (n < 1000) return Integer.toString(n);
        if (n < 10000) return String.format(java.util.Locale.ROOT, "%.1fk", n / 1000.0f);
        return (n / 1000) + "k";
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int x, int y) {
        // While an item is carried, the normal tooltip handling applies instead of the cell
        // summary.
        if (hoveredSlot instanceof BuilderCrateMenu.Cell c && menu.getCarried().isEmpty()) {
            net.minecraft.world.item.Item item = menu.cellItem(c.cell);
            if (item != null) {
                int have = c.hasItem() ? c.getItem().getCount() : 0;
                int want = menu.cellNeed(c.cell);
                java.util.List<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>(java.util.List.of(
                        new net.minecraft.world.item.ItemStack(item).getHoverName(),
                        Component.translatable("container.allayfolks.builder_crate.have", have, want)
                                .withStyle(have >= want
                                        ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.GRAY)));
                net.minecraft.world.item.Item key = plannedFor(item);
                // A swapped cell names the planned item it stands in for, and its hint offers to
                // change it back.
                if (key != item) lines.add(Component.translatable("screen.allayfolks.builder_list.instead_of",
                        new net.minecraft.world.item.ItemStack(key).getHoverName()).withStyle(net.minecraft.ChatFormatting.DARK_AQUA));
                if (choiceTarget() != null) lines.add(Component.translatable(key != item
                        ? "screen.allayfolks.builder_list.change_back_hint" : "screen.allayfolks.builder_list.change_hint")
                        .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
                g.setComponentTooltipForNextFrame(font, lines, x, y);
                return;
            }
        }
        super.extractTooltip(g, x, y);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (popup != null || BuildChoiceMenu.isOpen()) return true; // the backdrop swallows scrolls too
        // 0 scrolls up and 1 down. Scrolling only goes to the server when the menu has more rows
        // than fit.
        if (scrollY != 0 && menu.rows() > rows)
            return press(scrollY > 0 ? 0 : 1);
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private boolean press(int button) {
        // Always returns true, even with no game mode, so scroll and button events count as
        // handled either way.
        if (minecraft == null || minecraft.gameMode == null) return true;
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button);
        return true;
    }
}
