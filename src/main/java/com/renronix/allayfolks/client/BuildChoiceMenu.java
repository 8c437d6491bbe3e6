package com.renronix.allayfolks.client;

import com.renronix.allayfolks.build.BuilderPayloads;
import com.renronix.allayfolks.client.screen.PopupList;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The right-click menu for one planned block of a builder or crate: show where it goes, keep it
 * as planned, skip it, or use a carried block instead.
 *
 * <p>Choices come from the server; they are asked for again at most once a second, and applied
 * locally as soon as a pick is made so the render changes at once.
 */
public final class BuildChoiceMenu {
    /** Most carried blocks offered as replacements. */
    private static final int MOST_BLOCKS = 14;

    /** How often the server is asked for a target's choices. */
    private static final long ASK_EVERY_MS = 1_000L;

    /** Which worker a menu is about: a builder Allay by UUID, or a crate by position. */
    public record Target(String allayUuid, BlockPos crate, boolean byCrate) {
        /**
         * A null UUID becomes "", which valid() rejects, so nothing is asked or sent for it.
         */
        public static Target builder(@Nullable UUID allay) {
            return new Target(allay == null ? "" : allay.toString(), BlockPos.ZERO, false);
        }

        public static Target crate(BlockPos crate) {
            return new Target("", crate, true);
        }

        String key() {
            // The prefixes keep crate keys and Allay keys apart in the shared maps.
            return byCrate ? "c:" + crate.asLong() : "a:" + allayUuid;
        }

        boolean valid() {
            return byCrate || !allayUuid.isEmpty();
        }
    }

    /**
     * Per target key: planned item to the item used instead, with air meaning skipped.
     */
    private static final Map<String, Map<Item, Item>> KNOWN = new HashMap<>();
    /**
     * Per target key: time of the last ask, in ms.
     */
    private static final Map<String, Long> ASKED = new HashMap<>();

    @Nullable private static PopupList open;

    private BuildChoiceMenu() {
    }

    /** What the target uses instead of each planned item; asks the server at most once every
     * {@link #ASK_EVERY_MS}. */
    public static Map<Item, Item> changes(Target target) {
        if (!target.valid()) {
            return Map.of();
        }
        long now = Util.getMillis();
        Long asked = ASKED.get(target.key());
        // The first call for a target asks at once. The cached answer stays empty until the reply
        // arrives.
        if (asked == null || now - asked >= ASK_EVERY_MS) {
            ASKED.put(target.key(), now);
            // Action 0 with air items is a request for the current choices.
            send(target, 0, Items.AIR, Items.AIR);
        }
        return KNOWN.getOrDefault(target.key(), Map.of());
    }

    /** Stores the server's answer. */
    public static void received(BuilderPayloads.ChoicesPayload payload) {
        Map<Item, Item> changes = new LinkedHashMap<>();
        // Pairs by index; entries past the shorter list are dropped. A repeated item keeps its
        // last pair.
        for (int i = 0; i < payload.items().size() && i < payload.uses().size(); i++) {
            changes.put(BuiltInRegistries.ITEM.getValue(payload.items().get(i)),
                    BuiltInRegistries.ITEM.getValue(payload.uses().get(i)));
        }
        // The reply replaces the whole stored map for that target.
        KNOWN.put(new Target(payload.allayUuid(), payload.crate(), payload.byCrate()).key(), changes);
    }

