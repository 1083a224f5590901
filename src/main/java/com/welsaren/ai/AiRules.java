/*
 * Decides whether an NPC's rule is triggered and carries out the rule's action. check evaluates
 * the trigger and then the rule's conditions, returning a Match that holds the chosen target when
 * the trigger concerns another entity; fire receives that target and performs the non-movement
 * action. Self-only triggers test conditions with a null target, while nearness and attack
 * triggers test them against each candidate.
 */
package com.welsaren.ai;

import com.welsaren.data.ParticleSpec;
import com.welsaren.entity.NpcEntity;
import com.welsaren.entity.NpcEntityTypes;
import com.welsaren.faction.Factions;
import com.welsaren.faction.Relation;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** Match + perform logic for rules. */
public final class AiRules {

    /**
     * Allies within this many blocks of the NPC's box count for ally_attacked; 60 ticks gives a
     * three-second window in which a hurt counts as recent.
     */
    private static final double ALLY_RANGE = 16.0;
    private static final int RECENT_HURT_TICKS = 60;

    private AiRules() {}

    /** A triggered instance of a rule (nearest matching subject where applicable). */
    public record Match(boolean matched, @Nullable LivingEntity target) {
        /**
         * Shared non-match; its target is always null.
         */
        static final Match NO = new Match(false, null);
    }

