package com.welsaren.faction;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * How two factions (or a faction and the player) regard each other.
 *
 * Relations are directed: faction A's opinion of faction B ({@link FactionDefinition#relationTo})
 * is independent of B's opinion of A.
 */
public enum Relation implements StringRepresentable {
    /**
     * Declared from friendliest to most hostile; worst compares ordinals, so reordering changes
     * its results.
     */
    ALLIED("allied"),
    NEUTRAL("neutral"),
    HOSTILE("hostile");

    /**
     * Encoded and decoded by the lowercase serialized names.
     */
    public static final Codec<Relation> CODEC = StringRepresentable.fromEnum(Relation::values);

    private final String name;

    Relation(String name) {
        this.name = name;
    }

    /**
     * The more hostile of two relations. Used when only one side of a rivalry is
     * declared: if one faction is hostile to another, the pair counts as hostile
     * even if the other never says so.
     */
    public static Relation worst(Relation a, Relation b) {
        // Ties return a; worst(ALLIED, HOSTILE) is HOSTILE.
        return a.ordinal() >= b.ordinal() ? a : b;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
