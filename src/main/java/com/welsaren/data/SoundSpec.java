package com.welsaren.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * A reusable sound reference: an event id plus a volume/pitch trim.
 */
public record SoundSpec(Identifier sound, float volume, float pitch) {

	/**
	 * Volume must be 0–10 and pitch 0.5–2.0. The bare-id form below uses 1.0 for both, and
	 * encoding writes the object form.
	 */
	private static final Codec<SoundSpec> FULL_CODEC = RecordCodecBuilder.create(i -> i.group(
			Identifier.CODEC.fieldOf("sound").forGetter(SoundSpec::sound),
			Codec.floatRange(0f, 10f).optionalFieldOf("volume", 1.0f).forGetter(SoundSpec::volume),
			Codec.floatRange(0.5f, 2.0f).optionalFieldOf("pitch", 1.0f).forGetter(SoundSpec::pitch)
	).apply(i, SoundSpec::new));

	// A bare id string also works
	public static final Codec<SoundSpec> CODEC = Codec.withAlternative(FULL_CODEC,
			Identifier.CODEC.xmap(id -> new SoundSpec(id, 1.0f, 1.0f), SoundSpec::sound));

	/** The registered SoundEvent, or a variable-range event for an unregistered id. */
	public SoundEvent event() {
		// An id missing from the registry is still turned into an event by name, so it never fails
		// here.
		return BuiltInRegistries.SOUND_EVENT.getOptional(sound)
				.orElseGet(() -> SoundEvent.createVariableRangeEvent(sound));
	}
}
