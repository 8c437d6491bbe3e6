package com.renronix.allayfolks.client.screen;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.dev.ScreenPreview;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.JobSettings;
import com.renronix.allayfolks.menu.AllayMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Checks the job settings panel over a real connection.
 *
 * <p>The page {@code netcheck_host} opens its world to LAN and waits for the guest; it then gives
 * the guest's allay a job, checks that the guest's clicks on the panel reach the allay, and sends
 * lists of growing length, "minecraft:oak" last in each. {@code netcheck_guest} joins it, clicks
 * a row, the off button and the on button, and logs every list it receives.
 *
 * <p>Writes <b>log lines only</b>. Both games stop themselves when they are done.
 */
public final class NetworkCheck {

    private static final String HOST = "netcheck_host";
    private static final String GUEST = "netcheck_guest";
    /**
     * The guest must join on this same port.
     */
    private static final int PORT = 25599;
    /** Row counts to send, one list every {@link #HOLD_TICKS} ticks. */
    private static final int[] LENGTHS = {5_000, 10_000, 20_000, 40_000, 80_000, 160_000};
    /** Ticks between two sent lists. */
    private static final int HOLD_TICKS = 300;
    /** Ticks a stage may take before the check gives up. */
    private static final int GIVE_UP_TICKS = 2_400;
    /** The key of the last row in every sent list. */
    private static final String REAL_KEY = "minecraft:oak";

    // === the host ===
    private static boolean published;
    private static ServerPlayer guest;
    private static int stage;
    private static int ticks;
    private static int lengthAt;
    private static boolean ended;
    private static int failures;

    // === the guest ===
    private static int lastRows;
    private static int guestStage;
    /**
     * Ticks the guest waits after joining before acting; later stages set it again so the server
     * can answer a click first.
     */
    private static int guestWait = 40;
    private static boolean wasIn;

    private NetworkCheck() {
    }

