package com.renronix.allayfolks.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

/**
 * The guided tour: a sequence of callouts drawn over a live screen. Each step outlines part of the
 * screen, speaks from a small note beside it, and advances when the player presses next; the skip
 * button, pressed twice, ends the tour. The screen builds the step list from its own layout.
 */
public final class ScreenTour {
  /** One callout: the rect to point at (screen coordinates) and what to say about it. */
  public record Step(int x, int y, int width, int height, Component text, int goTab) {
    /**
     * A goTab of -1 means the step has no page to show, and next simply advances.
     */
    public Step(int x, int y, int width, int height, Component text) {
      this(x, y, width, height, text, -1);
    }

    /** The single rect just wide enough to cover this rect and the given one. */
    public Step with(int x2, int y2, int width2, int height2) {
      // Example: a rect at (10,10) sized 20x20 with (25,5) sized 10x10 gives (10,5) sized 25x25.
      int nx = Math.min(x, x2);
      int ny = Math.min(y, y2);
      return new Step(
          nx, ny, Math.max(x + width, x2 + width2) - nx, Math.max(y + height, y2 + height2) - ny, text, goTab);
    }
  }

  private static final int NOTE_W = 156;
  private static final int PADDING = 6;
  private static final int LINE = 10;
  private static final int BUTTON_H = 12;
  private static final int GAP = 5;
  private static final int OUTLINE = 0xE0A020;
  private static final int DIM = 0x70000000;

  /** The first press on "skip" asks; a second one within this time ends the tour. */
  private static final long SKIP_CONFIRM_MS = 3000;

  private final String variant;
  private List<Step> steps;
  private int index;
  private int noteX;
  private int noteY;
  private int noteH;
  /** Hit rects of the note buttons, published by {@link #render} for {@link #click}. */
  private int nextX;

  private int skipX;
  private int buttonsY;

  private int nextW;
  /** Columns the note keeps to, or {@code -1} for the whole screen. */
  private int withinLeft = -1;

  private int withinRight;
  private int skipW;
  /** Until when a second press on skip confirms it. */
  private long skipConfirmUntil;

  public ScreenTour(String variant, List<Step> steps) {
    this.variant = variant;
    this.steps = steps;
  }

  /** Swaps in a fresh step list, keeping the index within it; an empty list is ignored. */
  public void update(List<Step> steps) {
    // An empty list is refused because render and goTab read steps.get(index) once isEmpty is
    // false.
    if (!steps.isEmpty()) {
      this.steps = steps;
      // A shorter list pulls the index back onto its last step, e.g. index 5 with 3 steps becomes
      // 2.
      index = Math.min(index, steps.size() - 1);
    }
  }

  /** Keeps the note inside this horizontal span. */
  public void keepWithin(int from, int to) {
    withinLeft = from;
    withinRight = to;
  }

  /** Whether a press on skip now would end the tour. */
  private boolean confirmingSkip() {
    return skipConfirmUntil > Util.getMillis();
  }

  public boolean isEmpty() {
    return steps.isEmpty();
  }

  /** The page the current step wants shown behind the note, or {@code -1} when there is none. */
  public int goTab() {
    return isEmpty() ? -1 : steps.get(index).goTab();
  }

  /** Whether the current step is the last one. */
  private boolean last() {
    return index >= steps.size() - 1;
  }

