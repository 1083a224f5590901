package com.welsaren.client;

import com.welsaren.network.QuestMarkersPayload;
import com.welsaren.network.QuestSyncPayload;
import com.welsaren.network.RewardChoicePayload;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

/** Client-side state for the quest journal.  The server pushes a fresh {@link QuestSyncPayload}, and
 *  {@link RewardChoicePayload}s queue up until the player is free to pick one. */
public final class ClientQuests {
    /**
     * Starts empty rather than null, so get, find and tracked work before the first sync; tracked
     * finds nothing while the id is "".
     */
    private static QuestSyncPayload current = new QuestSyncPayload(List.of(), List.of(), "");
    private static Map<Integer, Integer> markers = Map.of();
    private static final ArrayDeque<RewardChoicePayload> REWARD_CHOICES = new ArrayDeque<>();

    private ClientQuests() {}

    public static void onMarkers(QuestMarkersPayload p) {
        markers = Map.copyOf(p.markers());
    }

    /** The quest marker shown above an NPC, or 0 when it has none. */
    public static int marker(int npcId) {
        return markers.getOrDefault(npcId, 0);
    }

    public static void onRewardChoice(RewardChoicePayload p) {
        // A newer choice for the same quest replaces the queued one, so each quest is offered
        // once; the new entry goes to the back of the queue.
        REWARD_CHOICES.removeIf(existing -> existing.quest().equals(p.quest()));
        REWARD_CHOICES.add(p);
    }

    /** Opens the next reward-choice screen once the player can take one. */
    public static void tick(Minecraft mc) {
        // Waits until no screen is open so a choice never covers another screen; at most one
        // choice opens per tick.
        if (mc.player != null && mc.gui.screen() == null && !REWARD_CHOICES.isEmpty()) {
            RewardChoiceScreen.open(REWARD_CHOICES.poll());
        }
    }

    public static QuestSyncPayload get() {
        return current;
    }

    public static Optional<QuestSyncPayload.Quest> tracked() {
        return find(current.tracked());
    }

    public static Optional<QuestSyncPayload.Quest> find(String id) {
        return current.active().stream().filter(q -> q.id().equals(id)).findFirst();
    }

    public static void onSync(QuestSyncPayload payload) {
        // Must run before current is replaced, because the comparison reads the old state through
        // find.
        if (objectiveJustFinished(payload)) {
            // "Something advanced" — a small orb-pickup ding in the HUD
            Minecraft.getInstance().getSoundManager()
                    .play(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.2f, 0.7f));
        }
        current = payload;
        if (Minecraft.getInstance().gui.screen() instanceof QuestJournalScreen journal) {
            journal.refresh();
        }
    }

    /** True when the new state shows some objective done that was still undone in the current state. */
    private static boolean objectiveJustFinished(QuestSyncPayload next) {
        for (QuestSyncPayload.Quest quest : next.active()) {
            Optional<QuestSyncPayload.Quest> before = find(quest.id());
            // New quests and quests whose stage changed are skipped, since objective positions are
            // only compared within one stage.
            if (before.isEmpty() || before.get().stage() != quest.stage()) {
                continue;
            }
            List<QuestSyncPayload.Objective> old = before.get().objectives();
            // Bounded by both lists, so a changed objective count cannot index past either one.
            for (int i = 0; i < quest.objectives().size() && i < old.size(); i++) {
                if (quest.objectives().get(i).done() && !old.get(i).done()) {
                    return true;
                }
            }
        }
        return false;
    }
}
