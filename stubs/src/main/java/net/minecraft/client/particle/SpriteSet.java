// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

/** The sprites loaded for one particle type. */
public interface SpriteSet {
    TextureAtlasSprite get(RandomSource random);
}
