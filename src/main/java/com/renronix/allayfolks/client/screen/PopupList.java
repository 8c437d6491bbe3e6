package com.renronix.allayfolks.client.screen;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;

/**
 * A small titled window of text rows, in one or two columns or in given
 * columns; click an entry to choose it.
 */
public class PopupList {
	public record Entry(Component label, boolean enabled, boolean current, List<Component> tooltip,
						boolean heading) {
		public Entry(Component label, boolean enabled, boolean current, List<Component> tooltip) {
			this(label, enabled, current, tooltip, false);
		}

		public static Entry heading(Component label) {
			return new Entry(label, false, false, List.of(), true);
		}
	}

	private static final int ROW = 11, PADDING = 6, TITLE_H = 14;
	/**
	 * Eight or more entries switch a plain menu to two columns.
	 */
	private static final int TWO_COLUMNS_FROM = 8;

	private final String variant;
	private final Component title;
	private final List<Entry> entries;
	private final IntConsumer onPick;
	private final int x;
	private final int y;
	private final int width;
	/** When set, the menu is these many columns ({@code columnStart[c]} is
	 *  where column {@code c}'s entries begin, {@code columnSize[c]} how
	 *  many it has). */
	private final int[] columnStart;
	private final int[] columnSize;

	public PopupList(String variant, Component title, List<Entry> entries, int x, int y, int width,
					 IntConsumer onPick) {
		this(variant, title, entries, x, y, width, onPick, null, null);
	}

	private PopupList(String variant, Component title, List<Entry> entries, int x, int y, int width,
					  IntConsumer onPick, int[] columnStart, int[] columnSize) {
		this.variant = variant;
		this.title = title;
		this.entries = entries;
		this.onPick = onPick;
		this.x = x;
		this.y = y;
		this.width = width;
		this.columnStart = columnStart;
		this.columnSize = columnSize;
	}

	/** A menu laid out as columns of arbitrary heights, read and clicked
	 *  column-major ({@link #entryAt} hands back the flat index). */
	public static PopupList columns(String variant, Component title, List<List<Entry>> columns, int x, int y,
									int width, IntConsumer onPick) {
		List<Entry> all = new java.util.ArrayList<>();
		int[] start = new int[columns.size()];
		int[] size = new int[columns.size()];
		for (int c = 0; c < columns.size(); c++) {
			start[c] = all.size();
			size[c] = columns.get(c).size();
			all.addAll(columns.get(c));
		}
		return new PopupList(variant, title, all, x, y, width, onPick, start, size);
	}

	/** Height a {@link #columns} menu would have — for clamping before it exists. */
	public static int heightOf(List<List<Entry>> columns) {
		int rows = 0;
		for (List<Entry> column : columns) rows = Math.max(rows, column.size());
		// Must match height(). Columns of 3 and 5 give 14 + 55 + 6 + 2 = 77.
		return TITLE_H + rows * ROW + PADDING + 2;
	}

	private boolean setColumns() {
		return columnStart != null;
	}

	private int columns() {
		if (setColumns()) return columnStart.length;
		return entries.size() >= TWO_COLUMNS_FROM ? 2 : 1;
	}

	private int rows() {
		if (setColumns()) {
			int rows = 0;
			for (int size : columnSize) rows = Math.max(rows, size);
			return rows;
		}
		// Ceiling division, filled column-major. Nine entries in two columns give 5 rows, and
		// entry 7 sits at column 1, row 2.
		return (entries.size() + columns() - 1) / columns();
	}

	public int height() {
		return TITLE_H + rows() * ROW + PADDING + 2;
	}

	private int columnWidth() {
		// A width of 120 in two columns gives (120 - 12) / 2 = 54 pixels each.
		return (width - PADDING * 2) / columns();
	}

	private int indexOf(int column, int row) {
		if (setColumns()) {
			// Gaps below a shorter column give -1.
			return column < columnStart.length && row < columnSize[column] ? columnStart[column] + row : -1;
		}
		int index = row + column * rows();
		return index < entries.size() ? index : -1;
	}

	private int columnOf(int index) {
		if (setColumns()) {
			// Searches from the last column. An empty column shares its start with the next one,
			// so the later, non-empty column claims the index.
			for (int c = columnStart.length - 1; c >= 0; c--) {
				if (index >= columnStart[c]) return c;
			}
			return 0;
		}
		return index / rows();
	}

	private int rowOf(int index) {
		return setColumns() ? index - columnStart[columnOf(index)] : index % rows();
	}

