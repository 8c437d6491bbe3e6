// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.attribute;

public class EnvironmentAttributes {
    /** Whether water put down boils away (the Nether). */
    public static final EnvironmentAttribute<org.joml.Vector3f> FOG_COLOR =
            new EnvironmentAttribute<>("fog_color", new org.joml.Vector3f());
    public static final EnvironmentAttribute<Boolean> WATER_EVAPORATES = new EnvironmentAttribute<>("water_evaporates", false);
}
