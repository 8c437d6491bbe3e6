// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

import javax.annotation.Nullable;

/** A texture made from pixels in memory; upload() would send them to the GPU. */
public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    @Nullable
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public DynamicTexture(String label, int width, int height, boolean useCalloc) {
        this(() -> label, new NativeImage(width, height, useCalloc));
    }

    @Nullable
    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
    }

    @Override
    public void close() {
        if (this.pixels != null) {
            this.pixels.close();
            this.pixels = null;
        }
    }
}
