// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

/**
 * What a payload handler is told about the payload it handles: who sent it (or received it) and
 * how to run work on the game thread. There is one thread here, so queued work runs at once.
 */
public interface IPayloadContext {
    Player player();

    default CompletableFuture<Void> enqueueWork(Runnable task) {
        try {
            task.run();
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /** A context for a payload that came from (or goes to) the given player. */
    static IPayloadContext of(Player player) {
        return () -> player;
    }
}
