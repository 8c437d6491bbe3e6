// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** The profiles of the players the server has seen. */
public class GameProfileCache {
    private final Map<UUID, GameProfile> profiles = new LinkedHashMap<>();

    public synchronized void add(GameProfile profile) {
        profiles.put(profile.id(), profile);
    }

    public synchronized Optional<GameProfile> get(UUID id) {
        return Optional.ofNullable(profiles.get(id));
    }
}
