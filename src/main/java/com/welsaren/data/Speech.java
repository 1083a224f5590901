package com.welsaren.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * Open-world speech bubbles: approach barks, idle chatter, and hit warnings.
 */
public record Speech(
		/** Master switch for speech bubbles. */
		boolean bubbles,
		List<String> approach,
		/** Idle chatter lines. */
		List<String> idle,
		/** What they say when hit (at least one line). */
		List<String> hitWarning,
		/** Whether to warn when hit. */
		boolean warnOnHit,
		/** Trigger radius for approach barks. */
		int radius,
		/** Seconds between idle lines. */
		int intervalSeconds,
		/** Cooldown in seconds between approach barks. */
		int approachCooldownSeconds) {

	/**
	 * This list is both DEFAULT's value and the codec fallback, so the two stay identical.
	 */
	public static final List<String> DEFAULT_HIT_WARNING = List.of("Hey! Watch it!");

	public static final Speech DEFAULT = new Speech(true, List.of(), List.of(),
			DEFAULT_HIT_WARNING, true, 8, 30, 120);

	/**
	 * hit_warning needs at least one line. An empty list fails decoding, while an absent field
	 * gets DEFAULT_HIT_WARNING. radius must be 1–32, interval_seconds 5–3600 and
	 * approach_cooldown_seconds 0–86400. Other missing fields take DEFAULT's values.
	 */
	public static final Codec<Speech> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.BOOL.optionalFieldOf("bubbles", DEFAULT.bubbles).forGetter(Speech::bubbles),
			Codec.STRING.listOf().optionalFieldOf("approach", List.of()).forGetter(Speech::approach),
			Codec.STRING.listOf().optionalFieldOf("idle", List.of()).forGetter(Speech::idle),
			Codec.STRING.listOf(1, Integer.MAX_VALUE).optionalFieldOf("hit_warning", DEFAULT_HIT_WARNING)
					.forGetter(Speech::hitWarning),
			Codec.BOOL.optionalFieldOf("warn_on_hit", DEFAULT.warnOnHit).forGetter(Speech::warnOnHit),
			Codec.intRange(1, 32).optionalFieldOf("radius", DEFAULT.radius).forGetter(Speech::radius),
			Codec.intRange(5, 3600).optionalFieldOf("interval_seconds", DEFAULT.intervalSeconds).forGetter(Speech::intervalSeconds),
			Codec.intRange(0, 86400).optionalFieldOf("approach_cooldown_seconds", DEFAULT.approachCooldownSeconds).forGetter(Speech::approachCooldownSeconds)
	).apply(i, Speech::new));
}
