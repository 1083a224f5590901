package com.welsaren.dialogue;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A branching conversation: multiple nodes, conditional replies, actions on choice, conditional
 * openers for the node a returning player starts from. A STRUCTURE, not a scripting language —
 * see {@link DialogueCondition} and {@link DialogueAction} for the two things that can happen.
 */
public record DialogueTree(String start, List<Opener> openers, Map<String, Node> nodes) {

    /** Decides which node a conversation starts on; first match wins, falls back to start. */
    public record Opener(List<DialogueCondition> conditions, String node) {

        /**
         * "if" defaults to an empty list, which always matches. "goto" is required.
         */
        public static final Codec<Opener> CODEC = RecordCodecBuilder.create(i -> i.group(
                DialogueCondition.CODEC.listOf().optionalFieldOf("if", List.of()).forGetter(Opener::conditions),
                Codec.STRING.fieldOf("goto").forGetter(Opener::node)
        ).apply(i, Opener::new));
    }

    /** One screen: one or more pages, plus the replies. The codec rejects an empty page list and
     *  allows at most 9 replies. */
    public record Node(List<String> pages, List<Reply> replies) {

        // accepts both "text": "one page" and "text": ["page 1", "page 2"], so a single line
        // needn't be written as a one-element array
        private static final Codec<List<String>> PAGES_CODEC = Codec.withAlternative(
                Codec.STRING.listOf(1, 64),
                Codec.STRING.xmap(List::of, l -> l.get(0)));

        /**
         * Allows 0 to 9 replies. A node without "replies" has none.
         */
        public static final Codec<Node> CODEC = RecordCodecBuilder.create(i -> i.group(
                PAGES_CODEC.fieldOf("text").forGetter(Node::pages),
                Reply.CODEC.listOf(0, 9).optionalFieldOf("replies", List.of()).forGetter(Node::replies)
        ).apply(i, Node::new));
    }

    /** A choice: if the conditions pass it's shown; goto another node, or empty goto = farewell. */
    public record Reply(String text, List<DialogueCondition> conditions, List<DialogueAction> actions,
                        Optional<String> next) {

        /**
         * A missing "goto" makes the reply a farewell that ends the conversation.
         */
        public static final Codec<Reply> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("text").forGetter(Reply::text),
                DialogueCondition.CODEC.listOf().optionalFieldOf("if", List.of()).forGetter(Reply::conditions),
                DialogueAction.CODEC.listOf().optionalFieldOf("actions", List.of()).forGetter(Reply::actions),
                Codec.STRING.optionalFieldOf("goto").forGetter(Reply::next)
        ).apply(i, Reply::new));
    }

    /**
     * validate runs after decoding, so a dangling node name fails the whole load.
     */
    public static final Codec<DialogueTree> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("start").forGetter(DialogueTree::start),
            Opener.CODEC.listOf().optionalFieldOf("openers", List.of()).forGetter(DialogueTree::openers),
            Codec.unboundedMap(Codec.STRING, Node.CODEC).fieldOf("nodes").forGetter(DialogueTree::nodes)
    ).apply(i, DialogueTree::new)).validate(DialogueTree::validate);

    /** Reports every reference to a missing node while LOADING, not in the middle of an actual
     *  conversation. */
    private static DataResult<DialogueTree> validate(DialogueTree tree) {
        List<String> problems = new ArrayList<>();
        if (!tree.nodes.containsKey(tree.start)) {
            problems.add("start node '" + tree.start + "' doesn't exist");
        }
        tree.openers.stream().map(Opener::node).filter(n -> !tree.nodes.containsKey(n))
                .forEach(n -> problems.add("an opener goes to missing node '" + n + "'"));
        // Checks every reply of every node and collects all problems, joined with "; ", instead of
        // stopping at the first.
        tree.nodes.forEach((name, node) -> node.replies().forEach(reply ->
                reply.next().filter(n -> !tree.nodes.containsKey(n)).ifPresent(n ->
                        problems.add("node '" + name + "' has a reply going to missing node '" + n + "'"))));
        return problems.isEmpty()
                ? DataResult.success(tree)
                : DataResult.error(() -> String.join("; ", problems));
    }

    /** The NPC's inline "greeting" wrapped into a 1-node tree, so that everything uses a single
     *  runtime representation. */
    public static DialogueTree fromGreeting(List<String> lines) {
        // Built directly rather than decoded, so validate never runs. The start and the only node
        // are both named "greeting", which keeps that rule by construction.
        return new DialogueTree("greeting", List.of(),
                Map.of("greeting", new Node(lines, List.of())));
    }
}