    /**
     * The lines with the target's choices applied: a line whose item replaces a planned one is
     * tagged with that planned item, and each skipped item gets a line of its own.
     */
    public static java.util.List<BuilderTrackers.Line> withChanges(java.util.List<BuilderTrackers.Line> lines, Target target) {
        Map<Item, Item> changes = changes(target);
        // With no choices the caller's own list comes back unchanged.
        if (changes.isEmpty()) {
            return lines;
        }
        // Map each replacement back to the first planned item it stands for.
        Map<Item, Item> standsFor = new HashMap<>();
        changes.forEach((from, to) -> {
            if (to != Items.AIR) {
                // When two planned items share a replacement, the first in map order is kept.
                standsFor.putIfAbsent(to, from);
            }
        });
        java.util.List<BuilderTrackers.Line> shown = new java.util.ArrayList<>(lines.size() + changes.size());
        for (BuilderTrackers.Line line : lines) {
            Item planned = standsFor.get(line.stack().getItem());
            shown.add(planned == null ? line : new BuilderTrackers.Line(
                    line.stack(), line.left(), line.have(), line.yours(), line.tool(), line.kind(), planned));
        }
        changes.forEach((from, to) -> {
            if (to == Items.AIR) {
                // A skipped item is listed with no counts, as kind 3.
                shown.add(new BuilderTrackers.Line(new ItemStack(from), 0, 0, 0, false, BuilderTrackers.Line.SKIPPED, null));
            }
        });
        return shown;
    }

    public static boolean isOpen() {
        return open != null;
    }

    public static void close() {
        open = null;
    }

    public static void open(String variant, Target target, BuilderTrackers.Line line, int mouseX, int mouseY) {
        open(variant, target, line.planned(), mouseX, mouseY);
    }

