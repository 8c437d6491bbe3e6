// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;

/** One player's progress on each advancement. */
public class PlayerAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();

    private boolean listening;

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, a -> new AdvancementProgress());
    }

    /**
     * Starts waiting, once, on the criteria of every advancement the server loaded: a criterion met
     * is granted in that advancement's progress.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void listen(net.minecraft.server.level.ServerPlayer player) {
        if (listening) return;
        listening = true;
        for (AdvancementHolder advancement : player.getServer().getAdvancements().getAllAdvancements()) {
            advancement.criteria().forEach((name, criterion) -> {
                if (criterion.trigger() instanceof net.minecraft.advancements.triggers.SimpleCriterionTrigger trigger) {
                    trigger.addPlayerListener(player, (net.minecraft.advancements.triggers.SimpleCriterionTrigger.SimpleInstance) criterion.instance(),
                            () -> getOrStartProgress(advancement).grant(name));
                }
            });
        }
    }
}
