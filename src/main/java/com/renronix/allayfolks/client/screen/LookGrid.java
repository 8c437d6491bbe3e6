package com.renronix.allayfolks.client.screen;

import com.renronix.allayfolks.entity.AbstractModAllay;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ARGB;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A PopupList whose entries are thumbnails in a grid: locked cells sit behind a gate and padlock that rattles when clicked, and ready cells break open with an unlock animation. */
public final class LookGrid extends PopupList {

	static final int COLUMNS = 3;
	private static final int CELL_W = 70, PICTURE_H = 56, CELL_H = 68, GAP = 2;
	private static final int PADDING = 6;
	private static final int TITLE_H = 14;
	/** Margin kept between the popup and the screen's top and bottom. */
	private static final int EDGE = 4;

	/** Progress toward unlocking a cell, drawn as a chip with an item icon. */
	public record Counter(ItemStack icon, int count, int target) { }

	/** Scale and vertical offset of each preview model, shared by the still preview and the turning render. */
	private static final int MODEL_SCALE = 80;
	private static final float MODEL_Y = 0.0625F;
	/** Each entry's unlock progress, or null where the cell has no counter. */
	private Counter[] counters = new Counter[0];

	private static final int COUNTER_H = 13, COUNTER_LIFT = 6;
	/** Ticks of the casting shake and the crack-open's end. */
	private static final float SHAKE_END = 10, CRACK_END = 18;
	/** The gate doors part between DOORS_START and DOORS_END; the model turns between TWIRL_START and TWIRL_END. */
	private static final float DOORS_START = 22, DOORS_END = 32, TWIRL_START = 30, TWIRL_END = 48;
	/** The "unlocked!" ribbon slides in from RIBBON_IN and sweeps off after RIBBON_OUT. */
	private static final float RIBBON_IN = 36, RIBBON_OUT = 82;
	/** All unlock animation ends here. */
	private static final float UNLOCK_END = 92;

	private final String variant;
	private final List<Entry> entries;
	private final Component switchLabel;
	private final BooleanSupplier switchOn;
	private final Runnable onSwitch;
	private final java.util.List<Component> switchTooltip;
	private static final int SWITCH_LINE_H = 14;
	private final int x;
	private final int y;
	private final int maxRows;
	private int scroll;
	private static final int BAR_W = 7;
	private static final int BAR_RIGHT = 5;
	private boolean dragging;

	public static LookGrid open(String variant, Component title, List<Entry> entries, java.util.List<AbstractModAllay> models, int centerX, int y, int screenHeight, IntConsumer onPick, Component switchLabel, BooleanSupplier switchOn, Runnable onSwitch, java.util.List<Component> switchTooltip) {
		// Rows that fit between EDGE margins above and below, after the title, padding and switch
		// line, never fewer than 1. For example, a 240 px screen gives (240 - 8 - 14 - 2 - 6 + 2 -
		// 14) / 70 = 2 rows.
		int maxRows = Math.max(1, (screenHeight - 2 * EDGE - TITLE_H - GAP - PADDING + GAP - SWITCH_LINE_H) / (CELL_H + GAP));
		// Ceiling division, e.g. 7 entries in 3 columns give 3 rows.
		int rows = Math.min((entries.size() + COLUMNS - 1) / COLUMNS, maxRows);
		// This must match height(), or the clamp below places the popup by the wrong size.
		int listH = TITLE_H + GAP + rows * (CELL_H + GAP) + PADDING - GAP + SWITCH_LINE_H;
		// Keeps the bottom 4 px above the screen's bottom. If the popup is taller than the screen,
		// the top stays at 4 and wins.
		return new LookGrid(variant, title, entries, models, centerX, Math.max(4, Math.min(y, screenHeight - 4 - listH)), maxRows, onPick, switchLabel, switchOn, onSwitch, switchTooltip);
	}

	private java.util.List<AbstractModAllay> models;
	private IntPredicate ready = i -> false;
	private static final int HITS_TO_OPEN = 3;
	private int[] hits = new int[0], played = new int[0];
	private int lockHovered = -1;
	private long[] wiggleAt = new long[0];

	private long[] unlockStart = new long[0];
	private boolean[] fresh = new boolean[0];
	private boolean[] openedHere = new boolean[0];
	private IntConsumer onUnlock = i -> { };
	private IntConsumer onPick;

	/** Which locks can be broken open, which cells carry the new badge, and what to call when a lock is opened. */
	public void setUnlocks(IntPredicate ready, boolean[] fresh, IntConsumer onUnlock) {
		this.ready = ready;
		// The array is kept as given, not copied. Indexes beyond its length read as not fresh.
		this.fresh = fresh;
		this.onUnlock = onUnlock;
	}

	public void setCounters(Counter[] counters) {
		this.counters = counters;
	}

	public void scrollToEnd() {
		scroll = Math.max(0, rows() - shownRows());
	}

	/** The counter chip along the bottom of the picture: item icon, "count/target" and a progress bar. */
	private void drawCounter(GuiGraphicsExtractor graphics, Font font, Counter counter, int cx, int cy) {
		int top = cy + PICTURE_H - COUNTER_H - 2;
		int left = cx + 3, chipW = CELL_W - 6;
		graphics.fill(left, top, left + chipW, top + COUNTER_H, 0xC0201610);
		graphics.fill(left + 1, top + 1, left + chipW - 1, top + 2, 0x30FFFFFF);
		// A target of 0 or less shows an empty bar instead of dividing by zero. Overshoot is
		// capped at full.
		float done = counter.target() <= 0 ? 0 : Math.min(1, (float) counter.count() / counter.target());
		graphics.fill(left + 1, top + COUNTER_H - 2, left + chipW - 1, top + COUNTER_H - 1, 0xFF3A2A1C);
		graphics.fill(left + 1, top + COUNTER_H - 2, left + 1 + Math.round((chipW - 2) * done), top + COUNTER_H - 1, 0xFFE8B84A);
		// The count is capped at the target, e.g. 15 of 10 reads "10/10".
		String text = shortNumber(Math.min(counter.count(), counter.target())) + "/" + shortNumber(counter.target());
		int textW = font.width(text);
		int iconW = 12;
		// Centres the icon and text as one group. iconW is the item's 16 px drawn at 0.75 scale.
		int tx = cx + (CELL_W - iconW - 2 - textW) / 2;
		graphics.pose().pushMatrix();
		graphics.pose().translate(tx, top - 1);
		graphics.pose().scale(0.75f, 0.75f);
		graphics.item(counter.icon(), 0, 0);
		graphics.pose().popMatrix();
		// A new stratum puts the text above the item icon.
		graphics.nextStratum();
		graphics.text(font, text, tx + iconW + 2, top + 2, 0xFFF0E2C0, true);
	}

