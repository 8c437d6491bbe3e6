// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block;

import java.util.function.BiFunction;

/**
 * One copper block (or its item) in every stage of weathering, plain and waxed:
 * {@code Blocks.COPPER_BLOCK.waxed().unaffected()}.
 */
public final class WeatheringCopperSet<T> {
    /** The four stages of one kind. */
    public record Stages<T>(T unaffected, T exposed, T weathered, T oxidized) {
    }

    private final Stages<T> weathering;
    private final Stages<T> waxed;

    /**
     * @param make makes the thing for a registry name and whether it is waxed
     * @param plain the name of the unaffected form ("copper_block")
     * @param stem the name the later stages put their stage before ("copper")
     */
    public WeatheringCopperSet(BiFunction<String, Boolean, T> make, String plain, String stem) {
        this.weathering = new Stages<>(make.apply(plain, false), make.apply("exposed_" + stem, false),
                make.apply("weathered_" + stem, false), make.apply("oxidized_" + stem, false));
        this.waxed = new Stages<>(make.apply("waxed_" + plain, true), make.apply("waxed_exposed_" + stem, true),
                make.apply("waxed_weathered_" + stem, true), make.apply("waxed_oxidized_" + stem, true));
    }

    /** The forms that go on weathering. */
    public Stages<T> weathering() {
        return weathering;
    }

    /** The waxed forms, kept at their stage. */
    public Stages<T> waxed() {
        return waxed;
    }
}
