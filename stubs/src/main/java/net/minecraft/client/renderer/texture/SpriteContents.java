// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.Identifier;

/** A sprite's own pixels, before it is stitched into an atlas. */
public record SpriteContents(Identifier name, int width, int height, NativeImage originalImage) {
    public NativeImage getOriginalImage() {
        return originalImage;
    }
}