    public static Match check(final NpcEntity npc, final AiRule rule) {
        Level level = npc.level();
        return switch (rule.when()) {
            case ALWAYS -> self(npc, rule, true);
            case HEALTH_BELOW -> {
                double threshold = rule.number(0.3);
                // Values above 1 are read as percentages: value 25 becomes 0.25, so an NPC with 20
                // max health triggers below 5; the default 0.3 triggers below 6.
                if (threshold > 1.0) threshold /= 100.0; // authored as whole percent
                yield self(npc, rule, npc.getHealth() < npc.getMaxHealth() * threshold);
            }
            // Any word other than night, including unknown ones, means day.
            case TIME_IS -> self(npc, rule, switch (rule.word("day").toLowerCase(Locale.ROOT)) {
                case "night" -> level.isDarkOutside();
                default -> level.isBrightOutside();
            });
            case WEATHER_IS -> self(npc, rule, switch (rule.word("clear").toLowerCase(Locale.ROOT)) {
                // Rain excludes thunderstorms, so a thunderstorm matches only thunder; clear and
                // any unknown word mean not raining.
                case "rain" -> level.isRaining() && !level.isThundering();
                case "thunder" -> level.isThundering();
                default -> !level.isRaining();
            });
            case ATTACKED -> about(npc, rule, Threats.recentAttacker(npc, RECENT_HURT_TICKS));
            case ALLY_ATTACKED -> {
                List<NpcEntity> allies = level.getEntities(NpcEntityTypes.npc(),
                        npc.getBoundingBox().inflate(ALLY_RANGE),
                        e -> e != npc && e.isAlive() && Factions.relation(npc, e) == Relation.ALLIED);
                // Allies are tried in the order getEntities returns them and the first whose
                // attacker passes the conditions wins, not the nearest; an ally hurt by this NPC
                // itself is skipped.
                for (NpcEntity ally : allies) {
                    LivingEntity attacker = Threats.recentAttacker(ally, RECENT_HURT_TICKS);
                    if (attacker != null && attacker != npc) {
                        Match m = about(npc, rule, attacker);
                        if (m.matched()) yield m;
                    }
                }
                yield Match.NO;
            }
            case PLAYER_NEAR -> {
                double range = rule.number(8);
                // Conditions are tested per player inside the filter, so the nearest player that
                // passes them is chosen rather than merely the nearest player.
                Optional<? extends Player> nearest = level.players().stream()
                        .filter(p -> !p.isSpectator() && p.distanceToSqr(npc) <= range * range
                                && conditionsPass(npc, rule, p))
                        .min(Comparator.comparingDouble(p -> p.distanceToSqr(npc)));
                yield nearest.map(p -> new Match(true, p)).orElse(Match.NO);
            }
            case ENTITY_NEAR -> {
                double range = rule.number(8);
                // The box search is inflated by range and then trimmed by true distance to a
                // sphere of that radius; spectator players are excluded.
                Optional<LivingEntity> nearest = level.getEntitiesOfClass(LivingEntity.class,
                                npc.getBoundingBox().inflate(range),
                                e -> e != npc && e.isAlive() && !(e instanceof Player p && p.isSpectator())
                                        && e.distanceToSqr(npc) <= range * range && conditionsPass(npc, rule, e))
                        .stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(npc)));
                yield nearest.map(e -> new Match(true, e)).orElse(Match.NO);
            }
        };
    }

    private static Match self(final NpcEntity npc, final AiRule rule, final boolean triggered) {
        // A false trigger short-circuits, so conditions such as chance are not rolled unless the
        // trigger holds.
        return triggered && conditionsPass(npc, rule, null) ? new Match(true, null) : Match.NO;
    }

    private static Match about(final NpcEntity npc, final AiRule rule, final @Nullable LivingEntity target) {
        return target != null && conditionsPass(npc, rule, target) ? new Match(true, target) : Match.NO;
    }

    private static boolean conditionsPass(final NpcEntity npc, final AiRule rule, final @Nullable LivingEntity target) {
        // An empty list passes; conditions run in order and stop at the first failure, so a later
        // chance condition is not rolled when an earlier one fails.
        for (AiCondition condition : rule.conditions()) {
            if (!condition.test(npc, target)) return false;
        }
        return true;
    }

    /** Perform the rule's action. Movement actions are not handled here. */
    public static void fire(final NpcEntity npc, final AiRule rule, final @Nullable LivingEntity target) {
        switch (rule.then()) {
            case ATTACK -> {
                if (target != null && target != npc) npc.setTarget(target);
            }
            case LOOK_AT -> {
                if (target != null) npc.getLookControl().setLookAt(target);
            }
            case SAY -> {
                if (!rule.text().isEmpty()) {
                    // One line is picked uniformly at random each firing.
                    npc.sayIfAllowed(rule.text().get(npc.getRandom().nextInt(rule.text().size())));
                }
            }
            case PLAY_SOUND -> rule.sound().ifPresent(s ->
                    npc.playSound(s.event(), s.volume(), s.pitch()));
            case EMIT_PARTICLES -> rule.particle().ifPresent(id -> {
                ParticleType<?> type = ParticleSpec.resolve(id);
                // Only particle types that need no extra data are emitted, at 0.6 of the NPC's
                // height with a 0.4/0.5/0.4 spread; other types are skipped.
                if (type instanceof SimpleParticleType simple
                        && npc.level() instanceof ServerLevel sl) {
                    sl.sendParticles(simple, npc.getX(), npc.getY() + npc.getBbHeight() * 0.6,
                            npc.getZ(), rule.count(), 0.4, 0.5, 0.4, 0.02);
                }
            });
            case PLAY_ANIMATION -> rule.animation().ifPresent(npc::playAnimation);
            case USE_ITEM -> rule.item().ifPresent(npc::useInventoryItem);
            case PLACE_BLOCK -> npc.placeBlock(rule.item(), rule.pos().map(BlockPos::containing));
            // Without a target, {target} falls back to the NPC's own UUID while {target_name}
            // becomes empty; only the names go through escaping.
            case RUN_COMMAND -> rule.command().ifPresent(cmd ->
                    npc.runCommandAsNpc(cmd
                            .replace("{npc}", npc.getStringUUID())
                            .replace("{npc_name}", escapeForCommand(npc.label().getString()))
                            .replace("{target}", target != null ? target.getStringUUID() : npc.getStringUUID())
                            .replace("{target_name}",
                                    target != null ? escapeForCommand(target.getName().getString()) : "")));
            case FLEE, GO_HOME, GO_TO, FOLLOW, STOP -> { /* movement actions: no-op here */ }
        }
    }

    /** Escapes a display name so it stays literal text inside quoted command arguments. */
    private static String escapeForCommand(final String name) {
        // Backslashes and both quote kinds get a leading backslash and line breaks become spaces,
        // so Bob "the" Guard becomes Bob \"the\" Guard.
        final StringBuilder out = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            if (c == '\\' || c == '"' || c == '\'') {
                out.append('\\').append(c);
            } else if (c == '\n' || c == '\r') {
                out.append(' ');
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
