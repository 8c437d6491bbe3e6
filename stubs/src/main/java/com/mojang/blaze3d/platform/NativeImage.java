// Stand-in for Minecraft (Blaze3D): only what Allay Folks calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** An RGBA image in memory, read from and written to PNG. Pixels are 0xAARRGGBB ints. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("bad image size " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage read = ImageIO.read(in);
        if (read == null) throw new IOException("not an image");
        NativeImage image = new NativeImage(read.getWidth(), read.getHeight(), false);
        read.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("image is closed");
        return pixels;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        }
        return y * width + x;
    }

    /** The pixel as 0xAARRGGBB. */
    public int getPixel(int x, int y) {
        return pixels()[index(x, y)];
    }

    public void setPixel(int x, int y, int argb) {
        pixels()[index(x, y)] = argb;
    }

    /** Sets a pixel given as 0xAABBGGRR. */
    public void setPixelABGR(int x, int y, int abgr) {
        setPixel(x, y, abgr & 0xFF00FF00 | (abgr & 0xFF) << 16 | abgr >> 16 & 0xFF);
    }

    public void copyFrom(NativeImage other) {
        if (other.width != width || other.height != height) throw new IllegalArgumentException("sizes differ");
        System.arraycopy(other.pixels(), 0, pixels(), 0, pixels.length);
    }

    /** Copies a w by h block from (x, y) here to (toX, toY) in the destination, mirrored if asked. */
    public void copyRect(NativeImage to, int x, int y, int toX, int toY, int w, int h, boolean flipX, boolean flipY) {
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int fromX = flipX ? w - 1 - i : i;
                int fromY = flipY ? h - 1 - j : j;
                to.setPixel(toX + i, toY + j, getPixel(x + fromX, y + fromY));
            }
        }
    }

    /** Scales the w by h block at (x, y) to fill the whole destination, nearest pixel. */
    public void resizeSubRectTo(int x, int y, int w, int h, NativeImage to) {
        for (int j = 0; j < to.height; j++) {
            for (int i = 0; i < to.width; i++) {
                to.setPixel(i, j, getPixel(x + i * w / to.width, y + j * h / to.height));
            }
        }
    }

    public void writeToFile(Path file) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, width, height, pixels(), 0, width);
        if (!ImageIO.write(out, "png", file.toFile())) throw new IOException("no PNG writer");
    }

    @Override
    public void close() {
        pixels = null;
    }
}
