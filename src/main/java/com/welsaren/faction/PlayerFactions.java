package com.welsaren.faction;

import com.welsaren.content.NpcContent;
import com.welsaren.entity.NpcEntity;
import com.welsaren.entity.NpcEntityTypes;
import com.welsaren.network.FactionStandingsPayload;
import com.welsaren.network.NpcNetworking;
import com.welsaren.network.ReputationNoticePayload;
import com.welsaren.player.PlayerData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

/**
 * All player↔faction bookkeeping: membership, reputation (with a notice on every
 * change), standings sync, and the world-side effects of killing or hitting faction
 * members, including nearby guards answering an attack.
 */
public final class PlayerFactions {
    /** How far from the victim allied guards answer the call. */
    private static final double GUARD_ALERT_RADIUS = 16.0;
    /** Hitting the same victim only docks reputation this often, so a flurry of swings doesn't bleed points. */
    private static final int ATTACK_COOLDOWN_TICKS = 100;

    // Runtime state, keyed by player. Not saved.
    private static final Map<UUID, Map<UUID, Long>> LAST_ATTACK = new HashMap<>();
    /**
     * Runtime timers per player, keyed by victim UUID to a game tick: WARNED holds when each
     * victim last warned the player, LAST_ATTACK when a hit last cost reputation.
     */
    private static final Map<UUID, Map<UUID, Long>> WARNED = new HashMap<>();
    /** How long after a warning a blow still counts as answering that warning. */
    private static final int WARNING_WINDOW_TICKS = 200;

    /**
     * Static helpers only; never instantiated.
     */
    private PlayerFactions() {}

    /** Outcome of an attempt to join a faction. */
    public enum JoinResult {
        JOINED,
        ALREADY_MEMBER,
        /** The faction doesn't exist. */
        UNKNOWN_FACTION,
        /** Refused: the faction excludes one the player already belongs to, or is excluded by it. */
        EXCLUDED
    }

    /**
     * The faction the player already belongs to that {@code candidate} {@linkplain
     * FactionDefinition#excludes() excludes} — in either direction, so a declaration
     * on only one side still keeps the two apart — or empty if none.
     */
    public static Optional<String> conflictFor(ServerPlayer player, String candidate) {
        // An unknown candidate reports no conflict; callers check that the faction exists
        // separately.
        Optional<FactionDefinition> faction = NpcContent.FACTIONS.get(candidate);
        if (faction.isEmpty()) {
            return Optional.empty();
        }
        for (String held : PlayerData.get(player).factions()) {
            // Both directions count, so exclusion declared on either side is enough; a held
            // faction that no longer exists contributes nothing from its own side.
            boolean excluded = faction.get().excludes().contains(held)
                    || NpcContent.FACTIONS.get(held).map(h -> h.excludes().contains(candidate)).orElse(false);
            if (excluded) {
                return Optional.of(held);
            }
        }
        return Optional.empty();
    }

    /** Whether the player may join: the faction exists, they aren't already in it, and it has no conflict. */
    public static boolean canJoin(ServerPlayer player, String faction) {
        return NpcContent.FACTIONS.get(faction).isPresent()
                && !PlayerData.get(player).isMember(faction)
                && conflictFor(player, faction).isEmpty();
    }

    /** Joins a faction, refusing when it conflicts with one the player already belongs to. */
    public static JoinResult join(ServerPlayer player, String faction) {
        if (NpcContent.FACTIONS.get(faction).isEmpty()) {
            return JoinResult.UNKNOWN_FACTION;
        }
        PlayerData data = PlayerData.get(player);
        if (data.isMember(faction)) {
            return JoinResult.ALREADY_MEMBER;
        }
        Optional<String> conflict = conflictFor(player, faction);
        if (conflict.isPresent()) {
            player.sendSystemMessage(Component.literal("You can't join ").append(name(faction))
                    .append(" while you belong to ").append(name(conflict.get())).append(".")
                    .withStyle(ChatFormatting.RED));
            return JoinResult.EXCLUDED;
        }
        data.addFaction(faction);
        player.sendSystemMessage(Component.literal("You joined ").append(name(faction)).append("."));
        return JoinResult.JOINED;
    }

    /** Leaves a faction. Returns whether the player had actually been a member. */
    public static boolean leave(ServerPlayer player, String faction) {
        boolean removed = PlayerData.get(player).removeFaction(faction);
        if (removed) {
            player.sendSystemMessage(Component.literal("You left ").append(name(faction)).append("."));
        }
        return removed;
    }

