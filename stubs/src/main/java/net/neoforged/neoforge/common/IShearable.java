// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.common;

/** An entity (or block) that shears can harvest. */
public interface IShearable {
}