  /**
   * Draws the current callout over the rendered screen: dims everything except the target, pulses a
   * border on it, and places the note beside it. Also records where the buttons sit for the
   * screen's click routing.
   *
   * <p>{@code alsoOpen} rects get the same bright cut-out as the target.
   */
  public void render(
      GuiGraphicsExtractor graphics, Font font, int screenW, int screenH, int mx, int my,
      int[]... alsoOpen) {
    if (isEmpty()) return;
    Step step = steps.get(index);
    boolean go = step.goTab() >= 0;
    // Draw above everything the screen has drawn so far.
    graphics.nextStratum();
    // The target is widened by 2 pixels each side so the border and cut-out sit just outside the
    // rect.
    int tx = step.x() - 2;
    int ty = step.y() - 2;
    int tr = step.x() + step.width() + 2;
    int tb = step.y() + step.height() + 2;
    // Everything around the target(s) dims; the holes keep them bright.
    List<int[]> holes = new ArrayList<>();
    holes.add(new int[] {tx, ty, tr, tb});
    // The extra rects come as {x, y, width, height} and become {left, top, right, bottom} like the
    // target hole.
    for (int[] h : alsoOpen) holes.add(new int[] {h[0], h[1], h[0] + h[2], h[1] + h[3]});
    dimAround(graphics, screenW, screenH, holes);
    // Two stacked borders with a pulsing alpha; go-to steps pulse faster.
    int a = (int) (170 + 85 * Math.sin(Util.getMillis() / (go ? 120.0 : 220.0)));
    graphics.outline(tx, ty, tr - tx, tb - ty, (a << 24) | OUTLINE);
    graphics.outline(tx - 1, ty - 1, tr - tx + 2, tb - ty + 2, ((a / 2) << 24) | OUTLINE);
    if (go && inStep(step, mx, my)) {
      graphics.fill(tx, ty, tr, tb, 0x30FFE080);
    }

    List<FormattedCharSequence> lines = font.split(step.text(), NOTE_W - 2 * PADDING);
    // Example: three lines give 12 + 30 + 5 + 12 - 2 = 57 pixels.
    noteH = 2 * PADDING + lines.size() * LINE + GAP + BUTTON_H - 2;
    // The note keeps to the horizontal span it is given (whole screen unless the page said
    // otherwise) and prefers below the target, flipping above near the bottom edge.
    int minX = withinLeft >= 0 ? withinLeft : 4;
    int maxX = withinLeft >= 0 ? withinRight - NOTE_W : screenW - NOTE_W - 4;
    // The note lines up with the target's left edge, clamped to the allowed span. minX is applied
    // last, so a span narrower than the note pins it to the left.
    noteX = Math.max(4, Math.min(step.x(), maxX));
    noteX = Math.max(minX, noteX);
    // Below needs room down to 4 pixels from the bottom. Otherwise the note goes above, floored at
    // 4, and can then overlap the target.
    noteY = tb + 4 + noteH <= screenH - 4 ? tb + 4 : Math.max(4, ty - 4 - noteH);

    graphics.fill(noteX + 3, noteY + 3, noteX + NOTE_W + 3, noteY + noteH + 3, 0x50000000);
    graphics.blitSprite(
        RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "window"), noteX, noteY, NOTE_W, noteH);
    for (int i = 0; i < lines.size(); i++) {
      graphics.text(font, lines.get(i), noteX + PADDING, noteY + PADDING + i * LINE, ARGB.opaque(AllayGui.TEXT), false);
    }

