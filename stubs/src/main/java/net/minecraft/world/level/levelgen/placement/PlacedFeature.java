// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.feature.Feature;


/** A feature with where it is placed: the features it places. */
public class PlacedFeature {
    private final List<Holder<Feature<?>>> features;

    public PlacedFeature(List<Holder<Feature<?>>> features) {
        this.features = List.copyOf(features);
    }

    public Stream<Holder<Feature<?>>> getFeatures() {
        return features.stream();
    }
}