	/** Numbers of a thousand or more as "1.2k", dropping a zero tenth. */
	private static String shortNumber(int n) {
		if (n < 1000) return Integer.toString(n);
		int tenths = n / 100;
		// Truncates rather than rounds, e.g. 1250 gives "1.2k", 1999 gives "1.9k" and 2000 gives
		// "2k".
		return (tenths % 10 == 0 ? Integer.toString(tenths / 10) : tenths / 10 + "." + tenths % 10) + "k";
	}

	private boolean isReady(int i) {
		// openedHere is sized to the entries in the constructor. Once a cell is opened here it
		// never counts as ready again, whatever the predicate says.
		return i < openedHere.length && !openedHere[i] && ready.test(i);
	}

	/** Age of this entry's unlock animation in ticks, or -1 before it starts. */
	private float unlockTicks(int i) {
		// Nanoseconds to ticks at 50 ms per tick. A start of 0 means not started, e.g. 1.5 s after
		// start gives 30 ticks.
		return i < unlockStart.length && unlockStart[i] != 0 ? (System.nanoTime() - unlockStart[i]) / 50_000_000f : -1;
	}

	private boolean unlocking(int i) {
		float t = unlockTicks(i);
		return t >= 0 && t < UNLOCK_END;
	}

	/** Draws an entry's picture in place of its model; yaw and hop animate the unlock turn. */
	public interface Picture {
		void draw(GuiGraphicsExtractor graphics, int index, int x1, int y1, int x2, int y2, float yaw, float hop);
	}

	@Nullable
	private Picture pictures;

	public void setPictures(Picture pictures) {
		this.pictures = pictures;
	}

	public void setModels(java.util.List<AbstractModAllay> models) {
		this.models = models;
	}

	public int size() {
		return entries.size();
	}

	private LookGrid(String variant, Component title, List<Entry> entries, java.util.List<AbstractModAllay> models, int centerX, int y, int shownRows, IntConsumer onPick, Component switchLabel, BooleanSupplier switchOn, Runnable onSwitch, java.util.List<Component> switchTooltip) {
		super(variant, title, entries, centerX - width() / 2, y, width(), onPick);
		this.variant = variant;
		this.entries = entries;
		this.models = models;
		this.switchLabel = switchLabel;
		this.switchOn = switchOn;
		this.onSwitch = onSwitch;
		this.switchTooltip = switchTooltip;
		this.x = centerX - width() / 2;
		this.y = y;
		this.maxRows = shownRows;
		this.onPick = onPick;
		// The per-entry state arrays are sized here. fresh and counters come from setters and may
		// be shorter, so they are bounds-checked where read.
		this.unlockStart = new long[entries.size()];
		this.wiggleAt = new long[entries.size()];
		this.hits = new int[entries.size()];
		this.openedHere = new boolean[entries.size()];
		this.played = new int[entries.size()];
	}

	static int width() {
		// 6 + 3 * 72 - 2 + 4 + 7 + 5 = 236 px. The constructor and open() centre on this.
		return PADDING + COLUMNS * (CELL_W + GAP) - GAP + 4 + BAR_W + BAR_RIGHT;
	}

	private int rows() {
		return (entries.size() + COLUMNS - 1) / COLUMNS;
	}

	private int shownRows() {
		return Math.min(rows(), maxRows);
	}

	public void scrolled(double delta) {
		// One row per wheel notch, regardless of the delta's size. A positive delta scrolls up.
		// The result stays within 0 and the last full page.
		scroll = Math.max(0, Math.min(rows() - shownRows(), scroll - (int) Math.signum(delta)));
	}

	private boolean overBar(double mouseX, double mouseY) {
		int gridY = y + TITLE_H + GAP;
		// The hit area is 1 px wider on each side than the drawn bar. It exists only while rows
		// are hidden.
		return rows() > shownRows() && mouseX >= x + width() - BAR_W - BAR_RIGHT - 1 && mouseX < x + width() - BAR_RIGHT + 1 && mouseY >= gridY && mouseY < gridY + shownRows() * (CELL_H + GAP) - GAP;
	}

	private int switchLineY() {
		return y + TITLE_H + GAP + shownRows() * (CELL_H + GAP) - GAP + 4;
	}

	private int switchX(Font font) {
		return x + PADDING + font.width(switchLabel) + 4;
	}

	private boolean overSwitch(double mouseX, double mouseY) {
		int cy = switchLineY();
		// The hit box runs from the label's left edge to the end of the 18 px switch, and from 2
		// px above the line to 10 px below it.
		return mouseX >= x + PADDING && mouseX < switchX(Minecraft.getInstance().font) + 18 && mouseY >= cy - 2 && mouseY < cy + 9 + 1;
	}

	@Override
	public java.util.List<Component> tooltipAt(double mouseX, double mouseY) {
		if (overSwitch(mouseX, mouseY)) return switchTooltip;
		int i = entryAt(mouseX, mouseY);
		if (i >= 0 && openedHere[i]) {
			// Opened here: only the first and last tooltip lines.
			java.util.List<Component> mine = entries.get(i).tooltip();
			// Keeps the first and last lines. A tooltip of two lines or fewer shows whole.
			return mine.size() > 2 ? java.util.List.of(mine.get(0), mine.get(mine.size() - 1)) : mine;
		}
		if (i >= 0 && isReady(i)) {
			// Ready, not yet broken: only the first two lines.
			java.util.List<Component> mine = entries.get(i).tooltip();
			// subList is a view onto the entry's own tooltip list.
			return mine.size() > 2 ? mine.subList(0, 2) : mine;
		}
		if (i >= 0 && i < counters.length && counters[i] != null) {
			// Counted progress: the tooltip shows only over the counter chip.
			int ty = cellY(i) + PICTURE_H - COUNTER_H - 2;
			boolean counter = mouseX >= cellX(i) + 3 && mouseX < cellX(i) + CELL_W - 3 && mouseY >= ty && mouseY < ty + COUNTER_H;
			return counter ? entries.get(i).tooltip() : java.util.List.of();
		}
		return super.tooltipAt(mouseX, mouseY);
	}

