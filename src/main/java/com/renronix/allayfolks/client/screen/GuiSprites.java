/*
 * Draws GUI sprites by id: ids whose m_135827_() is "minecraft" are drawn from a fixed region of a
 * sheet in VANILLA, and any other id is loaded once into SPRITES and drawn either stretched or as
 * a nine slice. load builds a Sprite from the size in the PNG header and the border in the
 * .mcmeta, blit reads it back on each call, and tile covers the edges and middle of a nine slice.
 * Entries stay until clear is called, so a changed PNG or .mcmeta is not seen before then.
 */
package com.renronix.allayfolks.client.screen;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renronix.allayfolks.AllayFolks;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Screen artwork drawn from PNGs under textures/gui/sprites/.
 *
 * <p>Without a {@code nine_slice} {@code gui.scaling} block in the .mcmeta beside it,
 * the whole image is stretched; with one, a border of pixels is kept at each corner
 * and the edges and middle are tiled. A few ids in the minecraft namespace are
 * mapped to regions of older vanilla sheets.
 */
public final class GuiSprites {
    private record Sheet(ResourceLocation texture, int u, int v, int width, int height, int textureWidth, int textureHeight) {
    }

    /** border is the nine slice border in pixels. {@code 0} means plain stretch. */
    private record Sprite(ResourceLocation texture, int width, int height, int border) {
    }

    /**
     * Keyed by m_135815_() of the id and consulted only for ids whose m_135827_() is "minecraft";
     * such an id with no entry here draws nothing.
     */
    private static final Map<String, Sheet> VANILLA = Map.of(
            "hud/heart/full", new Sheet(ResourceLocation.parse("textures/gui/icons.png"), 52, 0, 9, 9, 256, 256),
            "icon/search", new Sheet(ResourceLocation.parse("textures/gui/social_interactions.png"), 243, 1, 12, 12, 256, 256),
            "widget/page_forward_highlighted", new Sheet(ResourceLocation.parse("textures/book.png"), 23, 192, 23, 13, 256, 256),
            "widget/page_backward_highlighted", new Sheet(ResourceLocation.parse("textures/book.png"), 23, 205, 23, 13, 256, 256));

    /**
     * Filled lazily by blit through load, one entry per id, and emptied only by clear.
     */
    private static final Map<ResourceLocation, Sprite> SPRITES = new HashMap<>();

    private GuiSprites() {
    }

    /** Forget everything loaded so far. */
    public static void clear() {
        SPRITES.clear();
    }

    public static void blit(GuiGraphics graphics, ResourceLocation id, int x, int y, int width, int height) {
        // A zero or negative size draws nothing and does not load the sprite.
        if (width <= 0 || height <= 0) {
            return;
        }
        if ("minecraft".equals(id.m_135827_())) {
            Sheet sheet = VANILLA.get(id.m_135815_());
            if (sheet != null) {
                graphics.m_280411_(sheet.texture(), x, y, width, height,
                        sheet.u(), sheet.v(), sheet.width(), sheet.height(),
                        sheet.textureWidth(), sheet.textureHeight());
            }
            // Returns even when the id has no VANILLA entry, so "minecraft" ids are never looked
            // up under textures/gui/sprites/.
            return;
        }
        // The first draw of an id loads it; a sprite whose files were missing or unreadable is
        // cached with its fallback values too, so it is not retried until clear.
        Sprite sprite = SPRITES.computeIfAbsent(id, GuiSprites::load);
        int w = sprite.width();
        int h = sprite.height();
        int b = sprite.border();
        // A border of 0 or less stretches the whole w by h source over the target.
        if (b <= 0) {
            graphics.m_280411_(sprite.texture(), x, y, width, height, 0, 0, w, h, w, h);
            return;
        }
        // Nine slice. Corners never scale; each edge and the middle is tiled along its axis.
        int bx = Math.min(b, width / 2), by = Math.min(b, height / 2);
        // bx and by shrink the border when the target is under twice its size, e.g. border 4 drawn
        // 6 wide gives bx 3 and midW 0, so the corners meet and the top, bottom and middle tiles
        // draw nothing.
        int midW = width - 2 * bx, midH = height - 2 * by;
        // The source middle is what remains after a full border on both sides, e.g. a 20 by 20
        // sprite with border 4 leaves 12 by 12.
        int srcMidW = w - 2 * b, srcMidH = h - 2 * b;
        ResourceLocation t = sprite.texture();
        // Corners copy bx by by pixels at 1:1; the right and bottom ones start at w - bx and h -
        // by, so they stay flush with the image edge.
        graphics.m_280411_(t, x, y, bx, by, 0, 0, bx, by, w, h);
        graphics.m_280411_(t, x + width - bx, y, bx, by, w - bx, 0, bx, by, w, h);
        graphics.m_280411_(t, x, y + height - by, bx, by, 0, h - by, bx, by, w, h);
        graphics.m_280411_(t, x + width - bx, y + height - by, bx, by, w - bx, h - by, bx, by, w, h);
        // Edges tile only along their long side: top and bottom repeat the srcMidW wide strip
        // across midW, left and right repeat the srcMidH tall strip down midH.
        tile(graphics, t, x + bx, y, midW, by, b, 0, srcMidW, by, w, h);
        tile(graphics, t, x + bx, y + height - by, midW, by, b, h - by, srcMidW, by, w, h);
        tile(graphics, t, x, y + by, bx, midH, 0, b, bx, srcMidH, w, h);
        tile(graphics, t, x + width - bx, y + by, bx, midH, w - bx, b, bx, srcMidH, w, h);
        // The middle tiles both ways; the 12 by 12 middle drawn into 42 pixels uses rows of 12,
        // 12, 12 and 6.
        tile(graphics, t, x + bx, y + by, midW, midH, b, b, srcMidW, srcMidH, w, h);
    }

