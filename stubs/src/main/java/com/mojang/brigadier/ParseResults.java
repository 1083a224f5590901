// Replacement for Brigadier (outside library), written for this project: how far a command text was understood.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Map;

public class ParseResults<S> {
    private final CommandContextBuilder<S> context;
    private final StringReader reader;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    public ParseResults(CommandContextBuilder<S> context, StringReader reader,
                        Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.context = context;
        this.reader = reader;
        this.exceptions = exceptions;
    }

    /** The nodes and arguments matched so far. */
    public CommandContextBuilder<S> getContext() { return context; }

    /** Positioned where parsing stopped; anything left to read was not understood. */
    public StringReader getReader() { return reader; }

    /** Why each child tried at the stopping point failed to parse. */
    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() { return exceptions; }
}
