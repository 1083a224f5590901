/*
 * Runs the server side of quests: definitions come from NpcContent.QUESTS and per-player progress
 * lives in PlayerData. An NPC offer is stored in OFFERS and the client's ACCEPT, sent through
 * handleAction, calls start. Listener entry points (onKill, onTalk, completeCustom, tick) walk the
 * current stage's objectives with forEachObjective and feed addProgress or setProgress, which caps
 * counts, advances stages or calls finish to grant rewards. State changes end in sync, which also
 * recomputes quest markers; markers are cached per player in MARKERS_SENT and sent only when they
 * differ. tick prunes stale offers, and forgetPlayer clears both per-player maps.
 */
package com.welsaren.quest;

import com.welsaren.Constants;
import com.welsaren.content.NpcContent;
import com.welsaren.data.Effects;
import com.welsaren.dialogue.DialogueActions;
import com.welsaren.entity.NpcEntity;
import com.welsaren.entity.NpcEntityTypes;
import com.welsaren.faction.PlayerFactions;
import com.welsaren.network.NpcNetworking;
import com.welsaren.network.QuestActionPayload;
import com.welsaren.network.QuestMarkersPayload;
import com.welsaren.network.QuestNoticePayload;
import com.welsaren.network.QuestOfferPayload;
import com.welsaren.network.QuestSyncPayload;
import com.welsaren.network.RewardChoicePayload;
import com.welsaren.player.PlayerData;
import com.welsaren.text.TextTags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Server-side quest authority: starts quests, credits progress, computes quest markers and holds offers. */
public final class QuestManager {
  /**
   * Only static members; the class is never instantiated.
   */
  private QuestManager() {}

  /** How far quest progress is shared with nearby players. */
  public static final double SHARE_RADIUS = 32.0;

  /**
   * Callers treat an empty result as an unknown quest id and back out or skip that quest.
   */
  public static Optional<QuestDefinition> definition(String id) {
    return NpcContent.QUESTS.get(id);
  }

  /**
   * A quest is active while PlayerData holds a progress entry for it; finish, abandon and reset
   * remove that entry.
   */
  public static boolean isActive(ServerPlayer player, String quest) {
    return PlayerData.get(player).quest(quest).isPresent();
  }

  /**
   * Checks the completion-timestamp map, so this stays true across repeats until reset forgets the
   * quest.
   */
  public static boolean hasCompleted(ServerPlayer player, String quest) {
    return PlayerData.get(player).completedQuests().containsKey(quest);
  }

  /** 1-based stage, or 0 when the quest is not active. */
  public static int stageOf(ServerPlayer player, String quest) {
    // Stored stages are 0-based, so a stored stage of 2 reports 3.
    return PlayerData.get(player).quest(quest).map(q -> q.stage() + 1).orElse(0);
  }

  // Availability
  public static boolean canStart(ServerPlayer player, String id, @Nullable NpcEntity giver) {
    Optional<QuestDefinition> def = definition(id);
    if (def.isEmpty() || isActive(player, id)) return false;
    Long completedAt = PlayerData.get(player).completedQuests().get(id);
    if (completedAt != null) {
      if (!def.get().repeatable()) return false;
      // The L suffix makes the product a long; e.g. a 30-minute cooldown blocks a restart for
      // 1,800,000 ms after the stored completion time.
      if (System.currentTimeMillis() - completedAt < def.get().cooldownMinutes() * 60000L) return false;
    }
    // Each requirement is tested against the giver, so a null giver skips every requirement.
    return giver == null
        || def.get().requires().stream().allMatch(c -> c.test(player, giver));
  }

  /** Starts a quest, returns false when unavailable (or the definition is unknown).
   *
   *  <p>{@code force} skips the availability checks. */
  public static boolean start(ServerPlayer player, String id, @Nullable NpcEntity giver, boolean force) {
    Optional<QuestDefinition> found = definition(id);
    if (found.isEmpty()) {
      Constants.LOG.warn("Tried to start unknown quest '{}'", id);
      return false;
    }
    if (isActive(player, id) || (!force && !canStart(player, id, giver))) return false;
    QuestDefinition def = found.get();
    PlayerData data = PlayerData.get(player);
    // The progress is stored before tracking, effects and checkCollect, because all of them read
    // the active entry.
    data.setQuest(id, fresh(def, 0));
    // The new quest takes over the tracker when nothing valid is tracked.
    if (data.trackedQuest().isEmpty() || data.quest(data.trackedQuest()).isEmpty()) {
      data.setTrackedQuest(id);
    }
    // The start notice lists stage 0's text, or its objective labels when the stage has no text.
    notice(player, QuestNoticePayload.STARTED, def, stageLines(def, 0));
    if (giver != null) giver.showEffect(Effects::onQuestGiven);
    // The quest must already be stored here. If the player already holds enough items, setProgress
    // can complete stage 0 or finish the quest right away.
    checkCollect(player, id); // immediately satisfied collect objectives
    sync(player);
    return true;
  }