    /** Does nothing unless the page is one of these. */
    public static void register() {
        String page = ScreenPreview.page();
        if (HOST.equals(page)) {
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> publish());
            // The client tick opens the world once; the checks themselves run on the server
            // thread.
            NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> host(event));
        } else if (GUEST.equals(page)) {
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> guest());
        }
    }

    /** Whether the page asked for is one of these. */
    static boolean isPage(String page) {
        return HOST.equals(page) || GUEST.equals(page);
    }

    private static void log(String message) {
        AllayFolks.LOGGER.info("network check: {}", message);
    }

    private static void ok(boolean good, String message) {
        if (!good) {
            failures++;
        }
        log((good ? "ok " : "FAIL ") + message);
    }

    private static void publish() {
        Minecraft mc = Minecraft.getInstance();
        var server = mc.getSingleplayerServer();
        if (published || server == null || mc.player == null) {
            return;
        }
        // Set before publishing, so a failed publish is logged once and never retried.
        published = true;
        // The guest joins without a real account.
        server.setUsesAuthentication(false);
        ok(server.publishServer(MinecraftServer.MultiplayerScope.LAN, false, PORT), "host open on port " + PORT);
    }

    /** A list of {@code length} rows with long made-up IDs, "minecraft:oak" last. */
    private static List<JobSettings.Entry> rows(int length) {
        List<JobSettings.Entry> rows = new ArrayList<>();
        Identifier stone = Identifier.withDefaultNamespace("stone");
        // Length minus one made-up rows, then the real key: rows(5000) gives 4,999 made-up rows
        // and "minecraft:oak" as the 5,000th.
        for (int i = 0; i < length - 1; i++) {
            rows.add(new JobSettings.Entry("somemodwithalongname:some_quite_long_block_name_number_" + i,
                    stone, stone, "block.minecraft.stone", 0));
        }
        rows.add(new JobSettings.Entry(REAL_KEY, stone, stone, "block.minecraft.stone", 0));
        return rows;
    }

    private static void next() {
        stage++;
        ticks = 0;
    }

    /** Ends the measuring: one line saying how the run went, then it stops. */
    private static void end() {
        ended = true;
        log("host done, " + failures + " failed on the host's side");
        // Called on the server thread; the client is stopped on its own thread.
        Minecraft.getInstance().execute(() -> Minecraft.getInstance().stop());
    }

    // === the host ===

    private static void host(ServerTickEvent.Post event) {
        // Nothing runs before the world is open to LAN or after end().
        if (ended || !published) {
            return;
        }
        ticks++;
        // The guest is looked up by name every tick until found.
        if (guest == null) {
            guest = event.getServer().getPlayerList().getPlayers().stream()
                    .filter(p -> p.getGameProfile().name().equals("NetGuest"))
                    .findFirst().orElse(null);
            if (guest != null) {
                log("the guest joined from " + guest.connection.getRemoteAddress()
                        + ", a real connection: " + !guest.connection.getConnection().isMemoryConnection());
                // From here on ticks count per stage, so stage 0's time limit starts at the join.
                ticks = 0;
            } else if (ticks > 12_000) {
                ok(false, "the guest never joined");
                end();
            }
            return;
        }
        if (guest.hasDisconnected()) {
            // Leaving is only fine once the guest's clicks have all been checked.
            ok(stage > 3, "the guest's connection went at stage " + stage
                    + (stage > 3 ? ", with " + LENGTHS[Math.max(0, lengthAt - 1)] + " rows sent" : ""));
            end();
            return;
        }
        AbstractModAllay allay = guest.containerMenu instanceof AllayMenu m ? m.allay() : null;
        // A click stage that never completes ends the check.
        if (ticks > GIVE_UP_TICKS && stage < 4) {
            ok(false, "stuck at stage " + stage);
            end();
            return;
        }
        // Null while the guest's open menu isn't an AllayMenu.
        if (allay == null) {
            return;
        }
        switch (stage) {
            case 0 -> {
                allay.chooseJob("lumberjack", guest);
                allay.setWorkTool(new ItemStack(Items.IRON_AXE));
                next();
            }
            case 1 -> {
                // The guest's click on a row changes the allay's settings.
                var probe = com.renronix.allayfolks.entity.job.JobSettings.ofChosen(allay);
                if (!probe.isDefault()) {
                    ok(true, "the guest's click on a row reached the allay");
                    next();
                }
            }
            case 2 -> {
                // The click is on the guest's machine; the effect is checked here.
                var probe = com.renronix.allayfolks.entity.job.JobSettings.ofChosen(allay);
                // Toggle lines are not rows, so the off button must set exactly entries minus
                // toggles.
                int rows = probe.entries().size() - probe.toggles().size();
                if (probe.count(probe.offValue()) == rows) {
                    ok(true, "the guest's off button set all " + rows + " real rows");
                    next();
                }
            }
            case 3 -> {
                var probe = com.renronix.allayfolks.entity.job.JobSettings.ofChosen(allay);
                if (probe.isDefault()) {
                    ok(true, "the guest's on button put them all back");
                    next();
                }
            }
            case 4 -> {
                // One list every HOLD_TICKS ticks.
                if (ticks != 1 && ticks % HOLD_TICKS != 0) {
                    return;
                }
                var probe = com.renronix.allayfolks.entity.job.JobSettings.ofChosen(allay);
                // Checked on the tick-300 visit, so the guest had 299 ticks to press off on the
                // 5,000 rows.
                if (lengthAt == 1) {
                    // The guest pressed "off" on the first list; its last row must have been set.
                    ok(probe.modeOf(REAL_KEY) == probe.offValue(),
                            "all the off button's packets for " + LENGTHS[0] + " rows arrived, the last row was set");
                    // Put it back before moving on.
                    probe.set(REAL_KEY, probe.defaultValue());
                }
                if (lengthAt >= LENGTHS.length) {
                    end();
                    return;
                }
                int length = LENGTHS[lengthAt++];
                long from = System.nanoTime();
                PacketDistributor.sendToPlayer(guest, new JobSettings.ListPayload(rows(length), 0, List.of()));
                log("host: sent " + length + " rows (" + JobSettings.listRoundTrip(rows(length))[0] + " bytes) in "
                        + String.format("%.1f", (System.nanoTime() - from) / 1e6) + " ms");
            }
            default -> {
            }
        }
    }

    // === the guest ===

    private static void guest() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            // Without wasIn the guest would stop while still connecting, when there is no player
            // yet.
            if (wasIn || mc.gui.screen() instanceof DisconnectedScreen) {
                log("guest: out of the game"
                        + (mc.gui.screen() instanceof DisconnectedScreen d ? ": " + d.getTitle().getString() : ""));
                if (mc.gui.screen() instanceof DisconnectedScreen d) {
                    log("guest: its screen says: " + d.getNarrationMessage().getString());
                }
                // Once out of the game, the guest stops its own game.
                wasIn = false;
                // -1 falls to the default case, so no stage runs again.
                guestStage = -1;
                mc.stop();
            }
            return;
        }
        wasIn = true;
        if (guestWait > 0) {
            guestWait--;
            return;
        }
        if (!(mc.gui.screen() instanceof AllayScreen screen)) {
            return;
        }
        JobSettingsPanel panel = screen.checkPanel();
        switch (guestStage) {
            case 0 -> {
                // Open the settings panel from its button.
                AllayGui.AllayButton button = screen.checkSettingsButton();
                if (button != null) {
                    // 3.5 pixels in from the button's top-left corner, so the click lands inside
                    // it.
                    click(screen, new double[]{button.getX() + 3.5, button.getY() + 3.5});
                    guestStage = 1;
                    guestWait = 20;
                }
            }
            case 1 -> {
                // Waits until the panel's list has arrived over the connection.
                if (panel != null && panel.checkLoaded()) {
                    log("guest: the panel's list came over the connection, " + panel.checkRows() + " rows");
                    lastRows = panel.checkRows();
                    double[] row = panel.checkRow(0);
                    click(screen, row);
                    guestStage = 2;
                    guestWait = 40;
                }
            }
            case 2 -> {
                click(screen, panel.checkAllOff());
                guestStage = 3;
                guestWait = 40;
            }
            case 3 -> {
                click(screen, panel.checkAllOn());
                // No wait here: stage 4 checks the row count every tick.
                guestStage = 4;
            }
            case 4 -> {
                // Logs every new row count the panel shows; the first list gets the off button.
                if (panel != null && panel.checkRows() != lastRows) {
                    lastRows = panel.checkRows();
                    log("guest: received " + lastRows + " rows, fps " + mc.getFps());
                    // Only the first list gets the off button; the host checks its last row at
                    // lengthAt 1 and then puts it back.
                    if (lastRows == LENGTHS[0]) {
                        long from = System.nanoTime();
                        click(screen, panel.checkAllOff());
                        log("guest: off button on all " + lastRows + " rows sent in "
                                + String.format("%.1f", (System.nanoTime() - from) / 1e6) + " ms");
                    }
                }
            }
            default -> {
            }
        }
    }

    private static void click(AllayScreen screen, double[] at) {
        // A press and a release at the spot, with button 1.
        screen.mouseClicked(new MouseButtonEvent(at[0], at[1], new MouseButtonInfo(1, 0)), false);
        screen.mouseReleased(new MouseButtonEvent(at[0], at[1], new MouseButtonInfo(1, 0)));
    }
}
