// Stand-in for Brigadier (small working replacement): only what Allay Folks calls.
package com.mojang.brigadier.context;

/** An argument's parsed value and where it stood. */
public record ParsedArgument<S, T>(StringRange getRange, T getResult) {
}