  /** Opens the join prompt for a quest offered by the NPC. */
  public static void offer(ServerPlayer player, String id, NpcEntity npc) {
    Optional<QuestDefinition> found = definition(id);
    // The giver is passed, so the quest's requirements are checked against this NPC before
    // anything is shown.
    if (found.isEmpty() || !canStart(player, id, npc)) return;
    QuestDefinition def = found.get();
    // Only one offer per player is held, and a new offer replaces an earlier one. The NPC is
    // stored by entity id and looked up again when the answer arrives.
    OFFERS.put(player.getUUID(), new Offer(id, npc.getId()));
    // The prompt shows the first stage, so the definition needs at least one stage here.
    QuestDefinition.Stage first = def.stages().get(0);
    // Multi-count objectives get a suffix, e.g. a label "Wolf" with count 5 becomes "Wolf  ×5".
    // The label is copied before appending so the shared label is left unchanged.
    List<Component> objectives = first.objectives().stream()
        .map(o -> o.count() > 1
            ? o.label().copy().append("  ×" + o.count()) : o.label())
        .toList();
    List<ItemStack> items = new ArrayList<>();
    List<Component> rewardLines = new ArrayList<>();
    // Item rewards travel as copied stacks. Reputation becomes signed text, e.g. 10 gives "+10
    // <faction> reputation" and -5 gives "-5 …". Other reward types use their optional
    // description.
    for (QuestReward reward : def.rewards()) {
      switch (reward) {
        case QuestReward.Item item -> items.add(item.item().copy());
        case QuestReward.Reputation rep ->
            rewardLines.add(Component.literal(
                    (rep.amount() > 0 ? "+" : "") + rep.amount() + " ")
                .append(PlayerFactions.name(rep.faction()))
                .append(" reputation"));
        default -> reward.describe().ifPresent(rewardLines::add);
      }
    }
    // The payload carries the stage count and the first stage's text; an empty component is sent
    // when the stage has no text.
    NpcNetworking.sendToPlayer(player, new QuestOfferPayload(id,
        TextTags.parse(def.title()), TextTags.parse(def.description()),
        giverName(def), def.stages().size(),
        first.text().map(TextTags::parse).orElse(Component.empty()),
        objectives, items, rewardLines,
        def.chooseOne().stream().map(ItemStack::copy).toList()));
  }

  /** The player answered the join prompt. */
  private static void answerOffer(ServerPlayer player, String quest, boolean accept) {
    // The offer is removed first, so each offer is answered once, and an answer that arrives with
    // no offer waiting is ignored.
    Offer offer = OFFERS.remove(player.getUUID());
    if (offer == null) return;
    // The NPC is looked up by id in the player's current level and is null if it is gone. A null
    // giver makes start's availability check skip the requirements.
    NpcEntity npc = player.level().getEntity(offer.npcId()) instanceof NpcEntity n ? n : null;
    if (npc != null) npc.endConversation(player);
    // The conversation ends on both accept and decline. An answer for a different quest id still
    // uses up the offer but starts nothing.
    if (accept && offer.quest().equals(quest)) start(player, quest, npc, false);
  }

  /** Whether a quest offer from this NPC is still waiting for the player's answer. */
  public static boolean holdsConversation(ServerPlayer player, NpcEntity npc) {
    // Compared by entity id, since Offer stores the id rather than the entity.
    Offer offer = OFFERS.get(player.getUUID());
    return offer != null && offer.npcId() == npc.getId();
  }

  private record Offer(String quest, int npcId) {}
  /**
   * Pending offers, keyed by player UUID; filled by offer and emptied by answerOffer, tickOffers
   * and forgetPlayer.
   */
  private static final Map<UUID, Offer> OFFERS = new HashMap<>();
  /** Radius around the player in which quest markers are computed. */
  private static final double MARKER_RANGE = 48.0;

