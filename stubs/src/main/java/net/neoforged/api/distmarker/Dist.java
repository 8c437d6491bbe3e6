// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.api.distmarker;

public class Dist {
}
