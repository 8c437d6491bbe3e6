// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.Optional;

/** Looks a player's profile up by name (here: among the players the server has seen). */
@FunctionalInterface
public interface ProfileResolver {
    Optional<GameProfile> fetchByName(String name);
}
