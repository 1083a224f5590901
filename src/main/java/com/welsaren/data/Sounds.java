/*
 * Gathers the NPC's optional ambient, greet, hurt and death sounds plus a voice setting. Each
 * sound key accepts either a full SoundSpec object or a bare sound id.
 */
package com.welsaren.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

/**
 * Per-event sounds. An empty slot is silent.
 */
public record Sounds(
		Optional<SoundSpec> ambient,
		Optional<SoundSpec> greet,
		Optional<SoundSpec> hurt,
		Optional<SoundSpec> death,
		Voice voice) {

	/**
	 * All four sounds are empty and the voice is the default, matching what the codec fills in for
	 * absent keys.
	 */
	public static final Sounds NONE = new Sounds(Optional.empty(), Optional.empty(),
			Optional.empty(), Optional.empty(), Voice.DEFAULT);

	public static final Codec<Sounds> CODEC = RecordCodecBuilder.create(i -> i.group(
			SoundSpec.CODEC.optionalFieldOf("ambient").forGetter(Sounds::ambient),
			SoundSpec.CODEC.optionalFieldOf("greet").forGetter(Sounds::greet),
			SoundSpec.CODEC.optionalFieldOf("hurt").forGetter(Sounds::hurt),
			SoundSpec.CODEC.optionalFieldOf("death").forGetter(Sounds::death),
			Voice.CODEC.optionalFieldOf("voice", Voice.DEFAULT).forGetter(Sounds::voice)
	).apply(i, Sounds::new));
}