	/** The entry under the mouse, or -1 on padding/title. */
	public int entryAt(double mouseX, double mouseY) {
		int cx = (int) mouseX - (x + PADDING), cy = (int) mouseY - (y + TITLE_H + 2);
		// Limits hits to columnWidth × columns. Pixels lost to the integer division of columnWidth
		// never hit an entry.
		if (cx < 0 || cy < 0 || cx >= columnWidth() * columns() || cy >= rows() * ROW) return -1;
		return indexOf(cx / columnWidth(), cy / ROW);
	}

	public boolean contains(double mouseX, double mouseY) {
		return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height();
	}

	private boolean pickable(Entry entry) {
		// In a column menu the current entry stays clickable.
		return entry.enabled() && !entry.heading() && (setColumns() || !entry.current());
	}

	/** Click handling; true if an entry was picked or the click fell outside the window. */
	public boolean click(double mouseX, double mouseY) {
		int index = entryAt(mouseX, mouseY);
		if (index >= 0) {
			Entry entry = entries.get(index);
			// A click on a heading, disabled or non-pickable row is neither a pick nor an outside
			// click.
			if (!pickable(entry)) return false;
			onPick.accept(index);
			return true;
		}
		return !contains(mouseX, mouseY);
	}

	private static int[] shownBox;
	private static long shownAt;

	/** The box {x, y, w, h} of the popup drawn within the last 0.2 seconds, or null. */
	public static int[] shownBox() {
		// 200_000_000 ns is 0.2 s. The box is static, so the most recently drawn popup wins, and
		// it lapses soon after drawing stops.
		return shownBox != null && System.nanoTime() - shownAt < 200_000_000L ? shownBox : null;
	}

	protected void markShown(int w, int h) {
		shownBox = new int[] {x, y, w, h};
		shownAt = System.nanoTime();
	}

	public void render(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY) {
		graphics.pose().pushMatrix();
		graphics.pose().translate(0, 0);
		int h = height();
		markShown(width, h);
		graphics.fill(x + 3, y + 3, x + width + 3, y + h + 3, 0x50000000);
		graphics.blitSprite(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "window"), x, y, width, h);
		graphics.blitSprite(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "header"), x + 3, y + 3, width - 6, TITLE_H - 2);
		graphics.text(font, title, x + PADDING, y + 5, ARGB.opaque(0xFFFFFF), true);

		int hovered = entryAt(mouseX, mouseY);
		for (int i = 0; i < entries.size(); i++) {
			Entry entry = entries.get(i);
			int ex = x + PADDING + columnOf(i) * columnWidth(), ey = y + TITLE_H + 2 + rowOf(i) * ROW;
			if (entry.heading()) {
				String text = font.plainSubstrByWidth(entry.label().getString(), columnWidth() - 4);
				graphics.text(font, text, ex, ey + 2, ARGB.opaque(AllayGui.FAINT), false);
				graphics.fill(ex, ey + ROW - 1, ex + columnWidth() - PADDING, ey + ROW, 0xFF8A7A63);
				continue;
			}
			if (i == hovered && pickable(entry) && !entry.current()) {
				graphics.blitSprite(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "row_highlight"), ex - 2, ey, columnWidth() - 2, ROW);
			}
			Component label = entry.current() ? Component.literal("✔ ").append(entry.label()) : entry.label();
			String text = font.plainSubstrByWidth(label.getString(), columnWidth() - 4);
			graphics.text(font, text, ex, ey + 2,
					ARGB.opaque(entry.current() ? AllayGui.GOOD : entry.enabled() ? AllayGui.TEXT : 0xA8A8A8), false);
		}
		graphics.pose().popMatrix();
	}

	public Component title() {
		return title;
	}

	/** Where entry {@code index} sits on screen, for pointing at a row;
	 *  -1 maps to the title. */
	public int[] spotOf(int index) {
		// For -1 the row offset is -ROW. With the first column starting at 0 that gives y + 16 -
		// 11 + 5 = y + 10, inside the 14-pixel title.
		return new int[] {x + PADDING + columnOf(index) * columnWidth() + 4, y + TITLE_H + 2 + rowOf(index) * ROW + ROW / 2};
	}

	public List<Component> tooltipAt(double mouseX, double mouseY) {
		int index = entryAt(mouseX, mouseY);
		return index < 0 ? List.of() : entries.get(index).tooltip();
	}
}