  /** Drops waiting offers whose player left or whose NPC is gone or dead. */
  private static void tickOffers(MinecraftServer server) {
    // An offer is kept only while its player is online and the stored id resolves, in that
    // player's level, to a living NpcEntity. Otherwise it is removed.
    OFFERS.entrySet().removeIf(e -> {
      ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
      if (player != null && player.level().getEntity(e.getValue().npcId())
          instanceof NpcEntity npc && npc.isAlive()) return false;
      return true;
    });
  }

  /**
   * Clears the player's pending offer and ends the NPC conversation if that NPC is still in the
   * player's level. Removing the marker cache makes the next updateMarkers send a full map.
   */
  public static void forgetPlayer(ServerPlayer player) {
    Offer offer = OFFERS.remove(player.getUUID());
    if (offer != null && player.level().getEntity(offer.npcId()) instanceof NpcEntity npc) {
      npc.endConversation(player);
    }
    MARKERS_SENT.remove(player.getUUID());
  }

  /**
   * Returns an empty component when the quest has no giver or the giver template is not among the
   * NPC definitions.
   */
  private static Component giverName(QuestDefinition def) {
    return def.giver().flatMap(NpcContent.NPCS::get)
        .map(d -> Component.literal(d.displayName()).withColor(d.appearance().nameColorRgb()))
        .orElse(Component.empty());
  }

  // Quest markers
  /** Last marker map sent to each player, by entity id (0 = no marker). */
  private static final Map<UUID, Map<Integer, Integer>> MARKERS_SENT = new HashMap<>();

  /**
   * Priority is: gold '?' (TURN_IN), returned at once for an unfinished Talk to this template, or
   * for a Deliver to it when the player carries at least one item; then gold '!' (AVAILABLE) when
   * any quest this template gives can start; then grey '?' (IN_PROGRESS); else 0. NPCs without an
   * instance get no marker.
   */
  private static int markerFor(ServerPlayer player, NpcEntity npc) {
    if (npc.instance() == null) return 0;
    String template = npc.instance().template();
    PlayerData data = PlayerData.get(player);
    // An active quest still needs this NPC — gold '?' when the player can act now, grey otherwise.
    boolean objectiveHere = false;
    for (Map.Entry<String, PlayerData.QuestProgress> e : data.activeQuests().entrySet()) {
      Optional<QuestDefinition> def = definition(e.getKey());
      if (def.isEmpty()) continue;
      // The giver keeps the grey '?' for its whole quest.
      if (def.get().giver().map(template::equals).orElse(false)) objectiveHere = true;
      Optional<QuestDefinition.Stage> stage = stage(def.get(), e.getValue());
      if (stage.isEmpty()) continue;
      List<QuestObjective> objectives = stage.get().objectives();
      for (int i = 0; i < objectives.size(); i++) {
        // Objectives already at their count no longer draw a marker.
        if (e.getValue().get(i) >= objectives.get(i).count()) continue;
        if (objectives.get(i) instanceof QuestObjective.Talk t && t.npc().equals(template)) {
          return QuestMarkersPayload.TURN_IN;
        }
        if (objectives.get(i) instanceof QuestObjective.Deliver d && d.npc().equals(template)) {
          // One carried item is enough for gold, even if fewer than the owed count.
          if (DialogueActions.countItem(player, d.item()) > 0) {
            return QuestMarkersPayload.TURN_IN; // the items are in hand
          }
          objectiveHere = true; // remember it for the grey '?'
        }
      }
    }
    // Requirements are tested against this NPC. An AVAILABLE result outranks the grey '?' gathered
    // above.
    for (Map.Entry<String, QuestDefinition> e : NpcContent.QUESTS.all().entrySet()) {
      if (e.getValue().giver().map(template::equals).orElse(false)
          && canStart(player, e.getKey(), npc)) return QuestMarkersPayload.AVAILABLE;
    }
    return objectiveHere ? QuestMarkersPayload.IN_PROGRESS : 0;
  }

  /** Lists the marker of every NPC around the player, for debugging. */
  public static List<Component> describeMarkers(ServerPlayer player) {
    // Runs the same scan as updateMarkers but leaves the cache alone, so the last line shows what
    // the client actually has.
    List<Component> lines = new ArrayList<>();
    for (NpcEntity npc : player.level().getEntities(NpcEntityTypes.npc(),
        player.getBoundingBox().inflate(MARKER_RANGE), LivingEntity::isAlive)) {
      int marker = markerFor(player, npc);
      // Maps the marker constants to the colours described in markerFor; 0 and anything unknown
      // print "none".
      String shown = switch (marker) {
        case QuestMarkersPayload.AVAILABLE -> "gold !";
        case QuestMarkersPayload.IN_PROGRESS -> "grey ?";
        case QuestMarkersPayload.TURN_IN -> "gold ?";
        default -> "none";
      };
      lines.add(Component.literal("  ").append(npc.label()).append(" (id " + npc.getId() + "): " + shown));
    }
    Map<Integer, Integer> sent = MARKERS_SENT.get(player.getUUID());
    lines.add(Component.literal("  last sent to client: " + (sent == null ? "nothing" : sent)));
    return lines;
  }

