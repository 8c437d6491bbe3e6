// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.transfer;

public class ResourceHandler<T> {
}
