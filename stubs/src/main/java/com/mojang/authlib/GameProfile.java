// Stand-in for Minecraft (authlib): only what Allay Folks calls.
package com.mojang.authlib;

import java.util.UUID;

/** A player's id and name. */
public record GameProfile(UUID id, String name) {
    public String getName() {
        return name;
    }
}
