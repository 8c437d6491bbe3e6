// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/** A kind of fluid: still (a source) or flowing, with the bucket that holds it. */
public class Fluid {
    private final Supplier<Item> bucket;
    private final boolean source;
    private final FluidState sourceState;
    private final FluidState flowingState;

    Fluid(Supplier<Item> bucket, boolean source) {
        this.bucket = bucket;
        this.source = source;
        this.sourceState = new FluidState(this, true, 8);
        this.flowingState = new FluidState(this, false, 7);
    }

    public Item getBucket() {
        return bucket.get();
    }

    public FluidState defaultFluidState() {
        return source ? sourceState : flowingState;
    }

    public boolean isSame(Fluid other) {
        return other == this || Fluids.sameKind(this, other);
    }

    public boolean is(TagKey<Fluid> tag) {
        return builtInRegistryHolder().is(tag);
    }

    public Holder<Fluid> builtInRegistryHolder() {
        return BuiltInRegistries.FLUID.wrapAsHolder(this);
    }

    static Supplier<Item> none() {
        return item("air");
    }

    /** One of the game's items, looked up by id when asked for. */
    static Supplier<Item> item(String name) {
        return () -> BuiltInRegistries.ITEM.getValue(net.minecraft.resources.Identifier.withDefaultNamespace(name));
    }
}