    // The button row sits PADDING from the note's bottom edge, 2 pixels lower than the padding
    // alone would put it.
    buttonsY = noteY + noteH - PADDING - BUTTON_H + 2;
    graphics.text(font, (index + 1) + "/" + steps.size(), noteX + PADDING, buttonsY + 2, ARGB.opaque(AllayGui.FAINT), false);
    // On a last step with a goTab the label stays "next", because click returns GO there, not
    // DONE.
    Component next = last() && !go
        ? Component.translatable("screen.allayfolks.tour.done")
        : Component.translatable("screen.allayfolks.tour.next");
    Component skip = Component.translatable(
        confirmingSkip()
            ? "screen.allayfolks.tour.skip_sure"
            : "screen.allayfolks.tour.skip_all");
    nextW = font.width(next) + 10;
    skipW = font.width(skip) + 10;
    nextX = noteX + NOTE_W - PADDING - nextW;
    // Skip sits 4 pixels left of next, so the two hit rects never overlap.
    skipX = nextX - 4 - skipW;
    drawButton(graphics, font, next, nextX, nextW, mx, my);
    drawButton(graphics, font, skip, skipX, skipW, mx, my);
  }

  /**
   * Paints the dim around the holes instead of over them: the screen's top and bottom plus each
   * hole's top and bottom give horizontal bands, and each band is cut where a hole spans it.
   */
  private static void dimAround(
      GuiGraphicsExtractor graphics, int screenW, int screenH, List<int[]> holes) {
    // Band edges are clamped to the screen. The set sorts them and drops duplicates, so each band
    // is visited once, top to bottom.
    TreeSet<Integer> edges = new TreeSet<>(List.of(0, screenH));
    for (int[] h : holes) {
      edges.add(Math.max(0, Math.min(screenH, h[1])));
      edges.add(Math.max(0, Math.min(screenH, h[3])));
    }
    Integer prev = null;
    for (int y : edges) {
      if (prev != null && y > prev) {
        int bandTop = prev;
        int bandBottom = y;
        int cursor = 0;
        // Holes cover whole bands (they contain both their edges), so the filter is a clean
        // containment test -- and cutting left to right always makes progress.
        List<int[]> across = new ArrayList<>();
        for (int[] h : holes) {
          // A hole reaches across the band only if it covers it from top to bottom.
          if (h[1] <= bandTop && h[3] >= bandBottom) across.add(h);
        }
        across.sort(Comparator.comparingInt(h -> h[0]));
        for (int[] h : across) {
          if (h[0] > cursor) graphics.fill(cursor, bandTop, h[0], bandBottom, DIM);
          // Taking the max keeps overlapping or nested holes from moving the cursor back and
          // dimming a covered part.
          cursor = Math.max(cursor, h[2]);
        }
        if (cursor < screenW) graphics.fill(cursor, bandTop, screenW, bandBottom, DIM);
      }
      prev = y;
    }
  }

  /** Whether the point lies inside the current step's rect. */
  public boolean inStep(double mx, double my) {
    return !isEmpty() && inStep(steps.get(index), mx, my);
  }

  private void drawButton(
      GuiGraphicsExtractor graphics, Font font, Component text, int x, int w, int mx, int my) {
    boolean over = over(x, w, mx, my);
    graphics.blitSprite(
        RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, over ? "button_highlighted" : "button"),
        x, buttonsY, w, BUTTON_H);
    graphics.text(font, text, x + (w - font.width(text)) / 2, buttonsY + 2, ARGB.opaque(AllayGui.TEXT), false);
  }

  private boolean over(int x, int w, double mx, double my) {
    // Widths stay 0 until the first render, so clicks before then hit no button.
    return w > 0 && mx >= x && mx < x + w && my >= buttonsY && my < buttonsY + BUTTON_H;
  }

  private static boolean inStep(Step s, double mx, double my) {
    return mx >= s.x() && mx < s.x() + s.width() && my >= s.y() && my < s.y() + s.height();
  }

  /** Whether the point lies on the note panel. */
  public boolean overNote(double mx, double my) {
    // This uses the note position from the last render. Before any render it is a zero-height rect
    // at the origin and matches nothing.
    return !isEmpty() && mx >= noteX && mx < noteX + NOTE_W && my >= noteY && my < noteY + noteH;
  }

  /** What a click on the buttons means. */
  public enum Click {
    NONE,
    NEXT,
    DONE,
    /** The first press on skip: the button now asks for the second. */
    ASKED,
    SKIP_ALL,
    /** The next button on a step with a {@code goTab}; the tour keeps its place. */
    GO;
  }

  /** Routes a click on the note's buttons. Skipping is two-step: the second press must follow
      within {@link #SKIP_CONFIRM_MS}. */
  public Click click(double mx, double my) {
    if (isEmpty()) return Click.NONE;
    if (over(skipX, skipW, mx, my)) {
      if (confirmingSkip()) return Click.SKIP_ALL;
      // A press after the window has lapsed asks again; it does not skip.
      skipConfirmUntil = Util.getMillis() + SKIP_CONFIRM_MS;
      return Click.ASKED;
    }
    if (over(nextX, nextW, mx, my)) {
      // GO leaves the index where it is. Moving on is up to the caller.
      if (goTab() >= 0) return Click.GO;
      // DONE also leaves the index on the last step.
      if (last()) return Click.DONE;
      index++;
      return Click.NEXT;
    }
    return Click.NONE;
  }
}
