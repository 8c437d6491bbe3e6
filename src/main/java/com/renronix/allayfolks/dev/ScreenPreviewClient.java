package com.renronix.allayfolks.dev;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.client.screen.NetworkCheck;
import com.renronix.allayfolks.client.screen.PocketMapScreen;
import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.item.PocketMapItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client side of the screen preview: gets past the world upgrade screens,
 * creates a new world if asked, opens the screen under preview and drives
 * the screenshot tour. */
public final class ScreenPreviewClient {

    private ScreenPreviewClient() {}

    /**
     * Counts only on the invbutton page outside a tour, while a player exists. The == makes the
     * inventory open once, at tick 100.
     */
    private static int inWorldTicks;
    private static int pauseWait;  // ticks to let land before pausing (see PAUSE_AFTER_TICKS)
    private static final int PAUSE_AFTER_TICKS = 20;
    // newworld: the new world is created once, from the title screen.
    private static boolean newWorldMade;
    // Whether the backup screen's skip button has been pressed.
    private static boolean backupSkipped;
    // Whether the upgrade-done notice has been answered.
    private static boolean upgradeJoined;
    private static boolean readyLogged;

    // Tour: ticks held before each shot, so the page settles.
    private static final int SHOT_TICKS = 60;
    // Extra ticks held before the shot on the inventory page.
    private static final int INV_OPEN_TICKS = 40;

    /**
     * Ticks the current tour page has been up. tickTour resets it while no page is up or after its
     * shot.
     */
    private static int shotWait;