    /** Shifts reputation with a faction, notifying the player of the change. Returns the new value. */
    public static int changeReputation(ServerPlayer player, String faction, int delta) {
        // A zero or unknown change returns the current value without sending a notice.
        if (delta == 0 || NpcContent.FACTIONS.get(faction).isEmpty()) {
            return PlayerData.get(player).reputation(faction);
        }
        apply(player, faction, delta).ifPresent(entry -> notify(player, List.of(entry)));
        return PlayerData.get(player).reputation(faction);
    }

    /** The single place reputation actually changes; skipped for zero deltas and unknown factions. */
    private static Optional<ReputationNoticePayload.Entry> apply(
            ServerPlayer player, String faction, int delta) {
        if (delta == 0 || NpcContent.FACTIONS.get(faction).isEmpty()) {
            return Optional.empty();
        }
        PlayerData data = PlayerData.get(player);
        int before = data.reputation(faction);
        // The stored value can differ from before + delta, so the notice carries the actual
        // difference and sends nothing when the stored value did not move.
        int after = data.setReputation(faction, before + delta);
        return after == before
                ? Optional.empty()
                : Optional.of(new ReputationNoticePayload.Entry(
                        name(faction), after - before, after, standingName(faction, after)));
    }

    /** A value's tier name, in the tier's own colour. */
    public static Component standingName(String faction, int reputation) {
        // An unknown faction falls back to the bare number.
        return NpcContent.FACTIONS.get(faction)
                .map(def -> {
                    StandingTier tier = def.standingFor(reputation);
                    return Component.literal(tier.name()).withColor(tier.colorRgb());
                })
                .orElse(Component.literal(String.valueOf(reputation)));
    }

    private static void notify(ServerPlayer player, List<ReputationNoticePayload.Entry> entries) {
        // An empty batch sends no packet.
        if (!entries.isEmpty()) {
            NpcNetworking.sendToPlayer(player, new ReputationNoticePayload(entries));
        }
    }

    /** Applies a batch of changes (one notice no matter how many factions), skipping zero entries. */
    private static void applyAll(ServerPlayer player, Map<String, Integer> changes) {
        List<ReputationNoticePayload.Entry> entries = new ArrayList<>();
        changes.forEach((faction, delta) -> apply(player, faction, delta).ifPresent(entries::add));
        notify(player, entries);
    }

    /**
     * Sends the player's standings with every faction: reputation, tier and how the
     * faction currently regards the player. The player's own factions are listed
     * first, then the rest by name; hidden factions stay out entirely.
     */
    public static void sendStandings(ServerPlayer player) {
        PlayerData data = PlayerData.get(player);
        List<FactionStandingsPayload.Row> rows = new ArrayList<>();
        NpcContent.FACTIONS.all().entrySet().stream()
                .filter(e -> !e.getValue().hidden())
                .sorted((a, b) -> {
                    // The player's own factions first, then alphabetically by name.
                    int byMember = Boolean.compare(data.isMember(b.getKey()), data.isMember(a.getKey()));
                    if (byMember != 0) {
                        return byMember;
                    }
                    return a.getValue().name().compareToIgnoreCase(b.getValue().name());
                })
                .forEach(e -> {
                    int rep = data.reputation(e.getKey());
                    StandingTier tier = e.getValue().standingFor(rep);
                    // Asked per faction on its own, so each row shows how that single faction
                    // regards the player.
                    Relation relation = Factions.relationToPlayer(List.of(e.getKey()), player);
                    rows.add(new FactionStandingsPayload.Row(
                            name(e.getKey()),
                            data.isMember(e.getKey()),
                            rep,
                            Component.literal(tier.name()).withColor(tier.colorRgb()),
                            tier.colorRgb(),
                            relation.getSerializedName()));
                });
        NpcNetworking.sendToPlayer(player, new FactionStandingsPayload(rows));
    }

    /** A faction's display name, in its colour. */
    public static Component name(String faction) {
        return NpcContent.FACTIONS.get(faction)
                .map(def -> Component.literal(def.name()).withColor(def.colorRgb()))
                .orElse(Component.literal(faction));
    }