  /**
   * Only non-zero markers are kept. The map is sent only when it differs from the last one sent;
   * e.g. going from {12=AVAILABLE} to {} still sends the empty map so the client clears the
   * marker.
   */
  private static void updateMarkers(ServerPlayer player) {
    Map<Integer, Integer> markers = new HashMap<>();
    for (NpcEntity npc : player.level().getEntities(NpcEntityTypes.npc(),
        player.getBoundingBox().inflate(MARKER_RANGE), LivingEntity::isAlive)) {
      int marker = markerFor(player, npc);
      if (marker != 0) markers.put(npc.getId(), marker);
    }
    if (!markers.equals(MARKERS_SENT.get(player.getUUID()))) {
      MARKERS_SENT.put(player.getUUID(), markers);
      NpcNetworking.sendToPlayer(player, new QuestMarkersPayload(markers));
    }
  }

  /**
   * When the tracked quest is no longer active, the first key in activeQuests is tracked instead.
   * With no active quests it falls back to the empty id, the same value UNTRACK stores.
   */
  private static void retrack(PlayerData data) {
    if (data.quest(data.trackedQuest()).isEmpty()) {
      data.setTrackedQuest(data.activeQuests().keySet().stream().findFirst().orElse(""));
    }
  }

  /** A tracker/journal action came from the client. */
  public static void handleAction(ServerPlayer player, QuestActionPayload action) {
    // TRACK accepts only active quests. ABANDON honours the abandonable flag because force is
    // false. Every action, including one that is ignored, ends in a sync.
    PlayerData data = PlayerData.get(player);
    switch (action.action()) {
      case QuestActionPayload.TRACK -> {
        if (data.quest(action.quest()).isPresent()) data.setTrackedQuest(action.quest());
      }
      case QuestActionPayload.UNTRACK -> data.setTrackedQuest("");
      case QuestActionPayload.ABANDON -> abandon(player, action.quest(), false);
      case QuestActionPayload.ACCEPT -> answerOffer(player, action.quest(), true);
      case QuestActionPayload.DECLINE -> answerOffer(player, action.quest(), false);
      case QuestActionPayload.CHOOSE_REWARD -> chooseReward(player, action.quest(),
          action.index());
      default -> {}
    }
    sync(player);
  }

  /**
   * Refuses inactive quests, and non-forced abandons of quests marked not abandonable. A quest
   * with an unknown definition can still be abandoned, but no notice is sent for it.
   */
  public static boolean abandon(ServerPlayer player, String quest, boolean force) {
    PlayerData data = PlayerData.get(player);
    Optional<QuestDefinition> def = definition(quest);
    if (data.quest(quest).isEmpty()
        || (!force && def.map(d -> !d.abandonable()).orElse(false))) return false;
    data.removeQuest(quest);
    retrack(data);
    def.ifPresent(d -> notice(player, QuestNoticePayload.ABANDONED, d, List.of()));
    sync(player);
    return true;
  }

  /** Admin: skip straight to completion. */
  public static boolean forceComplete(ServerPlayer player, String quest) {
    // Skips the remaining objectives and runs finish, so rewards and a possible reward picker are
    // granted as if the quest had been completed normally.
    Optional<QuestDefinition> def = definition(quest);
    if (def.isEmpty() || !isActive(player, quest)) return false;
    finish(player, quest, def.get());
    return true;
  }

  /** Admin: forget the quest, active or completed — it can be taken again. */
  public static void reset(ServerPlayer player, String quest) {
    // Forgetting the completion timestamp also removes any cooldown, so canStart allows the quest
    // again at once.
    PlayerData data = PlayerData.get(player);
    data.removeQuest(quest);
    data.forgetCompleted(quest);
    retrack(data);
    sync(player);
  }

