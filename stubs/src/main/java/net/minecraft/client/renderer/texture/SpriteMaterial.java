// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A sprite together with the atlas it lives in. */
public record SpriteMaterial(Identifier atlasLocation, TextureAtlasSprite sprite) {
}