    /**
     * The player killed {@code victim}: adjusts reputation with the victim's
     * factions, their enemies and their allies.
     */
    public static void onKill(ServerPlayer player, LivingEntity victim) {
        if (player.isSpectator()) {
            return;
        }
        // Insertion order fixes the order of the notice; merge sums contributions when a faction
        // is touched by several of the victim's factions.
        Map<String, Integer> changes = new LinkedHashMap<>();
        for (String victimFaction : Factions.factionsOf(victim)) {
            NpcContent.FACTIONS.get(victimFaction).ifPresent(victimDef -> {
                FactionDefinition.ReputationChanges rules = victimDef.reputationChanges();
                // Factions hostile to the player by default keep no standing for their own dead.
                if (tracksReputation(victimDef)) {
                    changes.merge(victimFaction, rules.killMember(), Integer::sum);
                }

                // Factions hostile to the victim's faction apply their kill-enemy change;
                // its allies share the kill-member change. Neutrals are unaffected.
                for (var other : NpcContent.FACTIONS.all().entrySet()) {
                    if (other.getKey().equals(victimFaction)) {
                        continue;
                    }
                    // The worse of both directions, so hostility declared on only one side still
                    // counts as hostile.
                    Relation view = Relation.worst(
                            other.getValue().relationTo(victimFaction), victimDef.relationTo(other.getKey()));
                    // Hostile factions get their kill-enemy change whether or not they track
                    // reputation; only the ally branch checks that.
                    if (view == Relation.HOSTILE) {
                        changes.merge(other.getKey(), other.getValue().reputationChanges().killEnemy(), Integer::sum);
                    } else if (isAllied(other.getKey(), victimFaction)
                            && tracksReputation(other.getValue())) {
                        // The ally share is rounded by Math.round, which rounds halves upward:
                        // killMember -5 with allyShare 0.5 gives -2.5, which becomes -2.
                        changes.merge(other.getKey(), Math.round(rules.killMember()
                                * other.getValue().reputationChanges().allyShare()), Integer::sum);
                    }
                }
            });
        }
        // One notice listing everything that moved.
        applyAll(player, changes);
    }

    /**
     * The player hit {@code victim}. Unless the victim is already fighting the
     * player or is a hostile mob, the first hit only draws a warning; a later hit
     * costs reputation with the victim's factions and their allies (at most once
     * per cooldown) and, outside creative, sets nearby guards on the player.
     */
    public static void onAttack(ServerPlayer player, LivingEntity victim) {
        // Spectators and self-inflicted hits change nothing.
        if (player.isSpectator() || victim == player) {
            return;
        }
        List<String> victimFactions = Factions.factionsOf(victim);
        // A victim with no faction is ignored unless it is an NPC; such an NPC still warns and can
        // call guards but costs no reputation.
        if (victimFactions.isEmpty() && !(victim instanceof NpcEntity)) {
            return;
        }
        long now = player.level().getGameTime();
        // A hit that only drew a warning neither costs reputation nor alerts guards.
        if (isWarningOnly(player, victim, victimFactions, now)) {
            return;
        }
        if (!victimFactions.isEmpty()) {
            Map<UUID, Long> hits = LAST_ATTACK.computeIfAbsent(player.getUUID(), u -> new HashMap<>());
            Long last = hits.get(victim.getUUID());
            // At most one penalty per victim per 100 ticks: hits at 1000, 1050 and 1100 cost
            // reputation at 1000 and 1100 only.
            if (last == null || now - last >= ATTACK_COOLDOWN_TICKS) {
                hits.put(victim.getUUID(), now);
                // Entries older than four cooldowns can no longer block a penalty, so they are
                // pruned to keep the map from growing.
                hits.values().removeIf(t -> now - t > ATTACK_COOLDOWN_TICKS * 4L);

                Map<String, Integer> changes = new LinkedHashMap<>();
                for (String faction : victimFactions) {
                    // Factions hostile to the player by default cost nothing here and pass nothing
                    // on to their allies.
                    NpcContent.FACTIONS.get(faction).filter(PlayerFactions::tracksReputation).ifPresent(def -> {
                        int penalty = def.reputationChanges().attackMember();
                        changes.merge(faction, penalty, Integer::sum);
                        for (var other : NpcContent.FACTIONS.all().entrySet()) {
                            if (!other.getKey().equals(faction) && isAllied(other.getKey(), faction)
                                    && tracksReputation(other.getValue())) {
                                changes.merge(other.getKey(), Math.round(penalty
                                        * other.getValue().reputationChanges().allyShare()), Integer::sum);
                            }
                        }
                    });
                }
                applyAll(player, changes);
            }
        }
        // Creative players still lose reputation but are never set upon by guards.
        if (!player.isCreative()) {
            alertGuards(player, victim, victimFactions);
        }
    }

