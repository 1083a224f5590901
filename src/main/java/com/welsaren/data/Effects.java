/*
 * Holds an NPC's cosmetic settings: an optional idle pose, a list of emote names with the gap
 * between them, a greet emote, and six optional particle emitters for an aura and for greet, hurt,
 * death and quest events. The codec fills each absent key with the same value NONE holds.
 */
package com.welsaren.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

/**
 * Ambient flavor: idle poses, periodic emotes, a particle aura, and per-event
 * particle bursts.
 */
public record Effects(
		Optional<String> idlePose,
		List<String> idleEmotes,
		int emoteIntervalSeconds,
		/** An emote played when a player is greeted. */
		Optional<String> greetEmote,
		Optional<ParticleSpec> aura,
		Optional<ParticleSpec> onGreet,
		Optional<ParticleSpec> onHurt,
		Optional<ParticleSpec> onDeath,
		Optional<ParticleSpec> onQuestGiven,
		Optional<ParticleSpec> onQuestDone) {

	/**
	 * Empty in every slot. The interval of 40 matches the codec's default, so decoding an empty
	 * object gives values equal to NONE.
	 */
	public static final Effects NONE = new Effects(Optional.empty(), List.of(), 40,
			Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
			Optional.empty(), Optional.empty(), Optional.empty());

	/**
	 * Each particle key takes either a full object or a bare particle id, through
	 * ParticleSpec.CODEC. The emote interval must lie between 5 and 3600 seconds.
	 */
	public static final Codec<Effects> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.STRING.optionalFieldOf("idle_pose").forGetter(Effects::idlePose),
			Codec.STRING.listOf().optionalFieldOf("idle_emotes", List.of()).forGetter(Effects::idleEmotes),
			Codec.intRange(5, 3600).optionalFieldOf("emote_interval_seconds", 40).forGetter(Effects::emoteIntervalSeconds),
			Codec.STRING.optionalFieldOf("greet_emote").forGetter(Effects::greetEmote),
			ParticleSpec.CODEC.optionalFieldOf("aura").forGetter(Effects::aura),
			ParticleSpec.CODEC.optionalFieldOf("on_greet").forGetter(Effects::onGreet),
			ParticleSpec.CODEC.optionalFieldOf("on_hurt").forGetter(Effects::onHurt),
			ParticleSpec.CODEC.optionalFieldOf("on_death").forGetter(Effects::onDeath),
			ParticleSpec.CODEC.optionalFieldOf("on_quest_given").forGetter(Effects::onQuestGiven),
			ParticleSpec.CODEC.optionalFieldOf("on_quest_done").forGetter(Effects::onQuestDone)
	).apply(i, Effects::new));
}