  // Progression
  private static void finish(ServerPlayer player, String quest, QuestDefinition def) {
    // The order matters: the quest leaves the active set before tracking is recalculated, the
    // pending-reward flag is stored before the picker is sent, and rewards are granted only after
    // the completion notice.
    PlayerData data = PlayerData.get(player);
    data.removeQuest(quest);
    // The timestamp drives canStart's cooldown and is overwritten on every repeat.
    data.markCompleted(quest, System.currentTimeMillis());
    retrack(data);
    List<Component> rewards = new ArrayList<>();
    for (QuestReward reward : def.rewards()) reward.describe().ifPresent(rewards::add);
    if (!def.chooseOne().isEmpty()) {
      rewards.add(Component.literal("+ a reward of your choice").withStyle(ChatFormatting.GOLD));
      // The flag is kept in PlayerData so sendPendingRewards can reopen the picker later;
      // chooseReward clears it.
      data.setPendingReward(quest, true);
    }
    notice(player, QuestNoticePayload.COMPLETED, def, rewards);
    // Only the nearest living giver within 16 blocks plays the completion effect; none plays it if
    // the giver is elsewhere.
    NpcEntity giver = giverNear(player, def);
    if (giver != null) giver.showEffect(Effects::onQuestDone);
    for (QuestReward reward : def.rewards()) {
      // Each reward is granted in its own try, so a failing reward is logged and the rest are
      // still given.
      try {
        reward.give(player);
      } catch (Exception e) {
        Constants.LOG.error("Quest '{}' reward {} failed", quest, reward.type(), e);
      }
    }
    if (!def.chooseOne().isEmpty()) sendRewardChoice(player, quest, def);
    sync(player);
  }

  /** Opens the reward picker for a completed quest. */
  private static void sendRewardChoice(ServerPlayer player, String quest, QuestDefinition def) {
    NpcNetworking.sendToPlayer(player, new RewardChoicePayload(quest,
        TextTags.parse(def.title()),
        def.chooseOne().stream().map(ItemStack::copy).toList()));
  }

  /** Resends the reward picker for every quest the player still has to choose a reward for. */
  public static void sendPendingRewards(ServerPlayer player) {
    PlayerData data = PlayerData.get(player);
    // The list is iterated as a copy because setPendingReward may change the set during the loop.
    // Entries whose quest is unknown or has no choices are dropped rather than sent.
    for (String quest : List.copyOf(data.pendingRewards())) {
      Optional<QuestDefinition> def = definition(quest);
      if (def.isEmpty() || def.get().chooseOne().isEmpty()) {
        data.setPendingReward(quest, false); // nothing left to pick from
        continue;
      }
      sendRewardChoice(player, quest, def.get());
    }
  }

  private static void chooseReward(ServerPlayer player, String quest, int index) {
    PlayerData data = PlayerData.get(player);
    Optional<QuestDefinition> def = definition(quest);
    // The choice is ignored unless a reward is pending, the quest is known and the index is in
    // range; e.g. with three choices, index 3 is rejected.
    if (!data.pendingRewards().contains(quest) || def.isEmpty()
        || index < 0 || index >= def.get().chooseOne().size()) return;
    // The flag is cleared before the item is given, so each completion yields one pick.
    data.setPendingReward(quest, false);
    DialogueActions.give(player, def.get().chooseOne().get(index).copy());
  }

  private static @Nullable NpcEntity giverNear(ServerPlayer player, QuestDefinition def) {
    // Picks the living NPC with the giver's template nearest the player within 16 blocks, by
    // squared distance; null when there is none or no giver.
    if (def.giver().isEmpty()) return null;
    String template = def.giver().get();
    return player.level().getEntities(NpcEntityTypes.npc(),
            player.getBoundingBox().inflate(16.0),
            n -> n.isAlive() && template.equals(n.templateId()))
        .stream().min(Comparator.comparingDouble(n -> n.distanceToSqr(player)))
        .orElse(null);
  }

  /**
   * Zeroed counts, one per objective of that stage; e.g. a stage with three objectives gives [0,
   * 0, 0].
   */
  private static PlayerData.QuestProgress fresh(QuestDefinition def, int stage) {
    return new PlayerData.QuestProgress(stage,
        Collections.nCopies(def.stages().get(stage).objectives().size(), 0));
  }

  private static Optional<QuestDefinition.Stage> stage(QuestDefinition def,
      PlayerData.QuestProgress progress) {
    // Empty when the stored stage is past the end, e.g. stage 3 of a three-stage quest.
    return progress.stage() < def.stages().size()
        ? Optional.of(def.stages().get(progress.stage())) : Optional.empty();
  }

