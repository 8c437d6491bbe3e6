// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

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

    /** Sends a payload back the way this one came (recorded, as nothing goes over a wire here). */
    default void reply(CustomPacketPayload payload) {
        PacketDistributor.record(player(), payload);
    }

    /** A context for a payload that came from (or goes to) the given player. */
    static IPayloadContext of(Player player) {
        return () -> player;
    }
}
