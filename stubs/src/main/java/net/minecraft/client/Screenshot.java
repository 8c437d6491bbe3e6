// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** Reads the frame back as an image. Nothing is drawn here, so the frame is blank. */
public class Screenshot {
    /** Hands over the target's pixels; the receiver owns (and closes) the image. */
    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> done) {
        done.accept(new NativeImage(target.width, target.height, false));
    }

    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> message) {
        grab(gameDirectory, name, target, 1, message);
    }

    /** Writes the frame to screenshots/name under the game folder and reports where it went. */
    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale,
            Consumer<Component> message) {
        File folder = new File(gameDirectory, "screenshots");
        File file = new File(folder, name);
        takeScreenshot(target, image -> {
            try (image) {
                folder.mkdirs();
                image.writeToFile(file.toPath());
                message.accept(Component.literal("Saved screenshot as " + file.getName()));
            } catch (IOException e) {
                message.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
            }
        });
    }
}
