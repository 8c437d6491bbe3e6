package com.renronix.allayfolks.client.screen;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.AllayTime;
import com.renronix.allayfolks.block.AllayDoorBlock;
import com.renronix.allayfolks.dev.ScreenPreview;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.entity.job.AllayJob;
import com.renronix.allayfolks.entity.job.FarmerSettings;
import com.renronix.allayfolks.entity.job.JobSettings;
import com.renronix.allayfolks.entity.job.LumberjackSettings;
import com.renronix.allayfolks.entity.job.MinerSettings;
import com.renronix.allayfolks.registry.ModBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Drives the job settings panel through a scripted run, the way a player would click it:
 * every job's settings, a stress run with many rows, allays at work on a laid-out pad, and
 * the settings kept through a save and reload of the world.
 *
 * Parts can be picked in settings_check_only.txt in the game directory; without it, all run.
 */
final class SettingsCheck {

    static final String PAGE = "jobsettings_check";

    /** The rows sent in the stress part. */
    private static final int STRESS_ROWS = 5000;

    /** How far the pad reaches each way from its centre. */
    private static final int PAD = 20;

    private static final Deque<Runnable> STEPS = new ArrayDeque<>();
    private static AllayScreen screen;
    private static boolean started, done;
    /**
     * The first step waits 40 ticks.
     */
    private static int wait = 40;
    private static int failed;
    private static int passed;

    /** The row under watch in the current part, and counts remembered between steps. */
    private static String key;
    /**
     * sizeBefore holds a row count in the search steps and a save size in bytes in the all-off
     * steps.
     */
    private static int shownBefore, sizeBefore;

    /** The allay the run drives, and the ground laid for it to work on. */
    private static UUID allayId;
    private static BlockPos pad;
    /** Where the player goes back to once the run leaves the pad. */
    private static Vec3 startSpot;

    /** The animals spawned on the pad for the current part. */
    private static final List<net.minecraft.world.entity.Mob> ANIMALS = new ArrayList<>();

    private SettingsCheck() { }

