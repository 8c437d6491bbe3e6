// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

/** Which players a level's chunks are sent to. */
public class ChunkMap {
    /** How many chunks around a player it tracks. */
    public static final int VIEW_DISTANCE = 10;

    private final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** The players tracking the chunk; {@code onlyOnEdge} keeps those at the very edge of their view only. */
    public List<ServerPlayer> getPlayers(ChunkPos chunk, boolean onlyOnEdge) {
        List<ServerPlayer> out = new ArrayList<>();
        for (var player : level.players()) {
            if (!(player instanceof ServerPlayer sp)) continue;
            ChunkPos at = ChunkPos.containing(sp.blockPosition());
            int distance = Math.max(Math.abs(at.x() - chunk.x()), Math.abs(at.z() - chunk.z()));
            if (onlyOnEdge ? distance == VIEW_DISTANCE : distance <= VIEW_DISTANCE) out.add(sp);
        }
        return out;
    }
}