  /**
   * Single writer for objective counts. It ignores inactive or unknown quests, finishes quests
   * stored past their last stage, caps the value, and rebuilds the count list. It then either
   * syncs, advances to the next stage, or finishes the quest. The index must be within the current
   * stage's objectives.
   */
  private static void setProgress(ServerPlayer player, String quest, int index, int value) {
    PlayerData data = PlayerData.get(player);
    Optional<PlayerData.QuestProgress> found = data.quest(quest);
    Optional<QuestDefinition> def = definition(quest);
    if (found.isEmpty() || def.isEmpty()) return;
    Optional<QuestDefinition.Stage> stage = stage(def.get(), found.get());
    if (stage.isEmpty()) {
      finish(player, quest, def.get()); // a quest past its last stage completes
      return;
    }
    List<QuestObjective> objectives = stage.get().objectives();
    // Values can drop as well as rise, which Collect relies on when items leave the inventory.
    // They are capped at the objective's count; e.g. count 5 and value 8 store 5.
    int capped = Math.min(value, objectives.get(index).count());
    // Unchanged counts return without syncing, which matters because tick re-applies every Collect
    // count each tick.
    if (found.get().get(index) == capped) return;
    List<Integer> counts = new ArrayList<>();
    for (int i = 0; i < objectives.size(); i++) {
      counts.add(i == index ? capped : found.get().get(i));
    }
    PlayerData.QuestProgress updated =
        new PlayerData.QuestProgress(found.get().stage(), counts);
    data.setQuest(quest, updated);

    boolean stageDone = true;
    // The stage is done only when every objective has reached its count; e.g. counts [5, 1]
    // against [5, 1] pass and [4, 1] do not.
    for (int i = 0; i < objectives.size(); i++) stageDone &= updated.get(i) >= objectives.get(i).count();
    if (!stageDone) {
      sync(player);
      return;
    }
    // On the last stage the quest finishes; e.g. with three stages, completing stage 2 gives 3 >=
    // 3.
    if (updated.stage() + 1 >= def.get().stages().size()) {
      finish(player, quest, def.get());
    } else {
      int next = updated.stage() + 1;
      data.setQuest(quest, fresh(def.get(), next));
      notice(player, QuestNoticePayload.NEXT_STAGE, def.get(), stageLines(def.get(), next));
      // Collect objectives of the new stage are filled from the inventory at once, which can chain
      // into further stage advances.
      checkCollect(player, quest); // already in inventory
      sync(player);
    }
  }

  /**
   * Adds to the stored count of the current stage and does nothing if the quest is no longer
   * active.
   */
  private static void addProgress(ServerPlayer player, String quest, int index, int delta) {
    PlayerData.get(player).quest(quest)
        .ifPresent(p -> setProgress(player, quest, index, p.get(index) + delta));
  }

  /** Visits every unfinished (or collect) typed objective of the player's current active stage. */
  @FunctionalInterface
  private interface ObjectiveVisitor<T> {
    /**
     * Receives the quest id, the objective's index in the current stage, the objective already
     * cast to the visited type, and its count at visit time.
     */
    void visit(String quest, int index, T objective, int currentProgress);
  }

  /**
   * Visitors may advance or finish quests while this runs, so the quest set and each quest's
   * progress are read again instead of trusted from the start of the loop.
   */
  private static <T extends QuestObjective> void forEachObjective(ServerPlayer player,
      Class<T> type, ObjectiveVisitor<T> action) {
    PlayerData data = PlayerData.get(player);
    // A copy, because a visitor can finish a quest and remove it from the active map.
    for (String quest : List.copyOf(data.activeQuests().keySet())) {
      Optional<PlayerData.QuestProgress> progress = data.quest(quest);
      Optional<QuestDefinition> def = definition(quest);
      if (progress.isEmpty() || def.isEmpty()) continue;
      Optional<QuestDefinition.Stage> stage = stage(def.get(), progress.get());
      if (stage.isEmpty()) continue;
      int stageIndex = progress.get().stage();
      List<QuestObjective> objectives = stage.get().objectives();
      for (int i = 0; i < objectives.size(); i++) {
        // re-fetch: an earlier handler may have completed this very stage
        PlayerData.QuestProgress now = data.quest(quest).orElse(null);
        // Stops this quest's loop once it has finished or moved on, since the remaining indices
        // belong to the old stage.
        if (now == null || now.stage() != stageIndex) break;
        // Collect objectives are visited even when full, as they follow the inventory.
        if (type.isInstance(objectives.get(i)) && (now.get(i) < objectives.get(i).count()
            || objectives.get(i) instanceof QuestObjective.Collect)) {
          action.visit(quest, i, type.cast(objectives.get(i)), now.get(i));
        }
      }
    }
  }

