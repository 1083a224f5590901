package com.welsaren.dialogue;

import com.welsaren.Constants;
import com.welsaren.content.NpcContent;
import com.welsaren.data.NpcDefinition;
import com.welsaren.data.Voice;
import com.welsaren.entity.NpcEntity;
import com.welsaren.network.CloseDialoguePayload;
import com.welsaren.network.DialogueChoicePayload;
import com.welsaren.network.NpcNetworking;
import com.welsaren.network.OpenDialoguePayload;
import com.welsaren.quest.QuestManager;
import com.welsaren.text.TextTags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Per-player dialogue sessions: figures out the right starting node, shows only the replies whose
 * conditions pass, runs actions on choice, and keeps track of who's talking to what.
 */
public final class DialogueManager {

    /**
     * tick() compares against the square, 64, so no square root is taken.
     */
    private static final double MAX_DISTANCE = 8.0;

    private static final class Session {
        final NpcEntity npc;
        final DialogueTree tree;
        String node;
        /**
         * Maps the client's position to an index into node.replies(). If replies 0 and 2 pass,
         * this is [0, 2], and client choice 1 selects reply 2.
         */
        List<Integer> shownReplies = List.of(); // index table: the client only sends back a position

        Session(NpcEntity npc, DialogueTree tree, String node) {
            this.npc = npc;
            this.tree = tree;
            this.node = node;
        }
    }

    /**
     * Keyed by player UUID, so a player has at most one session at a time.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private DialogueManager() {
    }

    /** The effective tree for a definition: a resolved dialogue, or the inline greeting wrapped into
     *  one. A named tree that doesn't exist logs a warning and falls back to the greeting. */
    public static Optional<DialogueTree> treeFor(NpcDefinition def) {
        if (def.dialogue().isPresent()) {
            Optional<DialogueTree> tree = NpcContent.DIALOGUES.get(def.dialogue().get());
            if (tree.isEmpty()) {
                Constants.LOG.warn("NPC '{}' uses missing dialogue '{}'", def.displayName(), def.dialogue().get());
            }
            // A missing named dialogue with no greeting returns the empty lookup. With a greeting,
            // it falls through to the greeting tree.
            if (tree.isPresent() || def.greeting().isEmpty()) {
                return tree;
            }
        }
        return def.greeting().isEmpty() ? Optional.empty() : Optional.of(DialogueTree.fromGreeting(def.greeting()));
    }

    /** Starts the conversation; returns false (nothing shown) if the npc has neither a valid
     *  dialogue nor a greeting. */
    public static boolean start(ServerPlayer player, NpcEntity npc) {
        Optional<DialogueTree> tree = npc.definition().flatMap(DialogueManager::treeFor);
        if (tree.isEmpty()) {
            return false;
        }
        // Removing first guarantees only one session. Restarting with the same npc skips
        // endConversation, so that npc isn't ended and then started again.
        Session previous = SESSIONS.remove(player.getUUID());
        if (previous != null && previous.npc != npc) {
            previous.npc.endConversation(player); // hard switch to another npc
        }

        // Openers are tried in order. One with no conditions always matches, because allMatch on
        // an empty stream is true.
        String first = tree.get().openers().stream()
                .filter(o -> o.conditions().stream().allMatch(c -> c.test(player, npc)))
                .map(DialogueTree.Opener::node).findFirst()
                .orElse(tree.get().start());
        Session session = new Session(npc, tree.get(), first);
        SESSIONS.put(player.getUUID(), session);
        npc.startConversation(player);
        show(player, session);
        return true;
    }

