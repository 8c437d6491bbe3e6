// Stand-in for Brigadier (small working replacement): only what Allay Folks calls.
package com.mojang.brigadier;

/** What an error needs from a reader: the line and the cursor. */
public interface ImmutableStringReader {
    String getString();

    int getCursor();
}
