// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.items;

public class IItemHandler {
}
