// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.data;

import net.minecraft.resources.Identifier;

/** The ids of the game's texture atlases. */
public class AtlasIds {
    public static final Identifier PARTICLES = Identifier.withDefaultNamespace("particles");
    public static final Identifier MAP_DECORATIONS = Identifier.withDefaultNamespace("map_decorations");
    public static final Identifier GUI = Identifier.withDefaultNamespace("gui");
}