    private static void show(ServerPlayer player, Session session) {
        // For decoded trees, validate() makes start, opener and goto names point at existing
        // nodes, so this lookup finds a node.
        DialogueTree.Node node = session.tree.nodes().get(session.node);
        List<Integer> shown = new ArrayList<>();
        List<Component> texts = new ArrayList<>();
        for (int i = 0; i < node.replies().size(); i++) {
            DialogueTree.Reply reply = node.replies().get(i);
            if (reply.conditions().stream().allMatch(c -> c.test(player, session.npc))) {
                shown.add(i);
                texts.add(fill(reply.text(), player, session.npc));
            }
        }
        // Replaced on every show, so positions from an earlier screen can't pick a reply on this
        // one.
        session.shownReplies = shown;
        List<Component> pages = node.pages().stream().map(p -> fill(p, player, session.npc)).toList();
        Voice voice = session.npc.definition()
                .map(d -> d.sounds().voice())
                .orElse(Voice.DEFAULT);
        NpcNetworking.sendToPlayer(player, new OpenDialoguePayload(
                session.npc.getId(), session.npc.label(), pages, texts, voice));
    }

    /** Substitutes the {player} and {npc} tokens, then parses the text tags. */
    private static Component fill(String text, ServerPlayer player, NpcEntity npc) {
        // Tokens are substituted in the raw text, and tag parsing runs after.
        return TextTags.parse(text
                .replace("{player}", player.getGameProfile().name())
                .replace("{npc}", npc.label().getString()));
    }

    /** Called with the chosen index, or -1 for farewell. Any index outside the shown replies ends
     *  the conversation; a choice for another npc is ignored. */
    public static void choose(ServerPlayer player, int entityId, int choice) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || session.npc.getId() != entityId) {
            return;
        }
        // Also covers -1, the farewell. No close payload is sent back.
        if (choice == DialogueChoicePayload.CLOSE || choice < 0 || choice >= session.shownReplies.size()) {
            end(player, false);
            return;
        }
        DialogueTree.Reply reply = session.tree.nodes().get(session.node)
                .replies().get(session.shownReplies.get(choice));
        // Conditions are tested again because state can change between show and choice, and a
        // Chance rolls anew.
        if (!reply.conditions().stream().allMatch(c -> c.test(player, session.npc))) {
            show(player, session); // state changed in the meantime — just re-show
            return;
        }
        for (DialogueAction action : reply.actions()) {
            action.run(player, session.npc);
        }
        // Identity check: an action that ended or restarted the conversation has removed or
        // replaced this session.
        if (SESSIONS.get(player.getUUID()) != session) {
            return; // an action closed the conversation itself
        }
        if (reply.next().isPresent()) {
            session.node = reply.next().get();
            show(player, session);
        } else {
            // No goto means farewell, and the client is told to close.
            end(player, true);
        }
    }

    public static void end(ServerPlayer player, boolean notifyClient) {
        Session session = SESSIONS.remove(player.getUUID());
        // While QuestManager holds the conversation, the npc's conversation is not ended here.
        if (session != null && !QuestManager.holdsConversation(player, session.npc)) {
            session.npc.endConversation(player);
        }
        if (notifyClient) {
            NpcNetworking.sendToPlayer(player, CloseDialoguePayload.INSTANCE);
        }
    }

    public static boolean isTalking(ServerPlayer player, Entity npc) {
        Session session = SESSIONS.get(player.getUUID());
        return session != null && session.npc == npc;
    }

    /** Ends sessions whose player left or walked away, whose npc vanished, or whose level changed. */
    public static void tick(MinecraftServer server) {
        // Removal goes through the iterator, because removing from SESSIONS while looping would
        // throw ConcurrentModificationException.
        Iterator<Map.Entry<UUID, Session>> it = SESSIONS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Session> e = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            NpcEntity npc = e.getValue().npc;
            boolean gone = player == null || !npc.isAlive() || npc.isRemoved()
                    || player.level() != npc.level() || player.distanceToSqr(npc) > MAX_DISTANCE * MAX_DISTANCE;
            if (gone) {
                it.remove();
                if (player != null) {
                    npc.endConversation(player);
                    NpcNetworking.sendToPlayer(player, CloseDialoguePayload.INSTANCE);
                } else {
                    // The player is offline, so there is no player to pass or notify.
                    npc.endConversation(null);
                }
            }
        }
    }

    /** Drops all sessions. */
    public static void clear() {
        SESSIONS.clear();
    }
}
