// Stand-in for Brigadier (small working replacement): only what Allay Folks calls.
package com.mojang.brigadier;

/** A text to show a player (an error or feedback). */
public interface Message {
    String getString();
}
