/*
 * Client screen for one allay, built on the container screen and split into three pages chosen by
 * tabs: the allay's picture and status lines, its job, and its backpack and armor. Each frame the
 * page draws its text through line(), which records every drawn line in lines. Buttons are then
 * moved beside those lines, hover tooltips are looked up in them, and the screen tour frames its
 * steps by their index. Actions reach the server as numbered menu button clicks or as payloads,
 * and a change in the chosen job or the packed flags rebuilds the widgets on the next tick. Open
 * overlays (tour, pop-up, settings panel, blueprint panel, help, name box) take input ahead of the
 * page, in a fixed order.
 */
package com.renronix.allayfolks.client.screen;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.build.BuilderPayloads;
import com.renronix.allayfolks.client.AllayFinder;
import com.renronix.allayfolks.client.BlueprintGhost;
import com.renronix.allayfolks.client.BuildChoiceMenu;
import com.renronix.allayfolks.client.BuilderGatherList;
import com.renronix.allayfolks.client.BuilderWatch;
import com.renronix.allayfolks.client.ClientConfig;
import com.renronix.allayfolks.client.PaperTooltips;
import com.renronix.allayfolks.client.RosterClient;
import com.renronix.allayfolks.client.StandIns;
import com.renronix.allayfolks.dev.ScreenPreview;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayBoons;
import com.renronix.allayfolks.entity.AllayOutfit;
import com.renronix.allayfolks.entity.AllayStatus;
import com.renronix.allayfolks.entity.job.AllayJob;
import com.renronix.allayfolks.entity.job.BuilderJob;
import com.renronix.allayfolks.entity.job.CarrierJob;
import com.renronix.allayfolks.entity.job.CartographerDestinations;
import com.renronix.allayfolks.entity.job.CartographerJob;
import com.renronix.allayfolks.entity.job.ChefJob;
import com.renronix.allayfolks.entity.job.PorterJob;
import com.renronix.allayfolks.entity.job.RepairerJob;
import com.renronix.allayfolks.item.ItemNbt;
import com.renronix.allayfolks.menu.AllayMenu;
import com.renronix.allayfolks.registry.ModItems;
import com.renronix.allayfolks.registry.ModTags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Allay screen: a window with tabs for the allay, its job and its inventory. **/
public class AllayScreen extends AbstractContainerScreen<AllayMenu> {

    /**
     * Window size in GUI pixels. It is passed to the container screen as the image size, and every
     * left and top offset below is measured inside it.
     */
    private static final int WIDTH = 212;
    private static final int HEIGHT = 195;
    /**
     * Header ribbon width. The ribbon is drawn from left + 4, so it also ends 4 pixels short of
     * the right edge. The help panel width and the help button position both derive from it.
     */
    private static final int RIBBON_W = WIDTH - 8;

    /**
     * The picture, the info inset and the job page's inset all share this band, from 24 to 96
     * below the window top.
     */
    private static final int AREA_Y = 24;       // picture top
    private static final int AREA_H = 72;
    private static final int PREVIEW_X = 8;     // picture, left
    private static final int PREVIEW_W = 44;
    private static final int INFO_X = 56;       // lines beside picture
    /**
     * With the window 212 wide this gives 149, which leaves 7 pixels to the right of the info
     * inset.
     */
    private static final int INFO_W = WIDTH - INFO_X - 7;
    /**
     * Widths kept free for the buttons that sit after a line. The draw code subtracts them, plus
     * BUTTON_GAP, from the line width so the text is cut before it reaches the button. For
     * example, the home line keeps 140 - 24 - 4 = 112 pixels, and 11 fewer when the track button
     * is shown.
     */
    private static final int CHANGE_W = 38;
    private static final int MOVE_W = 24;
    private static final int GO_W = 14;
    private static final int TRACK_W = 9;       // compass track button
    private static final int REMOVE_W = 32;
    private static final int SMALL_Y = -1;
    private static final int BUTTON_GAP = 4;

    /**
     * Step between info lines on the allay page. It also sets the tooltip hover band, which runs
     * from one pixel above a line's y to LINE - 1 below it.
     */
    private static final int LINE = 10;         // height of lines on page

    /**
     * Tab sprite size. Tabs stand TAB_H - 3 = 21 pixels above the window, and only those 21 rows
     * react to clicks.
     */
    private static final int TAB_W = 28;
    private static final int TAB_H = 24;

    /**
     * The selected tab is 2 pixels taller and is drawn after the window, so it covers the window
     * border and joins the page. Tabs are TAB_STEP apart, which leaves a 2-pixel gap between
     * 28-wide tabs.
     */
    private static final int TAB_SELECTED_H = 26;
    private static final int TAB_STEP = 30;

    /** Pages of the screen, one per tab. **/
    private enum Tab {
        ALLAY,      // picture, name, order, home
        JOB,        // the job, its tool and settings
        INVENTORY   // backpack and armor slots
    }

    /** Tabs in the order they are drawn. **/
    private static final Tab[] TABS = {
        Tab.ALLAY, Tab.JOB, Tab.INVENTORY,
    };

    /** Kinds of effect drawn over the picture. **/
    private enum FxKind { HEART, CRUMB, GIVE, PUFF, SPARK }

    /** One effect over the picture. */
    private record PictureFx(FxKind kind, ItemStack item, float x, float y,
                             float dx, float dy, long start, long life) {
    }

    /**
     * Running picture effects. The pet, feed, give and look-change actions add to it, and
     * drawPictureFx removes each effect once its life has passed.
     */
    private final List<PictureFx> pictureFx = new ArrayList<>();

    /**
     * Number of particles in each kind of burst.
     */
    private static final int HEARTS = 4;
    private static final int CRUMBS = 6;
    private static final int PUFFS = 9;
    private static final int SPARKS = 5;

    /** Last look summary seen, null until the first tick. **/
    private @Nullable String lastLook;

    /** Active tab, remembered across openings. **/
    private static Tab lastTab = Tab.ALLAY;
    /**
     * Field initialisers run before the constructor body, so showSlots in the constructor already
     * reports the slot group of the starting page.
     */
    private Tab tab = startTab();

    /** Skin that decides sprites and accent colour. **/
    private final String skin;

    /** Whether the allay is managed from the roster.**/
    private final boolean fromRoster;

    /** The list pop-up, if open. **/
    private @Nullable PopupList popup;

    /** Settings panel, if open. **/
    private @Nullable JobSettingsPanel settingsPanel;
    /** Hover position a preview asked for. **/
    private int[] previewHover;
    /** Opens the settings panel. **/
    private AllayGui.AllayButton settingsButton;

    /** Blueprint panel, if open. **/
    private @Nullable BlueprintPanel blueprintPanel;
    /** Opens the blueprint picker. **/
    private @Nullable AllayGui.AllayButton blueprintButton;
    /** Opens the needs list. **/
    private @Nullable AllayGui.AllayButton needsButton;
    /** Places or moves the blueprint ghost. **/
    private @Nullable AllayGui.AllayButton placeButton;
    /** Shows the placed blueprint. **/
    private @Nullable AllayGui.AllayButton showPlacedButton;
    /** Takes the placed blueprint away. **/
    private @Nullable AllayGui.AllayButton unplaceButton;
    /** Unplace button: first click asks if sure, second does it. **/
    private long unplaceSureUntil;
    /**
     * Time after the first unplace click during which a second click unplaces. drawBlueprintLine
     * shows the confirm label for as long as it lasts.
     */
    private static final long UNPLACE_SURE_MS = 3_000;

    /** Name editor, if renaming. */
    private @Nullable EditBox nameBox;

    /** Name just sent, shown until the allay carries it. */
    private @Nullable String pendingName;
    /** Ticks before pendingName is dropped. */
    private int pendingTicks;

    public String skin() {
        return skin;
    }

    /**
     * Cleared at the start of extractBackground and refilled in draw order. placeBeside and the
     * tour read entries by position, so reordering the line() calls on a page changes what they
     * point at.
     */
    private final List<Line> lines = new ArrayList<>();

    /**
     * Extra hints tied to buttons. init clears and refills them, so they follow the current set of
     * buttons, and extractRenderState ticks them once per frame.
     */
    private final AllayGui.ShiftHints shiftHints = new AllayGui.ShiftHints();

    // Drawn lines, rebuilt each frame; used for tooltips and tour steps.
    private record Line(int x, int y, int width, List<Component> tooltip) {
    }

