// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

/** A player's skin textures. */
public record PlayerSkin(Texture body) {
    /** One skin texture by its resource path. */
    public record Texture(Identifier texturePath) {
    }
}
