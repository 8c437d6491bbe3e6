// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.Identifier;

/** The ids of the game's own GUI layers. */
public class VanillaGuiLayers {
    public static final Identifier CAMERA_OVERLAYS = Identifier.withDefaultNamespace("camera_overlays");
    public static final Identifier AIR_LEVEL = Identifier.withDefaultNamespace("air_level");
    public static final Identifier EXPERIENCE_LEVEL = Identifier.withDefaultNamespace("experience_level");
    public static final Identifier SELECTED_ITEM_NAME = Identifier.withDefaultNamespace("selected_item_name");
    public static final Identifier CHAT = Identifier.withDefaultNamespace("chat");
}
