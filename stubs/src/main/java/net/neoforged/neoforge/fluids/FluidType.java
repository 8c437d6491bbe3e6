// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.fluids;

/** A kind of fluid as entities feel it (water, lava...), known by its description id. */
public class FluidType {
    private final String descriptionId;

    public FluidType(String descriptionId) {
        this.descriptionId = descriptionId;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    @Override
    public String toString() {
        return descriptionId;
    }
}
