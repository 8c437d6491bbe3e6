// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server.players;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** The names and ids of the players the server has seen. */
public class UserNameToIdResolver {
    private final Map<UUID, NameAndId> byId = new LinkedHashMap<>();

    public synchronized void add(NameAndId entry) {
        byId.put(entry.id(), entry);
    }

    public synchronized Optional<NameAndId> get(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }

    public synchronized Optional<NameAndId> get(String name) {
        String wanted = name.toLowerCase(Locale.ROOT);
        return byId.values().stream().filter(e -> e.name().toLowerCase(Locale.ROOT).equals(wanted)).findFirst();
    }
}
