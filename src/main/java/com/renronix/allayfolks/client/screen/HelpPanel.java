package com.renronix.allayfolks.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * The per-screen help: a small "?" button and an overlay with a title strip, a tour link and the
 * screen's numbered help entries, each a lead-in line and its body text, scrolled by the wheel.
 */
public final class HelpPanel {
    public static final int BUTTON = 11;

    private static final int PADDING = 7;

    private static final int TITLE_H = 14;

    private static final int LINE = 10;

    /** The colour of each entry's lead-in line. */
    private static final int HEADING_COLOR = 0x7A4A0A;

    private final String variant;
    private final Component title;
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    private final List<FormattedCharSequence> lines = new ArrayList<>();

    /** Parallel to {@link #lines}: whether each line is an entry's lead-in line rather than body
     *  text, so {@link #render} can colour the two in one loop. */
    private final List<Boolean> headings = new ArrayList<>();

    /** First line shown. */
    private int scroll;

    // The tour link's span in the title strip, recorded by render() and read by overTourLink().
    private int linkX;

    private int linkW;

    public HelpPanel(Font font, String variant, String screen, int x, int y, int width, int height) {
        this.variant = variant;
        title = Component.translatable("screen.allayfolks.help.title",
                Component.translatable("screen.allayfolks.help." + screen));
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // For a panel 200 wide, the text is 200 - 14 - 3 - 2 = 181 pixels wide.
        int textWidth = width - PADDING * 2 - AllayGui.SCROLLBAR_W - 2; // the rail owns the right edge
        // Walked until an entry is missing.
        for (int entry = 1; Language.getInstance().has(key(screen, entry)); entry++) {
            // The blank separator also gets a flag, so headings stays the same length as lines.
            if (entry > 1) {
                lines.add(FormattedCharSequence.EMPTY);
                headings.add(false);
            }
            // The lead-in line is the numbered key, its body the same key with ".text".
            List<FormattedCharSequence> leadLine =
                    font.split(Component.translatable(key(screen, entry)), textWidth);
            for (FormattedCharSequence line : leadLine) {
                lines.add(line);
                headings.add(true);
            }
            List<FormattedCharSequence> body =
                    font.split(Component.translatable(key(screen, entry) + ".text"), textWidth);
            for (FormattedCharSequence line : body) {
                lines.add(line);
                headings.add(false);
            }
        }
    }

    private static String key(String screen, int entry) {
        return "screen.allayfolks.help." + screen + "." + entry;
    }

    private int visibleLines() {
        // For a panel 120 high, this gives (120 - 14 - 14 + 4) / 10 = 9 lines.
        return (height - TITLE_H - PADDING * 2 + 4) / LINE;
    }

    public boolean contains(double mx, double my) {
        return mx >= x && mx < x + width && my >= y && my < y + height;
    }

    /** Whether the title strip's tour link is under the cursor — the only part of the panel that
     *  clicks rather than scrolls. */
    public boolean overTourLink(double mx, double my) {
        // linkW stays 0 until the first render, so nothing counts as the link before then. The
        // 12-pixel band matches the header strip.
        return linkW > 0 && mx >= linkX && mx < linkX + linkW && my >= y + 3 && my < y + 3 + 12;
    }

    public void scroll(double delta) {
        // Scrolling up moves back two lines. The clamp keeps the last page full and stays at 0
        // when everything fits.
        scroll = Mth.clamp(scroll - 2 * (int) Math.signum(delta), 0,
                Math.max(0, lines.size() - visibleLines()));
    }

    public void render(GuiGraphicsExtractor graphics, Font font) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(0, 0);
        // This is a drop shadow, offset 3 pixels down and to the right.
        graphics.fill(x + 3, y + 3, x + width + 3, y + height + 3, 0x50000000);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "window"), x, y, width, height);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, "header"),
                x + 3, y + 3, width - 6, 12);
        graphics.text(font, title, x + PADDING, y + 5, ARGB.opaque(0xFFFFFF), true);
        // The tour link sits at the right end of the title strip, underlined.
        Component link = Component.translatable("screen.allayfolks.tour.show");
        linkW = font.width(link);
        // The link's span is recomputed every frame, so it follows the current language's text
        // width.
        linkX = x + width - PADDING - linkW;
        graphics.text(font, link.copy().withStyle(ChatFormatting.UNDERLINE),
                linkX, y + 5, ARGB.opaque(0xFFDD66), true);
        // Body text starts at y + 19.
        int lineY = y + TITLE_H + PADDING - 2;
        int visible = visibleLines();
        for (int i = 0; i < visible && i + scroll < lines.size(); i++) {
            int index = i + scroll;
            graphics.text(font, lines.get(index), x + PADDING, lineY + i * LINE,
                    ARGB.opaque(headings.get(index) ? HEADING_COLOR : AllayGui.TEXT), false);
        }
        // The rail sits inside the right padding, beside the text width reserved in the
        // constructor.
        AllayGui.scrollbar(graphics, x + width - PADDING - AllayGui.SCROLLBAR_W + 2, lineY, visible * LINE - 1,
                scroll, visible, lines.size());
        graphics.pose().popMatrix();
    }

    /** The "?" button that opens the panel, placed by the caller. */
    public static void drawButton(GuiGraphicsExtractor graphics, Font font, String variant,
                                  int x, int y, double mouseX, double mouseY, boolean open) {
        drawSmallButton(graphics, font, variant, "?", 0xFFAA00, x, y, mouseX, mouseY, open);
    }

    /** A small button with one glyph, highlighted while hovered or while {@code open}. */
    public static void drawSmallButton(GuiGraphicsExtractor graphics, Font font, String variant,
                                       String glyph, int glyphColor, int x, int y,
                                       double mouseX, double mouseY, boolean open) {
        // An open panel keeps its button highlighted, even when the mouse is not over it.
        String art = open || overButton(x, y, mouseX, mouseY) ? "button_highlighted" : "button";
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, art), x, y, BUTTON, BUTTON);
        graphics.text(font, glyph, x + (BUTTON - font.width(glyph)) / 2 + 1, y + 2,
                ARGB.opaque(glyphColor), true);
    }

    public static boolean overButton(int x, int y, double mouseX, double mouseY) {
        // The hit box is half-open, matching the BUTTON-square sprite.
        return mouseX >= x && mouseX < x + BUTTON && mouseY >= y && mouseY < y + BUTTON;
    }
}
