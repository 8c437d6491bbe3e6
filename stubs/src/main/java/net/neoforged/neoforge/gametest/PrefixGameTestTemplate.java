// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.gametest;

public @interface PrefixGameTestTemplate {
}
