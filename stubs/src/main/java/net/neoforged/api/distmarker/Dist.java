// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.api.distmarker;

/** The physical side a game runs on. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

}
