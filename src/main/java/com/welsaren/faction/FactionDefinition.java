package com.welsaren.faction;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

/**
 * A faction definition.
 *
 * <p>Player <b>reputation</b> on {@code -100..100} answers how the faction feels
 * about a player; standing names are labelled slices of that axis, and the
 * {@code hostile_below} / {@code allied_above} thresholds turn it into a relation.</p>
 *
 * <p>Membership comes from {@code entity_types} and {@code entity_tags}; tags are
 * vanilla entity tags such as {@code minecraft:illagers}.</p>
 */
public record FactionDefinition(
        String name,
        String color,
        List<String> entityTypes,
        List<String> entityTags,
        Map<String, Relation> relations,
        Relation defaultPlayerRelation,
        int hostileBelow,
        int alliedAbove,
        List<String> excludes,
        ReputationChanges reputationChanges,
        List<StandingTier> standings,
        boolean hidden
) {
    /**
     * Bounds for reputation and for every threshold or change the codecs accept.
     */
    public static final int MIN_REPUTATION = -100;
    public static final int MAX_REPUTATION = 100;

    /** How player reputation <b>moves</b> as a result of things that happen. */
    public record ReputationChanges(int killMember, int attackMember, int killEnemy, float allyShare) {

        /** Used when a faction omits {@code reputation_changes}. */
        public static final ReputationChanges DEFAULT = new ReputationChanges(-10, -2, 2, 0.5f);

        /**
         * Each field defaults on its own, so a partial reputation_changes block keeps the other
         * defaults. Values outside -100..100, or 0..1 for ally_share, fail to decode.
         */
        public static final Codec<ReputationChanges> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(MIN_REPUTATION, MAX_REPUTATION).optionalFieldOf("kill_member", DEFAULT.killMember)
                        .forGetter(ReputationChanges::killMember),
                Codec.intRange(MIN_REPUTATION, MAX_REPUTATION).optionalFieldOf("attack_member", DEFAULT.attackMember)
                        .forGetter(ReputationChanges::attackMember),
                Codec.intRange(MIN_REPUTATION, MAX_REPUTATION).optionalFieldOf("kill_enemy", DEFAULT.killEnemy)
                        .forGetter(ReputationChanges::killEnemy),
                Codec.floatRange(0.0f, 1.0f).optionalFieldOf("ally_share", DEFAULT.allyShare)
                        .forGetter(ReputationChanges::allyShare)
        ).apply(i, ReputationChanges::new));
    }

    /**
     * Only name is required. standings must hold 1 to 16 tiers when decoded, so standingFor always
     * has a tier to return for decoded factions.
     */
    public static final Codec<FactionDefinition> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("name").forGetter(FactionDefinition::name),
            Codec.STRING.optionalFieldOf("color", "#FFFFFF").forGetter(FactionDefinition::color),
            Codec.STRING.listOf().optionalFieldOf("entity_types", List.of()).forGetter(FactionDefinition::entityTypes),
            Codec.STRING.listOf().optionalFieldOf("entity_tags", List.of()).forGetter(FactionDefinition::entityTags),
            Codec.unboundedMap(Codec.STRING, Relation.CODEC).optionalFieldOf("relations", Map.of())
                    .forGetter(FactionDefinition::relations),
            Relation.CODEC.optionalFieldOf("default_player_relation", Relation.NEUTRAL)
                    .forGetter(FactionDefinition::defaultPlayerRelation),
            Codec.intRange(MIN_REPUTATION, MAX_REPUTATION).optionalFieldOf("hostile_below", -50)
                    .forGetter(FactionDefinition::hostileBelow),
            Codec.intRange(MIN_REPUTATION, MAX_REPUTATION).optionalFieldOf("allied_above", 50)
                    .forGetter(FactionDefinition::alliedAbove),
            Codec.STRING.listOf().optionalFieldOf("excludes", List.of()).forGetter(FactionDefinition::excludes),
            ReputationChanges.CODEC.optionalFieldOf("reputation_changes", ReputationChanges.DEFAULT)
                    .forGetter(FactionDefinition::reputationChanges),
            StandingTier.CODEC.listOf(1, 16).optionalFieldOf("standings", StandingTier.DEFAULTS)
                    .forGetter(FactionDefinition::standings),
            Codec.BOOL.optionalFieldOf("hidden", false).forGetter(FactionDefinition::hidden)
    ).apply(i, FactionDefinition::new));

    /** The standing a player holds with this faction at a given reputation. */
    public StandingTier standingFor(int reputation) {
        // Tiers are checked highest minimum first, and the first whose min the reputation reaches
        // wins. With mins 50, 0, -50, a reputation of 10 gets the 0 tier.
        List<StandingTier> sorted = sortedStandings();
        for (StandingTier tier : sorted) {
            if (reputation >= tier.min()) return tier;
        }
        // A reputation below every minimum, e.g. -80 in that example, still gets the lowest tier.
        // An empty list throws here.
        return sorted.get(sorted.size() - 1); // lowest tier catches the floor
    }

    /** Standings ordered most-esteemed first. */
    public List<StandingTier> sortedStandings() {
        // Sorted fresh on each call. Tiers with equal minimums keep their declared order.
        return standings.stream().sorted((a, b) -> Integer.compare(b.min(), a.min())).toList();
    }

    /** Lowest reputation of the standing with this name (case-insensitive). */
    public OptionalInt minFor(String tierName) {
        // Matches in declared order, not sorted order. Empty when no tier has that name.
        return standings.stream().filter(t -> t.name().equalsIgnoreCase(tierName))
                .mapToInt(StandingTier::min).findFirst();
    }

    /** Relation this faction holds toward another faction. */
    public Relation relationTo(String otherFactionId) {
        // One-way: factions not listed are neutral from this side only.
        return relations.getOrDefault(otherFactionId, Relation.NEUTRAL);
    }

    /** Relation this faction holds toward a player, at a given per-faction reputation. */
    public Relation relationForReputation(int reputation) {
        // Both bounds are inclusive, despite the names: with defaults, -50 is hostile and 50 is
        // allied. If thresholds overlap, hostile is checked first and wins.
        if (reputation <= hostileBelow) return Relation.HOSTILE;
        if (reputation >= alliedAbove) return Relation.ALLIED;
        return defaultPlayerRelation;
    }

    public int colorRgb() {
        try {
            // The leading # is optional, so "#FF8800" and "FF8800" both give 0xFF8800. The mask
            // keeps the low 24 bits: "7F112233" gives 0x112233.
            String hex = color.startsWith("#") ? color.substring(1) : color;
            return Integer.parseInt(hex, 16) & 0xFFFFFF;
        } catch (NumberFormatException e) {
            // Unparsable colors, including hex too large for an int, fall back to white.
            return 0xFFFFFF;
        }
    }

    /** Build a simple faction with default thresholds, reputation changes and standings. */
    public static FactionDefinition of(String name, String color, List<String> entityTags,
            Map<String, Relation> relations, Relation defaultPlayerRelation, List<String> excludes) {
        // Same thresholds as the codec defaults, with no entity_types and not hidden.
        return new FactionDefinition(name, color, List.of(), entityTags, relations, defaultPlayerRelation,
                -50, 50, excludes, ReputationChanges.DEFAULT, StandingTier.DEFAULTS, false);
    }
}
