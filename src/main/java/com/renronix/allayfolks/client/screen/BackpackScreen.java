package com.renronix.allayfolks.client.screen;

import com.renronix.allayfolks.client.BackpackLayer;
import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.dev.ScreenPreview;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.item.AllayBackpacks;
import com.renronix.allayfolks.menu.AllayBackpackMenu;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public class BackpackScreen extends AbstractContainerScreen<AllayBackpackMenu> {

    /** Sprite set the bag is drawn with. */
    private final String paper = "backpack";

    @Nullable
    private PopupList popup;
    /** Kept so the unseen-looks badge can be placed beside it. */
    private AllayGui.AllayButton lookButton;
    private AllayGui.AllayButton rideSwitch;
    private AllayGui.AllayButton lockSwitch;
    /** Whether the look picker has been opened since the bag was entered. */
    private boolean seenHere;
    /** Live rename box while the title is being typed over, or null. */
    @Nullable
    private EditBox nameBox;

    public BackpackScreen(final AllayBackpackMenu menu, final Inventory inventory, final Component title) {
        super(menu, inventory, title, 176, 150);
        // 150 - 94 = 56.
        this.inventoryLabelY = this.imageHeight - 94;
    }

    /** The dock strip above the panel holds, right to left, the lock, the Look button
     *  and the ride switch. */
    private static final int DOCK_UP = 15;
    private static final int DOCK_UNDER = 3;

    @Override
    protected void init() {
        super.init();
        // The buttons are laid out right to left from the lock, so their widths follow
        // the translated labels.
        final Component look = Component.translatable("screen.allayfolks.backpack.look");
        // For example, a 40 px label gives 30 + 10 = 40 px.
        final int w = this.font.width(look) * 3 / 4 + 10; // labels draw at three-quarter scale
        // The lock starts 18 px left of the panel's right edge, and at 9 px wide it ends 9 px
        // inside it.
        final int lockX = this.leftPos + this.imageWidth - 9 - 9;
        this.lockSwitch = this.addRenderableWidget(new AllayGui.AllayButton(this.paper, lockX,
                this.dockTop() + DOCK_UNDER, LOCK_W, LOCK_H, Component.translatable("screen.allayfolks.backpack.lock"), b -> {
            this.click(203);
            AllayScreen.playClick();
        }) {
            @Override
            protected void extractContents(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                    final float tick) {
                BackpackScreen.this.drawLockButton(graphics, this, BackpackScreen.this.menu.locked());
            }
        });

        // The Look button sits DOCK_UNDER px left of the lock.
        this.lookButton = this.addRenderableWidget(new AllayGui.AllayButton(this.paper, lockX - DOCK_UNDER - w,
                this.dockTop() + 4, w, 9, look, b -> this.openLooks()).small());

        final Component ride = Component.translatable("screen.allayfolks.backpack.ride");
        // Label width, plus the 9 px pill, plus a 3 px gap.
        final int rw = AllayGui.AllayButton.smallWidth(ride) + RIDE_PILL_W + DOCK_UNDER;
        // 4 px left of the Look button.
        this.rideSwitch = this.addRenderableWidget(new AllayGui.AllayButton(this.paper, this.lookButton.getX()
                - 4 - rw, this.dockTop() + 4, rw, 9, ride, b -> {
            this.click(202);
            AllayScreen.playClick();
        }) {
            @Override
            protected void extractContents(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                    final float tick) {
                BackpackScreen.this.drawSwitchButton(graphics, this, BackpackScreen.this.menu.rides());
            }
        }.small());

        // While renaming, the title is replaced by an edit box; a rebuild keeps what was typed.
        if (this.typedName != null) {
            // init also runs on every rebuildWidgets and resize, so the old box's text is copied
            // out before the box is replaced; otherwise what was typed since the last rebuild
            // would be lost.
            if (this.nameBox != null)
                this.typedName = this.nameBox.getValue();
            this.nameBox = new EditBox(this.font, this.nameX(), this.topPos + 5, this.nameRight() - this.nameX(), 10,
                    Component.translatable("screen.allayfolks.backpack.rename"));
            this.nameBox.setMaxLength(50);
            this.nameBox.setBordered(false);
            this.nameBox.setTextColor(0xFFFFFF);
            this.nameBox.setValue(this.typedName);
            this.nameBox.setFocused(true);
            this.addRenderableWidget(this.nameBox);
            // Both the box and the screen take focus so keystrokes reach the box.
            this.setFocused(this.nameBox);
        } else {
            this.nameBox = null;
        }
    }

    /** Where the title text starts, kept clear of the vanilla border. */
    private int nameX() {
        return this.leftPos + this.titleLabelX + 6;
    }

    /** Right edge of the title's hit-box, stopping short of the tag swatch. */
    private int nameRight() {
        return this.tagX() - 4;
    }

    private int tagX() {
        // leftPos + 176 - 12 - 8, so leftPos + 156.
        return this.leftPos + this.imageWidth - 12 - TAG_SWATCH;
    }

    /** Top of the tag swatch. */
    private int tagY() {
        return this.topPos + 5;
    }

    /** True over the swatch. */
    private boolean overTag(final double mouseX, final double mouseY) {
        return mouseX >= this.tagX() && mouseX < this.tagX() + TAG_SWATCH
                && mouseY >= this.tagY() && mouseY < this.tagY() + TAG_SWATCH;
    }

    /** Display name for a tag colour; an empty colour is the allay's own. */
    private static Component tagName(final String colour) {
        // The empty colour uses the key suffix own.
        return Component.translatable("screen.allayfolks.tag_colour." + (colour.isEmpty() ? "own" : colour));
    }

    private static final int TAG_SWATCH = 8;

    /** The corner chip showing the bag's colour tag; its owner can right-click it to
     *  change the colour. */
    private void drawTagSwatch(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        final int x = this.tagX();
        final int y = this.tagY();
        final int size = TAG_SWATCH;
        final boolean mine = this.menu.ownsSwitches();
        final boolean hot = mine && this.popup == null && this.overTag(mouseX, mouseY);
        final String colour = this.menu.tagColour();
        // plain draws grey and the empty colour brown; any other colour takes its skin's accent.
        final int chip = "plain".equals(colour) ? 0xFF5A5A5A
                : (colour.isEmpty() ? 0xFF8C5A34 : AllayGui.tagAccent(AllayGui.skinOf(colour)));
        final int ink = 0xFF2A180A, ring = hot ? 0xFFFFFFFF : 0xFFF6EAC8;
        // Drawn at half alpha when the bag isn't yours.
        final int fade = mine ? 0xFFFFFFFF : 0x80FFFFFF;
        // Two overlapping ink fills make an 8x8 square with its corners cut. Inside sit a 6x6
        // ring, a 4x4 chip, a lighter top row and a darker bottom row.
        graphics.fill(x + 1, y, x + size - 1, y + size, ink & fade);
        graphics.fill(x, y + 1, x + size, y + size - 1, ink & fade);
        graphics.fill(x + 1, y + 1, x + size - 1, y + size - 1, ring & fade);
        graphics.fill(x + 2, y + 2, x + size - 2, y + size - 2, chip & fade);
        graphics.fill(x + 2, y + 2, x + size - 2, y + 3, AllayGui.mix(chip, 0xFFFFFFFF, 0.35f) & fade);
        graphics.fill(x + 2, y + size - 3, x + size - 2, y + size - 2, AllayGui.mix(chip, 0xFF000000, 0.30f) & fade);
    }

    /** Opens the tag-colour picker. */
    private void openTagColours() {
        final List<String> colours = AbstractModAllay.TAG_COLOURS;
        final List<PopupList.Entry> entries = new ArrayList<>();
        for (final String colour : colours)
            entries.add(new PopupList.Entry(tagName(colour), true,
                    colour.equals(this.menu.tagColour()), List.of()));
        final int width = 140;
        this.popup = new PopupList(this.paper, Component.translatable("screen.allayfolks.allay.tag_colour"),
                entries, this.leftPos + (this.imageWidth - width) / 2, this.topPos + 4, width,
                index -> this.click(300 + index));
    }

    /** Top of the dock strip, above the title panel. */
    private int dockTop() {
        return this.topPos - DOCK_UP;
    }

    /** A name sent from this screen, shown in place of the title. */
    @Nullable
    private String newName;

    private Component liveName() {
        // An empty sent name shows the default bag title.
        if (this.newName != null)
            return this.newName.isEmpty() ? Component.translatable("container.allayfolks.allay_backpack")
                    : Component.literal(this.newName);
        return this.title;
    }

    /** The title as drawn, cut to fit before the tag swatch. */
    private String shownName() {
        // For example, a 100 px gap between nameX and nameRight leaves 90 px of text before the
        // cut.
        final int budget = this.nameRight() - this.nameX() - 10; // room for the pencil
        return this.font.plainSubstrByWidth(this.liveName().getString(), budget);
    }

    /** True over the title's hit-box — the title is the rename affordance. */
    private boolean overName(final double mouseX, final double mouseY) {
        if (!this.menu.ownsSwitches())
            return false; // someone else's bag keeps its name quietly
        // The hit-box runs 2 px left of the text to 10 px past it, covering the pencil drawn 2 px
        // after the name.
        return mouseX >= this.nameX() - 2 && mouseX < this.nameX() + this.font.width(this.shownName()) + 10
                && mouseY >= this.topPos + 3 && mouseY < this.topPos + 15;
    }

    /** Text for the rename box while renaming, or null. */
    @Nullable
    private String typedName;

    private void startRename() {
        final Component current = this.liveName();
        // A pending newName wins. A title equal to the default translated name opens as an empty
        // box, so the default is not sent back as a custom name.
        this.typedName = this.newName != null ? this.newName
                : (current.getString().equals(Component.translatable("container.allayfolks.allay_backpack").getString())
                        ? "" : current.getString());
        this.rebuildWidgets();
    }

    /** Hands the typed name to the bag and lifts the box away, clean or not. */
    private void finishRename(final boolean keep) {
        if (keep && this.nameBox != null) {
            // Stripped before sending; an empty result shows the default title through liveName.
            // When keep is false nothing is sent.
            final String typed = this.nameBox.getValue().strip();
            ClientPacketDistributor.sendToServer(new AllayBackpackMenu.RenamePayload(typed));
            this.newName = typed; // show the name without waiting for the server to echo it
            AllayScreen.playClick();
        }
        this.typedName = null;
        this.rebuildWidgets(); // the title draws again
    }

    /** Padlock icon on a 9x11 character bitmap; each letter picks a colour for the
     *  current state. Open swings the shackle clear; hover brightens the steel. */
    private static final int LOCK_W = 9, LOCK_H = 11;
    private static final String[] LOCK_SHUT = {
            ".........", "..OOOOO..", ".OSSSSSO.", ".OSOOOSO.", ".OSO.OSO.",
            "OOOOOOOOO", "OGGGGGGGO", "OGGGKGGGO", "OGGGKGGGO", "OgggggggO", "OOOOOOOOO"};
    private static final String[] LOCK_OPEN = {
            "..OOOOO..", ".OSSSSSO.", ".OSOOOSO.", ".OSO.OOO.", ".OSO.....",
            "OOOOOOOOO", "OGGGGGGGO", "OGGGKGGGO", "OGGGKGGGO", "OgggggggO", "OOOOOOOOO"};

    /** The ride switch's pill: knob right when on, left when off. */
    private static final int RIDE_PILL_W = 9, RIDE_PILL_H = 5;

    /** Whether the switch being drawn is faded because it isn't this player's. */
    private boolean faded;

    private void drawSwitchButton(final GuiGraphicsExtractor graphics, final AllayGui.AllayButton button,
            final boolean on) {
        // active is re-read every frame, so an ownership change applies without a rebuild. faded
        // must be reset afterwards because fade() reads it for every pixel.
        button.active = this.menu.ownsSwitches(); // only the owner can use the switches
        this.faded = !button.active;
        drawSwitch(graphics, button, on);
        this.faded = false;
    }

    /** Halves a pixel's alpha while faded. */
    private int fade(final int argb) {
        // Keeps the colour bits and shifts alpha right by one, so 0xFF2A180A becomes 0x7F2A180A;
        // odd alphas round down.
        return this.faded ? (argb & 0x00FFFFFF) | ((argb >>> 25) << 24) : argb;
    }

    private void drawLockButton(final GuiGraphicsExtractor graphics, final AllayGui.AllayButton button,
            final boolean locked) {
        button.active = this.menu.ownsSwitches(); // only the owner can use the lock
        this.faded = !button.active;
        final int x = button.getX(), y = button.getY();
        final boolean hot = button.active && button.isHoveredOrFocused();
        final int ink = 0xFF2A180A, steel = hot ? 0xFFFFFFFF : 0xFFD8D8E2,
                gold = locked ? (hot ? 0xFFFFD95C : 0xFFFFC72E) : (hot ? 0xFFFFF6DE : 0xFFF6EAC8),
                shade = locked ? 0xFFE08F12 : 0xFFD9C08A;
        final String[] rows = locked ? LOCK_SHUT : LOCK_OPEN;
        // O and K draw ink, S steel, G gold, g shade. Any other character yields 0 and is skipped,
        // so 0 cannot be a drawn colour. Each bitmap is 11 rows of 9 to match LOCK_H and LOCK_W.
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length(); c++) {
                final int colour = switch (rows[r].charAt(c)) {
                    case 'O', 'K' -> ink;
                    case 'S' -> steel;
                    case 'G' -> gold;
                    case 'g' -> shade;
                    default -> 0;
                };
                if (colour != 0)
                    graphics.fill(x + c, y + r, x + c + 1, y + r + 1, this.fade(colour));
            }
        this.faded = false;
    }

    private void drawSwitch(final GuiGraphicsExtractor graphics, final AllayGui.AllayButton button, final boolean on) {
        final int x = button.getX(), y = button.getY(), w = button.getWidth(), h = button.getHeight();
        // Button plate, switch-size typography, then the pill floating at the right.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                AllayGui.sprite(this.paper, button.isHoveredOrFocused() ? "button_highlighted" : "button"),
                x, y, w, h, this.faded ? 0.5f : 1f);
        final float scale = 0.75f;
        graphics.pose().pushMatrix();
        // Centres 7 px glyphs at 0.75 scale (5.25 px); with h = 9 the text starts 1.875 px down.
        graphics.pose().translate(x + 3, y + (h - 7.0f * scale) / 2.0f);
        graphics.pose().scale(scale, scale);
        graphics.text(this.font, button.getMessage(), 0, 0, this.fade(ARGB.opaque(AllayGui.TEXT)), false);
        graphics.pose().popMatrix();

        final int px = x + w - RIDE_PILL_W - 3, py = y + (h - RIDE_PILL_H) / 2, outline = 0xFF3B2412;
        // The four edges leave the corner pixels empty, rounding the pill.
        graphics.fill(px + 1, py, px + RIDE_PILL_W - 1, py + 1, outline);
        graphics.fill(px + 1, py + RIDE_PILL_H - 1, px + RIDE_PILL_W - 1, py + RIDE_PILL_H, outline);
        graphics.fill(px, py + 1, px + 1, py + RIDE_PILL_H - 1, outline);
        graphics.fill(px + RIDE_PILL_W - 1, py + 1, px + RIDE_PILL_W, py + RIDE_PILL_H - 1, outline);
        graphics.fill(px + 1, py + 1, px + RIDE_PILL_W - 1, py + RIDE_PILL_H - 1,
                on ? 0xFF5FA84A : 0xFFA89C88);
        // The inner fill spans px+1 to px+8. The knob covers px+5 to px+8 when on and px+1 to px+4
        // when off.
        final int knob = on ? px + RIDE_PILL_W - 4 : px + 1;
        graphics.fill(knob, py + 1, knob + 3, py + RIDE_PILL_H - 1, 0xFFF4ECDA);
    }

    /** Ticks before a dev preview page opens its popup; -1 once it has. */
    private int previewTicks;

    @Override
    protected void containerTick() {
        super.containerTick();
        // Pre-increment, so the page opens on the eleventh tick; -1 then stops the counting for
        // good.
        if (this.previewTicks >= 0 && ++this.previewTicks > 10) {
            this.previewTicks = -1;
            if ("baglooks".equals(ScreenPreview.page()))
                this.openLooks();
            if ("bagtagpick".equals(ScreenPreview.page()))
                this.openTagColours();
        }
    }

    /**
     * Button ids sent to the menu: 0 upward picks look i, 100 + i unlocks look i, 200 toggles
     * unlock-both, 201 marks new looks as seen, 202 flips the ride switch, 203 the lock, and 300 +
     * i picks tag colour i. The ranges must not overlap, so looks stay under 100. Nothing is sent
     * while gameMode is null.
     */
    private void click(final int button) {
        if (this.minecraft != null && this.minecraft.gameMode != null)
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, button);
    }

    /** Allay skins use the allay's entity name; auto, plain and onesies have their own. */
    private static Component name(final String skin) {
        if (!"auto".equals(skin) && !"plain".equals(skin) && !skin.startsWith("onesie_"))
            return Component.translatable("entity.allayfolks.allay_" + skin);
        return Component.translatable("screen.allayfolks.backpack.skin." + skin);
    }

    /** Opens the look picker grid. */
    private void openLooks() {
        final List<PopupList.Entry> entries = new ArrayList<>();
        final List<String> skins = AllayBackpacks.SKINS;
        final LookGrid.Counter[] counters = new LookGrid.Counter[skins.size()];
        final boolean[] fresh = new boolean[skins.size()];
        int animal = 0; // petted[], which carries one count per animal skin in menu order
        for (int i = 0; i < skins.size(); i++) {
            final String skin = skins.get(i);
            final Component name = name(skin);
            final boolean may = this.menu.mayWear(i);
            final List<Component> tooltip = new ArrayList<>(List.of(
                    name.copy().withStyle(ChatFormatting.YELLOW)));
            final AllayUnlocks.Goal goal = AllayBackpacks.goalOf(skin);
            if (goal != null) {
                // petted holds one count per goal skin in SKINS order, so animal advances only on
                // goal skins; the index is clamped to the last entry.
                final int count = this.menu.petted[Math.min(animal++, this.menu.petted.length - 1)];
                tooltip.add(Component.translatable("screen.allayfolks.backpack.skin_hint.animal",
                        Component.translatable("look.allayfolks." + skin)));
                // A ready look inserts its line at 1, pushing the animal hint down; a locked one
                // instead overwrites the hint at 1 with its progress.
                if (this.menu.ready(i)) tooltip.add(1, Component.translatable("screen.allayfolks.allay.look_ready").withStyle(ChatFormatting.GOLD));
                else if (!may) {
                    tooltip.set(1, goal.progress(count).withStyle(ChatFormatting.GOLD));
                    counters[i] = new LookGrid.Counter(
                            AllayScreen.counterIcon(goal.counter()), count, goal.target());
                }
                // Bit i of freshMask marks look i as new; only goal skins read it.
                fresh[i] = (this.menu.freshMask & (1 << i)) != 0;
            } else if ("auto".equals(skin) || "plain".equals(skin))
                tooltip.add(Component.translatable("screen.allayfolks.backpack.skin_hint." + skin));
            else
                tooltip.add(may ? Component.translatable("screen.allayfolks.backpack.skin_hint.allay", name)
                        : Component.translatable("screen.allayfolks.backpack.skin_hint.tame", name).withStyle(ChatFormatting.GOLD));
            entries.add(new PopupList.Entry(name, may, this.menu.skinIndex() == i, tooltip));
        }
        // The header carries the unlock-both toggle.
        final LookGrid grid = LookGrid.open(this.paper, Component.translatable("screen.allayfolks.backpack.pick_look"),
                entries, List.of(), this.leftPos + this.imageWidth / 2, this.topPos + 4, this.height,
                this::click,
                Component.translatable("screen.allayfolks.backpack.unlock_both"),
                this.menu::unlocksBoth,
                () -> { this.click(200); AllayScreen.playClick(); },
                List.of(
                        Component.translatable("screen.allayfolks.backpack.unlock_both").withStyle(ChatFormatting.YELLOW),
                        Component.translatable("screen.allayfolks.backpack.unlock_both_hint")));
        grid.setUnlocks(this.menu::ready, fresh, index -> this.click(100 + index));
        grid.setCounters(counters);
        grid.setPictures((graphics, index, left, top, right, bottom, spin, hop) -> {
            final String skin = skins.get(index);
            // auto is pictured with the bag's current look only while the bag sits on index 0;
            // otherwise it shows basic.
            final String look = "auto".equals(skin) ? (this.menu.skinIndex() == 0 ? this.menu.look : "basic") : skin;
            // A slow sway plus the grid's spin.
            final float sway = (float) Math.sin(System.currentTimeMillis() / 900.0 + index) * 18.0f;
            // spin 0 gives 0, spin 180 gives 45, and spin 360 gives 0 again.
            final float lid = (float) Math.sin(spin / 360.0f * Math.PI) * 45.0f; // widest halfway through the turn
            graphics.enableScissor(left, top, right, bottom);
            BackpackLayer.drawInGui(graphics, look, (left + right) / 2.0f, (top + bottom) / 2.0f + 2.0f - hop,
                    (bottom - top) * 0.62f, 180.0f + sway + spin, lid);
            graphics.disableScissor();
        });
        this.popup = grid;
        // 201 goes out only when something is new. seenHere hides the badge at once, without
        // waiting for the mask to clear.
        if (this.menu.freshMask != 0) this.click(201); // mark the new looks as seen
        this.seenHere = true;
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int rawMouseX, final int rawMouseY,
            final float partial) {
        int mouseX = rawMouseX, mouseY = rawMouseY;
        // The dev preview of the name hover aims the mouse at the name.
        if ("bagnamehover".equals(ScreenPreview.page())) {
            mouseX = this.nameX() + 4;
            mouseY = this.topPos + 8;
        }
        super.extractRenderState(graphics, mouseX, mouseY, partial);
        drawTagSwatch(graphics, mouseX, mouseY);
        // Badge beside the Look button while new looks are unseen.
        if (this.menu.freshMask != 0 && !this.seenHere)
            LookGrid.drawBadge(graphics, this.lookButton.getX() - 4, this.lookButton.getY() - 5);
        // Tooltips are tried in order: popup, lock, tag, name, ride, then the slot's own. Each
        // return stops the rest, so an open popup suppresses all the others.
        if (this.popup != null) {
            this.popup.render(graphics, this.font, mouseX, mouseY);
            final List<Component> tooltip = this.popup.tooltipAt(mouseX, mouseY);
            if (!tooltip.isEmpty())
                graphics.setComponentTooltipForNextFrame(this.font, AllayGui.shiftTooltip(tooltip), mouseX, mouseY);
            return;
        }
        if (this.lockSwitch.isHovered()) {
            graphics.setComponentTooltipForNextFrame(this.font,
                    AllayGui.shiftTooltip(List.of(
                            Component.translatable(this.menu.locked() ? "screen.allayfolks.backpack.locked"
                                    : "screen.allayfolks.backpack.unlocked").withStyle(ChatFormatting.YELLOW),
                            Component.translatable(this.menu.ownsSwitches()
                                    ? "screen.allayfolks.backpack.lock_hint" : "screen.allayfolks.backpack.not_yours"))),
                    mouseX, mouseY);
            return;
        }
        if (this.nameBox == null && this.overTag(mouseX, mouseY)) {
            graphics.setComponentTooltipForNextFrame(this.font, AllayGui.shiftTooltip(List.of(
                    Component.translatable("screen.allayfolks.allay.tag_colour").withStyle(ChatFormatting.YELLOW),
                    Component.translatable(this.menu.ownsSwitches()
                            ? "screen.allayfolks.backpack.tag_colour_hint" : "screen.allayfolks.backpack.not_yours",
                            tagName(this.menu.tagColour())))),
                    mouseX, mouseY);
            return;
        }
        if (this.nameBox == null && this.overName(mouseX, mouseY)) {
            graphics.setComponentTooltipForNextFrame(this.font,
                    AllayGui.shiftTooltip(List.of(
                            this.liveName().copy().withStyle(ChatFormatting.YELLOW),
                            Component.translatable("screen.allayfolks.backpack.rename_hint"))),
                    mouseX, mouseY);
            return;
        }
        if (this.rideSwitch.isHovered()) {
            graphics.setComponentTooltipForNextFrame(this.font, AllayGui.shiftTooltip(List.of(
                    Component.translatable("screen.allayfolks.backpack.ride").withStyle(ChatFormatting.YELLOW),
                    Component.translatable("screen.allayfolks.backpack.ride_hint"))), mouseX, mouseY);
        } else {
            this.extractTooltip(graphics, mouseX, mouseY);
        }
    }

    @Override
    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
            final float partial) {
        super.extractBackground(graphics, mouseX, mouseY, partial);
        final int x = this.leftPos, y = this.topPos;
        // The dock is a strip of the same paper above the panel, spanning from the ride
        // switch to the lock.
        final int dockX = this.rideSwitch.getX() - 4;
        final int dockRight = this.lockSwitch.getX() + LOCK_W + 4;
        // Shadow, then dock, then the panel's shadow and the panel. The 18 px dock reaches 3 px
        // below topPos, and the panel, drawn later, covers that overlap.
        graphics.fill(dockX + 3, this.dockTop() + 3, dockRight + 3, this.topPos, 0x50000000);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(this.paper, "dock"),
                dockX, this.dockTop(), dockRight - dockX, DOCK_UP + DOCK_UNDER);
        // Offset 3 px down and right under the sprite, so only the lower-right edge shows as a
        // shadow.
        graphics.fill(x + 3, y + 3, x + this.imageWidth + 3, y + this.imageHeight + 3, 0x50000000);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(this.paper, "bag"),
                x, y, this.imageWidth, this.imageHeight);
        for (final Slot slot : this.menu.slots)
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(this.paper, "slot"),
                    x + slot.x - 1, y + slot.y - 1, 18, 18);
    }

    protected void extractLabels(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        // The live box stands in for the title while it is being typed, so they never
        // double up on the strip.
        if (this.nameBox == null) {
            final String name = this.shownName();
            graphics.text(this.font, name, this.titleLabelX + 6, 5, ARGB.opaque(0xFFFFFF), true);
            if (this.popup == null && this.overName(mouseX, mouseY))
                graphics.text(this.font, "\u270e", this.titleLabelX + 6 + 2 + this.font.width(name), 5,
                        ARGB.opaque(0xFFFFFF), true);
        }
    }

    @Override
    protected void extractSlot(final GuiGraphicsExtractor graphics, final Slot slot,
            final int mouseX, final int mouseY) {
        if (this.popup != null) {
            final int sx = this.leftPos + slot.x, sy = this.topPos + slot.y;
            // A popup over the grid hides the slots it covers.
            if (this.popup.contains(sx, sy) || this.popup.contains(sx + 15, sy)
                    || this.popup.contains(sx, sy + 15) || this.popup.contains(sx + 15, sy + 15)) return;
        }
        super.extractSlot(graphics, slot, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        final double mouseX = event.x(), mouseY = event.y();
        final int button = event.button();
        // While a popup is open it takes every click.
        if (this.popup != null) {
            // A true result from the popup closes it. Every click returns true either way, so
            // nothing under the popup receives it.
            if (this.popup.click(mouseX, mouseY)) this.popup = null;
            return true;
        }
        if (this.nameBox != null) {
            if (this.nameBox.isMouseOver(mouseX, mouseY)) return this.nameBox.mouseClicked(event, doubleClick);
            this.finishRename(false);
            return true; // stepping off the box accepts nothing
        }
        // Right-click on the title renames, on the swatch picks the tag colour.
        if (button == 1 && this.overName(mouseX, mouseY)) {
            AllayScreen.playClick();
            this.startRename();
            return true;
        }
        // Unlike overName, overTag does not check ownership, so it is checked here.
        if (button == 1 && this.menu.ownsSwitches() && this.overTag(mouseX, mouseY)) {
            AllayScreen.playClick();
            this.openTagColours();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double dragX,
            final double dragY) {
        final double mouseY = event.y();
        // Only a LookGrid takes drags; with any other popup they go to the container.
        if (this.popup instanceof LookGrid grid) {
            grid.dragged(mouseY);
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        if (this.popup instanceof LookGrid grid) {
            grid.released();
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX, final double scrollY) {
        if (this.popup instanceof LookGrid grid) {
            grid.scrolled(scrollY);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        final int keyCode = event.key();
        if (this.nameBox != null) {
            if (keyCode == 40 || keyCode == 88) {
                this.finishRename(true); // commit the typed name
                return true;
            }
            if (keyCode == 41) { // cancel only the rename, not the bag
                this.finishRename(false);
                return true;
            }
            // While renaming, every key the box could take is swallowed, whether or not it acted
            // on it, so letters never reach the screen's own bindings such as the inventory key.
            return this.nameBox.keyPressed(event) || this.nameBox.canConsumeInput();
        }
        // Closes only the popup, never the bag.
        if (this.popup != null && (keyCode == 41
                || (this.minecraft != null && this.minecraft.options.keyInventory.matches(event)))) {
            this.popup = null;
            return true;
        }
        return super.keyPressed(event);
    }
}
