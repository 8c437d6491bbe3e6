// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.saveddata.maps;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A mark on a map: its type, place (-128..127 each way), rotation (0..15) and optional name. */
public record MapDecoration(MapDecorationType type, byte x, byte y, byte rot, Optional<Component> name) {
    /** The sprite the mark is drawn with, in the map decorations atlas. */
    public Identifier getSpriteLocation() {
        return type.assetId();
    }
}
