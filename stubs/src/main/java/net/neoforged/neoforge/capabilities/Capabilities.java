// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.capabilities;

public class Capabilities {
    public static class Item {
    }
    public static class ItemHandler {
    }
}
