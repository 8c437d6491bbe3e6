// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.advancements.triggers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.server.level.ServerPlayer;

/**
 * A criterion trigger whose instances wait per player: when it fires for a player, each of that
 * player's instances that matches is met (its advancement's criterion is granted).
 */
public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> implements CriterionTrigger<T> {
    /** What an instance of such a trigger is. */
    public interface SimpleInstance {
        /** What the player must pass for the instance to be met, if anything. */
        java.util.Optional<net.minecraft.advancements.criterion.ContextAwarePredicate> player();
    }

    private record Listener<T>(T instance, Runnable grant) {
    }

    private final Map<UUID, List<Listener<T>>> listeners = new HashMap<>();

    /** Makes the instance wait for the player: grant runs once it is met. */
    public void addPlayerListener(ServerPlayer player, T instance, Runnable grant) {
        listeners.computeIfAbsent(player.getUUID(), id -> new ArrayList<>()).add(new Listener<>(instance, grant));
    }

    /** Fires for a player: each of their waiting instances that passes the test is met and stops waiting. */
    protected void trigger(ServerPlayer player, Predicate<T> test) {
        player.getAdvancements().listen(player);
        List<Listener<T>> waiting = listeners.get(player.getUUID());
        if (waiting == null) {
            return;
        }
        List<Listener<T>> met = new ArrayList<>();
        for (Listener<T> l : waiting) {
            if (test.test(l.instance())) {
                met.add(l);
            }
        }
        waiting.removeAll(met);
        met.forEach(l -> l.grant().run());
    }
}