  // Listener entry points

  /** An entity was killed — credit the killer and all living players within {@link #SHARE_RADIUS}
   *  of the victim. */
  public static void onKill(LivingEntity victim, @Nullable ServerPlayer killer) {
    // Only kills with a player killer in a server level count. Other living players within 32
    // blocks of the victim (1024 squared) in the same level are credited. The killer is excluded
    // from that filter and then added once, so it is never counted twice.
    if (killer == null || !(victim.level() instanceof ServerLevel level)) return;
    List<ServerPlayer> credited = new ArrayList<>(level.getPlayers(
        p -> p != killer && p.isAlive() && p.distanceToSqr(victim) <= SHARE_RADIUS * SHARE_RADIUS));
    credited.add(killer);
    for (ServerPlayer player : credited) {
      forEachObjective(player, QuestObjective.Kill.class, (quest, index, obj, current) -> {
        // Each matching unfinished Kill objective of each credited player gains 1.
        if (obj.matches(victim)) addProgress(player, quest, index, 1);
      });
    }
  }

  /** The player talked to an NPC (also the delivery point for Deliver objectives).
   *  Returns whether quest progress changed. */
  public static boolean onTalk(ServerPlayer player, NpcEntity npc) {
    // Returns false for NPCs without an instance. Deliveries run before Talk objectives. Because
    // the second pass reads each quest's stage afresh, a delivery that finishes a stage lets a
    // Talk to this NPC in the next stage count in the same interaction.
    if (npc.instance() == null) return false;
    String template = npc.instance().template();
    // Single-element array so the lambdas can set the flag.
    boolean[] changed = {false};
    // Deliver: take as many of the required items as are still owed.
    forEachObjective(player, QuestObjective.Deliver.class, (quest, index, d, current) -> {
      if (!d.npc().equals(template)) return;
      // E.g. carrying 7 when 5 are required and 2 were delivered gives min(7, 3) = 3.
      int give = Math.min(DialogueActions.countItem(player, d.item()), d.count() - current);
      if (give > 0) {
        DialogueActions.take(player, d.item(), give);
        changed[0] = true;
        addProgress(player, quest, index, give);
      }
    });
    // Talk: just talking is what the objective asks for.
    forEachObjective(player, QuestObjective.Talk.class, (quest, index, t, current) -> {
      if (!t.npc().equals(template)) return;
      changed[0] = true;
      // Sets the count to 1 rather than adding, so repeated talks do not add up.
      setProgress(player, quest, index, 1);
    });
    return changed[0];
  }

  /** Advances custom objectives of the quest, all of them or only the one with the given id. */
  public static void completeCustom(ServerPlayer player, String quest, Optional<String> objective) {
    // An empty id advances every unfinished Custom objective of the quest by 1; otherwise only
    // objectives with that id advance.
    forEachObjective(player, QuestObjective.Custom.class, (q, index, c, current) -> {
      if (q.equals(quest) && objective.map(c.id()::equals).orElse(true)) {
        addProgress(player, q, index, 1);
      }
    });
  }

  /** Sets the quest's collect objectives to the player's current item counts. */
  private static void checkCollect(ServerPlayer player, String quest) {
    // Touches only the given quest's Collect objectives and sets them to the exact carried count.
    forEachObjective(player, QuestObjective.Collect.class,
        (q, index, c, current) -> {
          if (q.equals(quest)) {
            setProgress(player, q, index, DialogueActions.countItem(player, c.item()));
          }
        });
  }

