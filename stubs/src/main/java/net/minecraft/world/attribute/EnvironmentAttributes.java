// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.attribute;

public class EnvironmentAttributes {
    /** Whether water put down boils away (the Nether). */
    public static final EnvironmentAttribute<Boolean> WATER_EVAPORATES = new EnvironmentAttribute<>("water_evaporates", false);
}
