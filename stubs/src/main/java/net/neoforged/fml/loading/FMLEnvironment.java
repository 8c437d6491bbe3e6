// Stand-in for NeoForge (FML): only what Allay Folks calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** Which side the game runs as and whether it is a production (not a development) run. */
public class FMLEnvironment {
    static Dist dist = Dist.CLIENT;
    static boolean production = false;

    public static Dist getDist() {
        return dist;
    }

    public static boolean isProduction() {
        return production;
    }

    /** Set by the loader (the launcher) before any mod class loads. */
    public static void setup(Dist dist, boolean production) {
        FMLEnvironment.dist = dist;
        FMLEnvironment.production = production;
    }
}
