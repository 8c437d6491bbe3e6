// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.common;

public class Tags {
    public static class Biomes {
    }
    public static class BlockItems {
    }
    public static class Blocks {
    }
    public static class EntityTypes {
    }
    public static class Items {
    }
}