    /**
     * Warns the victim and reports whether this hit should go no further. The first
     * hit only draws a warning; a later hit within the warning window counts. Mobs
     * already targeting the player and hostile non-NPC mobs get no warning.
     */
    private static boolean isWarningOnly(ServerPlayer player, LivingEntity victim,
            List<String> victimFactions, long now) {
        // A mob already targeting the player gets no warning; every hit counts.
        if (victim instanceof Mob mob && mob.getTarget() == player) {
            return false;
        }
        boolean hostileMob = !(victim instanceof NpcEntity) && !victimFactions.isEmpty()
                && Factions.relationToPlayer(victimFactions, player) == Relation.HOSTILE;
        if (hostileMob) {
            return false;
        }
        Map<UUID, Long> warnings = WARNED.computeIfAbsent(player.getUUID(), u -> new HashMap<>());
        // Expired warnings are dropped first, so a stale one never makes this hit count: warned at
        // 1000, a hit at 1150 counts, a hit at 1250 warns again.
        warnings.values().removeIf(t -> now - t > WARNING_WINDOW_TICKS);
        Long warnedAt = warnings.get(victim.getUUID());
        // A second hit in the same tick as the warning stays a warning rather than counting.
        if (warnedAt != null && warnedAt != now) {
            // A hit after the warning counts.
            warnings.remove(victim.getUUID());
            return false;
        }
        // Each warning records the tick it was given.
        warnings.put(victim.getUUID(), now);
        if (victim instanceof NpcEntity npc) {
            npc.sayHitWarning();
        }
        return true;
    }

    /** Whether this tick's hit on {@code victim} only drew a warning. */
    public static boolean wasWarningHit(ServerPlayer player, LivingEntity victim) {
        Map<UUID, Long> warnings = WARNED.get(player.getUUID());
        Long warnedAt = warnings == null ? null : warnings.get(victim.getUUID());
        // True only during the tick the warning was recorded.
        return warnedAt != null && warnedAt == player.level().getGameTime();
    }

    /** Sets idle nearby NPCs that fight for allies and side with the victim onto the player. */
    private static void alertGuards(ServerPlayer player, LivingEntity victim, List<String> victimFactions) {
        // Guards are only set on a server level.
        if (!(victim.level() instanceof ServerLevel level)) {
            return;
        }
        // The search box grows by 16 blocks on every side of the victim's box.
        AABB area = victim.getBoundingBox().inflate(GUARD_ALERT_RADIUS);
        for (NpcEntity guard : level.getEntities(NpcEntityTypes.npc(), area,
                e -> e != victim && e.isAlive())) {
            // Guards already fighting, those that don't fight for allies, and the player's own
            // companions stay out.
            if (guard.getTarget() != null || !guard.fightsForAllies() || guard.isCompanionOf(player)) {
                continue;
            }
            // Guards answer when they share a faction with the victim or are allied to one of its factions.
            boolean sameSide = Factions.factionsOf(guard).stream().anyMatch(f ->
                    victimFactions.contains(f)
                            || victimFactions.stream().anyMatch(v -> isAllied(f, v)));
            if (sameSide) {
                guard.setTarget(player);
            }
        }
    }

    /** Whether hitting this faction should touch the player's standing with them at all. */
    private static boolean tracksReputation(FactionDefinition faction) {
        // Factions hostile to the player by default keep no standing.
        return faction.defaultPlayerRelation() != Relation.HOSTILE;
    }

    /** Whether two factions are mutual allies (used for the side-taking rules). */
    private static boolean isAllied(String a, String b) {
        // An unknown faction counts as neutral, so it is never allied.
        Relation ab = NpcContent.FACTIONS.get(a).map(f -> f.relationTo(b)).orElse(Relation.NEUTRAL);
        Relation ba = NpcContent.FACTIONS.get(b).map(f -> f.relationTo(a)).orElse(Relation.NEUTRAL);
        // Both sides must declare the alliance; worst yields ALLIED only when both relations are
        // ALLIED.
        return Relation.worst(ab, ba) == Relation.ALLIED;
    }

    /**
     * Drops the player's attack and warning timers.
     */
    public static void forget(UUID player) {
        LAST_ATTACK.remove(player);
        WARNED.remove(player);
    }
}