    static void tick(AllayScreen screen) {
        SettingsCheck.screen = screen;
        if (allayId == null && screen.checkAllay() != null) {
            allayId = screen.checkAllay().getUUID();
            // Registered only once, because allayId is set just before it and the test above then
            // fails on every later call. From here on drive runs on every client tick, whichever
            // screen is open.
            NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> drive());
        }
    }

    /** The parts, in the order they run and by the names the file uses. */
    static final List<String> PARTS = List.of("miner", "lumberjack", "farmer", "shepherd",
            "rancher", "fisher", "smelter", "collector", "beekeeper", "gardener",
            "stress", "miner_work", "lumberjack_work", "farmer_work",
            "shepherd_work", "rancher_work", "storekeeper_work", "rejoin");

    /** settings_check_only.txt in the game directory lists the parts to run, split by commas
     * or whitespace; a name it does not know fails, listing the parts there are. No file, or
     * an empty one, runs them all. */
    private static java.util.Set<String> onlyParts() {
        var file = net.minecraft.client.Minecraft.getInstance().gameDirectory
                .toPath().resolve("settings_check_only.txt");
        java.util.Set<String> only = new java.util.LinkedHashSet<>();
        try {
            if (java.nio.file.Files.exists(file))
                for (String part : java.nio.file.Files.readString(file).split("[,\\s]+"))
                    if (!part.isBlank()) only.add(part.trim().toLowerCase(java.util.Locale.ROOT));
        } catch (java.io.IOException e) {
            fail("can't read " + file + ": " + e);
        }
        // An unknown name is logged as a failure but kept in the set. It matches no part, so if
        // only unknown names are listed, nothing runs but leaveThePad.
        for (String part : only) if (!PARTS.contains(part))
            fail("no part called " + part + " (parts: "
                    + String.join(", ", PARTS) + ")");
        return only;
    }

    /** Whether a part runs: all of them do when none were picked. */
    private static boolean picked(java.util.Set<String> only, String part) {
        // An empty set means no file, or nothing in it, so every part runs.
        return only.isEmpty() || only.contains(part);
    }

    /** Queues the picked parts on the first tick, then runs one step whenever the wait is over.
     * The game stops when the queue runs out or the player dies. */
    private static void drive() {
        if (done) return;
        // Follow whichever allay screen is open now.
        var nowOpen = Minecraft.getInstance().gui.screen();
        // Keeps the last allay screen while another kind of screen is open, so steps still have
        // one to click on.
        if (nowOpen instanceof AllayScreen as) screen = as;
        if (Minecraft.getInstance().player != null
                && Minecraft.getInstance().player.isDeadOrDying()) {
            // A dead player ends the run at once; queued steps are left unrun.
            fail("the player died, the run means nothing: "
                    + Minecraft.getInstance().player.getCombatTracker().getDeathMessage().getString());
            done = true;
            log("done: " + passed + " passed, " + failed + " failed");
            Minecraft.getInstance().stop();
            return;
        }
        if (!started) {
            started = true;
            // Read once, on the first tick only.
            java.util.Set<String> only = onlyParts();
            if (!only.isEmpty()) log("only: " + only);
            if (picked(only, "miner")) job("miner", Items.IRON_PICKAXE);
            if (picked(only, "lumberjack")) job("lumberjack", Items.IRON_AXE);
            if (picked(only, "farmer")) job("farmer", Items.IRON_HOE);
            if (picked(only, "shepherd")) job("shepherd", Items.SHEARS);
            if (picked(only, "rancher")) job("rancher", Items.LEAD);
            if (picked(only, "fisher")) job("fisher", Items.FISHING_ROD);
            if (picked(only, "smelter")) job("smelter", Items.FLINT_AND_STEEL);
            if (picked(only, "collector")) job("collector", Items.AIR);
            if (picked(only, "beekeeper")) job("beekeeper", Items.GLASS_BOTTLE);
            if (picked(only, "gardener")) job("gardener", Items.BUCKET);
            if (picked(only, "stress")) stress();
            // Each of these lays a pad and sends an allay to work on it.
            if (picked(only, "miner_work")) minerAtWork();
            if (picked(only, "lumberjack_work")) lumberjackAtWork();
            if (picked(only, "farmer_work")) farmerAtWork();
            if (picked(only, "shepherd_work")) shepherdAtWork();
            if (picked(only, "rancher_work")) rancherAtWork();
            if (picked(only, "storekeeper_work")) storekeeperAtWork();
            if (picked(only, "rejoin")) keptThroughARejoin();
            // Last, the pad is cleared and the player sent back.
            step(SettingsCheck::leaveThePad);
        }

        if (wait > 0) { wait--; return; }
        Runnable step = STEPS.poll();
        if (step == null) {
            done = true;
            log("done: " + passed + " passed, " + failed + " failed");
            Minecraft.getInstance().stop();
            return;
        }
        // Set before the step runs, so a step that assigns wait itself replaces this 12-tick gap
        // with its own.
        wait = 12;
        try {
            step.run();
        } catch (RuntimeException t) {
            // A step that throws counts as a failure; the run goes on.
            fail("step threw " + t);
        }
    }

    private static void log(String message) {
        AllayFolks.LOGGER.info("settings check: {}", message);
    }

    private static void fail(String message) {
        failed++;
        log("FAIL " + message);
    }

    private static void check(boolean good, String message) {
        if (good) { passed++; log("ok " + message); } else fail(message);
    }

    private static MinecraftServer server() {
        return Minecraft.getInstance().getSingleplayerServer();
    }

    private static AbstractModAllay allay() {
        // Reads the entity straight from the integrated server's overworld. It is null while the
        // allay is not loaded, and a step that then uses it throws and counts as a failure.
        return (AbstractModAllay) server().overworld().getEntity(allayId);
    }

    private static JobSettings settings() {
        return JobSettings.ofChosen(allay());
    }

    private static JobSettingsPanel panel() {
        return screen.checkPanel();
    }

    /** The screen's right button; the script's button 1 goes as it, and 3 is handed on as it is. */
    private static final int RIGHT = 3;

    /** Press and release at a spot on the screen. */
    private static void click(double[] spot, int button) {
        screen.mouseClicked(new MouseButtonEvent(spot[0], spot[1],
                new MouseButtonInfo(mouseButton(button), 0)), false);
        screen.mouseReleased(new MouseButtonEvent(spot[0], spot[1],
                new MouseButtonInfo(mouseButton(button), 0)));
    }

    private static int mouseButton(int button) {
        // The script counts 0 left and 1 right; the screen takes SDL's 1 left and 3 right.
        return button == 1 || button == RIGHT ? RIGHT : 1;
    }

    private static void step(Runnable step) {
        STEPS.add(step);
    }

    // Opens the settings panel by clicking the allay screen's Settings button.
    private static void open(String what) {
        step(() -> {
            AllayGui.AllayButton button = screen.checkSettingsButton();
            if (button == null) { fail(what + ": no Settings button"); return; }
            // 3.5 px in from the button's top-left corner, so the click lands inside it.
            click(new double[] { button.getX() + 3.5, button.getY() + 3.5 }, 0);
            // Gives the panel time to open and receive its list before the next step reads it.
            wait = 30;
        });
    }

    /** Puts the allay at a job, opens its settings panel and drives every control on it,
     * leaving the settings as they came. */
    private static void job(String id, Item tool) {
        // The job is chosen on the server, where the settings live.
        step(() -> {
            AbstractModAllay allay = allay();
            // The job is set asynchronously on the server thread, hence the longer wait below.
            Minecraft.getInstance().getSingleplayerServer().execute(() -> {
                allay.chooseJob(id, Minecraft.getInstance().getSingleplayerServer()
                        .getPlayerList().getPlayers().get(0));
                allay.setWorkTool(new net.minecraft.world.item.ItemStack(tool));
            });
            wait = 30;
        });
        open(id);
        // Every row reached the screen; the switches are counted apart from the rows.
        step(() -> {
            JobSettingsPanel panel = panel();
            if (panel == null || ! panel.checkLoaded()) { fail(id + ": the panel has no list"); return; }
            var settings = settings();
            long then = System.nanoTime();
            List<JobSettings.Entry> entries = settings.entries();
            // Nanoseconds to milliseconds: 1 500 000 ns logs as 1.50 ms.
            double took = (System.nanoTime() - then) / 1e6;
            int rows = entries.size();
            // entries() counts the switches as well as the rows, so the panel's rows plus the
            // switches must add up to its size.
            check(panel.checkRows() + settings.toggles().size() == rows,
                    id + ": all " + rows + " rows reached the screen");
            log(id + ": " + panel.checkRows() + " rows, " + JobSettings.listBytes(settings)
                    + " bytes sent on opening, list made in " + String.format("%.2f", took) + " ms");
            // The Job tab's line shows no raw translation key.
            String summary = settings.summary(screen.checkMenuA(), screen.checkMenuB()).getString();
            // A raw "job_settings" in the text would mean a translation key was shown as is.
            check(!summary.isBlank() && !summary.contains("job_settings"),
                    id + ": summary, untouched: " + summary);
            check(panel.checkFooterFits(),
                    id + ": the footer's buttons sit apart (" + panel.checkFooterGap() + " px)");
        });

        // The first row is raised by a click, then lowered again.
        step(() -> {
            JobSettingsPanel panel = panel();
            key = panel.checkKey(0);
            // Counted rows are raised with the plus button; the others are raised by clicking the
            // row itself.
            if (settings().counted()) click(panel.checkPlus(0), 0);
            else click(panel.checkRow(0), 0);
        });
        step(() -> {
            var settings = settings();
            // Counted rows go up by one; others step to the next mode.
            int raised = settings.counted() ? settings.defaultValue() + 1
                    : settings.modes().length >= 3 ? 2 : 1;
            check(settings.modeOf(key) == raised,
                    id + ": a click on " + key + " reached the allay (" + settings.modeOf(key) + ")");
            check(panel().checkMode(0) == raised, id + ": and the row shows it");
            if (settings.counted()) click(panel().checkMinus(0), 0);
            else click(panel().checkRow(0), 1);
        });
        // settings() reads the server-side allay, so this sees what the click actually changed
        // once the wait is over.
        step(() -> check(settings().modeOf(key) == settings().defaultValue() && settings().isDefault(),
                id + ": undone, it's as it was"));

        // The first switch, if the job has any, is flipped and flipped back.
        step(() -> {
            if (panel().checkToggles() > 0) click(panel().checkToggle(0), 0);
        });
        step(() -> {
            var settings = settings();
            if (! settings.toggles().isEmpty()) {
                JobSettings.Toggle first = settings.toggles().get(0);
                // A flipped switch is one that now differs from its default.
                check(settings.isOn(first) != first.onByDefault(),
                        id + ": the switch " + first.name() + " reached the allay");
            }
        });
        step(() -> {
            var settings = settings();
            if (! settings.toggles().isEmpty()) {
                String summary = settings.summary(screen.checkMenuA(), screen.checkMenuB()).getString();
                check(! summary.contains("job_settings"), id + ": summary, switched: " + summary);
                click(panel().checkToggle(0), 0);
            }
        });
        step(() -> check(settings().isDefault(), id + ": switched back, it's as it was"));

        // Search by the first word of the last row's name; the off button then sets only what was found.
        step(() -> {
            JobSettingsPanel panel = panel();
            shownBefore = panel.checkShown();
            // The first word of the last shown row's name, e.g. "Oak" from "Oak Log".
            String probe = panel.checkName(shownBefore - 1).split(" ")[0];
            panel.checkType(probe);
        });
        step(() -> {
            JobSettingsPanel panel = panel();
            // The search must leave at least the row the probe came from, and never more than the
            // full list.
            check(panel.checkShown() >= 1 && panel.checkShown() <= shownBefore,
                    id + ": search leaves " + panel.checkShown() + " of " + shownBefore);
            sizeBefore = panel.checkShown();
            click(panel.checkAllOff(), 0);
        });
        step(() -> {
            JobSettings settings = settings();
            // Counts every row at the off value. It matches the rows found only if none were at
            // the off value before the click; the list was checked back at its defaults just
            // before.
            check(settings.count(settings.offValue()) == sizeBefore,
                    id + ": the off button set only the " + sizeBefore + " found ("
                    + settings.count(settings.offValue()) + ")");
            panel().checkClearSearch();
        });
        step(() -> {
            check(panel().checkShown() == shownBefore, id + ": search cleared, the whole list's back");
            click(panel().checkAllOn(), 0);
        });
        step(() -> check(settings().isDefault(), id + ": the on button put them all back"));

        // All off at once, logging how the save grows and how long it takes.
        step(() -> {
            // sizeBefore now holds the save's size in bytes, not a row count.
            sizeBefore = EntityNbt.saveWithoutId(allay()).sizeInBytes();
            click(panel().checkAllOff(), 0);
            wait = 30;
        });
        step(() -> {
            JobSettings settings = settings();
            AbstractModAllay allay = allay();
            // Only the save is timed here, not the click.
            long then = System.nanoTime();
            int after = EntityNbt.saveWithoutId(allay).sizeInBytes();
            log(id + ": all off, its save goes from " + sizeBefore + " to "
                    + after + " bytes, saved in "
                    + String.format("%.2f", (System.nanoTime() - then) / 1e6) + " ms");
            check(settings.count(settings.offValue()) == panel().checkRows(),
                    id + ": every row is off");
            click(panel().checkAllOn(), 0);
            wait = 30;
        });
        step(() -> {
            check(settings().isDefault(), id + ": every row is back on");
            // The last row is reached by dragging the scrollbar down, when there is one.
            JobSettingsPanel panel = panel();
            if (panel.checkMaxScroll() > 0) {
                double[] bar = panel.checkBar();
                // Press, one 500 px drag and release, all on the bar. The check below asks for the
                // scroll to sit exactly at its maximum.
                screen.mouseClicked(new MouseButtonEvent(bar[0], bar[1],
                        new MouseButtonInfo(1, 0)), false);
                screen.mouseDragged(new MouseButtonEvent(bar[0], bar[1] + 500,
                        new MouseButtonInfo(1, 0)), 0, 500);
                screen.mouseReleased(new MouseButtonEvent(bar[0], bar[1] + 500,
                        new MouseButtonInfo(1, 0)));
                check(panel.checkScroll() == panel.checkMaxScroll(),
                        id + ": dragging the scrollbar reaches the bottom ("
                        + panel.checkScroll() + " of " + panel.checkMaxScroll() + ")");
                // Rows on screen are counted from the scroll position.
                key = panel.checkKey(panel.checkShown() - 1);
                // Screen rows are list indices minus the scroll. With 40 rows and a scroll of 30,
                // the last row is on screen at index 9.
                int lastOnScreen = panel.checkShown() - 1 - panel.checkScroll();
                if (settings().counted()) click(panel.checkPlus(lastOnScreen), 0);
                else click(panel.checkRow(lastOnScreen), 0);
            } else {
                // The whole list fits on the screen.
                key = panel.checkKey(panel.checkShown() - 1);
                int last = panel.checkShown() - 1;
                if (settings().counted()) click(panel.checkPlus(last), 0);
                else click(panel.checkRow(last), 0);
            }
        });
        step(() -> {
            check(settings().modeOf(key) != settings().defaultValue(),
                    id + ": the last row, " + key + ", took its click");
            net.minecraft.client.Screenshot.grab(Minecraft.getInstance().gameDirectory,
                    "settingscheck_" + id + ".png",
                    Minecraft.getInstance().gameRenderer.mainRenderTarget(), 1, message -> { });
        });

        // Done closes the panel, and opening it again still shows the changed row.
        step(() -> click(panel().checkDone(), 0));
        step(() -> check(panel() == null, id + ": Done closes it"));
        open(id + " again");
        step(() -> {
            JobSettingsPanel panel = panel();
            boolean told = false;
            // Searches every shown row, since the changed row may have moved.
            for (int i = 0; i < panel.checkShown(); i++)
                told |= panel.checkKey(i).equals(key)
                        && panel.checkMode(i) != settings().defaultValue();
            check(told, id + ": opened again, " + key + " still shows it");
            click(panel.checkAllOn(), 0);
        });
        step(() -> {
            check(settings().isDefault(), id + ": left as it came");
            click(panel().checkDone(), 0);
        });
    }

    /** Hands the lumberjack's panel thousands of rows the server does not know: they reach the
     * screen, pass the payload's codec, can be searched, all set off and scrolled, and the
     * connection holds. */
    private static void stress() {
        step(() -> {
            AbstractModAllay allay = allay();
            Minecraft.getInstance().getSingleplayerServer().execute(() -> {
                allay.chooseJob("lumberjack", Minecraft.getInstance().getSingleplayerServer()
                        .getPlayerList().getPlayers().get(0));
                allay.setWorkTool(new net.minecraft.world.item.ItemStack(Items.IRON_AXE));
            });
            wait = 30;
        });
        open("stress");
        step(() -> {
            List<JobSettings.Entry> rows = new ArrayList<>();
            Identifier stone = Identifier.withDefaultNamespace("stone");
            for (int i = 0; i < STRESS_ROWS; i++)
                rows.add(new JobSettings.Entry(
                        "somemodwithalongname:some_quite_long_block_name_number_" + i,
                        stone, stone, "block.minecraft.stone", 0));
            long then = System.nanoTime();
            // Hands the rows to the panel directly. The server sees these keys only when the off
            // button sends them.
            JobSettingsPanel.received(rows, 0, java.util.List.of());
            log("stress: " + STRESS_ROWS + " rows taken in "
                    + String.format("%.2f", (System.nanoTime() - then) / 1e6) + " ms");
            // sent[0] is the byte count and sent[1] the number of rows read back, as the message
            // below uses them.
            int[] sent = JobSettings.listRoundTrip(rows);
            check(sent[1] == STRESS_ROWS, "stress: all " + sent[1]
                    + " rows come through the payload's own codec, " + sent[0] + " bytes");
            then = System.nanoTime();
            // With 5000 rows this searches "number_4999", which only the last row's key contains,
            // so exactly one row should remain.
            panel().checkType("number_" + (STRESS_ROWS - 1));
            log("stress: searched in "
                    + String.format("%.2f", (System.nanoTime() - then) / 1e6) + " ms");
            wait = 5;
        });
        step(() -> {
            check(panel().checkShown() == 1, "stress: search finds the one row ("
                    + panel().checkShown() + ")");
            panel().checkClearSearch();
        });
        step(() -> {
            check(panel().checkShown() == STRESS_ROWS, "stress: all back");
            long then = System.nanoTime();
            click(panel().checkAllOff(), 0);
            log("stress: the off button sent them in "
                    + String.format("%.2f", (System.nanoTime() - then) / 1e6) + " ms");
            wait = 60;
        });
        step(() -> {
            check(Minecraft.getInstance().getConnection() != null
                    && Minecraft.getInstance().player != null,
                    "stress: still connected after sending them");
            // Every key here is unknown to the server, so the allay's settings must still be at
            // their defaults after the off button.
            check(settings().isDefault(), "stress: the server ignored rows it doesn't know");
            log("stress: " + Minecraft.getInstance().getFps() + " fps with the list open");
            double[] bar = panel().checkBar();
            screen.mouseClicked(new MouseButtonEvent(bar[0], bar[1],
                    new MouseButtonInfo(1, 0)), false);
            screen.mouseDragged(new MouseButtonEvent(bar[0], bar[1] + 500,
                    new MouseButtonInfo(1, 0)), 0, 500);
            screen.mouseReleased(new MouseButtonEvent(bar[0], bar[1] + 500,
                    new MouseButtonInfo(1, 0)));
            check(panel().checkScroll() == panel().checkMaxScroll(),
                    "stress: the scrollbar reaches row " + panel().checkScroll());
            net.minecraft.client.Screenshot.grab(Minecraft.getInstance().gameDirectory,
                    "settingscheck_stress.png",
                    Minecraft.getInstance().gameRenderer.mainRenderTarget(), 1, message -> { });
        });
        step(() -> click(panel().checkDone(), 0));
    }

    /** Runs on the server thread and waits for the result. */
    private static <T> T onServer(Supplier<T> fetch) {
        // Blocks the client thread until the server has run the supplier. Anything the supplier
        // throws comes out of join as a CompletionException, which drive counts as the step
        // failing.
        return server().submit(fetch).join();
    }

    private static net.minecraft.server.level.ServerPlayer player() {
        return server().getPlayerList().getPlayers().get(0);
    }

    private static void set(net.minecraft.server.level.ServerLevel level, BlockPos spot, Block block) {
        // UPDATE_CLIENTS only sends the change to clients, and neighbours are not updated, so each
        // block stays exactly as set.
        level.setBlock(spot, block.defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    /** Clears the pad and the air above it, with a stone floor if asked, and removes every
     * entity near it but players and allays. */
    private static void clearPad(net.minecraft.server.level.ServerLevel level, boolean floor) {
        // A box of 41 × 11 × 41 blocks, from the pad's level to 10 above it. With floor set, only
        // its bottom layer is stone.
        for (BlockPos spot : BlockPos.betweenClosed(pad.offset(-PAD, 0, -PAD),
                pad.offset(PAD, 10, PAD)))
            level.setBlock(spot, (floor && spot.getY() == pad.getY()
                    ? Blocks.STONE : Blocks.AIR).defaultBlockState(), Block.UPDATE_CLIENTS);
        // Reaches 24 blocks out, past the pad's 20, so strays standing at the edge are removed
        // too.
        for (Entity stray : level.getEntitiesOfClass(Entity.class, new AABB(pad).inflate(24, 16, 24),
                entity -> ! (entity instanceof Player) && ! (entity instanceof AbstractModAllay)))
            stray.discard();
    }

    /** Lays the pad with a door and a work chest, puts the player and the allay there, gives
     * the allay the job and its tool, builds what the part needs and opens the allay's menu. */
    private static void arrive(String id, Item tool,
            java.util.function.Consumer<net.minecraft.server.level.ServerLevel> lay) {
        step(() -> {
            onServer(() -> {
                net.minecraft.server.level.ServerLevel level = server().overworld();
                var player = player();
                AbstractModAllay allay = allay();
                // The pad is picked on the first arrival only; every later part and leaveThePad
                // reuse it.
                if (pad == null) {
                    // The pad goes high above where the player stands.
                    startSpot = player.position();
                    pad = new BlockPos(player.getBlockX(), 219, player.getBlockZ());
                    // Standing at 215 or higher means the player is already near the pad. A 91 ×
                    // 19 × 91 box is cleared, and the start spot becomes the top of the ground
                    // below.
                    if (player.getBlockY() >= 215) {
                        // The player is already up there: clear what an earlier run left and
                        // send the player back to the ground at the end.
                        for (BlockPos old : BlockPos.betweenClosed(pad.offset(-45, -4, -45),
                                pad.offset(45, 14, 45)))
                            level.setBlock(old, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                                pad.getX(), pad.getZ());
                        startSpot = new Vec3(pad.getX() + 0.5, ground, pad.getZ() + 0.5);
                    }
                }
                // Noon and clear weather.
                AllayTime.setDayTime(level, 6000L);
                // Clear weather for 24000 ticks, with no rain or thunder.
                level.getServer().setWeatherParameters(24000, 0, false, false);
                // Emptied before clearPad discards the previous part's animals, so stale mobs
                // never stay in the list.
                ANIMALS.clear();
                clearPad(level, true);
                BlockPos door = pad.offset(-3, 1, 0);
                set(level, door.south(), Blocks.STONE);
                level.setBlock(door, ModBlocks.ALLAY_DOOR.get().defaultBlockState()
                        .setValue(AllayDoorBlock.FACING, net.minecraft.core.Direction.NORTH),
                        Block.UPDATE_CLIENTS);
                BlockPos chest = pad.offset(3, 1, 0);
                set(level, chest, Blocks.CHEST);

                player.connection.teleport(pad.getX() + 0.5, pad.getY() + 1, pad.getZ() + 0.5,
                        player.getYRot(), 0);
                // The allay starts three blocks above the floor, two blocks south of the player.
                allay.snapTo(pad.getX() + 0.5, pad.getY() + 3, pad.getZ() + 2.5, 0, 0);
                // Home, staying put and the work chest are set through the allay's saved data.
                net.minecraft.nbt.CompoundTag tag = EntityNbt.saveWithoutId(allay);
                tag.putBoolean("OrderedToStay", true);
                tag.store("HomePos", BlockPos.CODEC, door);
                tag.store("WorkChest", BlockPos.CODEC, chest);
                EntityNbt.load(allay, tag);
                // Emptied so items from an earlier part don't change how this one goes.
                allay.getBackpack().clearContent();
                allay.chooseJob(id, player);
                allay.setWorkTool(new net.minecraft.world.item.ItemStack(tool));
                // Runs after pad is set and the job chosen, so lay can build relative to pad.
                lay.accept(level);
                allay.openAllayMenu(player);
                return true;
            });
            wait = 40;
        });
        open(id + " at work");
    }

    /** Opens the allay's menu and its settings panel again. */
    private static void openAgain(String id) {
        step(() -> {
            onServer(() -> { allay().openAllayMenu(player()); return true; });
            wait = 40;
        });
        open(id + " at work");
    }

    /** Searches for a row, clicks it with the given button, and checks the mode it took. */
    private static void clickRow(String key, String probe, int button, int expected) {
        // The search is cleared first so probes don't stack.
        step(() -> { panel().checkClearSearch(); panel().checkType(probe); });
        step(() -> {
            JobSettingsPanel panel = panel();
            for (int i = 0; i < panel.checkShown(); i++) {
                if (panel.checkKey(i).equals(key)) {
                    // The row's list index i is turned into its place on screen, as the panel's
                    // controls are addressed by that.
                    click(panel.checkRow(i - panel.checkScroll()), button);
                    return;
                }
            }
            fail("no row " + key + " on searching " + probe);
        });
        step(() -> check(settings().modeOf(key) == expected,
                "clicked " + key + " to " + expected + " (" + settings().modeOf(key) + ")"));
    }

    private static void clickSwitch(int index) {
        step(() -> click(panel().checkToggle(index), 0));
        step(() -> {
            var entry = settings().toggles().get(index);
            log("clicked the switch " + entry.name() + ": "
                    + (settings().isOn(entry) ? "on" : "off"));
        });
    }

    private static void closeAll() {
        step(() -> click(panel().checkDone(), 0));
        step(() -> {
            // Closes the allay screen itself after Done, so the allay is free to work.
            screen.onClose();
            wait = 20;
        });
        step(() -> check(Minecraft.getInstance().gui.screen() == null,
                "the screen's shut, it goes to work"));
    }

    /** Waits up to the given ticks for a condition, checked on the server. */
    private static void until(String what, int ticks, BooleanSupplier ok) {
        step(() -> waitFor(what, ticks, ticks, ok));
    }

    private static void waitFor(String what, int total, int left, BooleanSupplier ok) {
        // The count is elapsed ticks. For example, until(..., 1800, ...) found true on the third
        // look reports 20 ticks, because each look after the first comes ten ticks later.
        if (onServer(ok::getAsBoolean)) { check(true, what + " (after " + (total - left) + " ticks)"); return; }
        // With until(..., 1800, ...) the condition is looked at 181 times (left = 1800, 1790, … 0)
        // before it fails.
        if (left <= 0) {
            fail(what + ": not after " + total + " ticks; job status on the server: at "
                    + allay().blockPosition() + ", chosen " + allay().getChosenJob());
            return;
        }
        // Not yet: look again in ten ticks, before any other step.
        wait = 10;
        // addFirst puts the next look ahead of every queued step, so later steps never run while
        // this condition is still open.
        STEPS.addFirst(() -> waitFor(what, total, left - 10, ok));
    }

    /** Checks a condition on the server once the given ticks have passed. */
    private static void stillAfter(String what, int ticks, BooleanSupplier ok) {
        // The step sets wait after drive set it to 12, so the check below runs the given number of
        // ticks later. A stillAfter(..., 200, ...) checks once, 200 ticks on.
        step(() -> wait = ticks);
        step(() -> check(onServer(ok::getAsBoolean), what));
    }

    private static boolean is(BlockPos spot, Block block) {
        return server().overworld().getBlockState(spot).is(block);
    }

    private static boolean ripe(BlockPos spot, Block crop) {
        BlockState state = server().overworld().getBlockState(spot);
        // crop must be a CropBlock. The cast is only reached when the state is that block.
        return state.is(crop) && ((CropBlock) crop).isMaxAge(state);
    }

    // ---- Jobs at work ----

    /** A small tree: three logs on dirt under a two-layer canopy of leaves. */
    private static void littleTree(net.minecraft.server.level.ServerLevel level, BlockPos ground,
            Block log, Block leaves) {
        set(level, ground, Blocks.DIRT);
        // Logs at heights 1 to 3. The leaves fill a 3 × 3 box at heights 3 and 4, leaving out the
        // top log's spot, which makes 17 leaves.
        for (int y = 1; y <= 3; y++) set(level, ground.above(y), log);
        for (BlockPos leaf : BlockPos.betweenClosed(ground.offset(-1, 3, -1), ground.offset(1, 4, 1)))
            if (! leaf.equals(ground.above(3)))
                level.setBlock(leaf, leaves.defaultBlockState()
                        .setValue(net.minecraft.world.level.block.LeavesBlock.DISTANCE, 1),
                        Block.UPDATE_CLIENTS);
    }

    private static void minerAtWork() {
        // Built with the miner's own key function, so it matches the row the panel shows.
        String coalKey = MinerSettings.keyOf(Blocks.COAL_ORE.defaultBlockState());
        arrive("miner", Items.IRON_PICKAXE, level -> {
            set(level, pad.offset(7, 1, 6), Blocks.COAL_ORE);
            set(level, pad.offset(10, 1, 6), Blocks.IRON_ORE);
        });
        // Skip the coal: the miner takes the iron and leaves the coal.
        clickRow(coalKey, "coal", 1, 1);
        closeAll();
        until("miner: mines the iron", 1800,
                () -> is(pad.offset(10, 1, 6), Blocks.AIR));
        stillAfter("miner: leaves the coal it was told to skip", 200,
                () -> is(pad.offset(7, 1, 6), Blocks.COAL_ORE));
        // Set back, it mines the coal too.
        openAgain("miner");
        clickRow(coalKey, "coal", 0, 0);
        closeAll();
        until("miner: set back, it mines the coal", 1800,
                () -> is(pad.offset(7, 1, 6), Blocks.AIR));
    }

    private static void lumberjackAtWork() {
        arrive("lumberjack", Items.IRON_AXE, level -> {
            littleTree(level, pad.offset(7, 0, 7), Blocks.OAK_LOG, Blocks.OAK_LEAVES);
            littleTree(level, pad.offset(-7, 0, 7), Blocks.BIRCH_LOG, Blocks.BIRCH_LEAVES);
        });
        // Skip the oak and turn the first switch off: the birch is felled, nothing planted.
        clickRow("minecraft:oak", "oak", 0, 1);
        clickSwitch(0);
        closeAll();
        until("lumberjack: fells the birch", 2400,
                () -> is(pad.offset(-7, 1, 7), Blocks.AIR));
        stillAfter("lumberjack: plants nothing with its switch off", 100,
                () -> is(pad.offset(-7, 1, 7), Blocks.AIR));
        stillAfter("lumberjack: leaves the oak it was told to skip", 200,
                () -> is(pad.offset(7, 1, 7), Blocks.OAK_LOG));
        // Both set back: the oak is felled and a sapling planted.
        openAgain("lumberjack");
        clickRow("minecraft:oak", "oak", 0, 0);
        clickSwitch(0);
        closeAll();
        until("lumberjack: set back, it fells the oak", 2400,
                () -> is(pad.offset(7, 3, 7), Blocks.AIR));
        until("lumberjack: switch back on, it plants a sapling", 1200,
                () -> is(pad.offset(7, 1, 7), Blocks.OAK_SAPLING));
    }

    private static void farmerAtWork() {
        // Moisture 7 is fully wet farmland.
        java.util.function.Consumer<BlockPos> soil = spot -> server().overworld().setBlock(spot,
                Blocks.FARMLAND.defaultBlockState().setValue(FarmlandBlock.MOISTURE, 7),
                Block.UPDATE_CLIENTS);
        arrive("farmer", Items.IRON_HOE, level -> {
            // Ripe wheat and ripe carrots on wet farmland either side of the water.
            set(level, pad.offset(6, 0, 6), Blocks.WATER);
            soil.accept(pad.offset(5, 0, 6));
            // Age 7 is ripe for both wheat and carrots.
            level.setBlock(pad.offset(5, 1, 6), ((CropBlock) Blocks.WHEAT).getStateForAge(7),
                    Block.UPDATE_CLIENTS);
            soil.accept(pad.offset(7, 0, 6));
            level.setBlock(pad.offset(7, 1, 6), ((CropBlock) Blocks.CARROTS).getStateForAge(7),
                    Block.UPDATE_CLIENTS);
        });
        // Skip the wheat and turn Replant off: the carrots are picked and not replanted.
        clickRow("minecraft:wheat", "wheat", 0, 1);
        clickSwitch(0);
        closeAll();
        until("farmer: picks the carrots, the ground left bare with Replant off", 1800,
                () -> is(pad.offset(7, 1, 6), Blocks.AIR));
        stillAfter("farmer: leaves the wheat it was told to skip", 200,
                () -> ripe(pad.offset(5, 1, 6), Blocks.WHEAT));
        openAgain("farmer");
        clickRow("minecraft:wheat", "wheat", 0, 0);
        closeAll();
        until("farmer: set back, it picks the wheat", 1800,
                () -> ! ripe(pad.offset(5, 1, 6), Blocks.WHEAT));
    }

    /** Spawns an animal without AI on the pad and keeps it in ANIMALS. */
    private static net.minecraft.world.entity.Mob animal(net.minecraft.server.level.ServerLevel level,
            EntityType<? extends net.minecraft.world.entity.Mob> type, BlockPos spot) {
        net.minecraft.world.entity.Mob mob = type.create(level,
                net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        mob.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0, 0);
        // Without AI the animals stay where they were put.
        mob.setNoAi(true);
        level.addFreshEntity(mob);
        // Kept in spawn order: in the shepherd part, index 0 is the white sheep and index 1 the
        // red one.
        ANIMALS.add(mob);
        return mob;
    }

    private static void shepherdAtWork() {
        arrive("shepherd", Items.SHEARS, level -> {
            // A white sheep and a red one.
            ((net.minecraft.world.entity.animal.sheep.Sheep) animal(level, EntityTypes.SHEEP,
                    pad.offset(6, 1, 6))).setColor(net.minecraft.world.item.DyeColor.WHITE);
            ((net.minecraft.world.entity.animal.sheep.Sheep) animal(level, EntityTypes.SHEEP,
                    pad.offset(9, 1, 6))).setColor(net.minecraft.world.item.DyeColor.RED);
        });
        clickRow("white", "white", 0, 1);
        closeAll();
        until("shepherd: shears the red sheep", 1800,
                () -> ((net.minecraft.world.entity.animal.sheep.Sheep) ANIMALS.get(1)).isSheared());
        stillAfter("shepherd: leaves the white one it was told to skip", 200,
                () -> ! ((net.minecraft.world.entity.animal.sheep.Sheep) ANIMALS.get(0)).isSheared());
        openAgain("shepherd");
        clickRow("white", "white", 0, 0);
        closeAll();
        until("shepherd: set back, it shears the white one", 1800,
                () -> ((net.minecraft.world.entity.animal.sheep.Sheep) ANIMALS.get(0)).isSheared());
    }

    /** What a chest at the spot holds of an item. */
    private static int countIn(BlockPos spot, Item item) {
        int count = 0;
        // Adds up every slot. Anything at the spot that is not a container counts as 0.
        if (server().overworld().getBlockEntity(spot)
                instanceof net.minecraft.world.Container chest)
            for (int slot = 0; slot < chest.getContainerSize(); slot++)
                if (chest.getItem(slot).is(item)) count += chest.getItem(slot).getCount();
        return count;
    }

    private static void storekeeperAtWork() {
        // The spots are read when used, after the pad is laid.
        java.util.function.Supplier<BlockPos> workAt = () -> pad.offset(3, 1, 0);
        java.util.function.Supplier<BlockPos> cobblesAt = () -> pad.offset(-6, 1, 6);
        java.util.function.Supplier<BlockPos> sticksAt = () -> pad.offset(6, 1, -6);
        arrive("collector", Items.AIR, level -> {
            BlockPos work = workAt.get();
            BlockPos cobbles = cobblesAt.get();
            BlockPos sticks = sticksAt.get();
            set(level, cobbles, Blocks.CHEST);
            set(level, sticks, Blocks.CHEST);
            if (level.getBlockEntity(work) instanceof net.minecraft.world.Container chest) {
                chest.setItem(0, new net.minecraft.world.item.ItemStack(Items.COBBLESTONE, 32));
                chest.setItem(1, new net.minecraft.world.item.ItemStack(Items.STICK, 16));
            }
            // Only this chest already holds cobblestone; the sticks chest starts empty.
            if (level.getBlockEntity(cobbles) instanceof net.minecraft.world.Container chest)
                chest.setItem(0, new net.minecraft.world.item.ItemStack(Items.COBBLESTONE, 5));
        });
        // Sorting off: the work chest is left alone.
        clickSwitch(0);
        closeAll();
        stillAfter("storekeeper: sorting off, its chest is left alone", 400,
                () -> countIn(workAt.get(), Items.COBBLESTONE) == 32);
        // Sorting on: the cobblestone goes to the chest that has some.
        openAgain("collector");
        clickSwitch(0);
        closeAll();
        until("storekeeper: sorting on, it takes the cobblestone to the chest with some", 1800,
                () -> countIn(workAt.get(), Items.COBBLESTONE) == 0
                        && countIn(cobblesAt.get(), Items.COBBLESTONE) == 32 + 5);
        stillAfter("storekeeper: the sticks stay, no other chest has any", 200,
                () -> countIn(workAt.get(), Items.STICK) == 16);
        // The player puts a stick in the sticks chest through its menu; the allay then brings the rest there.
        step(() -> {
            onServer(() -> {
                if (server().overworld().getBlockEntity(sticksAt.get())
                        instanceof net.minecraft.world.level.block.entity.ChestBlockEntity chest) {
                    chest.setItem(0, new net.minecraft.world.item.ItemStack(Items.STICK, 1));
                    player().openMenu(chest);
                }
                return true;
            });
            wait = 20;
        });
        step(() -> {
            Minecraft.getInstance().player.closeContainer();
            wait = 5;
        });
        until("storekeeper: a stick put in a chest by the player, it brings the sticks there", 500,
                () -> countIn(workAt.get(), Items.STICK) == 0
                        && countIn(sticksAt.get(), Items.STICK) == 17);
    }

    private static long alive() {
        return ANIMALS.stream().filter(net.minecraft.world.entity.LivingEntity::isAlive).count();
    }

    private static void rancherAtWork() {
        arrive("rancher", Items.LEAD, level -> {
            // Five cows and a sword in the work chest.
            if (level.getBlockEntity(pad.offset(3, 1, 0))
                    instanceof net.minecraft.world.Container chest)
                chest.setItem(0, new net.minecraft.world.item.ItemStack(Items.IRON_SWORD));
            // Cows stand in a row, 5 to 9 blocks east of the pad.
            for (int i = 0; i < 5; i++) animal(level, EntityTypes.COW, pad.offset(5 + i, 1, 6));
        });
        // The cow row's minus is clicked four times.
        step(() -> { panel().checkClearSearch(); panel().checkType("cow"); });
        for (int click = 0; click < 4; click++) {
            // Each click finds the cow row again, as the list may change between clicks.
            step(() -> {
                JobSettingsPanel panel = panel();
                for (int i = 0; i < panel.checkShown(); i++)
                    if (panel.checkKey(i).equals("minecraft:cow"))
                        click(panel.checkMinus(i - panel.checkScroll()), 0);
            });
        }
        step(() -> check(settings().modeOf("minecraft:cow") == 4,
                "clicked the herd of cows down to 4 (" + settings().modeOf("minecraft:cow") + ")"));
        clickSwitch(0);
        closeAll();
        stillAfter("rancher: culling off, too many cows and a sword, none's touched", 400,
                () -> alive() == 5);
        openAgain("rancher");
        clickSwitch(0);
        closeAll();
        // From the five cows the check expects two left.
        until("rancher: culling on, it thins them by the herd clicked in", 2400,
                () -> alive() == 2);
    }

    // ---- Kept through a save and reload ----

    private static JobSettings settingsOf(String job) {
        for (AllayJob eachJob : allay().jobs()) if (eachJob.id().equals(job)) return eachJob.settings();
        // Thrown on the server thread, so it reaches the client through onServer and counts as
        // that step's failure.
        throw new IllegalStateException("no job " + job);
    }

    /** Changes rows and switches of several jobs, saves and quits, opens the world again from
     * disk, and checks the settings were kept and the lumberjack still works by them. */
    private static void keptThroughARejoin() {
        String coalKey = MinerSettings.keyOf(Blocks.COAL_ORE.defaultBlockState());
        // Every job's settings back to their defaults first.
        step(() -> onServer(() -> {
            for (AllayJob each : allay().jobs()) if (each.settings() != null) {
                for (JobSettings.Entry row : each.settings().entries())
                    each.settings().set(row.key(), each.settings().defaultValue());
                for (JobSettings.Toggle toggle : each.settings().toggles())
                    each.settings().setOn(toggle, toggle.onByDefault());
            }
            return true;
        }));
        arrive("miner", Items.IRON_PICKAXE, level -> { });
        clickRow(coalKey, "coal", 1, 1);
        closeAll();

        arrive("farmer", Items.IRON_HOE, level -> { });
        clickRow("minecraft:wheat", "wheat", 0, 1);
        clickSwitch(0);
        closeAll();

        arrive("shepherd", Items.SHEARS, level -> { });
        clickRow("white", "white", 0, 1);
        closeAll();

        arrive("rancher", Items.LEAD, level -> { });
        clickSwitch(0);
        closeAll();

        // The lumberjack last, with trees to work on after the reload.
        arrive("lumberjack", Items.IRON_AXE, level -> {
            littleTree(level, pad.offset(7, 0, 7), Blocks.OAK_LOG, Blocks.OAK_LEAVES);
            littleTree(level, pad.offset(-7, 0, 7), Blocks.BIRCH_LOG, Blocks.BIRCH_LEAVES);
        });
        clickRow("minecraft:oak", "oak", 0, 1);
        clickSwitch(0);
        // Only Done here; the world is quit next with the allay screen still open.
        step(() -> click(panel().checkDone(), 0));

        // Save and quit, keeping the world for the next login.
        step(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            // Set before quitting and cleared once this part is over.
            ScreenPreview.keepWorldOnLogin = true;
            log("rejoin: saving and quitting");
            minecraft.disconnectFromWorld(net.minecraft.client.multiplayer.ClientLevel.DEFAULT_QUIT_MESSAGE);
            wait = 40;
        });

        // Open the saved world again.
        step(() -> {
            // After quitting there is no integrated server.
            check(server() == null, "rejoin: the world's closed");
            Minecraft.getInstance().createWorldOpenFlows().openWorld("allayfolks_preview",
                    () -> Minecraft.getInstance().gui.setScreen(new TitleScreen()));
            wait = 100;
        });
        step(() -> waitForWorld(3000));

        step(() -> {
            check(onServer(() -> settingsOf("miner").modeOf(coalKey) == 1),
                    "rejoin: the miner still skips coal");
            check(onServer(() -> settingsOf("farmer").modeOf("minecraft:wheat") == 1
                            && ! settingsOf("farmer").isOn(FarmerSettings.REPLANT)),
                    "rejoin: the farmer still skips wheat, Replant still off");
            check(onServer(() -> settingsOf("shepherd").modeOf("white") == 1),
                    "rejoin: the shepherd still skips white");
            check(onServer(() -> ! settingsOf("rancher").isOn(settingsOf("rancher").toggles().get(0))),
                    "rejoin: the rancher's culling still off");
            check(onServer(() -> settingsOf("lumberjack").modeOf("minecraft:oak") == 1
                            && ! settingsOf("lumberjack").isOn(LumberjackSettings.REPLANT)),
                    "rejoin: the lumberjack still skips oak, saplings still off");
            check(onServer(() -> "lumberjack".equals(allay().getChosenJob())),
                    "rejoin: still a lumberjack");
        });
        // And it works by them.
        until("rejoin: it goes back to work, fells the birch", 2400,
                () -> is(pad.offset(-7, 1, 7), Blocks.AIR));
        stillAfter("rejoin: plants nothing, its switch still off", 100,
                () -> is(pad.offset(-7, 1, 7), Blocks.AIR));
        stillAfter("rejoin: leaves the oak", 200,
                () -> is(pad.offset(7, 1, 7), Blocks.OAK_LOG));
        // The panel and the Job tab's line show the kept row.
        openAgain("lumberjack");
        step(() -> panel().checkType("oak"));
        step(() -> {
            JobSettingsPanel panel = panel();
            boolean written = false;
            for (int i = 0; i < panel.checkShown(); i++)
                written |= panel.checkKey(i).equals("minecraft:oak") && panel.checkMode(i) == 1;
            check(written, "rejoin: the panel shows oak skipped");
            log("rejoin: the Job tab says: " + settings().summary(screen.checkMenuA(), screen.checkMenuB()).getString());
            // The Job tab's line must count exactly the one skipped row.
            check(screen.checkMenuA() == 1, "rejoin: the Job tab's line counts it (" + screen.checkMenuA() + ")");
            click(panel.checkDone(), 0);
        });
        step(() -> {
            screen.onClose();
            ScreenPreview.keepWorldOnLogin = false;
        });
    }

    /** Waits for the player, the server and the allay to be back; after the given ticks it
     * fails and drops the rest of the queue. */
    private static void waitForWorld(int left) {
        // Checked in order, so onServer is only reached once a server exists.
        boolean yes = Minecraft.getInstance().player != null
                && server() != null
                && ! server().getPlayerList().getPlayers().isEmpty()
                && onServer(() -> server().overworld().getEntity(allayId) != null);
        if (yes) { check(true, "rejoin: back in the world from disk, its allay there"); return; }
        // Clearing the queue also drops leaveThePad, so the pad is not cleared and the player is
        // not sent back. On the next tick the empty queue ends the run.
        if (left <= 0) { fail("rejoin: not back in the world, or no allay, after waiting"); STEPS.clear(); return; }
        // Not yet: look again in twenty ticks.
        wait = 20;
        // Looks again every 20 ticks, so waitForWorld(3000) looks at most 151 times.
        STEPS.addFirst(() -> waitForWorld(left - 20));
    }

    /** Clears the pad, sends the player back where it started and empties the allay's backpack. */
    private static void leaveThePad() {
        onServer(() -> {
            // No pad means no part laid one, so there is nothing to undo.
            if (pad == null) return true;
            clearPad(server().overworld(), false);
            // startSpot is always set together with pad.
            player().connection.teleport(startSpot.x, startSpot.y, startSpot.z,
                    player().getYRot(), 0);
            allay().getBackpack().clearContent();
            return true;
        });
    }
}
