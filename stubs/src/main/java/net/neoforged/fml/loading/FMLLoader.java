// Stand-in for NeoForge (FML): only what Allay Folks calls.
package net.neoforged.fml.loading;

/** The loader itself; here only its production flag. */
public class FMLLoader {
    public static boolean isProduction() {
        return FMLEnvironment.isProduction();
    }
}
