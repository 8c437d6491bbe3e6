package com.renronix.allayfolks.client;

import com.mojang.blaze3d.Blaze3D;
import com.mojang.blaze3d.platform.NativeImage;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.photo.PhotoFiles;
import com.renronix.allayfolks.photo.PhotoLook;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.util.ARGB;
import net.minecraft.util.Util;

/**
 * Putting the picture on disk off the render thread, showing it with a look applied, and opening the photos
 * folder.
 */
public final class PhotoSaving {
    private PhotoSaving() {
    }

    /** The image's pixels in ABGR order, row by row. */
    public static int[] pixels(NativeImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                out[y * w + x] = ARGB.toABGR(image.getPixel(x, y));
        return out;
    }

    /** What the viewfinder is showing right now: what came off the lens, with the {@link PhotoLook} on it. */
    public static void show(NativeImage image, int[] original, PhotoLook.Effect effect) {
        int w = image.getWidth();
        int h = image.getHeight();
        // Works on a copy so the original stays untouched, ready for the next look.
        int[] pixels = original.clone();
        PhotoLook.apply(pixels, w, h, effect);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                image.setPixelABGR(x, y, pixels[y * w + x]);
    }

    public static Path folder() {
        return PhotoFiles.folder(Minecraft.getInstance().gameDirectory.toPath());
    }

    /** Writes the image off the render thread and hands back the path it landed at — or null. */
    public static void save(NativeImage image, Consumer<Path> done) {
        Path file;
        try {
            file = PhotoFiles.newFile(folder(), LocalDateTime.now());
        } catch (IOException e) {
            AllayFolks.LOGGER.warn("allayfolks camera: couldn't make the photos folder", e);
            image.close();
            done.accept(null);
            return;
        }

        // Read here, on the calling thread, so the worker can hand the result back through it.
        Minecraft minecraft = Minecraft.getInstance();
        Util.ioPool().execute(() -> {
            Path written = file;
            try {
                image.writeToFile(file);
            } catch (IOException e) {
                AllayFolks.LOGGER.warn("allayfolks camera: couldn't save the photo to {}", file, e);
                written = null;
                try {
                    // Deletes the partly written file, so a broken image isn't left in the folder.
                    Files.deleteIfExists(file);
                } catch (IOException ignored) {
                }
            } finally {
                image.close();
            }
            // An effectively final copy, needed by the lambda below.
            Path result = written;
            minecraft.execute(() -> done.accept(result));
        });
    }

    /** Opens the photos folder, making it first if it isn't there yet. */
    public static void openFolder() {
        try {
            // If making the folder fails, this is only logged and the folder is still asked to
            // open.
            Files.createDirectories(folder());
        } catch (IOException e) {
            AllayFolks.LOGGER.warn("allayfolks camera: couldn't make the photos folder", e);
        }
        Blaze3D.openPath(folder());
    }
}