	@Override
	public boolean click(double mouseX, double mouseY) {
		// Order matters. A cell mid-unlock swallows clicks. A ready lock takes HITS_TO_OPEN - 1
		// rattling hits, and the next click commits it. A sealed lock only rattles. Only a cell
		// opened in this popup that is not current gets picked here. Enabled cells and current
		// ones fall through to super.click.
		int i = entryAt(mouseX, mouseY);
		if (i >= 0 && unlocking(i)) return false;
		if (i >= 0 && isReady(i) && hits[i] < HITS_TO_OPEN - 1) {
			hits[i]++;
			wiggleAt[i] = System.currentTimeMillis();
			uiSound(SoundEvents.CHAIN_HIT, 1.2f + hits[i] * 0.2f);
			uiSound(SoundEvents.AMETHYST_BLOCK_HIT, 1.3f + hits[i] * 0.15f);
			return false;
		}
		if (i >= 0 && !isReady(i) && !openedHere[i] && !entries.get(i).enabled()) {
			// Sealed: the padlock rattles.
			wiggleAt[i] = System.currentTimeMillis();
			uiSound(SoundEvents.CHAIN_HIT, 1.6f);
			return false;
		}
		if (i >= 0 && isReady(i)) {
			// Commit: start the unlock animation and report the unlock right away.
			hits[i] = HITS_TO_OPEN;
			unlockStart[i] = System.nanoTime();
			openedHere[i] = true;
			// Clearing the beat mask lets every unlock sound play from tick 0.
			played[i] = 0;
			// The unlock is reported when the animation starts, not when it ends.
			onUnlock.accept(i);
			return false;
		}
		if (i >= 0 && openedHere[i] && !entries.get(i).current()) {
			onPick.accept(i);
			return true;
		}
		if (overSwitch(mouseX, mouseY)) {
			onSwitch.run();
			return false;
		}
		if (overBar(mouseX, mouseY)) {
			dragging = true;
			dragged(mouseY);
			return false;
		}
		return super.click(mouseX, mouseY);
	}

	public void dragged(double mouseY) {
		if (dragging) {
			int gridY = y + TITLE_H + GAP;
			int trackH = shownRows() * (CELL_H + GAP) - GAP;
			// The cursor's place on the track, clamped to 0..1, picks the nearest scroll row, e.g.
			// halfway down with 3 hidden rows gives row 2 (1.5 rounds up).
			double frac = Math.max(0, Math.min(1, (mouseY - gridY) / trackH));
			scroll = (int) Math.round(frac * (rows() - shownRows()));
		}
	}

	public void released() {
		dragging = false;
	}

	private boolean shown(int index) {
		int row = index / COLUMNS - scroll;
		return row >= 0 && row < shownRows();
	}

	@Override
	public int height() {
		// For example, 2 shown rows give 14 + 2 + 140 + 6 - 2 + 14 = 174 px.
		return TITLE_H + GAP + shownRows() * (CELL_H + GAP) + PADDING - GAP + SWITCH_LINE_H;
	}

	private int cellX(int index) {
		return x + PADDING + (index % COLUMNS) * (CELL_W + GAP);
	}

	private int cellY(int index) {
		return y + TITLE_H + GAP + (index / COLUMNS - scroll) * (CELL_H + GAP);
	}

