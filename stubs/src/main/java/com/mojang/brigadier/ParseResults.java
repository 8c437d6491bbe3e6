// Stand-in for Brigadier (small working replacement): only what Allay Folks calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Map;

/** How far a command line parsed, and what went wrong at each node that did not match. */
public record ParseResults<S>(CommandContextBuilder<S> getContext, ImmutableStringReader getReader, Map<CommandNode<S>, CommandSyntaxException> getExceptions) {
}
