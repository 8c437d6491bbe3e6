// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.fml.config;

public class ModConfig {
    public static class Type {
    }
}
