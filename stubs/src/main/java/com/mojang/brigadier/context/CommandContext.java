// Replacement for Brigadier (outside library), written for this project: what a running command can read.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.lang.invoke.MethodType;
import java.util.List;
import java.util.Map;

/**
 * Unlike Brigadier's class, holds no child context, redirect modifier or fork flag, so getChild,
 * copyFor and isForked are absent.
 */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final Command<S> command;
    private final CommandNode<S> rootNode;
    private final List<ParsedCommandNode<S>> nodes;
    private final StringRange range;

    public CommandContext(S source, String input, Map<String, ParsedArgument<S, ?>> arguments, Command<S> command,
                          CommandNode<S> rootNode, List<ParsedCommandNode<S>> nodes, StringRange range) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.command = command;
        this.rootNode = rootNode;
        this.nodes = nodes;
        this.range = range;
    }

    public S getSource() { return source; }
    public String getInput() { return input; }
    public Command<S> getCommand() { return command; }
    public CommandNode<S> getRootNode() { return rootNode; }
    public List<ParsedCommandNode<S>> getNodes() { return nodes; }
    public StringRange getRange() { return range; }

    /** The parsed value of an argument; throws IllegalArgumentException when missing or of another class. */
    public <V> V getArgument(String name, Class<V> clazz) {
        ParsedArgument<S, ?> argument = arguments.get(name);
        if (argument == null) {
            throw new IllegalArgumentException("No argument named '" + name + "' on this command (has "
                    + arguments.keySet() + ")");
        }
        Object result = argument.getResult();
        @SuppressWarnings("unchecked")
        Class<V> boxed = (Class<V>) MethodType.methodType(clazz).wrap().returnType();
        // A null result throws IllegalArgumentException here; Brigadier calls getClass on it and
        // throws NullPointerException.
        if (!boxed.isInstance(result)) {
            throw new IllegalArgumentException("Argument '" + name + "' is a "
                    + (result == null ? "null" : result.getClass().getName()) + ", not a " + clazz.getName());
        }
        return boxed.cast(result);
    }
}