    /**
     * The skin follows the allay's variant, or basic when the menu has no allay. The screen counts
     * as opened from the roster only when the allay's UUID equals RosterClient.managing. That
     * decides whether the back button and its key shortcut exist.
     */
    public AllayScreen(AllayMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, WIDTH, HEIGHT);
        this.skin = AllayGui.skinOf(
            menu.allay() == null ? "basic" : menu.allay().getVariantId());
        this.fromRoster = menu.allay() != null
            && menu.allay().getUUID().equals(RosterClient.managing);
        showSlots();
    }

    /** Page to open on; preview pages pick their own. **/
    private static Tab startTab() {
        // Preview pages force a page by name. Backpack, inventory and carrier names go to
        // INVENTORY. Job, miner, settings and builder names, and network-check pages, go to JOB.
        // Any other preview goes to ALLAY. Without a preview, the page last shown in any allay
        // screen is reused, because lastTab is static.
        String preview = ScreenPreview.page();
        if (preview != null) {
            if (preview.equals("backpack") || preview.equals("inventory")
                || preview.equals("carrier") || preview.equals("tips_inventory"))
                return Tab.INVENTORY;
            if (preview.equals("job") || preview.equals("tips_job")
                || preview.startsWith("miner_") || preview.startsWith("settings_")
                || preview.startsWith("builder_") || preview.equals("jobsettings_check")
                || NetworkCheck.isPage(preview))
                return Tab.JOB;
            return Tab.ALLAY;
        }
        return lastTab;
    }

    /** Tells the menu and the server which slot group is shown. */
    private void showSlots() {
        // Records the group on the client menu and sends button 32 plus the group to the server,
        // so both sides agree on which slots are active. With groups 0, 1 and -2 the ids sent are
        // 32, 33 and 30.
        menu.shownGroup = slotGroup();
        menu.playerInventoryShown = true;
        click(32 + menu.shownGroup);
    }

    /** Slot group of the current page. */
    private int slotGroup() {
        // INVENTORY maps to group 0, JOB to group 1, and the allay page to -2.
        return tab == Tab.INVENTORY ? 0
            : tab == Tab.JOB ? 1
            : -2;
    }

    /** Sprite in the active skin. */
    private Identifier sprite(String name) {
        return AllayGui.sprite(skin, name);
    }

    /** Job and flags the widgets were built for. **/
    private int lastJob = Integer.MIN_VALUE;
    /**
     * These start at Integer.MIN_VALUE so they match no real value until init records the values
     * the widgets were built for. containerTick compares against them to decide on a rebuild.
     */
    private int lastFlags = Integer.MIN_VALUE;

    /** Whether the preview script has run. **/
    private boolean previewed;
    /** Next preview step. **/
    private int previewStep;

    private @Nullable AllayGui.AllayButton orderButton;
    private @Nullable AllayGui.AllayButton changeJobButton;
    private @Nullable AllayGui.AllayButton homeButton;
    private @Nullable AllayGui.AllayButton guideButton;
    private AllayGui.AllayButton exploreButton;
    private @Nullable AllayGui.AllayButton trackHomeButton;
    private @Nullable AllayGui.AllayButton trackChestButton;
    private @Nullable AllayGui.AllayButton workChestButton;

    /**
     * Y offsets of the job page's work chest line and bottom line, measured from the window top.
     * init places the buttons at these heights and drawJob draws the text there.
     */
    private static final int CHEST_LINE_Y = 70;
    private static final int SETTINGS_LINE_Y = 82;

    /** Takes the costume pumpkin off. **/
    private @Nullable AllayGui.AllayButton costumeButton;

    /** Switches the job on or off. **/
    private @Nullable AllayGui.AllayButton jobSwitch;

    /** Opens the look list. **/
    private @Nullable AllayGui.AllayButton lookButton;

    /** Help panel, if open. **/
    private @Nullable HelpPanel help;

    /** Screen tour, if running. **/
    private @Nullable ScreenTour tour;
    /**
     * Ticks since opening. It delays the automatic tour by three ticks and paces the repeated
     * blueprint state requests at every 40 ticks.
     */
    private int ticksOpen;

    /** Tabs toured in this opening. **/
    private final boolean[] toured = new boolean[TABS.length];

    /** Whether the look list was opened in this screen. **/
    private boolean looksSeenHere;

    /** Armor-hidden state the look models were made with. **/
    private boolean lookModelsArmorHidden;

    @Override
    protected void init() {
        // init runs on every rebuild as well as on opening. It therefore re-sends the slot group
        // and records the job and flags that the new widgets reflect.
        super.init();
        click(32 + slotGroup());
        lastJob = menu.chosenJob();
        lastFlags = flags();

        int left = leftPos;
        int top = topPos;

        // Re-made on every rebuild; keeps the text typed so far.
        if (nameBox != null) {
            // The box is re-made at the header name position and ends two pixels before the tag
            // colour swatch. It keeps the typed text and the focus, so typing carries on.
            // startRename only creates a zero-size box and relies on this branch to place it.
            String typed = nameBox.getValue();
            nameBox = new EditBox(font, left + NAME_X, top + 9,
                tagColourX() - 2 - (left + NAME_X), 10,
                Component.translatable("screen.allayfolks.allay.rename"));
            nameBox.setMaxLength(50);
            nameBox.setBordered(false);
            nameBox.setTextColor(0xFFFFFF);
            nameBox.setValue(typed);
            nameBox.setFocused(true);
            addRenderableWidget(nameBox);
            setFocused(nameBox);
        }

        // Every page-specific button is cleared first. The draw and tour code treat null as not
        // shown, so a button left over from another page would otherwise still be moved, framed
        // and hovered.
        changeJobButton = null;
        workChestButton = null;
        settingsButton = null;
        blueprintButton = null;
        needsButton = null;
        placeButton = null;
        showPlacedButton = null;
        unplaceButton = null;
        orderButton = null;
        lookButton = null;
        homeButton = null;
        guideButton = null;
        exploreButton = null;
        trackHomeButton = null;
        trackChestButton = null;
        costumeButton = null;
        jobSwitch = null;
        shiftHints.clear();

        // The back button sits above the window's top edge, right-aligned. It is added before the
        // early return so it stays usable while a pop-up or panel is open.
        if (fromRoster) {
            Component backText = Component.translatable(
                "screen.allayfolks.allay.back_to_roster");
            int backW = font.width(backText) + 10;
            AllayGui.AllayButton back = addRenderableWidget(button(
                left + WIDTH - backW - BUTTON_GAP, top - 16,
                backW, 13,
                backText, this::backToRoster));
            shiftHints.add(back, Component.translatable(
                "screen.allayfolks.allay.back_to_roster_hint"));
        }

        // While a pop-up or panel is open, the page gets no buttons. The overlay takes the clicks,
        // and closing it rebuilds the page's buttons.
        if (popup != null || settingsPanel != null || blueprintPanel != null) {
            return;
        }

        switch (tab) {
            case ALLAY -> {
                // Allay page. The look button is centred under the picture and sits inside its
                // bottom edge, 13 pixels up.
                int contentX = left + PREVIEW_X;
                int contentY = top + AREA_Y;

                Component lookText = Component.translatable(
                    "screen.allayfolks.allay.change_look");
                int lookW = AllayGui.AllayButton.smallWidth(lookText);
                lookButton = addRenderableWidget(button(
                    contentX + (PREVIEW_W - lookW) / 2,
                    contentY + AREA_H - 13,
                    lookW, 11,
                    lookText, this::openLookList).small());
                shiftHints.add(lookButton, Component.translatable(
                    "screen.allayfolks.allay.change_look_hint",
                    lookName()));

                // Flag 1 gives the follow label. Otherwise, flag 2 gives the send-home label, or
                // its confirm form while confirmingHome is true. With neither flag, the label is
                // stay. orderClicked follows the same split.
                boolean staying = menu.hasFlag(1);
                Component order = Component.translatable(staying
                    ? "screen.allayfolks.allay.follow"
                    : menu.hasFlag(2)
                    ? (confirmingHome()
                    ? "screen.allayfolks.allay.send_home_confirm"
                    : "screen.allayfolks.allay.send_home")
                    : "screen.allayfolks.allay.stay");
                orderButton = addRenderableWidget(button(
                    left + INFO_X + 5, top + AREA_Y + 5 - 1,
                    AllayGui.AllayButton.smallWidth(order), 11,
                    order, this::orderClicked).small());

                // One home button; its label follows whether a home is set.
                boolean hasHome = menu.hasFlag(2);
                Component homeText = Component.translatable(hasHome
                        ? "screen.allayfolks.allay.move_home"
                        : "screen.allayfolks.allay.set_home");
                // The x given here is only a starting point. drawAllay moves the button each frame
                // to just after the home line text through placeBeside.
                homeButton = addRenderableWidget(button(
                    left + INFO_X + INFO_W - MOVE_W - BUTTON_GAP,
                    top + homeLineY() - 1,
                    AllayGui.AllayButton.smallWidth(homeText), 11,
                    homeText,
                    () -> click(4)).small());

                // Only the owner may give orders.
                if (allay() != null && !allay().isOwnedBy(minecraft.player)) {
                    // For anyone but the owner, the order and home buttons stay visible but
                    // inactive, with a tooltip saying why.
                    var ownerOnly = Tooltip.create(Component.translatable(
                        "screen.allayfolks.allay.owner_only"));
                    orderButton.active = false;
                    orderButton.setTooltip(ownerOnly);
                    homeButton.active = false;
                    homeButton.setTooltip(ownerOnly);
                }
                // The track button exists only while flag 2 is set and the menu has a home
                // position. It captures the UUID rather than the entity, and reads the home and
                // its item from the menu at click time, so the toggle uses the current values.
                if (hasHome && menu.home() != null && allay() != null) {
                    UUID id = allay().getUUID();
                    trackHomeButton = addRenderableWidget(trackButton(
                        left + INFO_X + INFO_W - TRACK_W - BUTTON_GAP,
                        top + homeLineY() - 1,
                        () -> AllayFinder.isTrackingHome(id),
                        () -> AllayFinder.toggleHome(
                            id, menu.home(),
                            minecraft.level.dimension().identifier().toString(),
                            liveName(), menu.homeItem())));
                }

                Component manageText = Component.translatable(
                    "screen.allayfolks.allay.manage_job");
                // On the allay page this button switches to the job page rather than opening the
                // list. For that reason leavesThePage swallows it during a tour.
                changeJobButton = addRenderableWidget(button(
                    left + INFO_X + INFO_W - CHANGE_W - BUTTON_GAP,
                    top + AREA_Y + 5 + LINE - 1,
                    AllayGui.AllayButton.smallWidth(manageText), 11,
                    manageText,
                    () -> showTab(Tab.JOB)).small());

                // The costume, explore and guide buttons share the sixth line's height. Their
                // conditions exclude one another, so at most one of the three is made, and each
                // matches the last line that drawAllay picks.
                if (showsCostumeLine()) {
                    Component remove = Component.translatable(
                        "screen.allayfolks.allay.costume_off");
                    costumeButton = addRenderableWidget(button(
                        left + INFO_X + INFO_W - REMOVE_W - BUTTON_GAP,
                        top + AREA_Y + 5 + 5 * LINE - 1,
                        AllayGui.AllayButton.smallWidth(remove), 11,
                        remove, () -> click(14)).small());
                }

                // The stop button exists only while an expedition string is set. flags() packs
                // that fact, so starting or ending an expedition rebuilds and adds or drops it.
                if (showsExploreLine() && !allay().getExpedition().isEmpty()) {
                    Component text = Component.translatable(
                        "screen.allayfolks.allay.explore_stop");
                    exploreButton = addRenderableWidget(button(
                        left + INFO_X + INFO_W - 30,
                        top + AREA_Y + 5 + 5 * LINE - 1,
                        AllayGui.AllayButton.smallWidth(text), 11,
                        text, () -> click(23)).small());
                }

                // Guide button, offered while the allay is not already guiding.
                if (allay() != null && allay().hasDeathMemory()
                    && !menu.hasFlag(64)) {
                    // Button 15 is offered while the allay has a death memory and flag 64 is off.
                    // Once flag 64 is set, drawAllay draws the guiding line instead and the flag
                    // change rebuilds without this button.
                    Component goText = Component.translatable(
                        "screen.allayfolks.allay.guide_go");
                    guideButton = addRenderableWidget(button(
                        left + INFO_X + INFO_W - GO_W - BUTTON_GAP,
                        top + AREA_Y + 5 + 5 * LINE - 1,
                        AllayGui.AllayButton.smallWidth(goText), 11,
                        goText, () -> click(15)).small());
                }
            }
            case JOB -> {
                // Job page. The change-job button sits at the inset's top right, 12 pixels in from
                // the window edge, and opens the job list.
                Component changeText = Component.translatable(
                    "screen.allayfolks.allay.change_job");
                int changeW = AllayGui.AllayButton.smallWidth(changeText);
                changeJobButton = addRenderableWidget(button(
                    left + WIDTH - 12 - changeW, top + AREA_Y + 7,
                    changeW, 11,
                    changeText, this::openJobList).small());
                // With neither a home (flag 2) nor a job, picking a job is blocked and the tooltip
                // says to set a home first. An allay that already has a job can still change it
                // without a home.
                if (!menu.hasFlag(2) && menu.chosenJob() < 0) {
                    changeJobButton.active = false;
                    changeJobButton.setTooltip(Tooltip.create(Component.translatable(
                        "screen.allayfolks.allay.home_first_hint")));
                }
                AllayJob job = chosen();
                // The switch is drawn on for a running job. off is captured when the button is
                // built, and it stays correct because jobPausedShown is packed into flags() and a
                // change rebuilds. A click sends 24 when off and 25 when on.
                if (hasJobSwitch(job)) {
                    boolean off = jobOff(job);
                    jobSwitch = addRenderableWidget(new AllayGui.AllayButton(skin,
                        changeJobButton.getX() - BUTTON_GAP - 18, top + AREA_Y + 8,
                        18, 9,
                        Component.translatable(
                            "screen.allayfolks.allay.job_switch"),
                        b -> {
                            click(off ? 24 : 25);
                            playClick();
                        }) {
                        @Override
                        protected void extractContents(
                            GuiGraphicsExtractor graphics, int mouseX,
                            int mouseY, float partialTick
                        ) {
                            JobSettingsPanel.drawSwitch(graphics, getX(), getY(), !off);
                        }
                    });
                    shiftHints.add(jobSwitch, Component.translatable(
                        "screen.allayfolks.allay.job_switch_hint"));
                }

                // The settings button exists only for jobs with settings. drawJob sets its x each
                // frame and puts the settings summary after it.
                if (job != null && job.settings() != null) {
                    Component settingsText = Component.translatable(
                        "screen.allayfolks.allay.job_settings");
                    settingsButton = addRenderableWidget(button(
                        left + 25, top + SETTINGS_LINE_Y - 1,
                        AllayGui.AllayButton.smallWidth(settingsText),
                        11,
                        settingsText, this::openSettings).small());
                }

                // Builder: blueprint, needs, place, show and unplace buttons.
                if (job instanceof BuilderJob) {
                    // All five builder buttons are created at the same spot on the bottom line.
                    // drawBlueprintLine decides each frame which ones are visible and lays them
                    // out after the status text.
                    Component pickText = Component.translatable(
                        "screen.allayfolks.builder.blueprint");
                    blueprintButton = addRenderableWidget(button(
                        left + 25, top + SETTINGS_LINE_Y - 1,
                        AllayGui.AllayButton.smallWidth(pickText),
                        11,
                        pickText,
                        () -> openBlueprints(BlueprintPanel.Mode.PICK)).small());
                    Component needsText = Component.translatable(
                        "screen.allayfolks.builder.needs");
                    needsButton = addRenderableWidget(button(
                        left + 25, top + SETTINGS_LINE_Y - 1,
                        AllayGui.AllayButton.smallWidth(needsText),
                        11,
                        needsText,
                        () -> openBlueprints(BlueprintPanel.Mode.NEEDS)).small());
                    // Wide enough for either label.
                    Component placeText = Component.translatable(
                        "screen.allayfolks.builder.place");
                    Component moveText = Component.translatable(
                        "screen.allayfolks.builder.move");
                    placeButton = addRenderableWidget(button(
                        left + 25, top + SETTINGS_LINE_Y - 1,
                        Math.max(
                            AllayGui.AllayButton.smallWidth(placeText),
                            AllayGui.AllayButton.smallWidth(moveText)),
                        11,
                        placeText, this::placeBlueprint).small());
                    // Ghost calls use the entity's numeric id, not its UUID. The show toggle does
                    // nothing until blueprint state has arrived.
                    int ghostOf = allay().getId();
                    showPlacedButton = addRenderableWidget(trackButton(
                        left + 25, top + SETTINGS_LINE_Y - 1,
                        () -> BlueprintGhost.isShown(ghostOf),
                        () -> {
                            var shownState = BlueprintPanel.state();
                            if (shownState != null)
                                BlueprintGhost.toggleShown(ghostOf, shownState);
                        }));
                    shiftHints.add(showPlacedButton, Component.translatable(
                        "screen.allayfolks.builder.show_placed_hint"));
                    // Any rebuild disarms a pending unplace confirmation, so the next click arms
                    // it again.
                    unplaceSureUntil = 0;
                    unplaceButton = addRenderableWidget(button(
                        left + 25, top + SETTINGS_LINE_Y - 1,
                        AllayGui.AllayButton.smallWidth(UNPLACE_CROSS),
                        11, UNPLACE_CROSS,
                        this::unplaceBlueprint).small());
                    shiftHints.add(unplaceButton, Component.translatable(
                        "screen.allayfolks.builder.unplace_hint"));
                    // Ask for the state so the line need not wait for the panel.
                    if (BlueprintPanel.state() == null)
                        BlueprintPanel.ask(4, "");
                }

                // The work chest line's choose button sends 20. drawJob hides the track button
                // while no chest is set, and the button re-reads the chest when clicked, doing
                // nothing if the chest has gone.
                if (job != null && job.usesWorkChest() && allay() != null) {
                    Component pick = Component.translatable(
                        "screen.allayfolks.allay.work_chest");
                    workChestButton = addRenderableWidget(button(
                        left + 25, top + CHEST_LINE_Y - 1,
                        AllayGui.AllayButton.smallWidth(pick), 11,
                        pick,
                        () -> click(20)).small());
                    UUID id = allay().getUUID();
                    trackChestButton = addRenderableWidget(trackButton(
                        left + 25, top + CHEST_LINE_Y - 1,
                        () -> AllayFinder.isTrackingChest(id),
                        () -> {
                            AbstractModAllay tracked = allay();
                            if (tracked != null && tracked.getWorkChest() != null) {
                                AllayFinder.toggleChest(
                                    id, tracked.getWorkChest(),
                                    minecraft.level.dimension()
                                        .identifier().toString(),
                                    liveName(), tracked.getWorkChestItem());
                            }
                        }));
                }
            }
            case INVENTORY -> {}
        }
    }

    /**
     * Switches page. Leaving a page mid-tour ends the tour and lets the next
     * page start its own tips.
     */
    private void showTab(Tab t) {
        // Leaving a page during a tour calls endTour before tab changes, so the old page's tips
        // are marked seen. The target page may then tour again, and it chains a tour if this one
        // was forced or its tips are unseen. Example: a forced ALLAY tour clicking GO to JOB sets
        // toured[1] to false and tourChained to true, so maybeStartTour starts the JOB tour next
        // frame.
        if (tour != null && t != tab) {
            boolean forced = tourForced;
            endTour();
            int to = Arrays.asList(TABS).indexOf(t);
            toured[to] = false;
            tourChained = forced || !menu.screenTipsSeen(to);
        }
        // lastTab is static, so the next allay screen opens on this page.
        tab = t;
        lastTab = t;
        showSlots();
        rebuild();
    }

    /** Small compass button, lit while tracking. */
    private AllayGui.AllayButton trackButton(
        int x, int y, BooleanSupplier tracking, Runnable toggle
    ) {
        // A TRACK_W square with no label. The sprite switches to the highlighted one while
        // tracking reads true. The compass is drawn at 0.47 scale, about 7.5 pixels, inset by 0.75
        // so it sits inside the 9-pixel button.
        return new AllayGui.AllayButton(skin, x, y,
            TRACK_W, TRACK_W, Component.empty(), b -> { toggle.run(); playClick(); }) {
            @Override
            protected void extractContents(
                GuiGraphicsExtractor graphics,
                int mouseX, int mouseY, float partialTick
            ) {
                boolean lit = tracking.getAsBoolean();
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                    AllayScreen.this.sprite(lit ? "button_highlighted" : "button"),
                    getX(), getY(), getWidth(), getHeight());
                // Pale tint on hover.
                if (!lit && isHovered())
                    graphics.fill(getX() + 1, getY() + 1,
                        getX() + getWidth() - 1, getY() + getHeight() - 1,
                        0x30FFFFFF);
                graphics.pose().pushMatrix();
                graphics.pose().translate(getX() + 0.75f, getY() + 0.75f);
                graphics.pose().scale(0.47f, 0.47f);
                graphics.fakeItem(new ItemStack(Items.COMPASS), 0, 0);
                graphics.pose().popMatrix();
            }
        };
    }

    /** Draws the content of a page. */
    private void drawPage(GuiGraphicsExtractor graphics, Tab page,
                          int mouseX, int mouseY) {
        // The inventory page draws nothing here. Its slots come from the container screen and its
        // labels from extractLabels.
        switch (page) {
            case ALLAY -> drawAllay(graphics, mouseX, mouseY);
            case JOB -> drawJob(graphics);
            case INVENTORY -> {}
        }
    }

    /** Button in the screen's skin. **/
    private AllayGui.AllayButton button(int x, int y, int width, int height,
                                        Component text, Runnable action) {
        return new AllayGui.AllayButton(skin, x, y, width, height, text, b -> action.run());
    }

    /** Y of the home line. **/
    private int homeLineY() {
        // Fixed y offset of the home line. It matches the fifth info line that drawAllay draws at
        // AREA_Y + 5 + 4 × LINE = 69, so the home and track buttons line up with that text.
        return 69;
    }

    @Override
    protected void containerTick() {
        super.containerTick();

        // While the builder line is shown, blueprint state is requested again every 40 ticks so
        // the status text keeps up with the building.
        ticksOpen++;
        // Ask for the builder state again while the builder line is shown.
        if (blueprintButton != null && ticksOpen % 40 == 0)
            BlueprintPanel.ask(4, "");

        // Rebuild the look models when armor visibility or job changes.
        if (popup instanceof LookGrid grid && allay() != null
            && (allay().isArmorHidden() != lookModelsArmorHidden
                || menu.chosenJob() != lookModelsJob)) {
            // Look models are dressed with the armor-hidden state and job that held when they were
            // made. If either changes while the grid is open, every model is made again.
            lookModelsArmorHidden = allay().isArmorHidden();
            grid.setModels(lookModels(allay(), grid.size()));
        }

        // Drop the send-home confirmation once it ran out.
        if (homeConfirmUntil != 0 && !confirmingHome()) {
            // The confirmation ran out without a second click. It is cleared and the widgets
            // rebuilt so the order button drops its confirm label.
            homeConfirmUntil = 0;
            rebuildWidgets();
        }

        // Puff in the picture when the look changes.
        if (allay() != null) {
            // Compares a summary of outfit, costume, sleepwear and death robe with the previous
            // tick. The first tick only records the summary, so opening the screen causes no puff.
            String look = lookOf(allay());
            if (lastLook != null && !look.equals(lastLook)) puffInPicture();
            lastLook = look;
        }

        // Drop the pending name once it arrived or timed out.
        if (pendingName != null && (--pendingTicks <= 0
            || allay() != null && allay().getDisplayName().getString()
            .equals(liveName().getString())))
            pendingName = null;

        // A change in the chosen job or the packed flags can make buttons appear, vanish or change
        // labels, so all widgets are rebuilt.
        if (menu.chosenJob() != lastJob || flags() != lastFlags) rebuild();

        // Preview pages act here, checked every twentieth player tick. Most set previewed once
        // they have opened their list or panel, and they wait until the button they need exists.
        // The help page instead steps through pages until it is done.
        String preview = ScreenPreview.page();
        if ("jobsettings_check".equals(preview))
            SettingsCheck.tick(this);
        if (preview != null && !previewed && minecraft.player.tickCount % 20 == 0) {
            if ("jobs".equals(preview)) { previewed = true; openJobList(); }
            if (preview.startsWith("looks")) { previewed = true; openLookList(); }
            if ("miner_ores".equals(preview)
                || preview.startsWith("settings_") && !preview.endsWith("_tab")) {
                if (settingsButton != null) {
                    previewed = true;
                    JobSettingsPanel.checkSetAreaOnly(preview.endsWith("_area"));
                    openSettings();
                    if (preview.endsWith("_copy") && settingsPanel != null)
                        settingsPanel.checkCopyFrom();
                }
            }
            if (("builder_pick".equals(preview) || "builder_file".equals(preview)
                    || "builder_needs".equals(preview))
                && blueprintButton != null) {
                previewed = true;
                openBlueprints("builder_needs".equals(preview)
                    ? BlueprintPanel.Mode.NEEDS : BlueprintPanel.Mode.PICK);
            }
            if (("builder_track".equals(preview) || "builder_stores".equals(preview)
                || "builder_list_track".equals(preview))
                && menu.allay() != null) {
                previewed = true;
                BuilderWatch.setShown(menu.allay().getUUID(), true);
                if ("builder_list_track".equals(preview))
                    BuilderWatch.setTracked(BuilderWatch.trackedId(), false);
                else
                    BuilderWatch.setTracked(menu.allay().getUUID(), true);
                AllayFolks.LOGGER.info("allayfolks preview: tracking");
                BuilderGatherList.previewAt = 0;
                onClose();
            }
            if ("builder_place".equals(preview) && placeButton != null
                && placeButton.visible) {
                previewed = true;
                AllayFolks.LOGGER.info("allayfolks preview: place pressed");
                placeBlueprint();
            }
            // Hover the first line that has a tooltip.
            if (preview.startsWith("tooltip_")) {
                for (Line line : lines) {
                    if (!line.tooltip().isEmpty()) {
                        previewed = true;
                        // The text after tooltip_ names a TooltipSpot constant, upper-cased.
                        // previewHover makes extractRenderState act as if the mouse rested up to
                        // 20 pixels into that line and 3 below its top.
                        PaperTooltips.previewSpot = ClientConfig.TooltipSpot.valueOf(
                            preview.substring("tooltip_".length())
                                .toUpperCase(Locale.ROOT));
                        previewHover = new int[]{
                            line.x() + Math.min(20, line.width() / 2),
                            line.y() + 3};
                        break;
                    }
                }
            }
            // Opens help on each page in turn and takes a screenshot of each.
            if ("help".equals(preview) && minecraft.player.tickCount % 40 == 0) {
                // Each pass first screenshots the help opened on the previous pass, then opens the
                // next page's help. Step 0 only opens ALLAY. Step 3 only screenshots INVENTORY and
                // marks the preview done. Passes come every 40 player ticks.
                Tab[] pages = {Tab.ALLAY, Tab.JOB, Tab.INVENTORY};
                if (previewStep > 0)
                    Screenshot.grab(minecraft.gameDirectory,
                        "help_" + pages[previewStep - 1].name().toLowerCase(
                            Locale.ROOT) + ".png",
                        minecraft.gameRenderer.mainRenderTarget(), 1, message -> {});
                if (previewStep < pages.length) {
                    help = null;
                    showTab(pages[previewStep]);
                    openHelp();
                } else {
                    previewed = true;
                    AllayFolks.LOGGER.info("allayfolks preview: help done");
                }
                previewStep++;
            }
        }
    }

    /** Builds the widgets fresh. **/
    private void rebuild() {
        // Re-runs init through init(width, height) at the current size.
        init(width, height);
    }

    /** Packs the facts the widgets depend on into one int; a change rebuilds. **/
    private int flags() {
        // Copies menu flags 1, 2, 4, 8, 16, 64 and 256 into the same bits, then adds facts read
        // from the allay in bits 0x200 and above.
        int flags = 0;
        for (int flag : new int[]{1, 2, 4, 8, 16, 64, 256}) {
            flags |= menu.hasFlag(flag) ? flag : 0;
        }
        // The look takes bits 17 to 22 as (look + 2) & 0x3F, so looks -2 to 61 get distinct
        // values: look -2 packs as 0 and look 5 as 7 << 17. Flag 128 enters through waitingForTool
        // at 0x400. Flags 32 and 1024 are read live by drawJob and are not packed.
        return flags
            | (allay() != null && allay().isArmorHidden() ? 0x10000 : 0)
            | (allay() != null && allay().jobPausedShown() ? 0x0200 : 0)
            | (allay() == null ? 0 : ((allay().getLook() + 2) & 0x3F) << 17)
            | (waitingForTool() ? 0x0400 : 0)
            | (allay() != null && allay().hasDeathMemory() ? 0x0800 : 0)
            | (showsCostumeLine() ? 0x1000 : 0)
            | (showsExploreLine() ? 0x2000 : 0)
            | (showsExploreLine() && !allay().getExpedition().isEmpty() ? 0x4000 : 0)
            | (showsExploreLine() && allay().getExploreRestLeft() > 0 ? 0x8000 : 0);
    }

    private void click(int button) {
        if (minecraft != null && minecraft.gameMode != null) {
            // Sends a numbered button click for this container through the game mode. Nothing is
            // sent while minecraft or its game mode is unset.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button);
        }
    }

    /** Opens the job list. **/
    private void openJobList() {
        // Entries are built in display order while shown records each entry's job index. Example:
        // jobs [miner, farmer, chef] with chef unavailable show farmer then miner, so shown = [1,
        // 0]. Picking entry 0 sends 101, and the trailing no-job entry, at index 2 = shown.size(),
        // sends 3.
        AbstractModAllay allay = allay();
        if (allay == null) return;
        List<PopupList.Entry> entries = new ArrayList<>();
        List<Integer> shown = new ArrayList<>();
        // Sorted by shown name.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < allay.jobs().size(); i++) order.add(i);
        // Sorts indices by the lower-cased translated name, so the order follows the client's
        // language.
        order.sort(Comparator.comparing(position ->
            Component.translatable("job.allayfolks."
                + allay.jobs().get(position).id()).getString()
                .toLowerCase(Locale.ROOT)));
        for (int i : order) {
            AllayJob job = allay.jobs().get(i);
            if (job instanceof ChefJob && !ChefJob.available()) continue;
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(Component.translatable(
                "allayfolks.configuration." + job.id() + ".tooltip"));
            // Disabled jobs are still listed but cannot be picked, and their tooltip gets a red
            // line.
            if (!job.enabled()) {
                tooltip.add(Component.translatable(
                    "screen.allayfolks.allay.disabled").withStyle(ChatFormatting.RED));
            }
            entries.add(new PopupList.Entry(
                Component.translatable("job.allayfolks." + job.id()), job.enabled(),
                i == menu.chosenJob(), tooltip));
            shown.add(i);
        }
        // The no-job entry comes last and is marked current when chosenJob is negative.
        entries.add(new PopupList.Entry(
            Component.translatable("screen.allayfolks.allay.no_job"), true,
            menu.chosenJob() < 0, List.of()));
        int width = 176;
        popup = new PopupList(skin, Component.translatable(
            "screen.allayfolks.allay.pick_job"), entries,
            leftPos + (WIDTH - width) / 2, topPos + 18, width,
            index -> click(index >= shown.size() ? 3
                : 100 + shown.get(index)));
        rebuild();
    }

    /** Whether the job can be switched off; carrier, porter and cartographer cannot. */
    private static boolean hasJobSwitch(@Nullable AllayJob job) {
        // jobOff also depends on this, so jobs without a switch are never shown as paused.
        return job != null
            && !(job instanceof CarrierJob)
            && !(job instanceof PorterJob)
            && !(job instanceof CartographerJob);
    }

    /** Name of the allay's current look. **/
    private Component lookName() {
        // Scans every look, and the last one with a matching value wins. Without an allay, value 0
        // is looked up.
        AbstractModAllay allay = allay();
        int value = allay == null ? 0 : allay.getLook();
        // Unknown values fall back to the job look name.
        String key = "look.allayfolks.job";
        for (AllayOutfit.Look look : AllayOutfit.LOOKS) {
            if (look.value() == value) key = look.nameKey();
        }
        return Component.translatable(key);
    }

    /** Icon for a look-goal counter; petting counters show the animal's spawn egg. */
    static ItemStack counterIcon(String counter) {
        // Example: petted_cat looks up minecraft:cat_spawn_egg. A name with no such egg yields air
        // from the registry and is shown as a lead. Other counters map to fixed items, and unknown
        // ones to paper.
        if (counter.startsWith("petted_")) {
            var egg = BuiltInRegistries.ITEM.getValue(
                Identifier.withDefaultNamespace(
                    counter.substring("petted_".length()) + "_spawn_egg"));
            return new ItemStack(egg == Items.AIR ? Items.LEAD : egg);
        }
        return new ItemStack(switch (counter) {
            case "crops_farmed" -> Items.WHEAT;
            case "ores_mined" -> Items.RAW_IRON;
            case "logs_cut" -> Items.OAK_LOG;
            case "fish_caught" -> Items.COD;
            case "animals_bred" -> Items.LEAD;
            case "items_smelted" -> Items.FURNACE;
            case "minutes_carrying" -> Items.LANTERN;
            case "items_ported" -> Items.CHEST;
            case "items_collected" -> Items.HOPPER;
            case "plants_watered" -> Items.WATER_BUCKET;
            case "dishes_cooked" -> Items.MUSHROOM_STEW;
            case "tools_repaired" -> Items.ANVIL;
            case "compasses_given" -> Items.COMPASS;
            case "sheep_sheared" -> Items.WOOL.white();
            case "hives_harvested" -> Items.HONEYCOMB;
            case "blocks_built" -> Items.BRICKS;
            case "mobs_possessed" -> Items.PHANTOM_MEMBRANE;
            default -> Items.PAPER;
        });
    }

    /** Opens the look grid. **/
    private void openLookList() {
        // Tooltips start as the name and a hint. A look ready to unlock gets a gold ready line
        // inserted before the hint. A locked look has its hint replaced by goal progress. Locked
        // looks, ready or not, are disabled entries.
        AbstractModAllay allay = allay();
        if (allay == null) return;
        List<PopupList.Entry> entries = new ArrayList<>();
        List<AllayOutfit.Look> shown = AllayOutfit.shown();
        for (AllayOutfit.Look look : shown) {
            List<Component> tooltip = new ArrayList<>(List.of(
                Component.translatable(look.nameKey())
                    .withStyle(ChatFormatting.YELLOW),
                Component.translatable(look.nameKey() + ".hint")));
            boolean unlocked = menu.unlocked(look);
            if (menu.readyToUnlock(look)) {
                tooltip.add(1, Component.translatable(
                    "screen.allayfolks.allay.look_ready")
                    .withStyle(ChatFormatting.GOLD));
            } else if (!unlocked) {
                tooltip.set(1, look.goal().progress(menu.goalCount(look.goal()))
                    .withStyle(ChatFormatting.GOLD));
            }
            entries.add(new PopupList.Entry(
                Component.translatable(look.nameKey()), unlocked,
                look.value() == allay.getLook(), tooltip));
        }
        // Preview: fills the list with extra entries.
        if ("looks_many".equals(ScreenPreview.page())) {
            // The looks_many preview appends 11 literal entries, with every third one disabled.
            for (int i = 0; i < 11; i++)
                entries.add(new PopupList.Entry(
                    Component.literal("Look " + (i + 4)), i % 3 != 2, false, List.of()));
        }
        // Records the armor state the models are built with, so containerTick can spot a change.
        lookModelsArmorHidden = allay.isArmorHidden();
        popup = LookGrid.open(skin, Component.translatable(
            "screen.allayfolks.allay.pick_look"), entries,
            lookModels(allay, entries.size()),
            leftPos + 106, topPos + 18, height,
            index -> click(60 + index),
            Component.translatable("screen.allayfolks.allay.armor_switch"),
            // Lit while the armor is shown.
            () -> allay() == null || !allay().isArmorHidden(),
            () -> {
                click(allay() != null && allay().isArmorHidden()
                    ? 26 : 27);
                playClick();
            },
            List.of(Component.translatable(
                "screen.allayfolks.allay.armor_switch")
                .withStyle(ChatFormatting.YELLOW),
                Component.translatable(
                    "screen.allayfolks.allay.armor_switch_hint")));
        // Marks which shown looks are new. The preview's extra entries stay false.
        boolean[] fresh = new boolean[entries.size()];
        for (int i = 0; i < shown.size() && i < fresh.length; i++)
            fresh[i] = menu.isNewLook(shown.get(i));
        if (popup instanceof LookGrid grid) {
            // Only shown looks the menu reports as ready can be unlocked from the grid. Unlocking
            // sends 28, then 60 plus the index, and tells the menu the look was opened here.
            grid.setUnlocks(index -> index < shown.size()
                    && menu.readyToUnlock(shown.get(index)),
                fresh, index -> {
                    click(28);
                    click(60 + index);
                    menu.openedHere(shown.get(index));
                });
            // Only locked looks show a counter.
            LookGrid.Counter[] counters = new LookGrid.Counter[entries.size()];
            for (int i = 0; i < shown.size() && i < counters.length; i++) {
                var look = shown.get(i);
                if (look.goal() != null && !menu.unlocked(look))
                    counters[i] = new LookGrid.Counter(counterIcon(
                        look.goal().counter()),
                        menu.goalCount(look.goal()), look.goal().target());
            }
            // Preview: counters for the extra entries.
            if ("looks_many".equals(ScreenPreview.page())) {
                String[] kinds = {"crops_farmed", "items_collected",
                    "petted_cat", "ores_mined"};
                int[][] numbers = {{312, 500}, {1250, 3000}, {7, 20}, {999, 1000}};
                for (int i = shown.size(), n = 0; i < counters.length; i++, n++)
                    counters[i] = new LookGrid.Counter(counterIcon(kinds[n % 4]),
                        numbers[n % 4][0], numbers[n % 4][1]);
                grid.scrollToEnd();
            }
            grid.setCounters(counters);
        }
        // Button 29 is sent only when the menu reports a new look. looksSeenHere then hides the
        // new-look badge for the rest of this opening, though looks ready to unlock still show it.
        if (menu.anyNewLook()) click(29);
        looksSeenHere = true;
        rebuild();
    }

    /** Job the look models were made with. **/
    private int lookModelsJob = Integer.MIN_VALUE;

    private static final float HEAD_X = 22.0f;
    private static final float HEAD_Y = 30.24f;

    /** One model per grid entry, cycling through the shown looks. */
    private List<AbstractModAllay> lookModels(AbstractModAllay allay, int count) {
        // Makes one model per entry. When count exceeds the looks, as with the preview's extras,
        // entry i uses look i modulo their number. lookModelsJob is recorded so containerTick can
        // remake the models after a job change.
        lookModelsJob = menu.chosenJob();
        List<AbstractModAllay> models = new ArrayList<>();
        List<AllayOutfit.Look> looks = AllayOutfit.shown();
        for (int i = 0; i < count; i++) {
            models.add(lookModel(allay,
                looks.get(i % looks.size()).value()));
        }
        return models;
    }

    /** Stand-in allay dressed in the given look, without costume or sleepwear. */
    private @Nullable AbstractModAllay lookModel(AbstractModAllay allay, int look) {
        // Returns null without a level, or when the created entity is not an allay. Those nulls
        // are passed on in the model list.
        if (minecraft == null || minecraft.level == null) return null;
        if (!(StandIns.made(allay.getType()
            .create(minecraft.level, EntitySpawnReason.COMMAND)) instanceof AbstractModAllay stand))
            return null;

        var registries = minecraft.level.registryAccess();
        // Starts from the allay's saved look and turns off costume and sleepwear, so each model
        // shows only the outfit and armor chosen below.
        CompoundTag dressed = allay.saveLook(registries);
        dressed.putBoolean("Costume", false);
        dressed.putBoolean("Sleepwear", false);
        AllayJob job = chosen();
        var picked = AllayOutfit.look(look);
        // A look with a goal uses its own outfit. Look 0 uses the outfit for the chosen job's id,
        // or for null when there is no job. Any other look uses 0.
        dressed.putInt("Outfit", picked != null && picked.goal() != null
            ? picked.outfit()
            : look == 0 ? AllayOutfit.outfitOf(job == null ? null : job.id()) : 0);
        // Look -2 also borrows the player's worn armor.
        boolean match = look == -2 && minecraft.player != null;
        // With armor hidden, the allay's own pieces count as empty. The player's pieces are
        // offered only for look -2, and putWorn picks between them.
        putWorn(dressed, "Helmet",
            allay.isArmorHidden() ? ItemStack.EMPTY
                : allay.getItemBySlot(EquipmentSlot.HEAD),
            match ? minecraft.player.getItemBySlot(EquipmentSlot.HEAD)
                : ItemStack.EMPTY, false, registries);
        putWorn(dressed, "Chestplate",
            allay.isArmorHidden() ? ItemStack.EMPTY
                : allay.getItemBySlot(EquipmentSlot.CHEST),
            match ? minecraft.player.getItemBySlot(EquipmentSlot.CHEST)
                : ItemStack.EMPTY, true, registries);
        stand.loadLook(dressed, registries);
        return stand;
    }

    /** Puts the allay's own piece, else the player's piece if it is armor of that kind. */
    private static void putWorn(CompoundTag dressed, String key,
                                ItemStack own,
                                ItemStack yours, boolean chest,
                                HolderLookup.Provider registries) {
        // The allay's own piece wins if present. The player's piece is used only when it passes
        // the helmet or chestplate check for this slot. The key is removed first, so a piece saved
        // in the look does not survive when neither applies.
        boolean armor = chest ? AbstractModAllay.isChestplate(yours)
            : AbstractModAllay.isHelmet(yours);
        var worn = !own.isEmpty() ? own : armor ? yours
            : ItemStack.EMPTY;
        dressed.remove(key);
        if (!worn.isEmpty()) dressed.put(key, ItemNbt.save(worn, registries));
    }

    /** Opens the settings panel, kept on screen. **/
    private void openSettings() {
        // The panel sits 18 pixels right of the window edge. Its top is top + 18 when it fits;
        // otherwise it moves up so its bottom stays 4 inside the window, but never above y = 2.
        // Example: height 180 gives top + min(18, 195 - 184 = 11) = top + 11.
        int height = JobSettingsPanel.height();
        settingsPanel = new JobSettingsPanel(skin,
            chosen().settings(), this::click,
            leftPos + 18,
            Math.max(2, topPos + Math.min(
                18, HEIGHT - height - 4)));
        rebuild();
    }

    /** Opens the blueprint panel in picking or needs mode. */
    private void openBlueprints(BlueprintPanel.Mode mode) {
        // Same vertical rule as openSettings, but this panel starts 18 pixels left of the window.
        int height = BlueprintPanel.height();
        blueprintPanel = new BlueprintPanel(skin, mode,
            leftPos - 18,
            Math.max(2, topPos + Math.min(
                18, HEIGHT - height - 4)));
        rebuild();
    }

    private void closeBlueprints() {
        // Tells the panel it closed, then asks for fresh blueprint state so the builder line shows
        // the new choice.
        if (blueprintPanel != null) blueprintPanel.closed();
        blueprintPanel = null;
        BlueprintPanel.ask(4, "");
        rebuild();
    }

    /** Lets the preview reach the blueprint panel. */
    BlueprintPanel checkBlueprintPanel() {
        return blueprintPanel;
    }

    private void closeSettings() {
        if (settingsPanel != null) settingsPanel.closed();
        settingsPanel = null;
        rebuild();
    }

    private void closePopup() {
        popup = null;
        rebuild();
    }

    private void startRename() {
        // Creates a zero-size box holding the current custom name, or empty when there is none.
        // The rebuild re-makes it at the header position and focuses it.
        nameBox = new EditBox(font, 0, 0, 0, 0, Component.empty());
        nameBox.setValue(allay() != null && allay().hasCustomName()
            ? allay().getCustomName().getString() : "");
        rebuild();
    }

    private void finishRename(boolean keep) {
        if (keep && nameBox != null) {
            // Sends the typed name with outer spaces stripped; it may be empty. The name is shown
            // at once for up to 40 ticks, or until the allay's display name matches it.
            String typed = nameBox.getValue().strip();
            ClientPacketDistributor.sendToServer(
                new AllayMenu.RenamePayload(typed));
            // Shown at once until the server's name arrives.
            pendingName = typed;
            pendingTicks = 40;
        }
        // Both keeping and cancelling end renaming and rebuild, so the header draws the name
        // again.
        nameBox = null;
        rebuild();
    }

    /** Name to show: the pending name if any, else the allay's. **/
    private Component liveName() {
        // An empty pending name shows the entity type's name. Without an allay, the screen title
        // is used.
        AbstractModAllay allay = allay();
        if (pendingName != null) {
            return pendingName.isEmpty() && allay != null
                ? allay.getType().getDescription()
                : Component.literal(pendingName);
        }
        return allay != null ? allay.getDisplayName() : title;
    }

    /** Hearts rising in the picture. */
    private void heartsInPicture() {
        // Four hearts start around x 18 ± 11 and y 24 to 34 in the picture. Each drifts up 22
        // pixels with a small sideways wobble over one second, and they start 90 ms apart.
        Random random = new Random();
        long now = Util.getMillis();
        for (int i = 0; i < HEARTS; i++) {
            pictureFx.add(new PictureFx(FxKind.HEART, ItemStack.EMPTY,
                18f + (random.nextFloat() - 0.5f) * 22,
                24.24f + random.nextFloat() * 10,
                (random.nextFloat() - 0.5f) * 8, -22f,
                now + i * 90L, 1_000));
        }
    }

    /** Crumbs of the food falling, then hearts. */
    private void mealInPicture(ItemStack food) {
        // Six single-item crumbs start near x 20, y 34.24 and fall 10 to 24 pixels, plus gravity,
        // over 700 ms at 60 ms spacing. Hearts start at the same moment.
        Random random = new Random();
        long now = Util.getMillis();
        for (int i = 0; i < CRUMBS; i++) {
            pictureFx.add(new PictureFx(FxKind.CRUMB,
                food.copyWithCount(1),
                20f + (random.nextFloat() - 0.5f) * 6,
                34.239998f, (random.nextFloat() - 0.5f) * 18,
                10 + random.nextFloat() * 14f, now + i * 60L, 700));
        }
        heartsInPicture();
    }

    /** Item flying from the cursor to the allay. */
    private void giftInPicture(ItemStack item, double clickX, double clickY) {
        // Converts the click to picture coordinates and subtracts 8 to centre the 16-pixel item on
        // the cursor. dx and dy carry it to 14, 22.24 in 350 ms. Example: a click 40 pixels into
        // the picture gives fromX 32 and dx -18.
        float fromX = (float) (clickX - leftPos - PREVIEW_X) - 8;
        float fromY = (float) (clickY - topPos - AREA_Y) - 8;
        pictureFx.add(new PictureFx(FxKind.GIVE, item.copyWithCount(1),
            fromX, fromY,
            14f - fromX, 22.24f - fromY,
            Util.getMillis(), 350));
    }

    /** Puffs and sparkles when the look changes. */
    private void puffInPicture() {
        // Nine puffs burst outward from around 22, 36 at random angles, squashed vertically and
        // pushed 4 upward, each living 550 to 700 ms. Five sparks appear 120 to 320 ms later and
        // drift up 6 pixels.
        Random random = new Random();
        long now = Util.getMillis();
        float middleY = 36f;
        for (int i = 0; i < PUFFS; i++) {
            float angle = random.nextFloat() * (float) Math.PI * 2;
            pictureFx.add(new PictureFx(FxKind.PUFF, ItemStack.EMPTY,
                22f + (random.nextFloat() - 0.5f) * 8,
                middleY + (random.nextFloat() - 0.5f) * 14,
                (float) Math.cos(angle) * 9f,
                (float) Math.sin(angle) * 7f - 4,
                now + random.nextInt(60),
                550 + random.nextInt(150)));
        }
        for (int i = 0; i < SPARKS; i++) {
            pictureFx.add(new PictureFx(FxKind.SPARK, ItemStack.EMPTY,
                22f + (random.nextFloat() - 0.5f) * 26,
                middleY + (random.nextFloat() - 0.5f) * 30, 0, -6,
                now + 120 + random.nextInt(200), 450));
        }
    }

    /** Summary of what the allay wears; a change puffs. */
    private static String lookOf(AbstractModAllay allay) {
        // Any change in outfit, costume, sleepwear or death robe changes this string, and
        // containerTick then puffs.
        return allay.getOutfit() + "/" + allay.wearsCostume()
            + "/" + allay.isInSleepwear() + "/" + allay.wearsDeathRobe();
    }

    /** Draws the effects over the picture and drops finished ones. */
    private void drawPictureFx(GuiGraphicsExtractor graphics, int pictureX, int pictureY) {
        // Expired effects are removed before drawing. Drawing is clipped to the picture box, inset
        // by one pixel, so particles never spill onto the info inset.
        long now = Util.getMillis();
        pictureFx.removeIf(effect -> now - effect.start() > effect.life());
        if (pictureFx.isEmpty()) return;
        // Kept inside the picture box.
        graphics.enableScissor(pictureX + 1, pictureY + 1,
            pictureX + PREVIEW_W - 1, pictureY + AREA_H - 1);
        graphics.pose().pushMatrix();
        graphics.pose().translate(0, 0);
        for (PictureFx effect : pictureFx) {
            // t runs from 0 to 1 over the effect's life. Staggered effects whose start is still
            // ahead give a negative t and are skipped until their time comes.
            float t = (float) (now - effect.start()) / effect.life();
            if (t < 0) continue;
            switch (effect.kind()) {
                // Heart rises and fades near the end.
                case HEART -> {
                    // Full alpha for 70% of the life, then a linear fade: at t = 0.85, alpha = 1 -
                    // 0.15 / 0.3 = 0.5.
                    float alpha = t < 0.7f ? 1 : 1 - (t - 0.7f) / 0.3f;
                    graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                        PICTURE_HEART,
                        Math.round(pictureX + effect.x() + effect.dx() * t),
                        Math.round(pictureY + effect.y() + effect.dy() * t),
                        9, 9, alpha);
                }
                // Crumb falls and shrinks.
                case CRUMB -> {
                    // Scale shrinks from 0.35 to 0.14. y adds 30·t² on top of the linear drift, so
                    // the fall speeds up like gravity.
                    float scale = 0.35f * (1 - t * 0.6f);
                    float x = pictureX + effect.x() + effect.dx() * t;
                    float y = pictureY + effect.y() + effect.dy() * t + 30f * t * t;
                    drawItemScaled(graphics, effect.item(), x, y, scale);
                }
                // Gift flies to the allay, shrinking.
                case GIVE -> {
                    // The ease-out moves fast, then slow. Scale goes from 1 to 0.3, and the added
                    // offset of 8 × 0.7 × eased keeps the shrinking 16-pixel item centred. At t =
                    // 0.5, eased = 0.75, scale = 0.475 and offset = 4.2.
                    float eased = 1 - (1 - t) * (1 - t); // ease-out
                    drawItemScaled(graphics, effect.item(),
                        pictureX + effect.x() + effect.dx() * eased
                            + 8 * (1 - (1 - 0.7f * eased)),
                        pictureY + effect.y() + effect.dy() * eased
                            + 8 * (1 - (1 - 0.7f * eased)),
                        1 - 0.7f * eased);
                }
                // Puff grows and fades.
                case PUFF -> {
                    // Puffs grow from 4 to 8 pixels while fading from 0.85 alpha. About half of
                    // them, chosen by hash code, are drawn a darker grey.
                    float alpha = 0.85f * (1 - t);
                    int size = Math.round(4 + 4 * t);
                    int x = Math.round(pictureX + effect.x()
                        + effect.dx() * t - size / 2f);
                    int y = Math.round(pictureY + effect.y()
                        + effect.dy() * t - size / 2f);
                    // Rounded square from two overlapping rectangles.
                    int grey = 0xE8E8E8 - (effect.hashCode() & 1) * 0x181818;
                    int color = (int) (alpha * 255) << 24 | grey;
                    graphics.fill(x + 1, y, x + size - 1, y + size, color);
                    graphics.fill(x, y + 1, x + size, y + size - 1, color);
                }
                // Plus-shaped sparkle that pulses.
                case SPARK -> {
                    // pulse rises to 1 at mid-life and falls back, so the arms grow from 1 to 3
                    // pixels and shrink again. Alpha reaches full once pulse passes 2/3.
                    float pulse = t < 0.5f ? t * 2 : (1 - t) * 2;
                    int arm = Math.round(1 + 2 * pulse);
                    int x = Math.round(pictureX + effect.x());
                    int y = Math.round(pictureY + effect.y() + effect.dy() * t);
                    int color = (int) (255 * Math.min(1, pulse * 1.5f)) << 24 | 0xFFFFFF;
                    graphics.fill(x - arm, y, x + arm + 1, y + 1, color);
                    graphics.fill(x, y - arm, x + 1, y + arm + 1, color);
                }
            }
        }
        graphics.pose().popMatrix();
        graphics.disableScissor();
    }

    /** Draws an item scaled from the given corner. */
    private void drawItemScaled(GuiGraphicsExtractor graphics, ItemStack item,
                                float x, float y, float scale) {
        // Translates to the corner before scaling, so the item shrinks toward its top-left rather
        // than toward the screen origin.
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);
        graphics.fakeItem(item, 0, 0);
        graphics.pose().popMatrix();
    }

    /**
     * Vanilla full-heart HUD sprite, used for the heart effect.
     */
    private static final Identifier PICTURE_HEART =
        Identifier.withDefaultNamespace("hud/heart/full");

    /**
     * Name text x and tag swatch size. The swatch is placed relative to the help button, and the
     * name and name box stop short of it.
     */
    private static final int NAME_X = 10;
    private static final int TAG_SWATCH = 9;

    /** Whether the tour was started on request. **/
    private boolean tourForced;

    /** Whether the next page should start its tour. **/
    private boolean tourChained;

    /** Whether the costume line is shown. */
    private boolean showsCostumeLine() {
        // Requires a costume pumpkin, no death memory, no armor value and no explore line. This
        // matches the order drawAllay uses to pick its last line, so the button appears only when
        // its line does.
        AbstractModAllay allay = allay();
        return allay != null && allay.hasCostumePumpkin()
            && !allay.hasDeathMemory() && allay.getArmorValue() <= 0
            && !showsExploreLine();
    }

    /** Whether the exploring line is shown: cartographers only. */
    private boolean showsExploreLine() {
        // Matches on the job id string. A death memory takes over the last line, so the explore
        // line is hidden then.
        AbstractModAllay allay = allay();
        AllayJob job = chosen();
        return allay != null && job != null
            && "cartographer".equals(job.id())
            && !allay.hasDeathMemory();
    }

    /** Whether the mouse is over the picture. */
    private boolean overPicture(double mouseX, double mouseY) {
        // Applies only on the allay page with no pop-up open. The look button inside the picture
        // is excluded, so clicking it does not also pet.
        return tab == Tab.ALLAY && popup == null
            && (lookButton == null || !lookButton.isMouseOver(mouseX, mouseY))
            && mouseX >= leftPos + PREVIEW_X && mouseX < leftPos + PREVIEW_X + PREVIEW_W
            && mouseY >= topPos + AREA_Y && mouseY < topPos + AREA_Y + AREA_H;
    }

    /** Name as shown in the header, cut to fit. **/
    private String shownName() {
        // Leaves 12 pixels before the swatch for the pencil mark drawn on hover.
        return font.plainSubstrByWidth(liveName().getString(),
            tagColourX() - 12 - (leftPos + NAME_X));
    }

    /** Tag colour swatch, left of the help button. **/
    private int tagColourX() {
        // The swatch sits 4 pixels left of the help button and one pixel lower than its top.
        return helpX() - TAG_SWATCH - 4;
    }

    private int tagColourY() {
        return helpY() + 1;
    }

    private boolean overTagColour(double mouseX, double mouseY) {
        // Needs an allay. The hit box is the 9-pixel swatch.
        return allay() != null
            && mouseX >= tagColourX() && mouseX < tagColourX() + TAG_SWATCH
            && mouseY >= tagColourY() && mouseY < tagColourY() + TAG_SWATCH;
    }

    /** Name of a tag colour; empty means the allay's own. */
    private Component tagColourName(String colour) {
        return Component.translatable("screen.allayfolks.tag_colour."
            + (colour.isEmpty() ? "own" : colour));
    }

    /** Draws the tag colour swatch. */
    private void drawTagColour(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // plain is drawn as a grey square. An empty colour uses the window sprite of the allay's
        // own variant skin. Any other colour uses that colour's skin window with an accent ring on
        // top.
        AbstractModAllay allay = allay();
        if (allay == null) return;
        int x = tagColourX();
        int y = tagColourY();
        String colour = allay.getTagColour();
        if ("plain".equals(colour)) {
            graphics.fill(x, y, x + TAG_SWATCH, y + TAG_SWATCH, 0xFF1E1E1E);
            graphics.fill(x + 1, y + 1, x + TAG_SWATCH - 1, y + TAG_SWATCH - 1, 0xFF5A5A5A);
        } else {
            // Chosen colours get an accent ring over the skin's window sprite.
            String skin = AllayGui.skinOf(
                colour.isEmpty() ? allay.getVariantId() : colour);
            int accent = AllayGui.tagAccent(skin);
            if (colour.isEmpty()) {
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                    AllayGui.sprite(skin, "window"), x, y, TAG_SWATCH, TAG_SWATCH);
            } else {
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                    AllayGui.sprite(skin, "window"), x, y, TAG_SWATCH, TAG_SWATCH);
                // Four 2-pixel bars (top, bottom, left, right) stop short of the corners and
                // together form a rounded ring.
                int s = TAG_SWATCH;
                graphics.fill(x + 2, y + 1, x + s - 2, y + 3, accent);
                graphics.fill(x + 2, y + s - 3, x + s - 2, y + s - 1, accent);
                graphics.fill(x + 1, y + 2, x + 3, y + s - 2, accent);
                graphics.fill(x + s - 3, y + 2, x + s - 1, y + s - 2, accent);
            }
        }
        // The hover outline is suppressed while a pop-up or help is open, matching the tooltip
        // rules.
        if (overTagColour(mouseX, mouseY) && popup == null && help == null) {
            graphics.outline(x - 1, y - 1, TAG_SWATCH + 2, TAG_SWATCH + 2, 0xFFFFFFFF);
        }
    }

    /** Opens the tag colour list. */
    private void openTagColourList() {
        // One entry per TAG_COLOURS value, with the current colour marked. Choosing an entry sends
        // that colour string to the server in a payload.
        AbstractModAllay allay = allay();
        if (allay == null) return;
        List<PopupList.Entry> entries = new ArrayList<>();
        for (String colour : AbstractModAllay.TAG_COLOURS) {
            entries.add(new PopupList.Entry(tagColourName(colour), true,
                colour.equals(allay.getTagColour()), List.of()));
        }
        int width = 140;
        popup = new PopupList(skin, Component.translatable(
            "screen.allayfolks.allay.tag_colour"), entries,
            leftPos + (WIDTH - width) / 2, topPos + 18, width,
            index -> ClientPacketDistributor.sendToServer(new AllayMenu.TagColourPayload(
                AbstractModAllay.TAG_COLOURS.get(index))));
        rebuild();
    }

    /** Whether the mouse is over the name. **/
    private boolean overRename(double mouseX, double mouseY) {
        // The hit box covers the shown name plus 12 pixels for the pencil mark, across rows 6 to
        // 18 below the window top.
        int x = leftPos + NAME_X - 2;
        return mouseX >= x && mouseX < x + font.width(shownName()) + 12
            && mouseY >= topPos + 6 && mouseY < topPos + 19;
    }

    /** Help button, right end of the header. **/
    private int helpX() {
        // The right end of the ribbon, minus the button size and 6 pixels.
        return leftPos + 4 + RIBBON_W - HelpPanel.BUTTON - 6;
    }

    private int helpY() {
        return topPos + 7;
    }

    private int tabIndex() {
        return Arrays.asList(TABS).indexOf(tab);
    }

    /** Starts the tour of this page if it is due. */
    private boolean maybeStartTour() {
        // Called from extractRenderState while no other overlay is open. A tour starts when help
        // is closed, three ticks have passed and this page has not toured in this opening. In
        // addition, either the tips must be unseen with no preview, or the start is forced by a
        // tips preview or chained from the previous page. Returns whether a tour now exists, since
        // an empty step list makes none.
        int index = tabIndex();
        String preview = ScreenPreview.page();
        boolean forced = preview != null && preview.startsWith("tips") || tourChained;
        if (help == null && ticksOpen >= 3 && !toured[index]
            && (preview == null || forced)
            && (!menu.screenTipsSeen(index) || forced)) {
            startTour(forced);
            return tour != null;
        }
        return false;
    }

    private void startTour(boolean forced) {
        // Marks the page toured first, so an empty or skipped tour is not retried this opening. It
        // also clears the chain, so only the next page follows on.
        toured[tabIndex()] = true;
        tourForced = forced;
        tourChained = false;
        var steps = tourSteps();
        tour = steps.isEmpty() ? null
            : new ScreenTour(skin, steps);
    }

    /** Whether a click would leave the page. **/
    private boolean leavesThePage(double mouseX, double mouseY) {
        // During a tour these clicks are swallowed: any tab except the one the current step points
        // to, and the buttons that change page or send orders. The change-job button counts only
        // on the allay page, where it switches to the job page.
        int tabClicked = tabAt(mouseX, mouseY);
        if (tabClicked >= 0) {
            // The tab the tour points to is allowed.
            return tour == null || tabClicked != tour.goTab();
        }
        AllayGui.AllayButton manage = tab == Tab.ALLAY ? changeJobButton : null;
        for (AllayGui.AllayButton button : Arrays.asList(manage,
            homeButton, workChestButton, guideButton)) {
            if (button != null && button.visible && button.isMouseOver(mouseX, mouseY))
                return true;
        }
        return false;
    }

    /** Whether a click goes through to the page during the tour. */
    private boolean tourLetsThrough(double mouseX, double mouseY) {
        return tour == null || tour.inStep(mouseX, mouseY);
    }

    /** Adds a step pointing to the next tab whose tips are still due. */
    private void nextTabStep(List<ScreenTour.Step> steps) {
        // Looks only at tabs after the current one, so INVENTORY, being last, gets no go step.
        // Forced tours point to the next tab even when its tips were seen.
        for (int i = tabIndex() + 1; i < TABS.length; i++) {
            if (tourForced || !menu.screenTipsSeen(i)) {
                steps.add(new ScreenTour.Step(tabX(i), tabY(), TAB_W, 22,
                    tourText("go." + TABS[i].name()
                        .toLowerCase(Locale.ROOT)), i));
                return;
            }
        }
    }

    /** Ends the tour and marks this page's tips as seen. */
    private void endTour() {
        // Sends 40 plus the page index, which the code uses to mark that page's tips seen. Callers
        // that switch page must call this before changing tab.
        tour = null;
        click(40 + tabIndex());
    }

    private Component tourText(String key) {
        return Component.translatable("screen.allayfolks.tour." + key);
    }

    /** Step around a drawn line, joined with its button if shown. */
    private void lineStep(List<ScreenTour.Step> steps, int line,
                          @Nullable AllayGui.AllayButton button, String key) {
        // Uses the entry at that index in lines, so the page's draw order decides what each step
        // frames. A line that was not drawn adds no step. The step is 11 high around the text and
        // grows to take in a visible button.
        if (line >= lines.size()) return;
        Line l = lines.get(line);
        ScreenTour.Step step = new ScreenTour.Step(l.x() - 1, l.y() - 2,
            l.width() + 2, 11, tourText(key));
        if (button != null && button.visible)
            step = step.with(button.getX(), button.getY(),
                button.getWidth(), button.getHeight());
        steps.add(step);
    }

    /** Tour steps of the current page. */
    private List<ScreenTour.Step> tourSteps() {
        List<ScreenTour.Step> steps = new ArrayList<>();
        int left = leftPos;
        int top = topPos;
        switch (tab) {
            case ALLAY -> {
                steps.add(new ScreenTour.Step(left + PREVIEW_X, top + AREA_Y,
                    PREVIEW_W, AREA_H, tourText("allay.1")));
                buttonStep(steps, lookButton, "allay.look");
                lineStep(steps, 0, orderButton, "allay.2");
                lineStep(steps, 1, changeJobButton, "allay.3");
                lineStep(steps, 2, null, "allay.4");
                int before = steps.size();
                lineStep(steps, 4, homeButton, "allay.5");
                // The home step also takes in the track button.
                if (steps.size() > before && trackHomeButton != null)
                    steps.set(before, steps.get(before).with(
                        trackHomeButton.getX(), trackHomeButton.getY(),
                        trackHomeButton.getWidth(), trackHomeButton.getHeight()));
                steps.add(new ScreenTour.Step(left + NAME_X - 2, top + 6,
                    font.width(shownName()) + 6, 13,
                    tourText("allay.6")));
                steps.add(new ScreenTour.Step(helpX(), helpY(),
                    11, 11,
                    tourText("allay.7")));
                nextTabStep(steps);
            }
            case JOB -> {
                AllayJob job = chosen();
                lineStep(steps, 0, changeJobButton, "job.1");
                buttonStep(steps, jobSwitch, "job.switch");
                if (job != null) {
                    // The tool step also takes in the work slot.
                    if (job.needsTool() || menu.isCarrier()) {
                        // When the job has a work slot, the tool step is widened to take in the
                        // 18-pixel slot at 14, 48.
                        int before = steps.size();
                        lineStep(steps, 1, null,
                            menu.isCarrier() ? "job.2_carrier" : "job.2");
                        if (steps.size() > before)
                            steps.set(before, steps.get(before).with(
                                left + 14 - 1, top + 48 - 1,
                                18, 18));
                    }
                    lineStep(steps, 2, null, "job.3");
                    if (job.usesWorkChest())
                        lineStep(steps, 3, workChestButton, "job.4");
                    if (job.settings() != null)
                        buttonStep(steps, settingsButton, "job.settings");
                }
                nextTabStep(steps);
            }
            case INVENTORY -> {
                // INVENTORY steps are fixed boxes: the backpack row with its label, and the armor
                // row, whose width reaches past the chestplate label.
                steps.add(new ScreenTour.Step(left + 25 - 1, top + 36 - 12,
                    162, 30, tourText("inventory.1")));
                steps.add(new ScreenTour.Step(left + 25 - 1, top + 62 - 1,
                    118 + font.width(
                        Component.translatable("screen.allayfolks.allay.chestplate_slot"))
                        - 25 + 2,
                    18, tourText("inventory.2")));
            }
        }
        return steps;
    }

    /** Step around a button, if shown. */
    private void buttonStep(List<ScreenTour.Step> steps,
                            @Nullable AbstractWidget button,
                            String key) {
        // Frames the button with one pixel to spare on each side. Hidden or absent buttons add no
        // step.
        if (button != null && button.visible)
            steps.add(new ScreenTour.Step(button.getX() - 1, button.getY() - 1,
                button.getWidth() + 2, button.getHeight() + 2, tourText(key)));
    }

    private void openHelp() {
        // Help opens for the current page's lower-cased name and covers the window below the
        // header.
        String page = tab.name().toLowerCase(Locale.ROOT);
        help = new HelpPanel(font, skin, page,
            leftPos + 4, topPos + 21,
            RIBBON_W, HEIGHT - 25);
    }

    private @Nullable AbstractModAllay allay() {
        return menu.allay();
    }

    /** For the settings self-check. **/
    AbstractModAllay checkAllay() {
        return allay();
    }

    /**
     * Raw state for the settings self-check, which drives the panel and compares the menu's
     * settings values.
     */
    JobSettingsPanel checkPanel() {
        return settingsPanel;
    }

    AllayGui.AllayButton checkSettingsButton() {
        return settingsButton;
    }

    int checkMenuA() { return menu.settingsA(); }

    int checkMenuB() { return menu.settingsB(); }

    /** What the allay holds in its main hand. **/
    private ItemStack held() {
        return allay() == null ? ItemStack.EMPTY
            : allay().getItemInHand(InteractionHand.MAIN_HAND);
    }

    /** Chosen job; null if none or out of range. **/
    private @Nullable AllayJob chosen() {
        // Out-of-range indices, including the negative value for no job, give null.
        int index = menu.chosenJob();
        return allay() == null || index < 0 || index >= allay().jobs().size()
            ? null : allay().jobs().get(index);
    }

    /** Whether the job waits for a tool. **/
    private boolean waitingForTool() {
        // Flag 128 counts only while a job is chosen.
        return chosen() != null
            && menu.hasFlag(128);
    }

    /** Typing goes to an open panel first. */
    @Override
    public boolean charTyped(CharacterEvent event) {
        // An open blueprint panel takes typing before the settings panel. Both receive modifiers
        // of 0.
        char typed = (char) event.codepoint();
        int modifiers = 0;
        if (blueprintPanel != null)
            return blueprintPanel.charTyped(typed, modifiers);
        if (settingsPanel != null)
            return settingsPanel.charTyped(typed, modifiers);
        return super.charTyped(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event,
                                double dragX, double dragY) {
        double mouseY = event.y();
        // Drags go to the first open one of blueprint panel, settings panel or look grid, and only
        // the mouse y is passed on.
        if (blueprintPanel != null) {
            blueprintPanel.dragged(mouseY);
            return true;
        }
        if (settingsPanel != null) {
            settingsPanel.dragged(mouseY);
            return true;
        }
        if (popup instanceof LookGrid grid) {
            grid.dragged(mouseY);
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releases follow the same order as drags, so the element that received a drag also gets
        // its release.
        if (blueprintPanel != null) {
            blueprintPanel.released();
            return true;
        }
        if (settingsPanel != null) {
            settingsPanel.released();
            return true;
        }
        if (popup instanceof LookGrid grid) {
            grid.released();
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY,
                                 double scrollX, double scrollY) {
        // Scrolling also reaches help, ahead of the look grid. Only the vertical amount is passed
        // on.
        if (blueprintPanel != null) {
            blueprintPanel.scrolled(scrollY);
            return true;
        }
        if (settingsPanel != null) {
            settingsPanel.scrolled(scrollY);
            return true;
        }
        if (help != null) { help.scroll(scrollY); return true; }
        if (popup instanceof LookGrid grid) {
            grid.scrolled(scrollY);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** Tour, pop-ups and panels take clicks before the page. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event,
                                boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // The tour takes clicks first, but only when no other overlay is open. Clicks on its note
        // act on the tour: DONE ends it, GO switches to the tab it points to, and SKIP_ALL marks
        // every page toured and sends 40 plus each index.
        if (tour != null && popup == null && settingsPanel == null
            && blueprintPanel == null && help == null && nameBox == null) {
            if (tour.overNote(mouseX, mouseY)) {
                ScreenTour.Click click = tour.click(mouseX, mouseY);
                if (click != ScreenTour.Click.NONE) playClick();
                if (click == ScreenTour.Click.DONE) {
                    endTour();
                } else if (click == ScreenTour.Click.GO) {
                    showTab(TABS[tour.goTab()]);
                } else if (click == ScreenTour.Click.SKIP_ALL) {
                    tour = null;
                    for (int i = 0; i < TABS.length; i++) {
                        toured[i] = true;
                        click(40 + i);
                    }
                }
                return true;
            }
            // Outside the step, or leaving the page: the click is swallowed.
            if (!tourLetsThrough(mouseX, mouseY)
                || leavesThePage(mouseX, mouseY)) {
                return true;
            }
        }
        // A pop-up swallows every click, and it closes when its click handler returns true.
        if (popup != null) {
            if (popup.click(mouseX, mouseY)) closePopup();
            return true;
        }
        if (settingsPanel != null) {
            if (settingsPanel.click(font, mouseX, mouseY, button)) {
                playClick();
                closeSettings();
            }
            return true;
        }
        if (blueprintPanel != null) {
            if (blueprintPanel.click(font, mouseX, mouseY, button)) {
                playClick();
                closeBlueprints();
            }
            return true;
        }
        // While help is open it swallows every click. Its tour link closes help and starts a
        // forced tour; a click outside the panel closes it.
        if (help != null) {
            if (help.overTourLink(mouseX, mouseY)) {
                help = null;
                playClick();
                startTour(true);
                return true;
            }
            if (!help.contains(mouseX, mouseY)) {
                help = null;
                playClick();
            }
            return true;
        }
        // Button 1 on the help button opens help, except while renaming.
        if (button == 1 && nameBox == null
            && HelpPanel.overButton(helpX(), helpY(), mouseX, mouseY)) {
            openHelp();
            playClick();
            return true;
        }
        // A click outside the name box cancels renaming.
        if (nameBox != null) {
            // While renaming, clicks inside the box go to it. Any other click cancels renaming and
            // is swallowed.
            if (nameBox.isMouseOver(mouseX, mouseY))
                return nameBox.mouseClicked(event, doubleClick);
            finishRename(false);
            return true;
        }
        // Button 1 on the name starts renaming, and button 1 on the swatch opens the tag colour
        // list.
        if (button == 1 && overRename(mouseX, mouseY)) {
            startRename();
            return true;
        }
        if (button == 1 && overTagColour(mouseX, mouseY)) {
            playClick();
            openTagColourList();
            return true;
        }
        // Clicking the picture pets, or feeds or gives the carried item.
        if (button == 3 && overPicture(mouseX, mouseY)) {
            // Button 3 on the picture sends 10 with an empty cursor and 21 with an item. The
            // effect is chosen on the client: hearts for petting, crumbs then hearts for favourite
            // food, and a flying item for anything else. An allay jar shows no effect.
            ItemStack carried = menu.getCarried();
            click(carried.isEmpty() ? 10 : 21);
            if (carried.isEmpty()) {
                heartsInPicture();
            } else if (allay() != null && allay().isFavoriteFood(carried)) {
                mealInPicture(carried);
            } else if (!carried.is(ModItems.ALLAY_JAR.get())) {
                giftInPicture(carried, mouseX, mouseY);
            }
            return true;
        }
        // A click on a different tab switches page. A click on the current tab falls through to
        // the container screen.
        int clicked = tabAt(mouseX, mouseY);
        if (clicked >= 0 && TABS[clicked] != tab) {
            playClick();
            showTab(TABS[clicked]);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        int scanCode = event.keycode();
        int modifiers = event.modifiers();
        // While renaming, keys 40 and 88 keep the name and key 41 cancels. Other keys go to the
        // box and are swallowed whenever it can take input, so game keys do not fire while typing.
        if (nameBox != null) {
            if (keyCode == 40 || keyCode == 88) {
                finishRename(true);
                return true;
            }
            if (keyCode == 41) { // cancels rename, keeps the screen
                finishRename(false);
                return true;
            }
            // Keys the box does not use are swallowed while typing.
            return nameBox.keyPressed(event) || nameBox.canConsumeInput();
        }
        // Key 41 closes the topmost thing first: tour, pop-up, settings panel, the blueprint
        // panel's choice menu, the blueprint panel, then help. Finally it returns to the roster
        // when the screen was opened from there; otherwise the container screen handles it.
        if (keyCode == 41 && tour != null) {
            endTour();
            return true;
        }
        if (keyCode == 41 && popup != null) {
            closePopup();
            return true;
        }
        if (keyCode == 41 && settingsPanel != null) {
            closeSettings();
            return true;
        }
        // An open settings panel takes every other key and swallows it.
        if (settingsPanel != null) {
            settingsPanel.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        if (keyCode == 41 && blueprintPanel != null
            && BuildChoiceMenu.isOpen()) {
            BuildChoiceMenu.close();
            return true;
        }
        if (keyCode == 41 && blueprintPanel != null) {
            closeBlueprints();
            return true;
        }
        // With the blueprint panel open, a key that enterPicks accepts makes the pick and closes
        // the panel. Other keys go to the panel, and all are swallowed.
        if (blueprintPanel != null) {
            if (blueprintPanel.enterPicks(keyCode)) {
                playClick();
                closeBlueprints();
            } else {
                blueprintPanel.keyPressed(keyCode, scanCode, modifiers);
            }
            return true;
        }
        if (keyCode == 41 && help != null) {
            help = null;
            return true;
        }
        if (keyCode == 41 && fromRoster) {
            backToRoster();
            return true;
        }
        return super.keyPressed(event);
    }

    /** Goes back to the roster screen. */
    private void backToRoster() {
        playClick();
        LocalPlayer player = minecraft.player;
        // With a cached roster, the container is closed on the server by packet, the client menu
        // is reset to the player's inventory menu, and the roster screen replaces this one.
        // Without a cache, the container closes normally. RosterClient.open runs in both cases.
        if (RosterClient.lastRoster != null) {
            player.connection.send(new ServerboundContainerClosePacket(
                player.containerMenu.containerId));
            player.containerMenu = player.inventoryMenu;
            minecraft.gui.setScreen(new AllayRosterScreen(RosterClient.lastRoster));
        } else {
            player.closeContainer();
        }
        RosterClient.open();
    }

    @Override
    public void removed() {
        // Open panels are told they closed, blueprint state is forgotten so the next screen asks
        // afresh, and roster management is cleared.
        if (settingsPanel != null) settingsPanel.closed();
        if (blueprintPanel != null) blueprintPanel.closed();
        BlueprintPanel.forgetState();
        RosterClient.managing = null;
        super.removed();
    }

    /** Clicks on the tabs do not count as outside. **/
    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY,
                                        int guiLeft, int guiTop) {
        // Without this, a click on a tab above the window would count as outside the container.
        return super.hasClickedOutside(mouseX, mouseY, guiLeft, guiTop)
            && tabAt(mouseX, mouseY) < 0;
    }

    /** Button click sound. **/
    static void playClick() {
        // Plays the vanilla UI button click at pitch 1.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance
                .forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
        }
    }

    private int tabX(int index) {
        // Tabs start 6 pixels in and step 30, giving x offsets of 6, 36 and 66.
        return leftPos + 6 + index * TAB_STEP;
    }

    /** Tabs stick out above the window. **/
    private int tabY() {
        // topPos - 21, so tabs rise 21 pixels above the window and overlap it by 3.
        return topPos - TAB_H + 3;
    }

    /** Tab under the mouse, else -1. **/
    private int tabAt(double mouseX, double mouseY) {
        // Only the part of a tab above the window's top counts; the overlapping rows belong to the
        // window.
        for (int i = 0; i < TABS.length; i++) {
            if (mouseX >= tabX(i) && mouseX < tabX(i) + TAB_W
                && mouseY >= tabY() && mouseY < topPos) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                  float partialTick) {
        // lines is cleared here, before any page draws, so it holds only this frame's lines when
        // buttons, tooltips and the tour read it.
        super.extractBackground(graphics, mouseX, mouseY, partialTick);

        lines.clear();
        int left = leftPos;
        int top = topPos;

        // Other tabs behind the window, the shown tab over it.
        for (Tab t : TABS) {
            // Unselected tabs are drawn before the window, which covers their lower edge. The
            // selected tab is drawn after it and sits on top.
            if (t != shownTab()) drawTab(graphics, t);
        }
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite("window"),
            left, top, WIDTH, HEIGHT);
        drawTab(graphics, shownTab());
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite("header"),
            left + 4, top + 5, RIBBON_W, 15);
        if (nameBox == null) {
            String name = shownName();
            graphics.text(font, name, left + NAME_X, top + 9, ARGB.opaque(0xFFFFFF), true);
            if (overRename(mouseX, mouseY) && popup == null && help == null) {
                // Pencil mark after the name while it is hovered, unless a pop-up or help is open.
                graphics.text(font, "\u270E", left + NAME_X + 2 + font.width(name),
                    top + 9, ARGB.opaque(0xFFFFFF), true);
            }
        }
        if (nameBox == null) drawTagColour(graphics, mouseX, mouseY);
        HelpPanel.drawButton(graphics, font, skin, helpX(), helpY(),
            mouseX, mouseY, help != null);

        drawPage(graphics, tab, mouseX, mouseY);

        // Slot backgrounds for the active slots.
        for (Slot slot : menu.slots) {
            // Slot frames are drawn only for active slots, so the page's slot group decides which
            // frames appear.
            if (slot.isActive()) {
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite("slot"),
                    left + slot.x - 1, top + slot.y - 1, 18, 18);
            }
        }

        // Only on the job page, the empty work slot gets its ghost icon after the slot frames.
        if (tab == Tab.JOB) drawEmptyWorkSlot(graphics);
    }

    private Tab shownTab() {
        return tab;
    }

    /** Draws a tab with its icon. **/
    private void drawTab(GuiGraphicsExtractor graphics, Tab t) {
        // The allay tab draws the allay's head from its saved look, and the job tab draws the job
        // icon. Without an allay, the allay tab falls back to the allay spawn egg.
        int x = tabX(Arrays.asList(TABS).indexOf(t));
        boolean picked = t == shownTab();
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
            sprite(picked ? "tab_selected" : "tab"),
            x, tabY(), TAB_W, picked ? TAB_SELECTED_H : TAB_H);
        // The allay tab shows the allay's head.
        if (t == Tab.ALLAY && allay() != null) {
            AbstractModAllay allay = allay();
            AllayGui.renderHead(graphics, allay.getType(), allay.getUUID(),
                allay.saveLook(allay.registryAccess()),
                x + 5, tabY() + 4, 18);
            return;
        }
        AllayJob job = chosen();
        if (t == Tab.JOB) {
            renderJobIcon(graphics, job, x + 6, tabY() + 5);
            return;
        }
        ItemStack icon = switch (t) {
            case ALLAY -> new ItemStack(Items.ALLAY_SPAWN_EGG);
            case JOB -> job == null ? new ItemStack(Items.CRAFTING_TABLE)
                : AllayJob.iconFor(job.id());
            case INVENTORY -> new ItemStack(Items.CHEST);
        };
        graphics.item(icon, x + 6, tabY() + 5);
    }

    /** Slots under the look grid are not drawn. **/
    @Override
    protected void extractSlot(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY) {
        // Slots with any corner inside the look grid are skipped, so they do not show through the
        // pop-up.
        if (popup instanceof LookGrid grid) {
            int sx = leftPos + slot.x, sy = topPos + slot.y;
            if (grid.contains(sx, sy) || grid.contains(sx + 15, sy)
                || grid.contains(sx, sy + 15) || grid.contains(sx + 15, sy + 15))
                return;
        }
        super.extractSlot(graphics, slot, mouseX, mouseY);
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Counts filled slots 2 to 10 as the nine backpack slots, and the label turns to the
        // warning colour at 9 of 9. Label coordinates are relative to the window.
        if (tab == Tab.INVENTORY) {
            int used = 0;
            for (int i = 0; i < 9; i++) {
                used += menu.getSlot(2 + i).hasItem() ? 1 : 0;
            }
            Component label = Component.translatable(
                "screen.allayfolks.allay.backpack_count",
                liveName(), used, 9);
            graphics.text(font, label, 25, 25,
                ARGB.opaque(used == 9
                    ? AllayGui.WARN : AllayGui.TEXT), false);
            graphics.text(font, Component.translatable(
                "screen.allayfolks.allay.helmet_slot"), 46, 66,
                ARGB.opaque(AllayGui.TEXT), false);
            graphics.text(font, Component.translatable(
                "screen.allayfolks.allay.chestplate_slot"), 118, 66,
                ARGB.opaque(AllayGui.TEXT), false);
        }
        // The player inventory label appears whenever the menu shows player slots.
        if (menu.playerSlotsShown()) {
            graphics.text(font, Component.translatable(
                    "screen.allayfolks.allay.your_inventory"), 25, 102,
                ARGB.opaque(AllayGui.TEXT), false);
        }
    }

    /** Builder line: blueprint state, with its buttons laid out beside the text. **/
    private void drawBlueprintLine(GuiGraphicsExtractor graphics, int x, int y, int end) {
        // Lays out the builder's bottom line each frame: the blueprint button first, then the
        // status text, then the needs, place or move, show and unplace buttons as the state
        // allows. Visibility and x positions are all set here, so the positions given in init do
        // not matter.
        BuilderPayloads.StatePayload state = BlueprintPanel.state();
        int cx = x;
        if (blueprintButton != null) {
            blueprintButton.setX(cx);
            cx += blueprintButton.getWidth() + BUTTON_GAP;
        }
        // picked means a blueprint key is set and readable. The needs and place buttons show only
        // then.
        boolean picked = state != null && !state.key().isEmpty() && !state.unreadable();
        int needsW = picked && needsButton != null ? needsButton.getWidth() + BUTTON_GAP : 0;
        if (needsButton != null) needsButton.visible = picked;
        Component text;
        int colour;
        List<Component> hint;
        // Text by state, first match wins: loading, unreadable, nothing picked, placed and built,
        // placed and waiting for an item, placed with blocks to do (a warning when something is in
        // the way), and otherwise not placed yet (a warning when items are missing).
        if (state == null) {
            text = Component.translatable("screen.allayfolks.builder.loading");
            colour = AllayGui.FAINT;
            hint = List.of();
        } else if (state.unreadable()) {
            text = Component.translatable("screen.allayfolks.builder.line_unreadable");
            colour = AllayGui.WARN;
            hint = List.of(Component.translatable(
                "screen.allayfolks.builder.line_unreadable_hint"));
        } else if (!picked) {
            text = Component.translatable("screen.allayfolks.builder.line_none");
            colour = AllayGui.FAINT;
            hint = List.of(Component.translatable("screen.allayfolks.builder.line_none_hint"));
        } else if (state.placed() && state.built()) {
            text = Component.translatable("screen.allayfolks.builder.line_built", state.name());
            colour = AllayGui.GOOD;
            hint = List.of(Component.translatable("screen.allayfolks.builder.line_built_hint"));
        } else if (state.placed() && !state.waitingItem().isEmpty()) {
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(state.waitingItem()));
            text = Component.translatable("screen.allayfolks.builder.line_waiting",
                state.name(), state.waitingCount(), new ItemStack(item).getHoverName());
            colour = AllayGui.WARN;
            hint = List.of(Component.translatable("screen.allayfolks.builder.line_progress_hint",
                state.done(), state.total()));
        } else if (state.placed() && state.total() > 0) {
            text = Component.translatable(state.inTheWay() > 0
                    ? "screen.allayfolks.builder.line_blocked"
                    : "screen.allayfolks.builder.line_progress",
                state.name(), state.done(), state.total(), state.inTheWay());
            colour = state.inTheWay() > 0 ? AllayGui.WARN : AllayGui.GOOD;
            hint = List.of(Component.translatable(state.inTheWay() > 0
                    ? "screen.allayfolks.builder.line_blocked_hint"
                    : "screen.allayfolks.builder.line_progress_hint",
                state.done(), state.total()));
        } else {
            text = Component.translatable(state.missing() > 0
                    ? "screen.allayfolks.builder.line_missing"
                    : "screen.allayfolks.builder.line_ready",
                state.name(), state.missing());
            colour = state.missing() > 0 ? AllayGui.WARN : AllayGui.GOOD;
            hint = List.of(Component.translatable("screen.allayfolks.builder.size",
                state.sizeX(), state.sizeY(), state.sizeZ()));
        }
        // placed means a picked blueprint has been placed but is not yet built. The show and
        // unplace buttons need it.
        boolean placed = picked && state.placed() && !state.built();
        if (unplaceButton != null) {
            // While armed, the unplace label switches to the confirm text. The width is reset only
            // when the label text changes, not every frame.
            boolean sure = Util.getMillis() < unplaceSureUntil;
            Component label = sure
                ? Component.translatable("screen.allayfolks.builder.sure") : UNPLACE_CROSS;
            if (!label.getString().equals(unplaceButton.getMessage().getString())) {
                unplaceButton.setMessage(label);
                unplaceButton.setWidth(AllayGui.AllayButton.smallWidth(label));
            }
            unplaceButton.visible = placed;
        }
        // Room the trailing buttons need; the text width is reduced by this and by the needs
        // button. Example: place 30, show 9 and unplace 11 wide with a gap of 4 give 34 + 13 + 15
        // = 62.
        int placeW = (picked && placeButton != null ? placeButton.getWidth() + BUTTON_GAP : 0)
            + (placed && showPlacedButton != null ? showPlacedButton.getWidth() + BUTTON_GAP : 0)
            + (placed && unplaceButton != null ? unplaceButton.getWidth() + BUTTON_GAP : 0);
        if (placeButton != null) {
            placeButton.visible = picked;
            if (picked) {
                placeButton.setMessage(Component.translatable(placed
                    ? "screen.allayfolks.builder.move"
                    : "screen.allayfolks.builder.place"));
            }
        }
        if (showPlacedButton != null) showPlacedButton.visible = placed;
        // The text is drawn first, so the buttons below can follow its actual, possibly cut,
        // width.
        line(graphics, text, cx, y, end - needsW - placeW - cx, colour, hint);
        // Buttons follow the text, kept within the line's end.
        if (picked && needsButton != null) {
            // Needs goes after the text but is pulled left so the whole row ends at end. Place,
            // show and unplace then follow it in a chain.
            needsButton.setX(Math.min(end - placeW - needsButton.getWidth(),
                cx + lines.get(lines.size() - 1).width() + BUTTON_GAP));
            if (placeButton != null) {
                placeButton.setX(needsButton.getX() + needsButton.getWidth() + BUTTON_GAP);
                if (showPlacedButton != null) {
                    showPlacedButton.setX(placeButton.getX() + placeButton.getWidth() + BUTTON_GAP);
                    if (unplaceButton != null)
                        unplaceButton.setX(showPlacedButton.getX()
                            + showPlacedButton.getWidth() + BUTTON_GAP);
                }
            }
        }
    }

    private static final Component UNPLACE_CROSS = Component.literal("\u00d7");

    /** First click arms, second click within the time unplaces. */
    private void unplaceBlueprint() {
        // A second click within 3 seconds hides this allay's shown ghost and sends request 7.
        // Otherwise the click arms the confirmation window.
        long now = Util.getMillis();
        if (now < unplaceSureUntil) {
            unplaceSureUntil = 0;
            AbstractModAllay allay = allay();
            if (allay != null && BlueprintGhost.isShown(allay.getId()))
                BlueprintGhost.hideShown();
            BlueprintPanel.ask(7, "");
        } else {
            unplaceSureUntil = now + UNPLACE_SURE_MS;
        }
    }

    /** Starts placing the ghost of the chosen blueprint. */
    private void placeBlueprint() {
        // Needs blueprint state, an allay and a chosen key; otherwise nothing happens.
        BuilderPayloads.StatePayload state = BlueprintPanel.state();
        AbstractModAllay allay = allay();
        if (state == null || allay == null || state.key().isEmpty())
            return;
        BlueprintGhost.start(allay.getId(), state);
    }

    /** Send-home confirmation runs until this time. */
    private long homeConfirmUntil;
    /**
     * Time allowed for the second click that confirms sending home.
     */
    private static final long HOME_CONFIRM_MS = 3_000;

    /**
     * Job page. Draws the inset, the title line, then either a no-job hint or the tool, status and
     * work chest lines, and finally the bottom line. The order of the line() calls sets the
     * indices that tourSteps uses.
     */
    private void drawJob(GuiGraphicsExtractor graphics) {
        AbstractModAllay allay = allay();
        if (allay == null) return;
        int left = leftPos;
        int top = topPos;
        AllayJob job = chosen();

        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite("inset"),
            left + PREVIEW_X, top + AREA_Y, 196, AREA_H);
        int x = left + 13;
        int y = top + AREA_Y + 5;
        int width = 186;

        // Title line: job name, with the switch and change button beside it.
        Component name = job == null ? Component.translatable("screen.allayfolks.allay.no_job")
            : Component.translatable("job.allayfolks." + job.id());
        // The title gives up width to the change button and the switch when they exist.
        int titleW = width
            - (changeJobButton != null ? changeJobButton.getWidth() + BUTTON_GAP : 0)
            - (jobSwitch != null ? jobSwitch.getWidth() + BUTTON_GAP : 0);
        line(graphics, name, x, y + 4, titleW,
            AllayGui.TEXT, job == null ? List.of()
                : List.of(Component.translatable(
                    "allayfolks.configuration." + job.id() + ".tooltip")));
        if (job == null) {
            line(graphics, Component.translatable(menu.hasFlag(2)
                    ? "screen.allayfolks.allay.job_page.pick"
                    : "screen.allayfolks.allay.home_first_hint"),
                x, top + 48 + 1, width, AllayGui.FAINT, List.of());
        } else {
            boolean carrier = menu.isCarrier();
            // Jobs that need a tool, and carriers, have a work slot at 14, 48. Their lines start
            // 22 pixels right of it.
            boolean slot = job.needsTool() || carrier;
            // Lines sit beside the work slot when there is one.
            int besideX = slot ? left + 14 + 22 : x;
            int besideW = left + WIDTH - 13 - besideX;
            if (slot) {
                int sy = top + 48;
                // Carriers use slot 47 and other jobs slot 48, matching drawEmptyWorkSlot and the
                // slot tooltips.
                ItemStack tool = menu.getSlot(carrier ? 47 : 48).getItem();
                line(graphics, tool.isEmpty()
                        ? Component.translatable("screen.allayfolks.allay.job_page.no_tool")
                        : Component.translatable("screen.allayfolks.allay.job_page.tool",
                        tool.getHoverName()),
                    besideX, sy, besideW,
                    tool.isEmpty() ? AllayGui.FAINT : AllayGui.TEXT, List.of());
            } else {
                line(graphics, Component.translatable("screen.allayfolks.allay.job_page.no_tool_needed"),
                    besideX, top + 48, besideW, AllayGui.FAINT, List.of());
            }
            // Status line; a paused job is not shown as trouble.
            boolean off = jobOff(job);
            // Trouble means waiting for a tool, flag 4, or a job that needs a chest without a
            // home, and it colours the status as a warning. A paused job never counts as trouble
            // and is shown faint instead.
            boolean trouble = !off && (waitingForTool()
                || menu.hasFlag(4)
                || job.needsChest() && !menu.hasFlag(2));
            Component hint = statusHint(job);
            line(graphics, trouble ? statusText(job)
                    : Component.translatable("screen.allayfolks.allay.job_page.status", statusText(job)),
                besideX, top + 48 + 9, besideW,
                trouble ? AllayGui.WARN : off ? AllayGui.FAINT : AllayGui.GOOD,
                hint == null ? List.of() : List.of(hint));
            // Work chest line, with its choose and track buttons.
            if (job.usesWorkChest()) {
                int cx = x;
                int cy = top + CHEST_LINE_Y;
                // Chest line, first match wins: no chest, flag 1024, flag 32, then the distance.
                // One block or less reads as close.
                if (workChestButton != null) {
                    workChestButton.setX(cx);
                    cx += workChestButton.getWidth() + BUTTON_GAP;
                }
                BlockPos chest = allay.getWorkChest();
                Component chestLine;
                if (chest == null) {
                    chestLine = Component.translatable(
                        "screen.allayfolks.allay.no_work_chest");
                } else if (menu.hasFlag(1024)) {
                    chestLine = Component.translatable(
                        "screen.allayfolks.allay.work_chest_refused");
                } else if (menu.hasFlag(32)) {
                    chestLine = Component.translatable(
                        "screen.allayfolks.allay.work_chest_full");
                } else {
                    int away = chestDistance(allay, chest);
                    chestLine = away <= 1
                        ? Component.translatable(
                        "screen.allayfolks.allay.work_chest_close")
                        : Component.translatable(
                        "screen.allayfolks.allay.work_chest_at", away);
                }
                // The width leaves 11 pixels for the track button when a chest is set. Flag 32
                // colours the line as a warning.
                line(graphics, chestLine, cx, cy,
                    left + WIDTH - 13 - (chest != null ? 11 : 0) - cx,
                    chest == null ? AllayGui.FAINT
                        : menu.hasFlag(32)
                        ? AllayGui.WARN : AllayGui.TEXT,
                    chest == null ? List.of(Component.translatable(
                        "screen.allayfolks.allay.no_work_chest_hint")) : List.of());
                if (trackChestButton != null) {
                    // The track button is hidden without a chest. Otherwise it is placed 2 pixels
                    // after the chest text just drawn.
                    trackChestButton.visible = chest != null;
                    if (chest != null)
                        trackChestButton.setX(cx + lines.get(lines.size() - 1).width() + 2);
                }
            }
        }
        // Bottom line: blueprint for builders, settings summary, or a placeholder.
        if (job instanceof BuilderJob) {
            // Builder jobs get the blueprint line. Jobs with settings get a summary built from the
            // menu's two settings values. Any other case gets a placeholder line.
            drawBlueprintLine(graphics, x, top + SETTINGS_LINE_Y, left + WIDTH - 13);
        } else if (job != null && job.settings() != null && settingsButton != null) {
            settingsButton.setX(x);
            int sx = x + settingsButton.getWidth() + BUTTON_GAP;
            Component summary = job.settings().summary(
                menu.settingsA(), menu.settingsB());
            line(graphics, summary, sx, top + SETTINGS_LINE_Y,
                left + WIDTH - 13 - sx, AllayGui.FAINT,
                List.of(Component.translatable(
                    "screen.allayfolks.job_settings." + job.settings().id()
                        + ".summary_hint")));
        } else {
            line(graphics, Component.translatable("screen.allayfolks.allay.job_page.wip"),
                x, top + SETTINGS_LINE_Y, width, AllayGui.FAINT,
                List.of(Component.translatable("screen.allayfolks.allay.job_page.wip_hint")));
        }
    }

    /** Ghost of the job's tool in an empty work slot, outlined while it is needed. */
    private void drawEmptyWorkSlot(GuiGraphicsExtractor graphics) {
        // Only for an empty work slot: the tool's icon under a pale wash. Carriers, and jobs
        // waiting for a tool, also get a pulsing outline.
        AllayJob job = chosen();
        boolean carrier = menu.isCarrier();
        if (job == null || !job.needsTool() && !carrier)
            return;
        if (menu.getSlot(carrier ? 47 : 48).hasItem()) return;
        int sx = leftPos + 14, sy = topPos + 48;
        graphics.fakeItem(AllayJob.iconFor(job.id()), sx, sy);
        graphics.fill(sx, sy, sx + 16, sy + 16, 0x99D8C8A8);
        if (carrier || waitingForTool()) {
            // Alpha swings between 25 and 255 around 140, with a period of about 1.57 s (2π × 250
            // ms).
            int alpha = (int) (140 + 115 * Math.sin(Util.getMillis() / 250.0));
            graphics.outline(sx - 1, sy - 1, 18, 18,
                alpha << 24 | 0xE0A020);
        }
    }

    /** Job icon; porters show a pouch. */
    private void renderJobIcon(GuiGraphicsExtractor graphics, @Nullable AllayJob job,
                               int x, int y) {
        // Porters get a pouch; no job gets a crafting table.
        if (job != null && "porter".equals(job.id())) {
            AllayGui.renderPouch(graphics, x, y);
            return;
        }
        graphics.fakeItem(job == null ? new ItemStack(Items.CRAFTING_TABLE)
            : AllayJob.iconFor(job.id()), x, y);
    }

    /** Allay page: picture and info lines. **/
    private void drawAllay(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        AbstractModAllay allay = allay();
        if (allay == null) return;
        int left = leftPos;
        int top = topPos;

        // inGui is set only around the entity draw. The entity follows the mouse at scale 60,
        // centred in the picture box.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite("preview"),
            left + PREVIEW_X, top + AREA_Y, PREVIEW_W, AREA_H);
        allay.inGui = true;
        int x1 = left + PREVIEW_X + 1;
        int y1 = top + AREA_Y + 1;
        int x2 = left + PREVIEW_X + PREVIEW_W - 1;
        int y2 = top + AREA_Y + AREA_H - 1;
        InventoryScreen.extractEntityInInventoryFollowsMouse(graphics,
            x1, y1, x2, y2, 60, 0.0625F, (x1 + x2) / 2f, (y1 + y2) / 2f, allay);
        allay.inGui = false;
        drawPictureFx(graphics, left + PREVIEW_X, top + AREA_Y);

        AllayJob job = chosen();
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite("inset"),
            left + INFO_X, top + AREA_Y, INFO_W, AREA_H);
        int x = left + INFO_X + 5;
        int y = top + AREA_Y + 5;
        // Info text width. Each line subtracts the width of the button placed after it.
        int width = 140;

        // What the allay is doing, with the order button.
        doing(graphics, allay, x, y,
            width - (orderButton != null ? orderButton.getWidth() + BUTTON_GAP : 0));
        placeBeside(orderButton, x);
        y += LINE;

        // Job line, with the manage button.
        Component jobName = job == null ? Component.translatable("screen.allayfolks.allay.no_job")
            : Component.translatable("job.allayfolks." + job.id());
        // Same trouble test as the job page status, so the job line and the status agree.
        boolean trouble = job != null && !jobOff(job)
            && (waitingForTool() || menu.hasFlag(4)
            || job.needsChest() && !menu.hasFlag(2));
        line(graphics, Component.translatable(
                "screen.allayfolks.allay.job_line", jobName), x, y,
            width - CHANGE_W - BUTTON_GAP, trouble ? AllayGui.WARN : AllayGui.TEXT,
            job == null ? List.of(Component.translatable(
                menu.hasFlag(2)
                    ? "screen.allayfolks.allay.no_job_hint"
                    : "screen.allayfolks.allay.home_first_hint"))
                : statusHint(job) == null ? List.of()
                : List.of(statusText(job).copy().withStyle(
                    trouble ? ChatFormatting.GOLD
                        : ChatFormatting.GREEN), statusHint(job)));
        placeBeside(changeJobButton, x);
        y += LINE;

        // Power and favourite food of the variant.
        String variant = allay.getVariantId();
        Component power = Component.translatable("power.allayfolks." + variant);
        line(graphics, Component.translatable(
                "screen.allayfolks.allay.power", power),
            x, y, width, AllayGui.TEXT, powerTooltip(allay, power));
        y += LINE;
        // Uses the first item of the variant's food tag. A missing or empty tag shows ?.
        ItemStack food = BuiltInRegistries.ITEM
            .get(ModTags.Items.allayFood(variant))
            .flatMap(tag -> tag.stream().findFirst())
            .map(item -> new ItemStack(item.value()))
            .orElse(ItemStack.EMPTY);
        line(graphics, Component.translatable("screen.allayfolks.allay.likes",
                food.isEmpty() ? Component.literal("?") : food.getHoverName()),
            x, y, width, AllayGui.TEXT, List.of());
        y += LINE;

        // Home line, with distance and the home and track buttons.
        BlockPos home = menu.home();
        // Leaves room for the home button and gap, and 11 more when the track button is present.
        int homeWidth = width - MOVE_W - BUTTON_GAP
            - (trackHomeButton != null ? 11 : 0);
        if (home == null) {
            line(graphics, Component.translatable("screen.allayfolks.allay.no_home"),
                x, y, homeWidth, AllayGui.FAINT,
                List.of(Component.translatable("screen.allayfolks.allay.no_home_hint")));
        } else {
            // Distance from the player's block position to the home, floored. A home 3 east and 4
            // north reads 5.
            int away = Mth.floor(Math.sqrt(minecraft.player
                .blockPosition().distSqr(home)));
            line(graphics, Component.translatable(
                "screen.allayfolks.allay.home_at", away),
                x, y, homeWidth, AllayGui.TEXT,
                List.of(Component.translatable("screen.allayfolks.allay.home_pos",
                    home.getX(), home.getY(), home.getZ())));
        }
        placeBeside(homeButton, x);
        // The track button goes 2 pixels after the home button, which placeBeside has just moved.
        if (trackHomeButton != null && homeButton != null)
            trackHomeButton.setX(homeButton.getX() + homeButton.getWidth() + 2);
        y += LINE;

        // Last line: guiding, exploring, armor or costume.
        if (allay.hasDeathMemory() && menu.hasFlag(64)) {
            // Last line, first match wins: guiding, remembers (with the guide button), explore
            // line, armor value, costume.
            line(graphics, Component.translatable(
                "screen.allayfolks.allay.guiding"), x, y, width, 0x6A3FA0, List.of());
        } else if (allay.hasDeathMemory()) {
            line(graphics, Component.translatable("screen.allayfolks.allay.remembers"),
                x, y, width - GO_W - BUTTON_GAP, 0x6A3FA0, List.of());
            placeBeside(guideButton, x);
        } else if (showsExploreLine()) {
            // Expedition is "kind:destination".
            String trip = allay.getExpedition();
            int buttonW = exploreButton != null
                ? exploreButton.getWidth() + BUTTON_GAP : 0;
            if (!trip.isEmpty()) {
                // Splits at the first colon: the number before it picks the destination kind and
                // the id after it the place. An id that cannot be parsed gives an empty name.
                int split = trip.indexOf(':');
                Identifier id = Identifier.tryParse(trip.substring(split + 1));
                Component where = id == null ? Component.empty()
                    : CartographerDestinations.name(
                    Integer.parseInt(trip.substring(0, split)), id);
                line(graphics, Component.translatable(
                    "screen.allayfolks.allay.exploring", where),
                    x, y, width - buttonW, AllayGui.GOOD, List.of());
            } else if (allay.getExploreRestLeft() > 0L) {
                // Example: 1201 ticks left → (1201 + 19) / 20 = 61 seconds → 1:01.
                long seconds = (allay.getExploreRestLeft() + 19L) / 20L; // ticks, rounded up
                line(graphics, Component.translatable(
                    "screen.allayfolks.allay.explore_resting",
                    (seconds / 60L) + ":"
                        + String.format("%02d", seconds % 60L)),
                    x, y, width, AllayGui.FAINT, List.of(Component.translatable(
                        "screen.allayfolks.allay.explore_resting_hint")));
            } else {
                line(graphics, Component.translatable(
                        "screen.allayfolks.allay.explore_ready"),
                    x, y, width - buttonW, AllayGui.TEXT, List.of(Component.translatable(
                        "screen.allayfolks.allay.explore_hint")));
            }
            placeBeside(exploreButton, x);
        } else if (allay.getArmorValue() > 0) {
            line(graphics, Component.translatable(
                    "screen.allayfolks.allay.armor", allay.getArmorValue()),
                x, y, width, AllayGui.FAINT, List.of());
        } else if (allay.hasCostumePumpkin()) {
            line(graphics, Component.translatable(
                "screen.allayfolks.allay.in_costume"), x, y,
                width - REMOVE_W - BUTTON_GAP, AllayGui.FAINT, List.of());
            placeBeside(costumeButton, x);
        }
    }

    /** Whether send-home is waiting for its confirming click. */
    private boolean confirmingHome() {
        // True while the current time is before the confirmation deadline.
        return homeConfirmUntil > Util.getMillis();
    }

    /** Order button; sending home needs a second click. */
    private void orderClicked() {
        // Sending home means flag 1 is off and flag 2 is set. The first click only arms a 3-second
        // confirmation and relabels the button; the second sends 0. Follow and stay send 0 at
        // once.
        boolean sendsHome = !menu.hasFlag(1)
            && menu.hasFlag(2);
        if (sendsHome && !confirmingHome()) {
            homeConfirmUntil = Util.getMillis() + HOME_CONFIRM_MS;
            playClick();
            rebuildWidgets();
            return;
        }
        homeConfirmUntil = 0;
        click(0);
    }

    /** Puts the button right after the last drawn line. **/
    private void placeBeside(@Nullable AllayGui.AllayButton button, int lineX) {
        // Uses the last entry in lines, so call it right after drawing that line. Nothing moves
        // before any line exists.
        if (button != null && !lines.isEmpty()) {
            button.setX(lineX + lines.get(lines.size() - 1).width() + BUTTON_GAP);
        }
    }

    /** Power tooltip: name, description and each boon's state. */
    private List<Component> powerTooltip(AbstractModAllay allay, Component power) {
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(power.copy().withStyle(ChatFormatting.YELLOW));
        tooltip.add(Component.translatable(
            "power.allayfolks." + allay.getVariantId() + ".desc"));
        Player player = minecraft.player;
        for (AllayBoons.Boon boon : allay.getBoons()) {
            // A boon reads as up only when the allay's power player is this client's player and
            // the boon is active for them.
            boolean up = player != null && allay.getPowerPlayer() == player
                && boon.isActive(player);
            tooltip.add(Component.translatable(up
                    ? "screen.allayfolks.allay.boon_up"
                    : "screen.allayfolks.allay.boon_waiting",
                Component.translatable(boon.descriptionId()),
                Component.translatable(boon.whenId()))
                .withStyle(up ? ChatFormatting.AQUA : ChatFormatting.GRAY));
        }
        return tooltip;
    }

    /** Line telling what the allay is doing. **/
    private void doing(GuiGraphicsExtractor graphics, AbstractModAllay allay,
                       int x, int y, int width) {
        AllayJob job = chosen();
        // The menu flags and job facts are handed to AllayStatus.of. The guiding kind is drawn
        // purple and trouble kinds in the warning colour.
        AllayStatus.Kind kind = AllayStatus.of(new AllayStatus.Facts(
            menu.hasFlag(64),
            allay.isPerched(),
            menu.hasFlag(1),
            menu.hasFlag(16),
            job != null,
            waitingForTool(),
            job != null && job.needsChest(),
            menu.hasFlag(2),
            menu.hasFlag(4),
            menu.hasFlag(8),
            jobOff(job)));
        int color = kind == AllayStatus.Kind.GUIDING ? 0x6A3FA0
            : kind.trouble ? AllayGui.WARN
            : AllayGui.TEXT;
        Component hint = kind.hint();
        line(graphics, kind.text(job), x, y, width, color,
            hint.getString().isEmpty() ? List.of() : List.of(hint));
    }

    /** Whether the job is switched off. **/
    private boolean jobOff(@Nullable AllayJob job) {
        // Needs a job that has a switch and an allay that shows its job paused.
        return hasJobSwitch(job) && allay() != null && allay().jobPausedShown();
    }

    /** Status text of the job. */
    private Component statusText(AllayJob job) {
        // First match wins: carrier contents, paused, needs tool, needs home, full, repairing with
        // time left, then day off or working. Repair seconds are turned into ticks for timeText.
        if (menu.isCarrier()) {
            return held().isEmpty()
                ? Component.translatable("screen.allayfolks.allay.carries_nothing")
                : Component.translatable(
                "screen.allayfolks.allay.carries", held().getHoverName());
        }
        if (jobOff(job)) {
            return Component.translatable("screen.allayfolks.allay.job_paused");
        }
        if (waitingForTool()) {
            return Component.translatable("screen.allayfolks.allay.needs_tool",
                Component.translatable("screen.allayfolks.allay.work_slot." + job.id()));
        }
        if (job.needsChest() && !menu.hasFlag(2)) {
            return Component.translatable("screen.allayfolks.allay.needs_home");
        }
        if (menu.hasFlag(4)) {
            return Component.translatable("screen.allayfolks.allay.full");
        }
        if ("repairer".equals(job.id()) && allay() != null
            && !allay().getRepairItem().isEmpty()) {
            return Component.translatable("screen.allayfolks.allay.repairing",
                allay().getRepairItem().getHoverName(),
                RepairerJob.timeText(allay().getRepairSecondsLeft() * 20L));
        }
        return Component.translatable(
            menu.hasFlag(8)
                ? "screen.allayfolks.allay.day_off"
                : "screen.allayfolks.allay.working");
    }

    /** Hint for the status, or null when there is nothing to explain. **/
    private @Nullable Component statusHint(AllayJob job) {
        // Follows the same checks in the same order as statusText's paused, tool, home and full
        // cases, and returns null otherwise.
        if (jobOff(job)) {
            return Component.translatable("screen.allayfolks.allay.job_paused_hint");
        }
        if (waitingForTool()) {
            return Component.translatable("screen.allayfolks.allay.needs_tool_hint");
        }
        if (job.needsChest() && !menu.hasFlag(2)) {
            return Component.translatable("screen.allayfolks.allay.no_home_hint");
        }
        if (menu.hasFlag(4)) {
            return Component.translatable("screen.allayfolks.allay.full_hint");
        }
        return null;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                   float partialTick) {
        // Preview may set where the mouse is.
        if (previewHover != null) {
            // A preview hover replaces the real mouse position for the whole frame.
            mouseX = previewHover[0];
            mouseY = previewHover[1];
        }
        shiftHints.tick();
        // Help covers everything; the page underneath gets no hover.
        if (help != null) {
            // With help open, the page renders with the mouse at -1, -1, so nothing underneath
            // highlights.
            super.extractRenderState(graphics, -1, -1, partialTick);
            help.render(graphics, font);
            return;
        }
        // A tour runs, or may start now, only when no pop-up, panel or name box is open.
        boolean touring = popup == null && settingsPanel == null
            && blueprintPanel == null && nameBox == null
            && (tour != null || maybeStartTour());
        // Outside the tour step the page gets no hover.
        boolean free = !touring || tourLetsThrough(mouseX, mouseY);
        // During a tour, hover reaches the page only inside the current step.
        super.extractRenderState(graphics, free ? mouseX : -1, free ? mouseY : -1, partialTick);
        // Badge on the look button for new or unlockable looks.
        if (lookButton != null && lookButton.visible
            && (!looksSeenHere && menu.anyNewLook() || menu.anyReadyLook())) {
            // A badge shows for new looks until the grid has been opened in this screen, or for
            // looks ready to unlock. It is drawn on a later stratum so it sits above the button.
            graphics.nextStratum();
            LookGrid.drawBadge(graphics,
                lookButton.getX() + lookButton.getWidth() - 5,
                lookButton.getY() - 5);
        }
        if (touring) {
            // Steps are recomputed every frame from this frame's lines and kept within the window.
            // Outside the step, nothing more is drawn.
            tour.update(tourSteps());
            tour.keepWithin(leftPos + 4, leftPos + WIDTH - 4);
            tour.render(graphics, font, width, height, mouseX, mouseY);
            if (!free) return;
        }
        if (settingsPanel != null) {
            settingsPanel.render(graphics, font, mouseX, mouseY, partialTick);
            List<Component> tooltip = settingsPanel.tooltipAt(font, mouseX, mouseY);
            if (!tooltip.isEmpty()) {
                // Tooltips over the settings panel's help are wrapped without the shift handling.
                graphics.setComponentTooltipForNextFrame(font,
                    settingsPanel.overHelp(mouseX, mouseY)
                        ? wrapWhole(tooltip) : wrap(tooltip), mouseX, mouseY);
            }
            return;
        }
        if (blueprintPanel != null) {
            blueprintPanel.render(graphics, font, mouseX, mouseY, partialTick);
            List<Component> tooltip = blueprintPanel.tooltipAt(mouseX, mouseY);
            if (!tooltip.isEmpty()) {
                graphics.pose().pushMatrix();
                graphics.pose().translate(0, 0);
                graphics.setComponentTooltipForNextFrame(font,
                    wrap(tooltip), mouseX, mouseY);
                graphics.pose().popMatrix();
            }
            return;
        }
        if (popup != null) {
            popup.render(graphics, font, mouseX, mouseY);
            List<Component> tooltip = popup.tooltipAt(mouseX, mouseY);
            if (!tooltip.isEmpty()) {
                graphics.pose().pushMatrix();
                graphics.pose().translate(0, 0);
                graphics.setComponentTooltipForNextFrame(font,
                    wrap(tooltip), mouseX, mouseY);
                graphics.pose().popMatrix();
            }
            return;
        }
        // No tooltips over the tabs.
        if (tabAt(mouseX, mouseY) >= 0) {
            return;
        }
        // Tooltip priority after the overlays: none over tabs, then rename, tag colour, the
        // picture with an item, empty special slots, drawn lines, and finally the container's own.
        if (nameBox == null && overRename(mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(font, Component.translatable(
                    "screen.allayfolks.allay.rename_hint"), mouseX, mouseY);
            return;
        }
        if (nameBox == null && overTagColour(mouseX, mouseY) && allay() != null) {
            graphics.setComponentTooltipForNextFrame(font, wrap(List.of(
                Component.translatable("screen.allayfolks.allay.tag_colour_hint",
                    tagColourName(allay().getTagColour())))), mouseX, mouseY);
            return;
        }
        // Over the picture with an item: tells whether it feeds or gives.
        if (overPicture(mouseX, mouseY) && !menu.getCarried().isEmpty()) {
            ItemStack carried = menu.getCarried();
            boolean food = allay() != null && allay().isFavoriteFood(carried);
            graphics.setTooltipForNextFrame(font, Component.translatable(food
                ? "screen.allayfolks.allay.picture_feed"
                : "screen.allayfolks.allay.picture_give",
                carried.getHoverName()), mouseX, mouseY);
            return;
        }
        // Hints for the empty armor, carry and work slots.
        if (hoveredSlot != null && !hoveredSlot.hasItem()
            && menu.getCarried().isEmpty()) {
            // Hints appear only for empty slots with nothing on the cursor: slot 1 is the helmet,
            // 49 the chestplate, 47 the carry slot and 48 the work slot.
            if (hoveredSlot.index == 1) {
                graphics.setComponentTooltipForNextFrame(font, wrap(List.of(
                    Component.translatable("screen.allayfolks.allay.helmet"),
                    Component.translatable("screen.allayfolks.allay.armor_hide_where")
                        .withStyle(ChatFormatting.GRAY))), mouseX, mouseY);
                return;
            }
            if (hoveredSlot.index == 49) {
                graphics.setComponentTooltipForNextFrame(font, wrap(List.of(
                    Component.translatable("screen.allayfolks.allay.chestplate"),
                    Component.translatable("screen.allayfolks.allay.chestplate_hint")
                        .withStyle(ChatFormatting.GRAY),
                    Component.translatable("screen.allayfolks.allay.armor_hide_where")
                        .withStyle(ChatFormatting.GRAY))), mouseX, mouseY);
                return;
            }
            // The work slot hint depends on whether the job's icon item is damageable.
            if (hoveredSlot.index == 47
                || hoveredSlot.index == 48) {
                boolean carrier = hoveredSlot.index == 47;
                AllayJob job = chosen();
                List<Component> tooltip = new ArrayList<>();
                tooltip.add(carrier
                    ? Component.translatable("screen.allayfolks.allay.carry_slot")
                    : Component.translatable("screen.allayfolks.allay.work_slot."
                    + (job == null ? "" : job.id())));
                // Tools that take damage get a different hint.
                boolean wears = job != null && AllayJob.iconFor(job.id()).isDamageableItem();
                tooltip.add(Component.translatable(carrier
                        ? "screen.allayfolks.allay.carry_slot_hint"
                        : wears ? "screen.allayfolks.allay.work_slot_hint"
                        : "screen.allayfolks.allay.work_slot_hint_lasting")
                    .withStyle(ChatFormatting.GRAY));
                graphics.setComponentTooltipForNextFrame(font,
                    wrap(tooltip), mouseX, mouseY);
                return;
            }
        }
        // Tooltips of the drawn lines.
        for (Line line : lines) {
            // The hover band runs from one pixel above the line to LINE - 1 below its y.
            if (!line.tooltip().isEmpty()
                && mouseX >= line.x() && mouseX < line.x() + line.width()
                && mouseY >= line.y() - 1 && mouseY < line.y() + LINE - 1) {
                graphics.setComponentTooltipForNextFrame(font,
                    wrap(line.tooltip()), mouseX, mouseY);
                return;
            }
        }
        extractTooltip(graphics, mouseX, mouseY);
    }

    /** Shift-aware tooltip, wrapped. **/
    private List<Component> wrap(List<Component> tooltip) {
        // Shift handling comes first, then wrapping.
        return wrapWhole(AllayGui.shiftTooltip(tooltip));
    }

    /** Wraps every line of the tooltip, keeping each line's style. */
    private List<Component> wrapWhole(List<Component> tooltip) {
        // Each line is split to the configured tooltip width, and every piece keeps the original
        // line's style.
        List<Component> wrapped = new ArrayList<>();
        for (Component line : tooltip) {
            for (FormattedText part : font.getSplitter()
                .splitLines(line, PaperTooltips.wrapWidth(), line.getStyle())) {
                wrapped.add(Component.literal(part.getString()).withStyle(line.getStyle()));
            }
        }
        return wrapped;
    }

    /** Draws a line cut to width; a cut line gets its full text in the tooltip. */
    private void line(GuiGraphicsExtractor graphics, Component text,
                      int x, int y, int width, int color, List<Component> tooltip) {
        // Example: a 90-pixel text in a width of 60 keeps the part that fits in 60 minus the width
        // of the three dots, strips trailing spaces and adds the dots. The full text then becomes
        // the first line of the tooltip.
        String full = text.getString();
        String shown = full;
        if (font.width(full) > width) {
            shown = font.plainSubstrByWidth(full, width - font.width("...")).stripTrailing() + "...";
            List<Component> withText = new ArrayList<>();
            withText.add(text); // full line first
            withText.addAll(tooltip);
            tooltip = withText;
        }
        graphics.text(font, shown, x, y, ARGB.opaque(color), false);
        // The recorded width is at least 1, so an empty line still has a hover box and placeBeside
        // still gets a position after it.
        lines.add(new Line(x, y, Math.max(font.width(shown), 1), tooltip));
    }

    /** Distance from the allay to the chest, in blocks. **/
    private static int chestDistance(AbstractModAllay allay, BlockPos chest) {
        // Straight-line distance from the allay to the chest's centre, truncated to whole blocks.
        return (int) Math.sqrt(allay.distanceToSqr(Vec3.atCenterOf(chest)));
    }
}