  /**
   * Offers are pruned and markers refreshed for every online player. Objective checks then skip
   * players who are dead or have no active quests.
   */
  public static void tick(MinecraftServer server) {
    tickOffers(server);
    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
      updateMarkers(player);
      if (PlayerData.get(player).activeQuests().isEmpty() || !player.isAlive()) continue;
      // Collect objectives follow the inventory continuously (items can be dropped / consumed).
      forEachObjective(player, QuestObjective.Collect.class, (quest, index, c, current) ->
          setProgress(player, quest, index, DialogueActions.countItem(player, c.item())));
      // Reach objectives: being at the spot.
      forEachObjective(player, QuestObjective.Reach.class, (quest, index, r, current) -> {
        // A Reach without a dimension matches in any dimension.
        boolean dimensionOk = r.dimension()
            .map(d -> d.equals(player.level().dimension().identifier()))
            .orElse(true);
        // Compared squared; e.g. a radius of 5 accepts a squared distance of 25 or less.
        if (!dimensionOk || player.position().distanceToSqr(r.pos()) > r.radius() * r.radius()) return;
        // The stage is read before setProgress, which may advance it, so sharing targets players
        // at the stage where the spot was reached. A value of -1 matches no player's stage.
        int stage = PlayerData.get(player).quest(quest).map(PlayerData.QuestProgress::stage).orElse(-1);
        setProgress(player, quest, index, 1);
        shareReach(player, quest, stage, index);
      });
    }
  }

  /** Shares a reached objective with nearby players at the same stage of the quest. */
  private static void shareReach(ServerPlayer reacher, String quest, int stage, int index) {
    // Players within 32 blocks of the reacher in the same level get the same objective index set
    // to 1 if they are at that stage. Their credit is not shared any further.
    for (ServerPlayer other : reacher.level().getPlayers(
        p -> p != reacher && p.distanceToSqr(reacher) <= SHARE_RADIUS * SHARE_RADIUS)) {
      if (PlayerData.get(other).quest(quest).map(p -> p.stage() == stage).orElse(false)) {
        setProgress(other, quest, index, 1);
      }
    }
  }

  // Sync / display helpers
  private static List<Component> stageLines(QuestDefinition def, int stage) {
    // A stage with text shows that text as a single line; otherwise it shows its objective labels.
    QuestDefinition.Stage s = def.stages().get(stage);
    if (s.text().isPresent()) return List.of(TextTags.parse(s.text().get()));
    return s.objectives().stream().map(QuestObjective::label).toList();
  }

  private static void notice(ServerPlayer player, int kind, QuestDefinition def,
      List<Component> lines) {
    NpcNetworking.sendToPlayer(player, new QuestNoticePayload(kind,
        TextTags.parse(def.title()), lines));
  }

  public static void sync(ServerPlayer player) {
    // Active quests with unknown definitions are left out. A quest stored past its last stage is
    // sent with no objectives and empty stage text.
    PlayerData data = PlayerData.get(player);
    List<QuestSyncPayload.Quest> active = new ArrayList<>();
    for (Map.Entry<String, PlayerData.QuestProgress> e : data.activeQuests().entrySet()) {
      Optional<QuestDefinition> found = definition(e.getKey());
      if (found.isEmpty()) continue;
      QuestDefinition def = found.get();
      PlayerData.QuestProgress progress = e.getValue();
      Optional<QuestDefinition.Stage> stage = stage(def, progress);
      List<QuestSyncPayload.Objective> objectives = new ArrayList<>();
      stage.ifPresent(s -> {
        for (int i = 0; i < s.objectives().size(); i++) {
          QuestObjective o = s.objectives().get(i);
          objectives.add(new QuestSyncPayload.Objective(o.label(), progress.get(i), o.count()));
        }
      });
      Component giver = def.giver().flatMap(NpcContent.NPCS::get)
          .map(d -> Component.literal(d.displayName())
              .withColor(d.appearance().nameColorRgb()))
          .orElse(Component.empty());
      active.add(new QuestSyncPayload.Quest(e.getKey(), TextTags.parse(def.title()),
          TextTags.parse(def.description()), giver,
          stage.flatMap(QuestDefinition.Stage::text).map(TextTags::parse)
              .orElse(Component.empty()),
          progress.stage(), def.stages().size(), objectives, def.abandonable()));
    }
    // Newest completions come first, ordered by timestamp; unknown ids are shown by their raw id.
    List<Component> completed = data.completedQuests().entrySet().stream()
        .sorted(Map.Entry.<String, Long>comparingByValue(Comparator.reverseOrder()))
        .map(e -> (Component) definition(e.getKey()).map(d -> TextTags.parse(d.title()))
            .orElse(Component.literal(e.getKey())))
        .toList();
    NpcNetworking.sendToPlayer(player,
        new QuestSyncPayload(active, completed, data.trackedQuest()));
    // updateMarkers sends only when the markers changed, so this adds no traffic when nothing
    // moved.
    updateMarkers(player); // markers may change with the quest state
  }

  public static void syncAll(MinecraftServer server) {
    // Sends a full sync, markers included, to each online player.
    server.getPlayerList().getPlayers().forEach(QuestManager::sync);
  }
}
