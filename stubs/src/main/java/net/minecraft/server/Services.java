// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server;

import net.minecraft.server.players.ProfileResolver;
import net.minecraft.server.players.UserNameToIdResolver;

/** The server's player lookups: the name/id cache and the profile resolver. */
public record Services(UserNameToIdResolver nameToIdCache, ProfileResolver profileResolver) {
}
