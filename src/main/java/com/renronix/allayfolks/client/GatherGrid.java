/*
 * Draws a scrolled grid of BuilderTrackers lines into a GUI inset and builds the tooltips for
 * those lines. draw places line i at column i % cols and row i / cols minus scroll, marks each
 * slot by its kind, count, replaced item and pin state, and returns the line under the pointer. at
 * repeats the same index arithmetic from a point without drawing, so the two must stay in step.
 * The pin set is read from BuilderWatch by both draw and the tooltip, and togglePin changes it by
 * the item's registry key.
 */
package com.renronix.allayfolks.client;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.client.screen.AllayGui;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.item.ItemStack;

/**
 * The shared look of one item grid.
 *
 * {@link #draw} paints the inset, the slots and whatever sits on each slot, and says which line
 * the pointer is over. {@link #at} finds a line from a point, and the tooltips describe a line.
 */
public final class GatherGrid {
    /**
     * Pixel distance between slot origins; the 20-pixel slot sprite sits 1 pixel in, leaving a
     * 1-pixel gap on each side of a cell.
     */
    public static final int CELL = 22;

    private static final Identifier CHECK = AllayFolks.id("icon/check_small");

    private static final int WARN = 0xFFA0400A;
    private static final int PIN = 0xFFE0B040;
    private static final int SKIP = 0xFFC02A1A;

    private GatherGrid() {}

    /** Rows a given number of lines needs in a grid this wide. Never less than one. */
    public static int rowsOf(int lines, int cols) {
        // Ceiling division: 45 lines in 9 columns gives (45+8)/9 = 5 rows, 46 gives 6, and 0 gives
        // 0, which is raised to 1. cols must be positive.
        return Math.max(1, (lines + cols - 1) / cols);
    }

