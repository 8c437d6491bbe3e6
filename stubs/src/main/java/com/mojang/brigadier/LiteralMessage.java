// Stand-in for Brigadier (small working replacement): only what Allay Folks calls.
package com.mojang.brigadier;

/** A plain message. */
public record LiteralMessage(String getString) implements Message {
    @Override
    public String toString() { return getString; }
}
