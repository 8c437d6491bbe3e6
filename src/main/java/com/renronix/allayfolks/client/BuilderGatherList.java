/*
 * Provides a builder Allay's gather checklist in two views: a HUD panel drawn each frame while an
 * Allay is tracked and no screen is open, and a ListScreen opened by a key that lists its needs in
 * a scrollable grid, with a track button. Both read the same data from BuilderWatch and turn it
 * into rows with BuilderTrackers.lines, and the screen also folds in BuildChoiceMenu changes. The
 * client tick reads the key and can also drive a scripted preview run, one step per tick, that
 * takes screenshots and logs state. The screen registers its Allay with BuilderWatch on creation
 * and clears it when removed.
 */
package com.renronix.allayfolks.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.build.BuilderPayloads;
import com.renronix.allayfolks.client.screen.AllayGui;
import com.renronix.allayfolks.dev.ScreenPreview;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/**
 * A builder Allay's gather checklist: a key opens it as a screen, and while an
 * Allay is tracked a HUD panel lists what it still needs. The key opens and
 * closes the screen; Esc closes the choice menu when it is open on top.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class BuilderGatherList {
    /**
     * Registered in registerKeys and read in onClientTick; the open screen also matches it in
     * keyPressed to close itself, so one key toggles the list.
     */
    public static final KeyMapping KEY = new KeyMapping("key.allayfolks.builder_list",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYBOARD, 13,
            AllayInteractKeyClient.CATEGORY);

    /**
     * Opaque ARGB text colours shared by the HUD panel and the screen.
     */
    private static final int INK_TITLE = 0xFF3D2A1A;
    private static final int INK = 0xFF56412D;
    private static final int FAINT = 0xFF8A745A;
    private static final int GREEN = 0xFF2E6B1F;

    /** Most rows the HUD panel shows; more while it shows pinned rows. */
    private static final int HUD_ROWS = 6;
    /**
     * Row cap for the HUD while it shows pinned rows, used in place of HUD_ROWS.
     */
    private static final int HUD_MOST_PINNED = 8;
    private static final int WARN = 0xFFA0400A;
    private static final int BLUE = 0xFF2F5F9E;

    private BuilderGatherList() {}

    @SubscribeEvent
    static void registerKeys(RegisterKeyMappingsEvent event) {
        // The mapping must be registered here or its clicks are never delivered to onClientTick.
        event.register(KEY);
    }

    @SubscribeEvent
    static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // The HUD is drawn as its own layer placed below chat, so chat draws over it.
        event.registerBelow(VanillaGuiLayers.CHAT, Identifier.fromNamespaceAndPath("allayfolks", "builder_checklist"),
                BuilderGatherList::renderHud);
    }

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Key handling and the preview both need a player, so nothing runs before one exists.
        if (minecraft.player == null) return;
        // Drains every press queued since the last tick; after the first one opens the list a
        // screen is set, so further presses in the same tick do nothing.
        while (KEY.consumeClick()) {
            // In the game the key opens the list; inside the list, the screen
            // closes itself on it. Other screens are left alone.
            if (minecraft.gui.screen() == null) open(minecraft);
        }

        // Stop driving a preview run once the page it serves is gone.
        if (previewAt >= 0
                && !Set.of("builder_track", "builder_stores", "builder_list_track")
                        .contains(String.valueOf(ScreenPreview.page())))
            previewAt = -1;
        // A scripted preview run, one step a tick.
        if (previewAt >= 0) {
            // The post-increment happens before the call, so when preview sets previewAt to -1 to
            // end the run, that value stays.
            preview(minecraft, previewAt++);
        }
    }

    /** The tick of the running preview script, or -1 when none runs. */
    public static int previewAt = -1;

    /**
     * Steps one scripted run by tick number; the page from ScreenPreview picks the script, and
     * each script ends by setting previewAt to -1. Ticks with no matching step do nothing.
     */
    private static void preview(Minecraft minecraft, int tick) {
        // Runs first on every page; iterating a copy keeps the loop independent of whatever
        // togglePin does to the pin set.
        if (tick == 0) {
            // Start the run with no pins.
            for (Identifier pin : List.copyOf(BuilderWatch.pins()))
                BuilderWatch.togglePin(pin);
        } else if ("builder_stores".equals(ScreenPreview.page())) {
            // Show the store bubbles, look at the nearest bubbled chest,
            // shift-use it, and shoot each step.
            if (tick == 80) {
                // Tick 80: log the shown bubbles and take the first screenshot.
                AllayFolks.LOGGER.info("allayfolks preview: store bubbles {}", BuilderStoreBubbles.shown());
                shot(minecraft, "builder_stores.png");
            } else if (tick == 85) {
                // Tick 85: turn the player's eyes toward the nearest bubbled chest, if any, so the
                // crosshair lands on it by tick 100.
                net.minecraft.core.BlockPos chest = BuilderStoreBubbles.nearestBubbled(minecraft);
                if (chest != null)
                    minecraft.player.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                            net.minecraft.world.phys.Vec3.atCenterOf(chest));
            } else if (tick == 100) {
                // Tick 100: shoot the aim, then use the targeted block with sneak held.
                shot(minecraft, "builder_stores_aim.png");
                AllayFolks.LOGGER.info("allayfolks preview: aimed at {}",
                        minecraft.hitResult instanceof net.minecraft.world.phys.BlockHitResult hit
                                ? hit.getBlockPos() : "nothing");
                if (minecraft.hitResult instanceof net.minecraft.world.phys.BlockHitResult hit) {
                    // Both the player's sneak flag and the sneak key are set so the use is treated
                    // as a shift-use; tick 104 releases both.
                    minecraft.player.setShiftKeyDown(true);
                    minecraft.options.keyShift.setDown(true);
                    minecraft.gameMode.useItemOn(minecraft.player, net.minecraft.world.InteractionHand.MAIN_HAND, hit);
                }
            } else if (tick == 104) {
                minecraft.options.keyShift.setDown(false);
                minecraft.player.setShiftKeyDown(false);
            } else if (tick == 120) {
                // Tick 120: last screenshot of this script, then the open screen's class and the
                // 27 non-empty stacks at indices 9 to 35 are logged.
                shot(minecraft, "builder_stores_took.png");
                // The take, in the log as well as the picture.
                AllayFolks.LOGGER.info("allayfolks preview: after the take, screen {}, inventory {}",
                        minecraft.gui.screen() == null ? "none" : minecraft.gui.screen().getClass().getSimpleName(),
                        minecraft.player.getInventory().getNonEquipmentItems().subList(9, 36).stream()
                                .filter(s -> !s.isEmpty())
                                .map(s -> s.getCount() + " " + s.getItem()).toList());
                previewAt = -1;    // the run is over
            }
            return;
        }
        // Ticks 70 and 100 each press the track button, toggling tracking, and tick 130 closes the
        // screen, giving three shots around two toggles.
        if ("builder_list_track".equals(ScreenPreview.page())) {
            // The list untracked, tracked, and untracked again, pressing the
            // track button between the shots.
            if (tick == 30) {
                open(minecraft);
            } else if (tick == 70 || tick == 100 || tick == 130) {
                // Tick 70 gives "untracked", 100 "tracked", anything else here (130)
                // "untracked_again".
                String name = tick == 70 ? "untracked" : tick == 100 ? "tracked" : "untracked_again";
                shot(minecraft, "builder_list_" + name + ".png");
                // Logs the screen class, the tracking flag, the button's label and how many lines
                // the list holds, so each shot can be checked against the log.
                AllayFolks.LOGGER.info("allayfolks preview: list {} - screen {}, tracking {}, button {}, info {}",
                        name,
                        minecraft.gui.screen() == null ? "none" : minecraft.gui.screen().getClass().getSimpleName(),
                        BuilderWatch.tracking(),
                        minecraft.gui.screen() instanceof BuilderGatherList.ListScreen list
                                ? list.untrack().getString() : "-",
                        minecraft.gui.screen() instanceof BuilderGatherList.ListScreen list && list.info() != null
                                ? BuilderTrackers.lines(list.info()).size() + " lines" : "none");
                // The synthetic click is built at three pixels inside the button's top-left
                // corner, using button 1 so mouseClicked routes it to the track toggle.
                if (tick < 130 && minecraft.gui.screen() instanceof BuilderGatherList.ListScreen list) {
                    // Press the track button.
                    list.mouseClicked(new MouseButtonEvent(list.untrackX() + 3, list.footY() + 3, new MouseButtonInfo(1, 0)), false);
                } else {
                    // Reached at tick 130, or earlier if the list is not the open screen.
                    minecraft.gui.setScreen(null);
                    previewAt = -1;    // the run is over
                }
            }
            return;
        }
        // Otherwise: the HUD, the list, then the HUD with pinned rows.
        if (tick == 80) {
            // Default script: HUD shot at 80, list opened at 90 and shot at 130, pins set at 140,
            // pinned HUD shot at 180.
            shot(minecraft, "builder_hud.png");
        } else if (tick == 90) {
            open(minecraft);
        } else if (tick == 130) {
            shot(minecraft, "builder_list.png");
        } else if (tick == 140) {
            // Pin the second and third rows to show the HUD's pinned mode.
            BuilderPayloads.WatchedPayload info = BuilderWatch.trackedInfo();
            // Pins are added only when none exist, and only if the list has more than one line;
            // with two lines just the second is pinned.
            if (info != null && info.state() != null
                    && BuilderWatch.pins().isEmpty()) {
                List<BuilderTrackers.Line> lines = BuilderTrackers.lines(info);
                for (int i = 1; i < lines.size() && i < 3; i++)
                    BuilderWatch.togglePin(net.minecraft.core.registries.BuiltInRegistries.ITEM
                            .getKey(lines.get(i).stack().getItem()));
            }
            // Closing the screen lets the HUD draw again in time for the tick 180 shot.
            minecraft.gui.setScreen(null);
        } else if (tick == 180) {
            shot(minecraft, "builder_hud_pinned.png");
            previewAt = -1;        // the run is over
        }
    }

    /**
     * Grabs the main render target into the game directory under the given name; the result
     * message is discarded and only the log records the shot.
     */
    private static void shot(Minecraft minecraft, String name) {
        net.minecraft.client.Screenshot.grab(minecraft.gameDirectory, name,
                minecraft.gameRenderer.mainRenderTarget(), 1, message -> {});
        AllayFolks.LOGGER.info("allayfolks preview: shot {}", name);
    }

    /** Opens the checklist of the tracked Allay, or failing that of the last
     * one shown. */
    static void open(Minecraft minecraft) {
        // A tracked Allay wins over the shown one; with neither, the player gets an overlay
        // message instead of a screen.
        java.util.UUID id = BuilderWatch.tracking() ? BuilderWatch.trackedId() : BuilderWatch.shownId();
        if (id == null) {
            minecraft.player.sendOverlayMessage(Component.translatable("hud.allayfolks.builder_list.none"));
        } else {
            minecraft.gui.setScreen(new ListScreen(id));
        }
    }

    /** The HUD panel: shown only while an Allay is tracked and no screen is
     * open. Pinned rows if any are listed, else every row but kind 2. */
    private static void renderHud(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        // The panel is skipped when the HUD is hidden, any screen is open, no player exists,
        // nothing is tracked, or the tracked Allay has no state yet.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gui.hud.isHidden() || minecraft.gui.screen() != null || minecraft.player == null
                || !BuilderWatch.tracking()) return;
        BuilderPayloads.WatchedPayload info = BuilderWatch.trackedInfo();
        if (info == null || info.state() == null) return;

        List<BuilderTrackers.Line> all = BuilderTrackers.lines(info);
        List<BuilderTrackers.Line> rows = new ArrayList<>();
        Set<Identifier> pins = BuilderWatch.pins();
        // Rows are matched to pins by the item's registry id, so one pin picks up every line for
        // that item.
        if (!pins.isEmpty()) {
            for (BuilderTrackers.Line line : all) {
                if (pins.contains(BuiltInRegistries.ITEM.getKey(line.stack().getItem()))) rows.add(line);
            }
        }
        // Pinned mode holds only if some pin matched a line; pins that match nothing fall back to
        // the normal rows.
        boolean pinned = !rows.isEmpty();
        if (!pinned) {
            for (BuilderTrackers.Line line : all) {
                if (line.kind() != BuilderTrackers.Line.READY) rows.add(line);
            }
        }

        // As many rows as fit, the last one giving way to a "more" line.
        int rowH = 18;
        // Fits rows to the screen height, clamped between 3 and the mode's cap. For example, a GUI
        // height of 240 gives (240 - 90) / 18 = 8, which becomes 6 unpinned or stays 8 pinned.
        int fits = Mth.clamp((graphics.guiHeight() - 90) / rowH, 3, pinned ? HUD_MOST_PINNED : HUD_ROWS);
        int more = 0;
        if (rows.size() > fits) {
            // The "more" line takes the last slot, so one fewer row is kept. With 10 rows and 6
            // fitting, 5 rows are drawn and more is 10 - 5 = 5.
            more = rows.size() - (fits - 1);
            rows = rows.subList(0, fits - 1);
        }

        Font font = minecraft.font;
        String variant = info.variant() == null || info.variant().isEmpty()
                ? "basic" : info.variant();
        Component title = Component.literal(info.allayName());
        Component hint = Component.translatable("hud.allayfolks.builder_list.key", KEY.getTranslatedKeyMessage());
        Component moreLine = Component.translatable(pinned
                ? "hud.allayfolks.builder_list.more_pinned" : "hud.allayfolks.builder_list.more", more);
        // Width is at least 96 and otherwise the widest of title, key hint and, when present, the
        // "more" line, plus 12 for the margins.
        int width = Math.max(96, Math.max(font.width(title),
                Math.max(font.width(hint), more > 0 ? font.width(moreLine) : 0)) + 12);
        // Title band of 26, one slot per row (at least one, for the all-here message), one for the
        // "more" line, and 18 for the hint. Five rows plus "more" give 26 + 6 * 18 + 18 = 152.
        int height = 26 + (Math.max(1, rows.size()) + (more > 0 ? 1 : 0)) * rowH + 18;
        // Right-aligned with a 4 pixel margin, centred vertically a little above the middle, and
        // never above y 4.
        int x = graphics.guiWidth() - width - 4;
        int y = Math.max(4, graphics.guiHeight() / 2 - height / 2 - 20);

        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "window"), x, y, width, height);
        graphics.text(font, title, x + 6, y + 6, ARGB.opaque(INK_TITLE), false);
        int ry = y + 20;
        // With no rows the reserved single slot carries the all-here message instead.
        if (rows.isEmpty()) {
            graphics.text(font, Component.translatable("hud.allayfolks.builder_list.all_here"), x + 6, ry + 5,
                    ARGB.opaque(GREEN), false);
        }
        for (BuilderTrackers.Line line : rows) {
            graphics.item(line.stack(), x + 5, ry);
            int toGet = line.toGet();
            // READY lines get a plain tick, lines with nothing left to get a highlighted tick and
            // a "you have" note, and the rest the count still to get.
            if (line.kind() == BuilderTrackers.Line.READY) {
                GatherGrid.tick(graphics, x + 25, ry + 5, false);
            } else if (toGet == 0) {
                GatherGrid.tick(graphics, x + 25, ry + 5, true);
                graphics.text(font, Component.translatable("hud.allayfolks.builder_list.you_have"), x + 35, ry + 5,
                        ARGB.opaque(BLUE), false);
            } else {
                graphics.text(font, BuilderTrackers.count(toGet), x + 25, ry + 5, ARGB.opaque(WARN), false);
            }
            ry += rowH;
        }
        if (more > 0) {
            graphics.text(font, moreLine, x + 6, ry + 5, ARGB.opaque(FAINT), false);
        }
        graphics.text(font, hint, x + 6, y + height - 15, ARGB.opaque(FAINT), false);
    }


    /** The checklist screen: what a builder Allay needs, with a button to
     * track or untrack it. */
    static final class ListScreen extends Screen {
        /**
         * Grid cell size and frame padding; HEAD and FOOT are the heights of the bands above and
         * below the grid.
         */
        private static final int CELL = 22;
        private static final int PAD = 8;
        private static final int HEAD = 34;     // name band + state row
        private static final int FOOT = 18;     // the note line
        private static final int BUTTON_H = 12;

        /**
         * Layout fields recomputed by layout before every draw and every click; scroll keeps its
         * row offset between frames.
         */
        private int left, top, cols, visibleRows;
        private int scroll;

        /** Which Allay is listed, fixed for the screen's life. */
        private final java.util.UUID id;

        /**
         * The screen claims the listing slot in BuilderWatch for its Allay; removed releases it.
         */
        ListScreen(java.util.UUID id) {
            super(Component.translatable("screen.allayfolks.builder_list"));
            this.id = id;
            BuilderWatch.setListing(id);
        }

        @Override
        public void removed() {
            // Clearing the listing here pairs with the constructor, so the watch stops listing
            // this Allay however the screen closes.
            BuilderWatch.setListing(null);
            // The choice menu closes with the list.
            BuildChoiceMenu.close();
            super.removed();
        }

        /** Whether the watch tracks this list's Allay. */
        private boolean tracked() {
            return BuilderWatch.isTracked(id);
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
            // The choice menu check comes first, so the key that closes the menu does not also
            // reach the screen's own handling.
            int key = event.key();
            // Esc closes the open choice menu, and only that.
            if (key == 41 && BuildChoiceMenu.isOpen()) {
                BuildChoiceMenu.close();
                return true;
            }
            // Matching the checklist key here closes the screen, since onClientTick only opens it
            // when no screen is open.
            if (BuilderGatherList.KEY.matches(event)) {
                onClose(); return true;
            }
            return super.keyPressed(event);
        }

        /** Closes once the Allay is neither tracked nor the one shown. */
        @Override
        public void tick() {
            // Uses the same rule as the track button: once neither tracked nor shown, the screen
            // closes on the next tick.
            if (!tracked() && !id.equals(BuilderWatch.shownId())) onClose();
        }

        /** What the watch knows about this list's Allay, or null without a
         * state. */
        @Nullable
        private BuilderPayloads.WatchedPayload info() {
            // An entry without a state counts as no data, so render shows the waiting message and
            // clicks fall through to the base screen.
            BuilderPayloads.WatchedPayload info = BuilderWatch.listInfo(id);
            return info != null && info.state() != null ? info : null;
        }

        private void layout(int lines) {
            // Columns fit the width, clamped to 6 through 12. A width of 400 gives (400 - 56) / 22
            // = 15, clamped to 12.
            cols = Mth.clamp((width - 40 - PAD * 2) / CELL, 6, 12);
            int total = GatherGrid.rowsOf(lines, cols);
            // Visible rows fit the height, at least 1 and at most the total. A height of 240 gives
            // (240 - 100) / 22 = 6.
            visibleRows = Math.max(1, Math.min(total, (height - 40 - HEAD - FOOT - PAD) / CELL));
            // Clamping here also repairs any offset mouseScrolled pushed out of range, so
            // scrolling past either end stops at the last valid row.
            scroll = Mth.clamp(scroll, 0, Math.max(0, total - visibleRows));
            left = (width - boxW()) / 2;
            top = (height - boxH()) / 2;
        }

        private int boxW() {
            // Twelve columns give 16 + 12 * 22 = 280 wide; six visible rows give 34 + 132 + 18 + 8
            // = 192 tall.
            return PAD * 2 + cols * CELL;
        }

        private int boxH() {
            return HEAD + visibleRows * CELL + FOOT + PAD;
        }

        private net.minecraft.network.chat.Component untrack() {
            return Component.translatable(tracked()
                    ? "screen.allayfolks.builder.untrack" : "screen.allayfolks.builder.track");
        }

        /** The button ends at the frame's right padding. */
        private int untrackX() {
            // The button is the label's width plus 10, with the label drawn 5 in, so 5 pixels of
            // padding sit on each side.
            return left + boxW() - PAD - font.width(untrack()) - 10;
        }

        private int footY() {
            return top + boxH() - FOOT - 1;
        }

        private boolean overUntrack(double mouseX, double mouseY) {
            // The button's right edge is exclusive and matches the width the render passes to
            // blitSprite.
            return mouseX >= untrackX() && mouseX < left + boxW() - PAD
                    && mouseY >= footY() && mouseY < footY() + BUTTON_H;
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
            BuilderPayloads.WatchedPayload info = info();
            String variant = info == null || info.variant() == null || info.variant().isEmpty()
                    ? "basic" : info.variant();
            // The grid lists lines with the choice menu's pending changes applied, and layout must
            // run before any geometry getter is used.
            List<BuilderTrackers.Line> lines = info == null ? List.of()
                    : BuildChoiceMenu.withChanges(BuilderTrackers.lines(info), target(info));
            layout(lines.size());

            int w = boxW(), h = boxH();
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "window"), left, top, w, h);
            if (info == null) {
                // Nothing known about this Allay yet: say the list is waiting.
                graphics.centeredText(font, Component.translatable("screen.allayfolks.builder_list.waiting"),
                        width / 2, top + h / 2 - 4, ARGB.opaque(INK));
                return;
            }
            graphics.text(font, Component.literal(info.allayName()), left + PAD, top + 7, ARGB.opaque(INK_TITLE), false);
            // Short of this many, or all in hand.
            int missing = 0;
            // Only lines that are not READY count, and negative toGet values add nothing. Needs of
            // 3, 0 and -2, plus a READY line needing 5, sum to 3.
            for (BuilderTrackers.Line line : lines) missing += line.kind() == BuilderTrackers.Line.READY ? 0 : Math.max(0, line.toGet());
            Component sub = missing == 0 ? Component.translatable("screen.allayfolks.builder_list.all_here")
                    : Component.translatable("screen.allayfolks.builder_list.short", missing);
            graphics.text(font, Component.literal(info.state().name()).withStyle(ChatFormatting.ITALIC),
                    left + PAD, top + 19, ARGB.opaque(FAINT), false);
            // Right-aligned against the frame's padding, green when nothing is missing, warning
            // colour otherwise.
            graphics.text(font, sub, left + w - PAD - font.width(sub), top + 19,
                    ARGB.opaque(missing == 0 ? GREEN : WARN), false);

            // The shared grid; it returns the hovered line, if any.
            BuilderTrackers.Line hovered = GatherGrid.draw(graphics, font, variant, lines,
                    left + PAD, top + HEAD, cols, visibleRows, scroll, mouseX, mouseY);

            graphics.text(font, Component.translatable("screen.allayfolks.builder_list.foot"),
                    left + PAD, footY() + 2, ARGB.opaque(FAINT), false);
            // The button sprite spans from untrackX to the right padding, matching overUntrack's
            // hit area.
            boolean over = overUntrack(mouseX, mouseY);
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                    AllayGui.sprite(variant, over ? "button_highlighted" : "button"),
                    untrackX(), footY(), left + w - PAD - untrackX(), BUTTON_H);
            graphics.text(font, untrack(), untrackX() + 5, footY() + 2, ARGB.opaque(INK), false);

            // The choice menu, while open, takes the tooltip's place.
            if (BuildChoiceMenu.isOpen())
                BuildChoiceMenu.render(graphics, font, mouseX, mouseY);
            else if (hovered != null)
                graphics.setComponentTooltipForNextFrame(font, GatherGrid.tooltip(hovered, true), mouseX, mouseY);
        }

        /** The choice menu's target: this list's Allay. */
        private static BuildChoiceMenu.Target target(BuilderPayloads.WatchedPayload info) {
            // The target holds the Allay's id with a fixed block position and flag, so withChanges
            // and open always see the same target for this list.
            return new BuildChoiceMenu.Target(info.allayUuid(), net.minecraft.core.BlockPos.ZERO, false);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            double mouseX = event.x(), mouseY = event.y();
            int button = event.button();
            // An open menu takes the click.
            if (BuildChoiceMenu.isOpen()) return BuildChoiceMenu.click(mouseX, mouseY);
            BuilderPayloads.WatchedPayload info = info();
            // Button 3 on a line opens the choice menu for it.
            if (info != null && button == 3) {
                // Layout is recomputed from current data, so the hit test uses the geometry a
                // render of the same lines would draw.
                List<BuilderTrackers.Line> lines = BuildChoiceMenu.withChanges(BuilderTrackers.lines(info), target(info));
                layout(lines.size());
                BuilderTrackers.Line line = GatherGrid.at(lines,
                        left + PAD, top + HEAD, cols, visibleRows, scroll, mouseX, mouseY);
                if (line != null) {
                    String variant = info.variant() == null || info.variant().isEmpty()
                            ? "basic" : info.variant();
                    // The menu opens at the click point with the same variant the frame uses.
                    BuildChoiceMenu.open(variant, target(info),
                            line, (int) mouseX, (int) mouseY);
                    click();
                    return true;
                }
            }
            // Button 1 toggles tracking on the button; untracked and not shown,
            // the list closes.
            if (info != null && button == 1) {
                // Recomputes layout before hit testing, as the button 3 branch does.
                List<BuilderTrackers.Line> lines = BuildChoiceMenu.withChanges(BuilderTrackers.lines(info), target(info));
                layout(lines.size());
                if (overUntrack(mouseX, mouseY)) {
                    click();
                    boolean track = !tracked();
                    BuilderWatch.setTracked(id, track);
                    // Closes at once rather than waiting for tick, which would close it anyway.
                    if (!track && !id.equals(BuilderWatch.shownId())) onClose();
                    return true;
                }
                // On a line it toggles its pin and tracks this Allay.
                BuilderTrackers.Line line = GatherGrid.at(lines,
                        left + PAD, top + HEAD, cols, visibleRows, scroll, mouseX, mouseY);
                if (line != null) {
                    // Pinning a line also tracks this Allay, so the pin shows in the HUD once the
                    // screen closes.
                    GatherGrid.togglePin(line);
                    BuilderWatch.setTracked(id, true);
                    click();
                    return true;
                }
            }
            return super.mouseClicked(event, doubleClick);
        }

        private void click() {
            // Plays the UI button click at pitch 1.0 for each handled click.
            minecraft.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                    net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(), 1.0F));
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            // Each scroll event moves one row whatever its size, with upward scrolling lowering
            // the offset; layout clamps it at the next draw or click.
            scroll -= (int) Math.signum(scrollY);
            return true;
        }
    }
}