    /** Repeat a piece of the source to cover {@code width x height}, clipping the last step at each edge. */
    private static void tile(GuiGraphics graphics, ResourceLocation t, int x, int y, int width, int height, int u, int v, int partW, int partH, int w, int h) {
        // A source piece of zero or less draws nothing, which also keeps the loops, which step by
        // partW and partH, from never advancing.
        if (partW <= 0 || partH <= 0) {
            return;
        }
        for (int dy = 0; dy < height; dy += partH) {
            // The last row and column are cut to what is left, taking only the top-left part of
            // the source piece rather than shrinking it.
            int stepH = Math.min(partH, height - dy);
            for (int dx = 0; dx < width; dx += partW) {
                int stepW = Math.min(partW, width - dx);
                graphics.m_280411_(t, x + dx, y + dy, stepW, stepH, u, v, stepW, stepH, w, h);
            }
        }
    }

    private static Sprite load(ResourceLocation id) {
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath(id.m_135827_(), "textures/gui/sprites/" + id.m_135815_() + ".png");
        // Fallbacks kept when the PNG is missing, too short or fails to read: 16 by 16 with no
        // border.
        int width = 16;
        int height = 16;
        int border = 0;
        ResourceManager manager = Minecraft.m_91087_().m_91098_();
        // Only the size is read, from the width and height fields of the PNG header.
        Optional<Resource> png = manager.m_213713_(texture);
        if (png.isPresent()) {
            try (InputStream in = png.get().m_215507_()) {
                // 24 bytes reach the end of the height field; a shorter file keeps the 16 by 16
                // fallback.
                byte[] head = in.readNBytes(24);
                if (head.length == 24) {
                    width = readInt(head, 16);
                    height = readInt(head, 20);
                }
            } catch (Exception e) {
                AllayFolks.LOGGER.warn("Couldn't read GUI sprite {}", texture, e);
            }
        }
        Optional<Resource> meta = manager.m_213713_(ResourceLocation.fromNamespaceAndPath(texture.m_135827_(), texture.m_135815_() + ".mcmeta"));
        if (meta.isPresent()) {
            try (InputStreamReader reader = new InputStreamReader(meta.get().m_215507_(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json.has("gui")) {
                    JsonObject scaling = json.getAsJsonObject("gui").getAsJsonObject("scaling");
                    // Only nine_slice scaling with a border sets one; any other scaling leaves
                    // border 0, so the image stretches.
                    if (scaling != null && "nine_slice".equals(scaling.get("type").getAsString()) && scaling.has("border")) {
                        border = scaling.get("border").getAsInt();
                    }
                }
            } catch (Exception e) {
                AllayFolks.LOGGER.warn("Couldn't read GUI sprite settings {}", texture, e);
            }
        }
        return new Sprite(texture, width, height, border);
    }

    private static int readInt(byte[] bytes, int at) {
        // Reads four bytes as a big-endian int, the byte order PNG uses; & 0xFF stops bytes above
        // 127 from sign-extending.
        return (bytes[at] & 0xFF) << 24 | (bytes[at + 1] & 0xFF) << 16 | (bytes[at + 2] & 0xFF) << 8 | bytes[at + 3] & 0xFF;
    }
}