    /**
     * Opens the menu for one planned item under the cursor, built from the carried blocks and the
     * known choices.
     */
    public static void open(String variant, Target target, Item planned, int mouseX, int mouseY) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!target.valid() || minecraft.player == null) {
            return;
        }
        Font font = minecraft.font;
        // null means no choice, air means skipped, anything else is the replacement in use.
        Item now = changes(target).get(planned);
        java.util.List<PopupList.Entry> entries = new java.util.ArrayList<>();
        java.util.List<Runnable> picks = new java.util.ArrayList<>();

        // Show where the item goes.
        entries.add(new PopupList.Entry(label("show"), true, false, java.util.List.of(label("show.hint"))));
        // entries and picks grow in lockstep, so a clicked row index finds its Runnable. Headings
        // and disabled rows get null.
        picks.add(() -> showWhere(target, planned));

        // "As planned" only when a choice exists for this item.
        if (now != null) {
            entries.add(new PopupList.Entry(label("as_planned"), true, false, java.util.List.of(label("as_planned.hint"))));
            picks.add(() -> pick(target, 3, planned, Items.AIR));
        }

        // Skip, marked when the item is already skipped.
        entries.add(new PopupList.Entry(label("skip"), true, now == Items.AIR, java.util.List.of(label("skip.hint"))));
        picks.add(() -> pick(target, 1, planned, Items.AIR));

        // Carried blocks, each one click away.
        entries.add(PopupList.Entry.heading(label("use_instead")));
        picks.add(null);
        java.util.Set<Item> carried = new java.util.LinkedHashSet<>();
        for (ItemStack stack : minecraft.player.getInventory().getNonEquipmentItems()) {
            // Non-blocks and the planned item are left out. The set drops repeats, so the cap of
            // 14 counts distinct items.
            if (stack.getItem() instanceof BlockItem && stack.getItem() != planned && carried.size() < MOST_BLOCKS) {
                carried.add(stack.getItem());
            }
        }
        for (Item item : carried) {
            entries.add(new PopupList.Entry(new ItemStack(item).getHoverName(), true, item == now,
                    java.util.List.of(label("use.hint"))));
            picks.add(() -> pick(target, 2, planned, item));
        }
        if (carried.isEmpty()) {
            entries.add(new PopupList.Entry(label("carry_one"), false, false, java.util.List.of()));
            picks.add(null);
        }

        // Width fits the longest row.
        net.minecraft.network.chat.Component title = new ItemStack(planned).getHoverName();
        int widest = font.width(title) + 16;
        for (PopupList.Entry entry : entries) {
            widest = Math.max(widest, font.width(entry.label()) + 22);
        }
        // Eight or more rows double the width.
        int columns = entries.size() >= 8 ? 2 : 1; // long lists fold into two columns
        int screenW = minecraft.getWindow().getGuiScaledWidth();
        int screenH = minecraft.getWindow().getGuiScaledHeight();
        // Example: widest 80 over 2 columns gives 160, kept between 110 and screen width minus 8.
        int width = Mth.clamp(widest * columns, 110, screenW - 8);
        // A throwaway popup at 0,0 only to learn the height for this width and these entries.
        int height = new PopupList(variant, title, entries, 0, 0, width, i -> {}).height(); // measure only
        // Anchored at the cursor, clamped to the screen edges.
        int x = Mth.clamp(mouseX + 4, 4, Math.max(4, screenW - width - 4));
        int y = Mth.clamp(mouseY - 6, 4, Math.max(4, screenH - height - 4));
        open = new PopupList(variant, title, entries, x, y, width, i -> {
            Runnable run = i < picks.size() ? picks.get(i) : null;
            if (run != null) {
                run.run();
            }
        });
    }

    /** Passes a left click to the open popup and closes it when the popup reports the click;
     * always returns {@code true}. */
    public static boolean click(double mouseX, double mouseY) {
        PopupList p = open;
        if (p != null && p.click(mouseX, mouseY)) {
            open = null;
        }
        // Returns true even with no popup open.
        return true;
    }

    /**
     * Draws the popup and the tooltip of the row under the cursor; {@code mouseX/Y} are GUI
     * coordinates.
     */
    public static void render(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY) {
        PopupList p = open;
        if (p == null) {
            return;
        }
        graphics.pose().pushMatrix();
        graphics.pose().translate(0f, 0f);
        p.render(graphics, font, mouseX, mouseY);
        java.util.List<net.minecraft.network.chat.Component> tip = p.tooltipAt(mouseX, mouseY);
        if (!tip.isEmpty()) {
            graphics.pose().translate(0f, 0f);
            graphics.setComponentTooltipForNextFrame(font, tip, mouseX, mouseY);
        }
        graphics.pose().popMatrix();
    }

    /** Tells the server and applies the pick locally right away. */
    private static void pick(Target target, int action, Item planned, Item use) {
        send(target, action, planned, use);
        // Local update so the next frame already shows the choice; a skip is stored as air.
        Map<Item, Item> changes = new LinkedHashMap<>(KNOWN.getOrDefault(target.key(), Map.of()));
        switch (action) {
            // Actions: 1 skip, 2 use instead, 3 back to planned, matching what is sent to the
            // server.
            case 1 -> changes.put(planned, Items.AIR);
            case 2 -> changes.put(planned, use);
            case 3 -> changes.remove(planned);
            default -> {
            }
        }
        KNOWN.put(target.key(), changes);
        // The next ask then waits a full second after the pick.
        ASKED.put(target.key(), Util.getMillis()); // the refresh timer restarts from here
        // Reshape the blueprint ghost with the new choice.
        BlueprintGhost.reshape();
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1f));
    }

    /** Asks the server to show where the item goes, then closes the menu and the screen. */
    private static void showWhere(Target target, Item planned) {
        send(target, 4, planned, Items.AIR);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1f));
        open = null;
        // Leave the screen so the world can be seen.
        if (minecraft.player != null && minecraft.gui.screen() instanceof AbstractContainerScreen) {
            minecraft.player.closeContainer();
        } else {
            minecraft.gui.setScreen(null);
        }
    }

    private static void send(Target target, int action, Item item, Item use) {
        // Without a connection nothing is sent, but a pick is still applied locally.
        if (Minecraft.getInstance().getConnection() == null) {
            return;
        }
        Identifier itemId = BuiltInRegistries.ITEM.getKey(item);
        Identifier useId = BuiltInRegistries.ITEM.getKey(use);
        ClientPacketDistributor.sendToServer(
                new BuilderPayloads.ChoosePayload(target.allayUuid(), target.crate(), target.byCrate(), action, itemId, useId));
    }

    private static net.minecraft.network.chat.Component label(String name) {
        return net.minecraft.network.chat.Component.translatable("screen.allayfolks.build_choice." + name);
    }
}