    /**
     * Paints the grid starting at (x,y) with slots GatherGrid.CELL apart, `rows` deep and starting
     * `scroll` rows down, drawn into the variant's inset. Returns the line under (mx,my), or null.
     */
    public static @Nullable BuilderTrackers.Line draw(GuiGraphicsExtractor g, Font font, String variant,
                                                      List<BuilderTrackers.Line> lines, int x, int y,
                                                      int cols, int rows, int scroll, int mx, int my) {
        // The inset reaches 2 pixels past the cells on every side, hence the -2 offsets and +4
        // sizes.
        g.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "inset"),
                x - 2, y - 2, cols * CELL + 4, rows * CELL + 4);

        // Pinned items get a mark.
        Set<Identifier> pins = BuilderWatch.pins();

        BuilderTrackers.Line hovered = null;
        // Index of the first visible line. The loop ends at the last visible row or the end of the
        // list, so a scroll past the end draws only the inset and returns null.
        int first = scroll * cols;
        for (int i = first; i < Math.min(lines.size(), first + rows * cols); i++) {
            BuilderTrackers.Line line = lines.get(i);
            int sx = x + (i % cols) * CELL;
            int sy = y + (i / cols - scroll) * CELL;

            g.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "slot"),
                    sx + 1, sy + 1, 20, 20);

            // Kind 2 is a ready line, kind 3 a skipped one.
            boolean done = line.kind() == BuilderTrackers.Line.READY;
            boolean skip = line.kind() == BuilderTrackers.Line.SKIPPED;
            g.fakeItem(line.stack(), sx + 3, sy + 3);
            g.pose().pushMatrix();
            g.pose().translate(0.0f, 0.0f);
            if (done || skip) {
                // A pale veil over the item; skipped lines get a denser one (alpha 0xB0) than
                // ready lines (alpha 0x99).
                g.fill(sx + 3, sy + 3, sx + 19, sy + 19, skip ? 0xB0E8D8B8 : 0x99E8D8B8);
            }
            int get = line.toGet();
            if (skip) {
                g.text(font, "×", sx + 7, sy + 6, ARGB.opaque(SKIP), false);
            } else if (done || get == 0) {
                tick(g, sx + 13, sy + 13, !done);
            } else {
                String shown = BuilderTrackers.count(get);
                // Right-aligns the count so that its right edge falls at sx+20, whatever its
                // width.
                g.text(font, shown, sx + 3 + 17 - font.width(shown), sy + 3 + 9, 0xFFFFFFFF, true);
            }
            if (line.insteadOf() != null) {
                // Half-size icon of the item this one replaces, struck through.
                g.pose().pushMatrix();
                g.pose().translate(sx + 12, sy + 1);
                g.pose().scale(0.5f, 0.5f);
                g.fakeItem(new ItemStack(line.insteadOf()), 0, 0);
                g.pose().popMatrix();
                g.pose().pushMatrix();
                g.pose().translate(0.0f, 0.0f);
                // A 1-pixel strike across the half-size icon, which spans 8 pixels from sx+12.
                g.fill(sx + 12, sy + 5, sx + 20, sy + 6, SKIP);
                g.pose().popMatrix();
            }
            if (pins.contains(BuiltInRegistries.ITEM.getKey(line.stack().getItem()))) {
                g.text(font, "●", sx + 2, sy + 1, ARGB.opaque(PIN), true);
            }

            // Only the 20x20 slot sprite counts as hovered, so the gaps between slots hover
            // nothing; at, by contrast, maps the whole 22-pixel cell.
            if (mx >= sx + 1 && mx < sx + 21 && my >= sy + 1 && my < sy + 21) {
                hovered = line;
                g.fill(sx + 3, sy + 3, sx + 19, sy + 19, 0x40FFFFFF);
            }
            // Closes the matrix opened before the slot's marks, so every iteration leaves the pose
            // as it found it.
            g.pose().popMatrix();
        }
        return hovered;
    }

    /**
     * A 7x7 check sprite, tinted blue when yours is true and left white otherwise.
     */
    public static void tick(GuiGraphicsExtractor g, int x, int y, boolean yours) {
        g.blitSprite(RenderPipelines.GUI_TEXTURED, CHECK, x, y, 7, 7, yours ? 0xFF73A6FF : 0xFFFFFFFF);
    }

    /** The line a point lands on, or null. */
    public static @Nullable BuilderTrackers.Line at(List<BuilderTrackers.Line> lines, int x, int y,
                                                    int cols, int rows, int scroll, double mx, double my) {
        // floor rather than a cast, so a point just left of or above the grid gives -1 and is
        // rejected; a cast would turn -0.5 into 0.
        int col = (int) Math.floor((mx - x) / CELL);
        int row = (int) Math.floor((my - y) / CELL);
        if (col < 0 || col >= cols || row < 0 || row >= rows) return null;
        // Example: with cols 9 and scroll 2, a point in row 1, column 3 gives index (1+2)*9+3 =
        // 30, and an index past the end of the list gives null.
        int i = (row + scroll) * cols + col;
        return i < lines.size() ? lines.get(i) : null;
    }

    /** Pins or unpins the line's item. */
    public static void togglePin(BuilderTrackers.Line line) {
        BuilderWatch.togglePin(BuiltInRegistries.ITEM.getKey(line.stack().getItem()));
    }

    /** The tooltip, in full. `changesHint`: also add the hint about changing this item. */
    public static List<Component> tooltip(BuilderTrackers.Line line, boolean changesHint) {
        List<Component> tip = tooltip(line);
        if (changesHint) {
            // A line is live when it is neither skipped nor replaced; otherwise the hint offers
            // changing it back.
            boolean live = line.kind() != BuilderTrackers.Line.SKIPPED && line.insteadOf() == null;
            tip.add(Component.translatable(live
                            ? "screen.allayfolks.builder_list.change_hint"
                            : "screen.allayfolks.builder_list.change_back_hint")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        return tip;
    }

    public static List<Component> tooltip(BuilderTrackers.Line line) {
        List<Component> tip = new ArrayList<>();
        tip.add(line.stack().getHoverName());
        if (line.kind() == BuilderTrackers.Line.SKIPPED) {
            tip.add(Component.translatable("screen.allayfolks.builder_list.skipped")
                    .withStyle(ChatFormatting.RED));
            // Skipped lines stop after the name and the skipped note, with no counts and no pin
            // hint.
            return tip;
        }
        if (line.insteadOf() != null) {
            tip.add(Component.translatable("screen.allayfolks.builder_list.instead_of",
                            new ItemStack(line.insteadOf()).getHoverName())
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
        tip.add(Component.translatable("screen.allayfolks.builder_list.needs", line.left())
                .withStyle(ChatFormatting.GRAY));
        tip.add(Component.translatable("screen.allayfolks.builder_list.has", line.have())
                .withStyle(ChatFormatting.GRAY));
        tip.add(Component.translatable("screen.allayfolks.builder_list.yours", line.yours())
                .withStyle(ChatFormatting.GRAY));
        int get = line.toGet();
        // Same precedence as the slot marks in draw: ready first, then covered when nothing is
        // left to get, then the count still to get.
        if (line.kind() == BuilderTrackers.Line.READY) {
            tip.add(Component.translatable("screen.allayfolks.builder_list.ready")
                    .withStyle(ChatFormatting.DARK_GREEN));
        } else if (get == 0) {
            tip.add(Component.translatable("screen.allayfolks.builder_list.covered")
                    .withStyle(ChatFormatting.DARK_AQUA));
        } else {
            tip.add(Component.translatable("screen.allayfolks.builder_list.to_get", get)
                    .withStyle(ChatFormatting.GOLD));
        }
        // The pin set is read on every call, so the pin or unpin hint follows togglePin at once.
        boolean pinned = BuilderWatch.pins().contains(BuiltInRegistries.ITEM.getKey(line.stack().getItem()));
        tip.add(Component.translatable(pinned
                        ? "screen.allayfolks.builder_list.unpin"
                        : "screen.allayfolks.builder_list.pin")
                .withStyle(ChatFormatting.DARK_GRAY));
        return tip;
    }
}
