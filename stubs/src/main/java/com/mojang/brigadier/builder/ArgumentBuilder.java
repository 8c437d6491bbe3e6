// Stand-in for Brigadier (small working replacement): only what Allay Folks calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.Collection;
import java.util.function.Predicate;

/** Builds a node: its children, its command and who may use it. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final RootCommandNode<S> arguments = new RootCommandNode<>();
    private Command<S> command;
    private Predicate<S> requirement = s -> true;

    protected abstract T getThis();

    /**
     * Brigadier throws IllegalStateException when children are added to a node that redirects;
     * this stub has no redirects, so then() always adds the child.
     */
    public T then(ArgumentBuilder<S, ?> argument) { return then(argument.build()); }
    public T then(CommandNode<S> node) {
        arguments.addChild(node);
        return getThis();
    }
    public Collection<CommandNode<S>> getArguments() { return arguments.getChildren(); }
    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }
    public Command<S> getCommand() { return command; }
    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }
    public Predicate<S> getRequirement() { return requirement; }

    public abstract CommandNode<S> build();
}
