// Stand-in for Brigadier (small working replacement): only what Allay Folks calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A command line being parsed: the nodes matched so far, their arguments and the command at the end. */
public class CommandContextBuilder<S> {
    private final S source;
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private final List<CommandNode<S>> nodes = new ArrayList<>();
    private final List<StringRange> ranges = new ArrayList<>();
    private final CommandNode<S> rootNode;
    private Command<S> command;
    private StringRange range;

    public CommandContextBuilder(S source, CommandNode<S> rootNode, int start) {
        this.source = source;
        this.rootNode = rootNode;
        this.range = StringRange.at(start);
    }

    public S getSource() { return source; }
    public StringRange getRange() { return range; }
    public Command<S> getCommand() { return command; }

    public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> argument) {
        arguments.put(name, argument);
        return this;
    }
    public CommandContextBuilder<S> withCommand(Command<S> command) {
        this.command = command;
        return this;
    }
    public CommandContextBuilder<S> withNode(CommandNode<S> node, StringRange r) {
        nodes.add(node);
        ranges.add(r);
        this.range = StringRange.between(Math.min(range.getStart(), r.getStart()), Math.max(range.getEnd(), r.getEnd()));
        return this;
    }
    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> c = new CommandContextBuilder<>(source, rootNode, range.getStart());
        c.command = command;
        c.arguments.putAll(arguments);
        c.nodes.addAll(nodes);
        c.ranges.addAll(ranges);
        c.range = range;
        return c;
    }
    public CommandContext<S> build(String input) {
        // The node list given to the context starts with the root node, followed by the parsed
        // nodes; Brigadier instead keeps the root apart and lists only the parsed nodes.
        List<CommandNode<S>> all = new ArrayList<>();
        all.add(rootNode);
        all.addAll(nodes);
        return new CommandContext<>(source, input, new LinkedHashMap<>(arguments), command, all, range);
    }
}
