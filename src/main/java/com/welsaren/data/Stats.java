/*
 * Holds five combat values plus a codec that reads them from data, filling each absent key from
 * DEFAULT and rejecting any value outside that field's range.
 */
package com.welsaren.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Combat tuning. Values outside the allowed ranges are rejected at load time. */
public record Stats(double health, double strength, double armor, double speed, double knockbackResistance) {

    /**
     * Fallback for every missing field; each value lies inside its codec range, so an empty object
     * decodes to exactly this record.
     */
    public static final Stats DEFAULT = new Stats(20.0, 3.0, 0.0, 0.3, 0.0);

    /**
     * The data key knockback_resistance is snake_case while the record component is camelCase.
     */
    public static final Codec<Stats> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.doubleRange(1.0, 1024.0).optionalFieldOf("health", DEFAULT.health).forGetter(Stats::health),
            Codec.doubleRange(0.0, 2048.0).optionalFieldOf("strength", DEFAULT.strength).forGetter(Stats::strength),
            Codec.doubleRange(0.0, 30.0).optionalFieldOf("armor", DEFAULT.armor).forGetter(Stats::armor),
            Codec.doubleRange(0.0, 1.0).optionalFieldOf("speed", DEFAULT.speed).forGetter(Stats::speed),
            Codec.doubleRange(0.0, 1.0).optionalFieldOf("knockback_resistance", DEFAULT.knockbackResistance)
                    .forGetter(Stats::knockbackResistance)
    ).apply(i, Stats::new));
}