	@Override
	public int entryAt(double mouseX, double mouseY) {
		for (int i = 0; i < entries.size(); i++) {
			if (shown(i) && mouseX >= cellX(i) && mouseX < cellX(i) + CELL_W && mouseY >= cellY(i) && mouseY < cellY(i) + CELL_H) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int[] spotOf(int index) {
		return new int[] { cellX(index) + CELL_W / 2, cellY(index) + CELL_H / 2 };
	}
	/** The padlock pixels: '.' transparent, 'K' ink, 'W' bow white, 's' bow shadow, 'd' shackle dark, 'o' iron, 'Y' gold, 'g' gold shadow, 'G' deep gold, 'H' keyhole. */
	private static final String[] LOCK = { "..KKKKKKK..", ".KWWWWWsdK.", "KWWsssssddK", "KWsKKKKKsdK", "KWsK...KsdK", "KWsK...KsdK", "KWsKoooKsdK", "KoYYYYYYYoK", "KYGGGGGGGgK", "KGGGHHHGGgK", "KGGGGHGGGgK", "KGGGHHHGggK", ".KoGGGgggK.", "..KKKKKKK.." };
	private static final int LOCK_W = LOCK[0].length(), LOCK_H = LOCK.length;

	private static int lockColour(char dot) {
		// 0 means a transparent dot. Every real colour here is opaque, so none can collide with
		// it.
		return switch (dot) {
			case 'G' -> 0xFFF2A62C;
			case 'Y' -> 0xFFFFE066;
			case 'g' -> 0xFFD4861E;
			case 'o' -> 0xFFB5522A;
			case 'W' -> 0xFFDDE5F0;
			case 's' -> 0xFF8C9AB2;
			case 'd' -> 0xFF5C6984;
			case 'K' -> 0xFF1E1826;
			case 'H' -> 0xFF1E1826;
			default -> 0;
		};
	}
	/** Metal shades for the gate: deep edge / lit slat / mid face / shaded inner slat. */
	private static final int BAR_OUTLINE = 0xFF1E1826, BAR_LIT = 0xFFB4BED0, BAR_MID = 0xFF7E8AA0, BAR_SHADE = 0xFF4E586E;

	/** Number of vertical slats in the gate. */
	private static final int GATE_BARS = 7;

	/** Gold frame around a ready or unlocking cell. */
	private static final int GOLD_FRAME = 0xFFFFD250;
	/** Label colour of a ready or unlocking cell. */
	private static final int READY_TEXT = 0xE09A10;

	/** A barred gate over the cell: slats and three crossbars with lit and shaded edges, and screws at every joint. */
	private static void drawGate(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
		int span = w - 6 - 5;
		for (int i = 0; i < GATE_BARS; i++) {
			// Slats are spread evenly. For a 68 px gate the span is 57, so the last slat ends 3 px
			// from the right, matching the 3 px on the left.
			int bx = x + 3 + i * span / (GATE_BARS - 1);
			graphics.fill(bx, y, bx + 5, y + h, BAR_OUTLINE);
			graphics.fill(bx + 1, y, bx + 2, y + h, BAR_LIT);
			graphics.fill(bx + 2, y, bx + 3, y + h, BAR_MID);
			graphics.fill(bx + 3, y, bx + 4, y + h, BAR_SHADE);
		}
		// The three crossbars are 6 px tall, at the top, the middle and the bottom.
		for (int ry : new int[] { y, y + (h / 2) - 3, y + (h - 6) }) {
			graphics.fill(x, ry, x + w, ry + 6, BAR_OUTLINE);
			graphics.fill(x, ry + 1, x + w, ry + 2, BAR_LIT);
			graphics.fill(x, ry + 2, x + w, ry + 4, BAR_MID);
			graphics.fill(x, ry + 4, x + w, ry + 5, BAR_SHADE);
			for (int i = 0; i < GATE_BARS; i++) { // screws where the slats meet the bars
				int bx = x + 3 + i * span / (GATE_BARS - 1);
				graphics.fill(bx + 2, ry + 2, bx + 3, ry + 3, BAR_LIT);
				graphics.fill(bx + 2, ry + 3, bx + 3, ry + 4, BAR_OUTLINE);
			}
		}
	}
	/** The padlock with its shackle raised, drawn LOCK_OPEN_DY pixels higher. */
	private static final int LOCK_OPEN_DY = 4;
	private static final String[] LOCK_OPEN = { "..KKKKKKK..", ".KWWWWWsdK.", "KWWsssssddK", "KWsKKKKKsdK", "KWsK...KsdK", "KWsK...KKKK", "KWsK.......", "KWsK.......", "KWsKooo....", "KoYYYYYHHoK", "KYGGGGGGGgK", "KGGGHHHGGgK", "KGGGGHGGGgK", "KGGGHHHGggK", ".KoGGGgggK.", "..KKKKKKK.." };

	/** Paints the lock art with each dot two pixels wide. */
	private static void drawPadlock(GuiGraphicsExtractor graphics, int x, int y, boolean opened) {
		String[] art = opened ? LOCK_OPEN : LOCK;
		// LOCK_OPEN has 16 rows to the closed lock's 14. It is drawn higher so its body lines up
		// with the closed lock.
		if (opened) y -= LOCK_OPEN_DY;
		for (int row = 0; row < art.length; row++) {
			for (int col = 0; col < LOCK_W; col++) {
				// Every art row must have at least LOCK_W characters, or charAt throws.
				int colour = lockColour(art[row].charAt(col));
				if (colour != 0) graphics.fill(x + col * 2, y + row * 2, x + col * 2 + 2, y + row * 2 + 2, colour);
			}
		}
	}

	@Override
	public void render(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY) {
		graphics.pose().pushMatrix();
		graphics.nextStratum(); // the popup paints on its own plane
		int w = width(), h = height();
		markShown(w, h);
		graphics.fill(x + 3, y + 3, x + w + 3, y + h + 3, 0x50000000);
		graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "window"), x, y, w, h);
		graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "header"), x + 3, y + 3, w - 6, 12);
		graphics.text(font, title(), x + PADDING, y + PADDING - 1, ARGB.opaque(0xFFFFFF), true);
		// Restart the wiggle when the cursor moves onto a ready cell, not every frame of standing over it.
		int hovered = entryAt(mouseX, mouseY);
		if (hovered != lockHovered) {
			lockHovered = hovered;
			if (hovered >= 0 && hovered < wiggleAt.length && isReady(hovered)) wiggleAt[hovered] = System.currentTimeMillis();
		}
		int cy = switchLineY();
		graphics.text(font, switchLabel, x + PADDING, cy + 1, ARGB.opaque(overSwitch(mouseX, mouseY) ? AllayGui.GOOD : AllayGui.TEXT), false);
		JobSettingsPanel.drawSwitch(graphics, switchX(font), cy, switchOn.getAsBoolean());
		if (rows() > shownRows()) {
			int gridY = y + TITLE_H + GAP;
			int trackH = shownRows() * (CELL_H + GAP) - GAP;
			// The thumb is proportional with an 8 px minimum, e.g. a 138 px track with 2 of 5 rows
			// shown gives 55 px.
			int barH = Math.max(8, trackH * shownRows() / rows());
			// The divisor is positive because this block runs only while rows are hidden.
			int barY = gridY + (trackH - barH) * scroll / (rows() - shownRows());
			int barX = x + w - BAR_W - BAR_RIGHT;
			boolean active = dragging || overBar(mouseX, mouseY);
			graphics.fill(barX, gridY, barX + BAR_W, gridY + trackH, 0xFF3B2412);
			graphics.fill(barX + 1, gridY + 1, barX + BAR_W - 1, gridY + trackH - 1, 0xFF6E5A44);
			graphics.fill(barX + 1, gridY + 1, barX + BAR_W - 1, gridY + 2, 0xFF4A3A2A);
			graphics.fill(barX, barY, barX + BAR_W, barY + barH, 0xFF3B2412);
			graphics.fill(barX + 1, barY + 1, barX + BAR_W - 1, barY + barH - 1, active ? 0xFFFFF6E0 : 0xFFE8DCC0);
			graphics.fill(barX + 1, barY + 1, barX + BAR_W - 1, barY + 2, 0xFFFFFFFF);
			graphics.fill(barX + 1, barY + 1, barX + 2, barY + barH - 1, 0xFFFFFFFF);
			graphics.fill(barX + BAR_W - 2, barY + 2, barX + BAR_W - 1, barY + barH - 1, 0xFFA8987A);
			graphics.fill(barX + 2, barY + barH - 2, barX + BAR_W - 1, barY + barH - 1, 0xFFA8987A);
			int gripY = barY + (barH / 2) - 2;
			// Grip lines appear only on a thumb of at least 10 px.
			for (int g = 0; g < 3 && barH >= 10; g++) graphics.fill(barX + 2, gripY + g * 2, barX + BAR_W - 2, gripY + g * 2 + 1, 0xFF8C7A5E);
		}
		for (int i = 0; i < entries.size(); i++) {
			if (!shown(i)) continue;
			Entry entry = entries.get(i);
			int cx = cellX(i), cy2 = cellY(i);
			graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "preview"), cx, cy2, CELL_W, PICTURE_H);
			float t = unlockTicks(i);
			boolean anim = t >= 0 && t < UNLOCK_END;
			boolean ready = isReady(i);
			boolean opened = entry.enabled() || openedHere[i]; // once opened, no gate or padlock is drawn
			AbstractModAllay model = i < models.size() ? models.get(i) : null;
			if (pictures != null) {
				// A Picture, when set, replaces the model render entirely.
				float p = (anim && t >= TWIRL_START && t < TWIRL_END) ? ease((t - TWIRL_START) / (TWIRL_END - TWIRL_START)) : 0;
				pictures.draw(graphics, i, cx + 1, cy2 + 1, cx + CELL_W - 1, cy2 + PICTURE_H - 1, 360 * p, (float) Math.sin(p * Math.PI) * 5);
			} else if (model != null) {
				// inGui is set only for this render and reset in finally even if the render
				// throws.
				model.inGui = true;
				try {
					if (anim && t >= TWIRL_START && t < TWIRL_END) {
						// The model turns a full circle with a small hop.
						float p = ease((t - TWIRL_START) / (TWIRL_END - TWIRL_START));
						// The spin lives in the render state's body rotation rather than the transform, so the feet stay in place.
						renderTurned(graphics, model, cx + 1, cy2 + 1, cx + CELL_W - 1, cy2 + PICTURE_H - 1, 360 * p, (float) Math.sin(p * Math.PI) * 5);
					} else {
						InventoryScreen.extractEntityInInventoryFollowsMouse(graphics, cx + 1, cy2 + 1, cx + CELL_W - 1, cy2 + PICTURE_H - 1, MODEL_SCALE, MODEL_Y, cx + CELL_W / 2f, cy2 + PICTURE_H / 2f, model);
					}
				} finally {
					model.inGui = false;
				}
			}
			graphics.pose().pushMatrix();
			// The padlock sits centred on the picture, a little low.
			int lockX = cx + (CELL_W - LOCK_W * 2) / 2;
			int lockY = cy2 + (PICTURE_H - LOCK_H * 2) / 2 + 2;
			if (anim) {
				drawUnlock(graphics, i, cx, cy2, lockX, lockY, t);
			} else if (!opened) {
				drawGate(graphics, cx + 1, cy2 + 1, CELL_W - 2, PICTURE_H - 2);
				if (ready) {
					drawReadyLock(graphics, lockX, lockY, i, wiggle(i), hits[i]);
				} else {
					// Still counting: the plain padlock, lifted above the counter chip when there is one.
					float shake = wiggle(i);
					Counter counter = i < counters.length ? counters[i] : null;
					// The shake of roughly -1..1 becomes up to 10 degrees of swing and 1.5 px of
					// sway.
					drawTurnedLock(graphics, lockX, lockY - (counter != null ? COUNTER_LIFT : 0), shake * 10, shake * 1.5f, 0);
					if (counter != null) drawCounter(graphics, font, counter, cx, cy2);
				}
			}
			// Outline precedence: current in green, then the gold frame once the doors part, then
			// the hover frame.
			if (entry.current()) {
				graphics.outline(cx, cy2, CELL_W, PICTURE_H, 0xFF2E6B1F);
				graphics.outline(cx + 1, cy2 + 1, CELL_W - 2, PICTURE_H - 2, 0xFF2E6B1F);
			} else if (anim && t >= DOORS_START) {
				graphics.outline(cx, cy2, CELL_W, PICTURE_H, GOLD_FRAME);
				graphics.outline(cx + 1, cy2 + 1, CELL_W - 2, PICTURE_H - 2, GOLD_FRAME);
			} else if (i == hovered && (opened || ready)) {
				graphics.outline(cx, cy2, CELL_W, PICTURE_H, ready ? GOLD_FRAME : 0xFFFFFFFF);
			}
			String name = font.plainSubstrByWidth(entry.label().getString(), CELL_W);
			// Label colour: green when current, grey when sealed, brown when opened, gold when
			// ready or unlocking.
			graphics.text(font, name, cx + (CELL_W - font.width(name)) / 2, cy2 + PICTURE_H + 2, ARGB.opaque(entry.current() ? AllayGui.GOOD : !ready && !anim ? (opened ? AllayGui.TEXT : 0xA8A8A8) : READY_TEXT), false);
			if (i < fresh.length && fresh[i] && !anim) drawBadge(graphics, cx + CELL_W - 11, cy2 + 2); // hidden while the unlock plays
			graphics.pose().popMatrix();
		}
		// The ribbon rides over the cell borders, so it gets its own plane after every cell's outlines.
		for (int i = 0; i < entries.size(); i++) {
			float t = unlockTicks(i);
			if (t >= RIBBON_IN && t < UNLOCK_END) {
				graphics.nextStratum();
				graphics.pose().pushMatrix();
				// The ribbon slides in and out horizontally, clipped to the popup.
				graphics.enableScissor(x + 3, y + 3, x + w - 3, y + h - 3);
				// Slides in from a full width left over ticks 36 to 44, holds, then sweeps a full
				// width right over ticks 82 to 92.
				float slide = t < RIBBON_IN + 8 ? -(1 - ease((t - RIBBON_IN) / 8)) * w : t > RIBBON_OUT ? ease((t - RIBBON_OUT) / 10) * w : 0;
				drawRibbon(graphics, font, entries.get(i).label(), x + w / 2 + Math.round(slide), y + TITLE_H + GAP + 30);
				graphics.disableScissor();
				graphics.pose().popMatrix();
			}
			// This runs for every entry, whether or not its row is scrolled into view, so the
			// unlock sounds keep playing while the cell is off screen.
			playBeats(i, t);
		}
		graphics.pose().popMatrix();
	}

	private static float ease(float p) {
		p = Math.max(0, Math.min(1, p));
		// Smoothstep on a clamped p, e.g. 0.25 eases to 0.15625 and 0.5 stays 0.5.
		return p * p * (3 - 2 * p);
	}

	/** The unlock's sounds: each beat of the animation plays exactly once. */
	private void playBeats(int i, float t) {
		if (played.length != entries.size()) played = new int[entries.size()];
		if (t < 0) return;
		float[] at = { 0, SHAKE_END, CRACK_END, DOORS_START, RIBBON_IN };
		SoundEvent[] sound = { SoundEvents.CHAIN_HIT, SoundEvents.AMETHYST_BLOCK_HIT, SoundEvents.GLASS_BREAK, SoundEvents.IRON_DOOR_OPEN, SoundEvents.PLAYER_LEVELUP };
		float[] pitch = { 1.4f, 1.6f, 1.5f, 1.8f, 1.2f };
		for (int b = 0; b < at.length; b++) {
			// Bit b of played[i] marks beat b as played. Each beat has a 6-tick window (300 ms),
			// so a frame gap longer than that skips the beat for good.
			if (t >= at[b] && t < at[b] + 6 && (played[i] & (1 << b)) == 0) {
				played[i] |= 1 << b;
				Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound[b], pitch[b], 0.5f));
			}
		}
	}

	/** Warm glow as stacked translucent cross shapes, the alpha split across the layers. */
	private static void glow(GuiGraphicsExtractor graphics, float cx, float cy, int r, int alpha) {
		int x = Math.round(cx), y = Math.round(cy);
		// One layer per 2 px of radius, with the alpha split between them, e.g. r 18 and alpha 150
		// give 9 layers of 16. The layers overlap, so the centre is brightest.
		int layers = Math.max(1, r / 2);
		// The clamp keeps the per-layer alpha within one byte before it is shifted into the top
		// bits.
		int a = Math.max(1, Math.min(255, alpha / layers));
		for (int k = 2; k <= r; k += 2) {
			graphics.fill(x - k, y - k / 2, x + k, y + k / 2, (a << 24) | 0xFFD060);
			graphics.fill(x - k / 2, y - k, x + k / 2, y - k / 2, (a << 24) | 0xFFD060);
			graphics.fill(x - k / 2, y + k / 2, x + k / 2, y + k, (a << 24) | 0xFFD060);
		}
	}

	/** Sparkle: a small plus with a bright pixel at its crossing. */
	private static void sparkle(GuiGraphicsExtractor graphics, int x, int y, int size, int colour) {
		graphics.fill(x - size, y, x + size + 1, y + 1, colour);
		graphics.fill(x, y - size, x + 1, y + size + 1, colour);
		if (size > 1) graphics.fill(x - 1, y - 1, x + 2, y + 2, 0xFFFFFFFF);
	}
	/** Badge pixels: '.' clear, 'K' border, 'Y' gold face with a dark stem, 'G' deep gold shade. */
	private static final String[] BADGE = { "..KKKKK..", ".KYYYYYK.", "KYYYKYYGK", "KYYYKYYGK", "KYYYKYYGK", "KYYYYYYGK", "KYYYKYYGK", ".KGGGGGK.", "..KKKKK.." };

	public static void drawBadge(GuiGraphicsExtractor graphics, int x, int y) {
		// A warm halo that pulses with the clock.
		float pulse = 0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() / 300.0);
		// The halo alpha pulses between 60 and 130.
		int count = (int) (60 + 70 * pulse);
		glow(graphics, x + 4.5f, y + 4.5f, 8, count);
		for (int r = 0; r < BADGE.length; r++) for (int c = 0; c < BADGE[r].length(); c++) {
			char dot = BADGE[r].charAt(c);
			int colour = dot == 'K' ? 0xFF46220A : dot == 'Y' ? 0xFFFFE066 : dot == 'G' ? 0xFFE8A028 : 0;
			if (colour != 0) graphics.fill(x + c, y + r, x + c + 1, y + r + 1, colour);
		}
	}

	/** A decaying shake after a click or hover, timed in milliseconds. */
	private float wiggle(int i) {
		if (i >= wiggleAt.length || wiggleAt[i] == 0) return 0;
		// Milliseconds over 50 give ticks. The shake dies out at 10 ticks (500 ms), and a stamp of
		// 0 means never wiggled.
		float t = (System.currentTimeMillis() - wiggleAt[i]) / 50f;
		// A sine at 2.4 rad per tick, scaled down linearly to 0 at tick 10.
		return t < 10 ? (float) Math.sin(t * 2.4f) * (1 - t / 10f) : 0;
	}

	/** Interface feedback sounds. */
	private static void uiSound(SoundEvent sound, float pitch) {
		Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, 0.5f));
	}
	/** Crack pixels in lock-art coordinates; CRACKS_AT gives how many show at each crack level. */
	private static final int[][] CRACKS = { {5, 7}, {4, 8}, {5, 8}, {6, 9}, {3, 4}, {5, 10}, {6, 11}, {2, 9}, {8, 8}, {3, 5}, {5, 12}, {1, 10}, {9, 9}, {9, 10} };
	/**
	 * Crack levels 0 to 3 show 0, 5, 10 and 14 crack pixels, taken in array order.
	 */
	private static final int[] CRACKS_AT = { 0, 5, 10, CRACKS.length };

	/** The lock turned by angle and shifted by dx about its centre, with the cracks of the given level. */
	private static void drawTurnedLock(GuiGraphicsExtractor graphics, int lockX, int lockY, float angle, float dx, int crackCount) {
		float mx = lockX + LOCK_W * 2 / 2f, my = lockY + LOCK_H * 2 / 2f;
		graphics.pose().pushMatrix();
		graphics.pose().translate(mx + dx, my);
		graphics.pose().rotate((float) Math.toRadians(angle));
		int x0 = -LOCK_W * 2 / 2, y0 = -LOCK_H * 2 / 2;
		drawPadlock(graphics, x0, y0, false);
		// The level is clamped to 0..3, so a hit count beyond 3 shows all cracks.
		for (int k = 0; k < CRACKS_AT[Math.max(0, Math.min(3, crackCount))]; k++) {
			int[] c = CRACKS[k];
			graphics.fill(x0 + c[0] * 2, y0 + c[1] * 2, x0 + (c[0] + 1) * 2, y0 + (c[1] + 1) * 2, 0xFFFFFDE6);
		}
		graphics.pose().popMatrix();
	}

	/** The ready padlock: a breathing glow, a shake and cracks that grow with each hit, and twinkling motes around it. */
	private static void drawReadyLock(GuiGraphicsExtractor graphics, int lockX, int lockY, int seed, float wiggle, int hits) {
		// Time in ticks, wrapped hourly so the float keeps its precision. seed * 7 puts
		// neighbouring cells' pulses out of step.
		float time = (System.currentTimeMillis() % 3_600_000L) / 50f + seed * 7;
		float angle = wiggle * (12 + hits * 4); // each hit swings it harder
		float mx = lockX + LOCK_W * 2 / 2f, my = lockY + LOCK_H * 2 / 2f;
		glow(graphics, mx, my, 18, 150 + (int) (40 * Math.sin(time / 6)));
		// Sway and crack level both grow with the hit count. At 0 hits the lock is uncracked.
		drawTurnedLock(graphics, lockX, lockY, angle, wiggle * hits, hits); // cracks grow with each hit
		int[][] motes = { { -17, -14 }, { 18, -10 }, { 15, 17 }, { -15, 15 } };
		for (int k = 0; k < motes.length; k++) {
			float p = (float) Math.sin(time / 5 + k * 1.7);
			if (p > 0.2f) sparkle(graphics, Math.round(mx + motes[k][0]), Math.round(my + motes[k][1]), p > 0.7f ? 2 : 1, 0xFFFFFAC8);
		}
	}

	/** The lock's shards: shapes in the lock palette's letters, drawn by drawDots. */
	private static final String[][] SHARDS = {
		{ ".GY", "GGg", ".g." }, { "YG.", "GGG", ".Gg", "..g" }, { "Gg", "gG", "o." }, { ".YY.", "GGGg", ".gg." },
		{ "G.", "GG", ".g" }, { "YGG", ".Gg" }, { "..Y", ".GG", "Gg." }, { "G", "g" },
		{ "YG", "G." }, { ".G.", "GGo", "Gg." }, { "Gg" }, { "o", "G", "g" },
	};

	/** Draws lock-palette art centred on (cx, cy), rotated by angle, with each dot scale pixels wide. */
	private static void drawDots(GuiGraphicsExtractor graphics, String[] art, float cx, float cy, float angle, int scale) {
		graphics.pose().pushMatrix();
		graphics.pose().translate(cx, cy);
		graphics.pose().rotate((float) Math.toRadians(angle));
		// Centring uses the first row's length, so every row of a piece of art must be that long.
		int w = art[0].length() * scale, h = art.length * scale;
		for (int r = 0; r < art.length; r++) for (int c = 0; c < art[r].length(); c++) {
				int colour = lockColour(art[r].charAt(c));
				if (colour != 0) graphics.fill(c * scale - w / 2, r * scale - h / 2, (c + 1) * scale - w / 2, (r + 1) * scale - h / 2, colour);
			}
		graphics.pose().popMatrix();
	}

	/** "unlocked!" over the model: two lines centred together, the first scaled up, drop-shadowed. */
	private static void drawRibbon(GuiGraphicsExtractor graphics, Font font, Component name, int cx, int cy) {
		Component kicker = Component.translatable("screen.allayfolks.allay.look_unlocked");
		// The kicker is drawn at twice the size, so its width counts double. 24 px is the side
		// padding.
		int w = Math.max(font.width(kicker) * 2, font.width(name)) + 24, h = 36;
		int x0 = cx - w / 2, y0 = cy - h / 2;
		// Ribbon built from fills: notched tail ends, a shaded band, a fixed fleck pattern and dashed hems, then the text.
		graphics.fill(x0 + 3, y0 + 4, x0 + w + 3, y0 + h + 4, 0x5A000000);
		for (int side = -1; side <= 1; side += 2) { // the tail ends: V notches on each side
			// The tails hang 8 px below the band.
			int edge = side < 0 ? x0 : x0 + w, ty = y0 + 8;
			for (int v = 0; v < h; v++) {
				// The notch is 7 px deep at the middle row and 0 at the top and bottom, e.g. row
				// 18 of 36 gives 7.
				int notch = 7 - Math.abs(v - h / 2) * 7 / (h / 2);
				int inner = edge - side * 6, outer = edge + side * (18 - notch);
				int satin = v == 0 ? 0xFFB0282E : v >= h - 2 ? 0xFF560C16 : 0xFF961A22;
				graphics.fill(Math.min(inner, outer), ty + v, Math.max(inner, outer), ty + v + 1, satin);
			}
			for (int k = 0; k < 10; k += 4) { // stitches on the tail
				int stitchX = edge + side * (2 + k);
				graphics.fill(Math.min(stitchX, stitchX + side * 2), ty + 3, Math.max(stitchX, stitchX + side * 2), ty + 4, 0xFFE8B464);
				graphics.fill(Math.min(stitchX, stitchX + side * 2), ty + h - 4, Math.max(stitchX, stitchX + side * 2), ty + h - 3, 0xFFE8B464);
			}
			for (int v = 0; v < 8; v++) { // the fold under each end
				int hang = edge - side * (6 - v * 6 / 8);
				graphics.fill(Math.min(edge, hang), y0 + h + v, Math.max(edge, hang), y0 + h + v + 1, 0xFF560C16);
			}
		}
		// the band: light top, shadowed bottom
		for (int v = 0; v < h; v++) {
			float pitch = (float) v / (h - 1);
			int base = pitch < 0.12f ? 0xFFE24642 : pitch < 0.70f ? 0xFFC82C30 : pitch < 0.92f ? 0xFFA82028 : 0xFF78141E;
			graphics.fill(x0, y0 + v, x0 + w, y0 + v + 1, base);
		}
		// The fleck offsets shift each row, giving a fixed woven pattern with no randomness.
		for (int v = 0; v < h; v++) for (int px = (v * 3) % 4; px < w; px += 4) graphics.fill(x0 + px, y0 + v, x0 + px + 1, y0 + v + 1, 0x18000000);
		for (int v = 0; v < h; v++) for (int px = (v * 5) % 6; px < w; px += 6) graphics.fill(x0 + px, y0 + v, x0 + px + 1, y0 + v + 1, 0x14FFFFFF);
		graphics.fill(x0, y0 + 1, x0 + w, y0 + 2, 0xFFFFE06E); // hems
		graphics.fill(x0, y0 + h - 2, x0 + w, y0 + h - 1, 0xFFD2A03C);
		for (int px = 2; px < w - 2; px += 4) { graphics.fill(x0 + px, y0 + 3, x0 + px + 2, y0 + 4, 0xFFFAD696); graphics.fill(x0 + px, y0 + h - 4, x0 + px + 2, y0 + h - 3, 0xFFFAD696); } // dashed highlights
		graphics.pose().pushMatrix();
		// Its doubled width is halved to centre it, so the kicker starts one unscaled width left
		// of cx.
		graphics.pose().translate(cx - font.width(kicker), y0 + 5);
		graphics.pose().scale(2, 2);
		graphics.text(font, kicker, 0, 0, ARGB.opaque(0xFFEC78), true);
		graphics.pose().popMatrix();
		graphics.text(font, name, cx - font.width(name) / 2, y0 + 24, ARGB.opaque(0xFFFFFF), true);
	}

	/** The unlock animation over the cell: shake and crack, gate parting, then the padlock bursting apart. */
	private void drawUnlock(GuiGraphicsExtractor graphics, int i, int cx, int cy, int lockX, int lockY, float t) {
		float mx = lockX + LOCK_W * 2 / 2f, my = lockY + LOCK_H * 2 / 2f;
		// The gate splits at the middle and slides apart between DOORS_START and DOORS_END, with light behind the seam.
		int gx = cx + 1, gy = cy + 1, gw = CELL_W - 2, gh = PICTURE_H - 2;
		if (t < DOORS_START) {
			// The gate stays closed until the doors start to part.
			drawGate(graphics, gx, gy, gw, gh);
		} else if (t < DOORS_END) {
			// d grows to half the gate's height, 27 px, by DOORS_END. Each half redraws the whole
			// gate, shifted and clipped to its side of the seam.
			int mid = gy + gh / 2, d = Math.round(ease((t - DOORS_START) / (DOORS_END - DOORS_START)) * gh / 2f);
			graphics.enableScissor(gx, gy, gx + gw, mid - d); // the upper half rides up
			graphics.pose().pushMatrix();
			graphics.pose().translate(0, -d);
			drawGate(graphics, gx, gy, gw, gh);
			graphics.pose().popMatrix();
			graphics.disableScissor();
			graphics.enableScissor(gx, mid + d, gx + gw, gy + gh); // the lower half slides down
			graphics.pose().pushMatrix();
			graphics.pose().translate(0, d);
			drawGate(graphics, gx, gy, gw, gh);
			graphics.pose().popMatrix();
			graphics.disableScissor();
			if (mid - d > gy) graphics.fill(gx, mid - d - 1, gx + gw, mid - d, BAR_OUTLINE);
			if (mid + d < gy + gh) graphics.fill(gx, mid + d, gx + gw, mid + d + 1, BAR_OUTLINE);
			// The light behind the seam fades from alpha 110 to 0 as the doors open.
			int light = (int) (110 * (1 - (t - DOORS_START) / (DOORS_END - DOORS_START)));
			graphics.fill(gx, mid - d, gx + gw, mid + d, (light << 24) | 0xFFE08C); // the light from behind
		}
		if (t < CRACK_END) {
			// The padlock shakes harder and glows while it cracks; at SHAKE_END it pops with a ring of sparks.
			float intensity = t < SHAKE_END ? 1 + t / SHAKE_END * 2 : 1;
			float shake = (float) Math.sin(t * (2.2f + t * 0.08f)) * intensity;
			glow(graphics, mx, my, t < SHAKE_END ? 20 : 24, t < SHAKE_END ? 190 : 240);
			// Crack level 2 while shaking and 3 from the pop on.
			drawTurnedLock(graphics, lockX, lockY, shake * 4, shake, t >= SHAKE_END ? 3 : 2);
			if (t >= SHAKE_END) { // the spark burst at the pop
				for (int k = 0; k < 8; k++) {
					double a = Math.toRadians(k * 45 + 20);
					// Spark rays start 4 px long and grow 1 px per tick, starting 14 px out.
					int len = (int) (4 + (t - SHAKE_END));
					for (int s = 0; s < len; s++) graphics.fill((int) (mx + Math.cos(a) * (14 + s)), (int) (my + Math.sin(a) * (14 + s)), (int) (mx + Math.cos(a) * (14 + s)) + 1, (int) (my + Math.sin(a) * (14 + s)) + 1, 0xC0FFF5BE);
				}
			}
			// Until CRACK_END only the gate and the cracking lock are drawn. The shards start
			// after this.
			return;
		}
		// After the crack the shackle flies off spinning and the body breaks into shards, clipped to the popup.
		float b = t - CRACK_END;
		// Past 26 ticks after the crack (t above 44) nothing of the lock remains.
		if (b > 26) return;
		// The clip starts below the title, so flying pieces never cover it.
		graphics.enableScissor(x + 3, y + TITLE_H + GAP, x + width() - 3, y + height() - 3);
		// A flash that fades over the first ticks.
		if (b < 8) glow(graphics, mx, my, 30, (int) (255 * (1 - b / 8)));
		// The seed depends only on the entry index, so every frame replays the same shard, dust
		// and glint paths; a fresh or shared Random would make the pieces jump each frame. The
		// three loops below draw from this one Random in order, so an added or removed draw in an
		// earlier loop changes every later path.
		Random shards = new Random(31L * i + 7);
		// Full strength until 18 ticks after the crack, fading to 0 at 26.
		float lift = b < 18 ? 1 : 1 - (b - 18) / 8;
		// The shackle leaves first and spins.
		String[] tumbler = Arrays.copyOfRange(LOCK, 0, 7);
		// A thrown arc: it rises 3.2 px per tick against 0.11 px per tick squared of gravity,
		// peaking about 14.5 ticks in.
		drawDots(graphics, tumbler, mx + 0.6f * b * 1.6f, my - 8 - 3.2f * b + 0.11f * b * b, -14f * b, 2);
		// Shards scatter outward and fall under gravity.
		for (int k = 0; k < SHARDS.length; k++) {
			double a = shards.nextDouble() * Math.PI * 2;
			float s = 0.9f + shards.nextFloat() * 1.5f;
			float dx = (float) Math.cos(a) * s * 1.3f, dy = (float) Math.sin(a) * s - 1.2f;
			float spin = (shards.nextFloat() - 0.5f) * 50;
			float ox = mx + dx * b, oy = my + 4 + dy * b + 0.11f * b * b; // gravity
			drawDots(graphics, SHARDS[k], ox, oy, spin * b, k % 3 == 0 ? 2 : 1 + shards.nextInt(2));
		}
		// The fade applies only to dust and glints. Shards keep their opaque lock colours and
		// leave by flying out of the clip.
		int fade = (int) (255 * lift);
		// Dust around the lock.
		int alpha = fade << 24;
		for (int k = 0; k < 16; k++) {
			double a = shards.nextDouble() * Math.PI * 2;
			float s = 0.6f + shards.nextFloat() * 2.2f;
			int px = Math.round(mx + (float) Math.cos(a) * s * b * 1.3f), py = Math.round(my + (float) Math.sin(a) * s * b - 0.8f * b + 0.1f * b * b);
			int hue = k % 3 == 0 ? 0xFFE066 : k % 3 == 1 ? 0xF2A62C : 0x8C9AB2;
			if (k % 4 == 3) {
				// every fourth is a soft glow moving outward more slowly
				int sx = Math.round(mx + (float) Math.cos(a) * b * 0.7f), sy = Math.round(my + (float) Math.sin(a) * b * 0.5f - 0.2f * b);
				graphics.fill(sx - 1, sy - 1, sx + 2, sy + 2, ((int) (90 * lift) << 24) | 0xFFECBE);
			} else graphics.fill(px, py, px + 1, py + 1, alpha | hue);
		}
		// Warm gold glints drifting around the opening.
		for (int k = 0; k < 7; k++) {
			double a = shards.nextDouble() * Math.PI * 2;
			float rad = (14 + shards.nextFloat() * 22) * Math.min(1, b / 6);
			float p = (float) Math.sin(b / 2.5f + k);
			// Glints stop once lift drops to 0.2, about 24.4 ticks after the crack.
			if (p > -0.3f && lift > 0.2f) sparkle(graphics, Math.round(mx + (float) Math.cos(a) * rad * 1.3f), Math.round(my + (float) Math.sin(a) * rad * 0.9f), p > 0.5f ? 2 : 1, (fade << 24) | 0xFFFAC8);
		}
		graphics.disableScissor();
	}

	/** Renders the model with its body rotation turned by yaw and raised by hop, without shadow or outline. */
	private static void renderTurned(GuiGraphicsExtractor graphics, AbstractModAllay model, int x1, int y1, int x2, int y2, float yaw, float hop) {
		// A partial tick of 1 builds the state for the end of the current tick.
		EntityRenderState state = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(model).createRenderState(model, 1);
		state.shadowPieces.clear(); // no contact shadow while it turns and hops
		state.outlineColor = 0;
		if (state instanceof LivingEntityRenderState living) {
			// 180 degrees faces the viewer, and the turn adds to that.
			living.bodyRot = 180 + yaw; // facing the viewer, plus the turn
			living.yRot = 0;
			living.xRot = 0;
		}
		float scale = model.getScale();
		Vector3f translate = new Vector3f(0, model.getBbHeight() / 2 + MODEL_Y * scale, 0);
		// The hop peaks at 5 px halfway through the turn.
		int up = Math.round(hop);
		// Dividing by the model's scale keeps its on-screen size the same whatever its scale. The
		// Z half-turn stands it upright on the screen's downward y axis.
		graphics.entity(state, MODEL_SCALE / scale, translate, new Quaternionf().rotateZ((float) Math.PI), new Quaternionf(), x1, y1 - up, x2, y2 - up);
	}

}
