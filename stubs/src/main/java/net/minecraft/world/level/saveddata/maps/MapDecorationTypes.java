// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.resources.Identifier;

/** The kinds of map marks. */
public class MapDecorationTypes {
    public static final MapDecorationType PLAYER = new MapDecorationType(Identifier.withDefaultNamespace("player"));
}
