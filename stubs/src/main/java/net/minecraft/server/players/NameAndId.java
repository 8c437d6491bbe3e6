// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server.players;

import java.util.UUID;

/** A player's id with the name last seen for it. */
public record NameAndId(UUID id, String name) {
}
