// Stand-in for Brigadier (small working replacement): only what Allay Folks calls.
package com.mojang.brigadier.context;

public class CommandContext<T> {
}
