// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.storage.loot;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;

/** A loot roll in progress: its params and its random. */
public class LootContext {
    private final LootParams params;
    private final RandomSource random;

    private LootContext(LootParams params, RandomSource random) {
        this.params = params;
        this.random = random;
    }

    public ServerLevel getLevel() {
        return params.getLevel();
    }

    public RandomSource getRandom() {
        return random;
    }

    public float getLuck() {
        return params.getLuck();
    }

    public boolean hasParameter(ContextKey<?> key) {
        return params.hasParameter(key);
    }

    public <T> T getParameter(ContextKey<T> key) {
        return params.getParameter(key);
    }

    @Nullable
    public <T> T getOptionalParameter(ContextKey<T> key) {
        return params.getOptionalParameter(key);
    }

    public static class Builder {
        private final LootParams params;
        @Nullable
        private RandomSource random;

        public Builder(LootParams params) {
            this.params = params;
        }

        /** A context whose random comes from the level, or from the named sequence's seed. */
        public LootContext create(Optional<Identifier> randomSequence) {
            // A named sequence gets a fresh source seeded on each call, so its rolls repeat;
            // Minecraft draws from the level's kept, advancing sequence instead.
            RandomSource source = random != null ? random
                    : randomSequence.map(id -> RandomSource.create(params.getLevel().getSeed() ^ id.hashCode()))
                            .orElseGet(() -> params.getLevel().getRandom());
            return new LootContext(params, source);
        }
    }
}
