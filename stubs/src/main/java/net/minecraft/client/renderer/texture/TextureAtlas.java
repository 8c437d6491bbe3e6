// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** A texture stitched from sprites; a sprite it lacks is the missing sprite. */
public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    /**
     * The missing sprite here is a blank, zero-filled image, unlike Minecraft's magenta and black
     * check.
     */
    public static final TextureAtlasSprite MISSING_SPRITE = new TextureAtlasSprite(LOCATION_BLOCKS,
            new SpriteContents(Identifier.withDefaultNamespace("missingno"), 16, 16, new NativeImage(16, 16, true)),
            16, 16, 0, 0);

    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlas(Identifier location) {
        this.location = location;
    }

    public Identifier location() {
        return location;
    }

    public void add(Identifier name, TextureAtlasSprite sprite) {
        this.sprites.put(name, sprite);
    }

    public TextureAtlasSprite getSprite(Identifier name) {
        return this.sprites.getOrDefault(name, MISSING_SPRITE);
    }
}
