package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.renronix.allayfolks.entity.job.CartographerDestinations;

import net.minecraft.world.level.biome.Biomes;
import org.junit.jupiter.api.Test;

/** The cartographer offers the biomes the world can grow as places to explore. */
class CartographerTest {

    @Test
    void offersTheWorldsBiomes() {
        JobWorld world = new JobWorld();
        List<CartographerDestinations.Destination> places = CartographerDestinations.list(world.level);
        assertTrue(places.stream().anyMatch(place -> place.kind() == CartographerDestinations.BIOME
                && place.id().equals(Biomes.PLAINS.identifier())
                && place.tier() == CartographerDestinations.TIER_BIOME), places.toString());
    }
}
