// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.resources.Identifier;

/** A kind of map mark, by the sprite it is drawn with. */
public record MapDecorationType(Identifier assetId) {
}
