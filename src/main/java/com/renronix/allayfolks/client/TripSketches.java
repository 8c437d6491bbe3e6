package com.renronix.allayfolks.client;

import com.renronix.allayfolks.colony.TripPath;
import com.renronix.allayfolks.entity.EntityNbt;

import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * Client-side sketch of the cartographer's trips in progress and her notes: an outline of each area being mapped,
 * the path to it dotted in two colours (flown and still to fly), sparkles and the traveller's head where the clock
 * says the trip has got to, and a marker for every note.
 *
 * <p>The server sends all trips at once; progress is advanced here from the game clock between replies.
 */
public final class TripSketches {

    /** Outline of the area being mapped. */
    private static final int AREA = 0xFF1E50B0;
    /** The path already flown, and the path still to fly. */
    private static final int FLOWN = 0xFF3A2410;
    /**
     * The same colour as FLOWN with alpha lowered from 0xFF to 0x88, so the part still to fly
     * shows fainter.
     */
    private static final int TO_FLY = 0x883A2410;

    /**
     * Replaced whole by each reply and never edited in place; both stay empty until the first
     * reply arrives.
     */
    private static ListTag trips = new ListTag();
    private static ListTag notes = new ListTag();
    /** The roster names from the last reply. */
    private static List<String> team = List.of();

    /** The names on her roster. */
    public static List<String> team() {
        return team;
    }
    private static long clock;
    private static long clockAt;

    private TripSketches() {}

    /**
     * Takes one full reply: trips, notes, roster and the server clock. A missing list becomes
     * empty, and a missing clock becomes 0.
     */
    public static void receive(CompoundTag data) {
        trips = data.getListOrEmpty("Trips");
        notes = data.getListOrEmpty("Notes");
        java.util.List<String> names = new java.util.ArrayList<>();
        // A roster entry that is not a string is kept as an empty name, so the list keeps its
        // length.
        data.getListOrEmpty("Team").forEach(n -> names.add(n.asString().orElse("")));
        team = names;
        clock = data.getLongOr("Clock", 0L);
        // Records local game time with the server clock, so progress() can move the clock forward
        // between replies.
        clockAt = gameTime();
    }

    private static long gameTime() {
        // Returns 0 when no level is loaded.
        return Minecraft.getInstance().level == null ? 0L : Minecraft.getInstance().level.getGameTime();
    }

    /** Ask the server for the trips, unless asked recently. */
    public static void ask() { ask(false); }

    private static long askedAt = Long.MIN_VALUE;

    /**
     * Ask the server for the trips: at most once every 100 game ticks (or again once the clock has gone backwards),
     * or right away when {@code now} is set.
     */
    public static void ask(boolean now) {
        long time = gameTime();
        // time < askedAt covers a clock that has jumped back, so a lower time does not block
        // asking until it catches up.
        if (now || askedAt == Long.MIN_VALUE || time - askedAt >= 100L || time < askedAt) {
            askedAt = time;
            net.neoforged.neoforge.client.network.ClientPacketDistributor
                    .sendToServer(new com.renronix.allayfolks.entity.job.CartographerMap.TripsAsk());
        }
    }

    /** The colours a mapping trip's sparkles pick from. */
    private static final int[] SPARKLE = { 0xFFFFFFFF, 0xFFBFEFFF, 0xFF7FD8FF, 0xFFD8B8FF };

    /** Sparkles within {@code radius} of a trip's position, clipped to {@code [x0,y0,x1,y1)}. Seeded by the trip, so
     *  each trip glitters in its own pattern. */
    private static void sparkles(GuiGraphicsExtractor graphics, int seed, int cx, int cy, int radius,
            int x0, int y0, int x1, int y1) {
        long time = Util.getMillis();
        for (int i = 0; i < 14; i++) {
            // A new random spot every 1.2 seconds.
            long life = time / 1200L + i * 7L;
            // The same trip, slot and index give the same seed, so a sparkle stays put for its
            // whole 1.2 s slot.
            Random random = new Random(seed * 31L + life * 1000003L + i);
            // A 173 ms offset per index, so the crosses below flash out of step with each other.
            float age = (time + i * 173L) % 1200L / 1200.0F;
            // The spread covers a square of side 2 * radius, not a circle.
            int sx = cx + (int) ((random.nextFloat() * 2F - 1F) * radius);
            int sy = cy + (int) ((random.nextFloat() * 2F - 1F) * radius);
            if (sx < x0 || sx >= x1 || sy < y0 || sy >= y1) {
                continue;
            }
            int colour = SPARKLE[random.nextInt(SPARKLE.length)];
            graphics.fill(sx, sy, sx + 1, sy + 1, colour);
            if (age > 0.3F && age < 0.7F) {
                // A small cross for part of each cycle.
                graphics.fill(sx - 1, sy, sx + 2, sy + 1, colour & 0xAAFFFFFF);
                graphics.fill(sx, sy - 1, sx + 1, sy + 2, colour & 0xAAFFFFFF);
            }
        }
    }

