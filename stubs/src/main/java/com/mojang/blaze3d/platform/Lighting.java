// Stand-in for Minecraft (Blaze3D): only what Allay Folks calls.
package com.mojang.blaze3d.platform;

/** The light directions models are shaded with; nothing is shaded here. */
public class Lighting {
    public void setupFor(Entry entry) {
    }

    public enum Entry {
        LEVEL,
        ITEMS_FLAT,
        ITEMS_3D,
        ENTITY_IN_UI,
        PLAYER_SKIN
    }
}