    public static void register() {
        // Dev-only diagnostic, never relevant in production.
        if (!FMLEnvironment.isProduction()) {
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
                Minecraft minecraft = Minecraft.getInstance();
                // Logs once, the first tick with no loading overlay and either a screen or a
                // level.
                if (!readyLogged && minecraft.gui.overlay() == null
                        && (minecraft.gui.screen() != null || minecraft.level != null)) {
                    readyLogged = true;
                    AllayFolks.LOGGER
                            .info("allayfolks dev: client ready");
                }
            });
        }
        if (ScreenPreview.page() == null) return;

        // Init.Post fires on every init of a screen, so the flags keep each button from being
        // pressed twice.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Init.Post e) -> {
            Screen screen = e.getScreen();
            // Press Yes on the upgrade-done notice, once.
            if (screen instanceof ConfirmScreen cs && !upgradeJoined
                    && cs.getTitle().getContents() instanceof TranslatableContents title
                    && title.getKey().equals("upgradeWorld.done")) {
                for (var child : e.getListenersList()) {
                    if (child instanceof Button button
                            && button.getMessage().getContents() instanceof TranslatableContents btn
                            && btn.getKey().equals("gui.yes")) {
                        upgradeJoined = true;
                        // The press is scheduled rather than made inside the init event, so the
                        // screen change happens after this screen finishes setting up.
                        Minecraft.getInstance().schedule(
                                () -> button.onPress(new MouseButtonInfo(1, 0)));
                        return;
                    }
                }
            }
            // Press the skip button on the backup screen, once.
            if (e.getScreen() instanceof BackupConfirmScreen && !backupSkipped) {
                for (var child : e.getListenersList()) {
                    if (child instanceof Button button
                            && button.getMessage().getContents() instanceof TranslatableContents btn
                            && btn.getKey().equals("selectWorld.backupJoinSkipButton")) {
                        backupSkipped = true;
                        AllayFolks.LOGGER
                                .info("allayfolks preview: world upgraded without a backup");
                        Minecraft.getInstance().schedule(
                                () -> button.onPress(new MouseButtonInfo(1, 0)));
                        return;
                    }
                }
                // backupSkipped stays false here, so the next init of the screen tries again.
                AllayFolks.LOGGER
                        .warn("allayfolks preview: no skip button on the backup screen");
            }
        });

        NetworkCheck.register();
        CameraLanCheck.register();
        CameraTour.register();
        CameraPoseTour.register();
        FlutePlayerTour.register();
        SpiritTour.register();
        OnCameraTour.register();
        PossessTour.register();

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            Minecraft minecraft = Minecraft.getInstance();
            // Never let losing focus open the pause menu.
            minecraft.options.pauseOnLostFocus = false;
            // newworld: create a fresh world from the title screen, once.
            String newWorld = System.getProperty("allayfolks.newworld");
            // Only from the title screen, and once; the flag is set before the world is created.
            if (newWorld != null && !newWorldMade
                    && minecraft.gui.screen() instanceof TitleScreen) {
                newWorldMade = true;
                var settings = new LevelSettings(
                        newWorld, GameType.CREATIVE,
                        new LevelSettings.DifficultySettings(
                                Difficulty.NORMAL, false, false),
                        true, WorldDataConfiguration.DEFAULT);
                minecraft.createWorldOpenFlows().createFreshLevel(newWorld, settings,
                        WorldOptions.defaultWithRandomSeed(),
                        WorldPresets::createNormalWorldDimensions,
                        minecraft.gui.screen());
            }
            // invbutton: open the inventory - on a tour once the page has
            // waited INV_OPEN_TICKS with no screen up, otherwise 100 ticks
            // into the world.
            if ("invbutton".equals(ScreenPreview.page()) && minecraft.player != null
                    && (ScreenPreview.touring()
                            ? ScreenPreview.tourPageUp && shotWait == INV_OPEN_TICKS && minecraft.gui.screen() == null
                            : ++inWorldTicks == 100)) {
                minecraft.gui.setScreen(new InventoryScreen(minecraft.player));
            }
            // pocketmap_full: open the map as soon as the player carries it.
            if ("pocketmap_full".equals(ScreenPreview.page()) && minecraft.player != null
                    && minecraft.gui.screen() == null && !ScreenPreview.tourShotTaken
                    && PocketMapItem.carried(minecraft.player)) {
                PocketMapScreen.open();
            }
            // building pages: hide the HUD.
            if (ScreenPreview.page() != null && ScreenPreview.page().startsWith("building_")
                    && !minecraft.gui.hud.isHidden()) {
                // Toggled back every tick the HUD shows.
                minecraft.gui.hud.toggle();
            }
            // playground: once the build is done, give it a short grace
            // period, then pause the game.
            if (("playground".equals(ScreenPreview.page()) || "newstuff".equals(ScreenPreview.page()))
                    && JobPlayground.justBuilt && minecraft.player != null
                    && minecraft.gui.screen() == null) {
                // Pauses 20 ticks after the build is done. Clearing justBuilt makes it pause once
                // per build.
                if (++pauseWait >= PAUSE_AFTER_TICKS) {
                    JobPlayground.justBuilt = false;
                    pauseWait = 0;
                    minecraft.pauseGame(false);
                }
            }
            if (ScreenPreview.touring()) {
                tickTour(minecraft);
            }
        });
    }

    /** Tour state machine (see ScreenPreview.touring): hold until each page
     * has settled, take one screenshot, move on; exit the game when done. */
    private static void tickTour(Minecraft minecraft) {
        // Called every tick until the client exits.
        if (ScreenPreview.tourDone) {
            minecraft.stop();
            return;
        }
        if (!ScreenPreview.tourPageUp || ScreenPreview.tourShotTaken) {
            shotWait = 0;
            return;
        }
        // The inventory page holds INV_OPEN_TICKS longer, since its screen
        // only opens after that wait.
        boolean inventoryPage = "invbutton".equals(ScreenPreview.page());
        // The shot comes at tick 60, or at 100 on the invbutton page.
        if (++shotWait < SHOT_TICKS + (inventoryPage ? INV_OPEN_TICKS : 0)) return;
        com.mojang.blaze3d.pipeline.RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        Screenshot.grab(minecraft.gameDirectory,
                "tour_" + ScreenPreview.page() + ".png", target, 1,
                message -> {});
        // The screen and action bar notice are cleared so the next page starts empty.
        // tourShotTaken holds tickTour idle until the next page comes up.
        minecraft.gui.setScreen(null);
        ActionBar.clientNotice = null;
        ScreenPreview.tourShotTaken = true;
    }
}
