// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

/** The advancements the server has loaded, by id. */
public class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    public void add(AdvancementHolder advancement) {
        advancements.put(advancement.id(), advancement);
    }

    @Nullable
    public AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }
}