    /** The tooltip for a note: the place's name, the note's line about it, then who wrote it. */
    private static List<Component> noteTip(CompoundTag note, Identifier id) {
        int kind = note.getIntOr("K", 0);
        Component place = com.renronix.allayfolks.entity.job.CartographerDestinations.name(kind, id);
        // Kind 0 is a biome. Any other kind is "home" if the id's path ends in allay_home,
        // otherwise "structure".
        String what = kind == 0 ? "biome" : id.getPath().endsWith("allay_home") ? "home" : "structure";
        // A line for the writer's variant, if the language has one
        String voiced = "note.allayfolks." + note.getStringOr("Variant", "") + "." + what;
        // Falls back to the generic key when the language has no line for this variant, including
        // when Variant is missing.
        String key = net.minecraft.locale.Language.getInstance().has(voiced)
                ? voiced : "note.allayfolks." + what;

        java.util.List<Component> lines = new java.util.ArrayList<>();
        lines.add(place.copy().withStyle(net.minecraft.ChatFormatting.YELLOW));
        lines.add(Component.translatable(key, place).withStyle(net.minecraft.ChatFormatting.ITALIC));
        if (!note.getStringOr("By", "").isEmpty()) {
            lines.add(Component.translatable("note.allayfolks.by", note.getStringOr("By", ""))
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        }
        return lines;
    }

    /** How far along the trip the clock says she is, from 0 to 1, by game-time. */
    private static double progress(CompoundTag trip) {
        // The server clock plus local ticks since the reply, never less than the clock received.
        // Example: Clock 1000 received at local 500, local now 540, gives 1040. With Start 1000
        // and FlyEnd 1200, that is 0.2.
        long now = clock + Math.max(0L, gameTime() - clockAt);
        long start = trip.getLongOr("Start", 0L);
        long flyEnd = trip.getLongOr("FlyEnd", 0L);
        // A trip whose end is not after its start counts as 0, which also avoids dividing by zero.
        return flyEnd <= start ? 0.0 : Math.max(0.0, Math.min(1.0, (double) (now - start) / (flyEnd - start)));
    }

    /**
     * Draws the notes and trips in {@code dimension} through {@code where}, clipped to {@code [x0,y0)-[x1,y1)}.
     * Returns the tooltip for whatever is under the mouse (a note, or a traveller's name and progress), or null.
     */
    @Nullable
    public static List<Component> draw(GuiGraphicsExtractor graphics, String dimension, Projection where,
            int x0, int y0, int x1, int y1, int mouseX, int mouseY) {
        List<Component> tip = null;
        // Pixels per block; a projection that does not scale leaves nothing to draw.
        double pxPerBlock = Math.abs(where.x(1000.0) - where.x(0.0)) / 1000.0;
        if (pxPerBlock <= 0.0) {
            return null;
        }
        // Every path out after this point must reach disableScissor, so do not add returns inside
        // the loops.
        graphics.enableScissor(x0, y0, x1, y1);
        for (Tag t : notes) {
            CompoundTag note = (CompoundTag) t;
            Identifier id = Identifier.tryParse(note.getStringOr("Id", ""));
            if (id == null || !note.getStringOr("Dim", "").equals(dimension)) {
                continue;
            }
            // The + 0.5 places the marker at the centre of the block.
            int px = (int) where.x(note.getIntOr("X", 0) + 0.5);
            int py = (int) where.y(note.getIntOr("Z", 0) + 0.5);
            // A note outside the clip is neither drawn nor hoverable.
            if (px < x0 || px >= x1 || py < y0 || py >= y1) {
                continue;
            }
            com.renronix.allayfolks.client.screen.CartographerScreen.drawPlace(
                    graphics, note.getIntOr("K", 0), id, px, py, 8);
            // Later notes replace an earlier tip, and a hovered traveller below replaces any note.
            if (Math.abs(mouseX - px) <= 4 && Math.abs(mouseY - py) <= 4) {
                tip = noteTip(note, id);
            }
        }
        for (Tag t : trips) {
            CompoundTag trip = (CompoundTag) t;
            if (!trip.getStringOr("Dim", "").equals(dimension)) {
                continue;
            }
            // Area is in chunks: min x, min z, max x, max z. Trips without exactly four values are
            // skipped.
            int[] area = trip.getIntArray("Area").orElse(new int[0]);
            if (area.length != 4) {
                continue;
            }
            double[] to = trip.contains("ToX")
                    ? new double[] { trip.getDoubleOr("ToX", 0.0), trip.getDoubleOr("ToZ", 0.0) } : null;
            TripPath path = new TripPath(area,
                    new double[] { trip.getDoubleOr("FromX", 0.0), trip.getDoubleOr("FromZ", 0.0) },
                    to, trip.getIntOr("Sight", 0));
            double f = progress(trip);

            // The area being mapped, in chunks.
            int ax0 = (int) where.x(area[0] * 16.0);
            int az0 = (int) where.y(area[1] * 16.0);
            // The + 1 is needed because the max chunk is inclusive. Example: area {2, 3, 4, 5}
            // spans blocks x 32 to 80 and z 48 to 96.
            int ax1 = (int) where.x((area[2] + 1) * 16.0);
            int az1 = (int) where.y((area[3] + 1) * 16.0);
            // At least 1 px each way, so an area smaller than a pixel still shows.
            graphics.outline(ax0, az0, Math.max(1, ax1 - ax0), Math.max(1, az1 - az0), AREA);

            // The path, a dot every four pixels, coloured by whether it has been flown yet.
            double length = path.length();
            // Four pixels expressed in blocks. Example: at 0.25 px per block, a dot every 16
            // blocks.
            double step = 4.0 / pxPerBlock;
            // The length > 0 test keeps a zero-length path from dividing by zero.
            for (double d = 0; d <= length && length > 0; d += step) {
                double[] at = path.at(d / length);
                int px = (int) where.x(at[0]);
                int py = (int) where.y(at[1]);
                if (px < x0 || px >= x1 || py < y0 || py >= y1) {
                    continue;
                }
                // Dots at or before fraction f of the path count as flown.
                graphics.fill(px, py, px + 1, py + 1, d / length <= f ? FLOWN : TO_FLY);
            }

            // The traveller, where the clock says the trip has got to.
            double[] now = path.at(f);
            // Rounded rather than truncated, because the 8 px head is placed at hx - 4, hy - 4.
            int hx = (int) Math.round(where.x(now[0]));
            int hy = (int) Math.round(where.y(now[1]));
            // Sparkles around the traveller, spread by its sight and seeded by the trip's id.
            sparkles(graphics, trip.read("Id", net.minecraft.core.UUIDUtil.CODEC).orElse(null).hashCode(),
                    hx, hy, Math.max(6, (int) (trip.getIntOr("Sight", 0) * pxPerBlock / 2)), x0, y0, x1, y1);

            // The head and its tooltip appear only inside the clip. The sparkles do their own
            // clipping.
            if (hx >= x0 && hx < x1 && hy >= y0 && hy < y1) {
                EntityNbt.typeOf(trip.getStringOr("Type", ""))
                        .ifPresent(type -> com.renronix.allayfolks.client.screen.AllayGui.renderHead(graphics, type,
                                trip.read("Id", net.minecraft.core.UUIDUtil.CODEC).orElse(null),
                                trip.getCompoundOrEmpty("Look"), hx - 4, hy - 4, 8));
                if (Math.abs(mouseX - hx) <= 4 && Math.abs(mouseY - hy) <= 4) {
                    tip = List.of(
                            Component.literal(trip.getStringOr("Name", "")).withStyle(net.minecraft.ChatFormatting.YELLOW),
                            Component.translatable("screen.allayfolks.roster.mapping_done", (int) (f * 100)));
                }
            }
        }
        graphics.disableScissor();
        return tip;
    }

    /** Where a world point lands on the chart being drawn. */
    public interface Projection {
        double x(double wx);
        double y(double wz);
    }

}
