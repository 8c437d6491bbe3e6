// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.saveddata;

import java.util.function.Function;


import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

/**
 * A kind of saved data: its id (which names its file), how a fresh one is made and the codec that
 * reads and writes it. Both functions get the level the data belongs to (null when there is none).
 */
public record SavedDataType<T extends SavedData>(Identifier id,
                                                 Function<ServerLevel, T> constructor,
                                                 Function<ServerLevel, Codec<T>> codec) {
    /** Two types of the same id are one kind of data: callers build a fresh type each time they look it up. */
    @Override
    public boolean equals(Object other) {
        return other instanceof SavedDataType<?> type && id.equals(type.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
