package com.welsaren.faction;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * A named reputation band.
 *
 * @param name  what the player sees
 * @param min   the lowest reputation value this tier covers
 * @param color {@code #RRGGBB}
 */
public record StandingTier(String name, int min, String color) {
    /**
     * Decoding rejects a min outside -100 to 100; color is optional and falls back to the same
     * grey used for unparseable colours.
     */
    public static final Codec<StandingTier> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("name").forGetter(StandingTier::name),
            Codec.intRange(FactionDefinition.MIN_REPUTATION, FactionDefinition.MAX_REPUTATION)
                    .fieldOf("min").forGetter(StandingTier::min),
            Codec.STRING.optionalFieldOf("color", "#BBBBBB")
                    .forGetter(StandingTier::color)
    ).apply(i, StandingTier::new));

    /** The default tiers, highest first. */
    public static final List<StandingTier> DEFAULTS = List.of(
            new StandingTier("Revered", 75, "#E8C46A"),
            new StandingTier("Honored", 50, "#4FC3F7"),
            new StandingTier("Friendly", 20, "#7FD36A"),
            new StandingTier("Neutral", -19, "#BBBBBB"),
            new StandingTier("Disliked", -49, "#E67E22"),
            new StandingTier("Hated", -100, "#E04848"));

    /** The colour as an RGB int, or a neutral grey if the string is not valid hex. */
    public int colorRgb() {
        try {
            // The leading '#' is optional. The mask keeps 24 bits, so "#E04848" gives 0xE04848 and
            // "1000000" gives 0; eight hex digits above 7FFFFFFF overflow parseInt and fall back
            // to grey.
            return Integer.parseInt(color.startsWith("#") ? color.substring(1) : color, 16) & 0xFFFFFF;
        } catch (NumberFormatException ignored) {
            return 0xBBBBBB;
        }
    }
}
