/*
 * Dev-only sheet maker that shows items in the hands of mushroom allays, one page of up to
 * eighteen at a time, and saves a screenshot plus a text index per page. A chat command or a
 * trigger file calls start, which builds the item pages, saves the HUD and pause settings and sets
 * mode. From then on each client tick drives a loop: place a page, wait for it to settle, grab it,
 * then clear it and move to the next. Once the pages run out, finish restores the saved settings
 * and sets mode back to null.
 */
package com.renronix.allayfolks.client;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.registry.ModEntityTypes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * Dev tool (not in production — gated on {@link FMLEnvironment#isProduction()}): puts items
 * into the hands of mushroom allays, a page at a time in a grid in front of the camera, and
 * screenshots each page.
 * <p>
 * Run {@code /afsheet <mode>} from chat, or drop a {@code afsheet.txt} containing the mode
 * into the game folder — pages are saved to screenshots/ with a text index each:
 * <ul>
 *   <li>{@code reps} — one item per kind (the default)</li>
 *   <li>{@code all} — every item, alphabetical</li>
 *   <li>{@code mod} — just our items</li>
 *   <li>anything else — items whose id contains the filter</li>
 *   <li>append {@code hold} — the last page is left standing after its screenshot</li>
 * </ul>
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class ItemSheets {
    /**
     * Grid of 6 columns by 3 rows, so PER_PAGE is 18 and a 40-item list makes pages of 18, 18 and
     * 4.
     */
    private static final int COLUMNS = 6;
    private static final int ROWS = 3;
    private static final int PER_PAGE = COLUMNS * ROWS;
    private static final double SPACING_X = 1.25;
    private static final double SPACING_Y = 1.0;
    private static final double DISTANCE = 2.8;
    /**
     * Ticks between placing a page and grabbing it: wait is set to 60 on the placing tick, and the
     * screenshot comes on the 60th tick after.
     */
    private static final int SETTLE_TICKS = 60;

    /**
     * Non-null only while a run is active; onTick uses null to mean idle and polls for the trigger
     * file.
     */
    private static String mode;
    private static List<List<Item>> pages = List.of();
    private static int page;
    /**
     * Countdown to the screenshot of the current page.
     */
    private static int wait;
    /**
     * Allays spawned for the current page; clear discards them, and the list being empty tells
     * onTick to place the next page.
     */
    private static final List<AbstractModAllay> placed = new ArrayList<>();
    private static float yaw;
    private static net.minecraft.world.phys.Vec3 eye = net.minecraft.world.phys.Vec3.ZERO;
    /**
     * HUD and pause-on-focus-loss settings from before the run, put back by finish.
     */
    private static boolean savedHideGui;
    private static boolean savedPauseOnLostFocus;

    private ItemSheets() {
    }

    @SubscribeEvent
    static void onCommands(RegisterClientCommandsEvent event) {
        // Registers nothing in production, so the command only exists in dev runs.
        if (FMLEnvironment.isProduction()) {
            return;
        }
        event.getDispatcher().register(Commands.literal("afsheet")
                .then(Commands.argument("mode", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            start(StringArgumentType.getString(ctx, "mode").trim());
                            return 1;
                        })));
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            return;
        }
        if (mode == null) {
            // Polls once a second, and only after the player's first 100 ticks.
            if (player.tickCount > 100 && player.tickCount % 20 == 0) {
                File trigger = new File(mc.gameDirectory, "afsheet.txt");
                if (trigger.isFile()) {
                    try {
                        String wanted = Files.readString(trigger.toPath(), java.nio.charset.StandardCharsets.UTF_8).trim();
                        // The trigger is deleted before starting so the same file can't start a
                        // second run; a read or delete failure skips the run and is retried on a
                        // later poll.
                        Files.delete(trigger.toPath());
                        start(wanted);
                    } catch (IOException ignored) {
                    }
                }
            }
            return;
        }
        // Keeps the pause screen closed so each shot shows the world.
        if (mc.gui.screen() instanceof PauseScreen) {
            mc.gui.setScreen(null);
        }
        // Freeze the view whatever the mouse does, so every page frames identically.
        player.setYRot(yaw);
        player.setXRot(0.0F);
        if (placed.isEmpty()) {
            // A page list with no pages, as from a filter that matches nothing, ends the run on
            // the next tick.
            if (page >= pages.size()) {
                finish(mc);
                return;
            }
            place(mc, pages.get(page));
            wait = SETTLE_TICKS;
            return;
        }
        if (--wait > 0) {
            return;
        }
        // Non-alphanumerics become underscores, so mode "oak_hold" on page 0 gives
        // "sheet_oak_hold_01".
        String stem = "sheet_" + mode.replaceAll("[^a-zA-Z0-9]", "_") + "_" + String.format("%02d", page + 1);
        Screenshot.grab(mc.gameDirectory, stem + ".png", mc.gameRenderer.mainRenderTarget(), 1, msg -> {
        });
        writeIndex(mc, stem, pages.get(page));
        // In hold mode the last page is not cleared, so its allays are left standing after finish.
        if (mode.endsWith("_hold") && page == pages.size() - 1) {
            finish(mc);
            return;
        }
        clear();
        page++;
    }

    private static void start(String wanted) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) {
            return;
        }
        // a trailing " hold" leaves the last page standing after its screenshot
        boolean holdLast = wanted.endsWith(" hold");
        // Only the filter goes to collect, so "stone hold" looks up "stone".
        List<Item> items = collect(holdLast ? wanted.substring(0, wanted.length() - 5).trim() : wanted);
        pages = new ArrayList<>();
        for (int i = 0; i < items.size(); i += PER_PAGE) {
            // subList views of the sorted item list, 18 per page.
            pages.add(items.subList(i, Math.min(items.size(), i + PER_PAGE)));
        }
        // The trailing " hold" is stripped again here because the stripped copy above only went to
        // collect.
        if (wanted.endsWith(" hold")) {
            wanted = wanted.substring(0, wanted.length() - 5).trim();
        }
        // An empty filter is recorded as "reps", and hold mode is marked by a "_hold" suffix that
        // onTick checks.
        mode = (wanted.isEmpty() ? "reps" : wanted) + (holdLast ? "_hold" : "");
        clear();
        page = 0;
        yaw = player.getYRot();
        eye = player.getEyePosition();
        savedHideGui = mc.gui.hud.isHidden();
        if (!mc.gui.hud.isHidden()) {
            mc.gui.hud.toggle();
        }
        savedPauseOnLostFocus = mc.options.pauseOnLostFocus;
        // Turned off so the run keeps ticking when the window loses focus.
        mc.options.pauseOnLostFocus = false;
        player.sendSystemMessage(Component.literal("Item sheets: " + items.size() + " items on " + pages.size()
                + " pages - stand still."));
    }

    private static void finish(Minecraft mc) {
        // The HUD only has a toggle, so it is flipped back only when its state differs from the
        // saved one.
        if (mc.gui.hud.isHidden() != savedHideGui) {
            mc.gui.hud.toggle();
        }
        mc.options.pauseOnLostFocus = savedPauseOnLostFocus;
        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.literal("Item sheets done (run/screenshots/sheet_" + mode + "_*)."));
        }
        mode = null;
    }

    private static void clear() {
        for (AbstractModAllay allay : placed) {
            allay.discard();
        }
        placed.clear();
    }

    private static void place(Minecraft mc, List<Item> items) {
        // Yaw and eye are taken again for each page, so the grid follows the camera as it is now.
        yaw = mc.player.getYRot();
        eye = mc.player.getEyePosition();
        double rad = Math.toRadians(yaw);
        // forward is the horizontal view direction for this yaw and right is perpendicular to it;
        // at yaw 0 they are (0, 0, 1) and (-1, 0, 0).
        net.minecraft.world.phys.Vec3 forward = new net.minecraft.world.phys.Vec3(-Math.sin(rad), 0.0, Math.cos(rad));
        net.minecraft.world.phys.Vec3 right = new net.minecraft.world.phys.Vec3(-Math.cos(rad), 0.0, -Math.sin(rad));
        for (int i = 0; i < items.size(); i++) {
            int column = i % COLUMNS;
            int row = i / COLUMNS;
            AbstractModAllay allay = StandIns.made(
                    ModEntityTypes.ALLAY_MUSHROOM.get().create(mc.level, EntitySpawnReason.COMMAND));
            // A failed create just leaves a gap in the grid.
            if (allay == null) {
                continue;
            }
            // columns centred on the view line, rows stacked around eye height
            double across = (column - (COLUMNS - 1) / 2.0) * SPACING_X;
            // Row 0 is one block above eye height, row 1 level with it and row 2 one below, all
            // lowered a further 0.3.
            double up = (1.0 - row) * SPACING_Y;
            net.minecraft.world.phys.Vec3 pos = eye.add(forward.scale(DISTANCE)).add(right.scale(across));
            allay.setNoAi(true);
            allay.setNoGravity(true);
            // Turned to yaw + 180 so each allay faces the camera.
            allay.snapTo(pos.x, pos.y + up - 0.3, pos.z, yaw + 180.0F, 0.0F);
            allay.setYBodyRot(yaw + 180.0F);
            allay.setYHeadRot(yaw + 180.0F);
            allay.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(items.get(i)));
            mc.level.addEntity(allay);
            placed.add(allay);
        }
    }

    private static void writeIndex(Minecraft mc, String stem, List<Item> items) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            // Each line is row.column and the item id, so the eighth item (i = 7) is listed as
            // "2.2".
            text.append(i / COLUMNS + 1).append('.').append(i % COLUMNS + 1)
                    .append(' ').append(BuiltInRegistries.ITEM.getKey(items.get(i))).append('\n');
        }
        // Written beside the PNG in screenshots; a failed write is dropped silently.
        try {
            Files.writeString(new File(new File(mc.gameDirectory, "screenshots"), stem + ".txt").toPath(),
                    text.toString(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    private static List<Item> collect(String wanted) {
        List<Item> all = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            // Items whose default stack is empty, such as air, can't be held and are skipped.
            if (!new ItemStack(item).isEmpty()) {
                all.add(item);
            }
        }
        // Sorted by full id, so pages come out in alphabetical order.
        all.sort((a, b) -> BuiltInRegistries.ITEM.getKey(a).compareTo(BuiltInRegistries.ITEM.getKey(b)));
        if (wanted.equals("all")) {
            return all;
        }
        List<Item> out = new ArrayList<>();
        if (wanted.isEmpty() || wanted.equals("reps")) {
            // one per kind: the item's class, plus for block items the block's class and
            // render shape; our own items are always kept
            Set<String> seen = new HashSet<>();
            for (Item item : all) {
                net.minecraft.resources.Identifier id = BuiltInRegistries.ITEM.getKey(item);
                String kind = item.getClass().getName();
                if (item instanceof BlockItem blockItem) {
                    kind += "/" + blockItem.getBlock().getClass().getName()
                            + "/" + blockItem.getBlock().defaultBlockState().getRenderShape();
                }
                // Ours are kept before seen.add runs, so they neither fall out as duplicates nor
                // claim a kind.
                if (id.getNamespace().equals("allayfolks") || seen.add(kind)) {
                    out.add(item);
                }
            }
            return out;
        }
        for (Item item : all) {
            net.minecraft.resources.Identifier id = BuiltInRegistries.ITEM.getKey(item);
            // "mod" keeps the allayfolks namespace; any other filter is a substring match on the
            // full id, such as "minecraft:oak_log".
            if (wanted.equals("mod") ? id.getNamespace().equals("allayfolks") : id.toString().contains(wanted)) {
                out.add(item);
            }
        }
        return out;
    }
}
