package com.welsaren.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.welsaren.custom.CustomContent;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * A reusable particle emitter. The particle id may be vanilla
 * (e.g. {@code minecraft:heart}) or a custom one in the
 * {@code welsaren_custom} namespace, resolved through
 * {@link CustomContent}'s registry slots.
 *
 * <p>Only simple particle types are spawned.
 */
public record ParticleSpec(Identifier particle, int count, float spread, int interval) {

	/**
	 * In object form, "particle" is required; count must be 1–200, spread 0–4 and interval 1–1200.
	 * The bare-id alternative below uses these same defaults (6, 0.4, 10). Encoding always writes
	 * the object form.
	 */
	private static final Codec<ParticleSpec> FULL_CODEC = RecordCodecBuilder.create(i -> i.group(
			Identifier.CODEC.fieldOf("particle").forGetter(ParticleSpec::particle),
			Codec.intRange(1, 200).optionalFieldOf("count", 6).forGetter(ParticleSpec::count),
			Codec.floatRange(0f, 4f).optionalFieldOf("spread", 0.4f).forGetter(ParticleSpec::spread),
			Codec.intRange(1, 1200).optionalFieldOf("interval", 10).forGetter(ParticleSpec::interval)
	).apply(i, ParticleSpec::new));

	// A bare particle id string also works, e.g. "minecraft:heart"
	public static final Codec<ParticleSpec> CODEC = Codec.withAlternative(FULL_CODEC,
			Identifier.CODEC.xmap(id -> new ParticleSpec(id, 6, 0.4f, 10), ParticleSpec::particle));

	/**
	 * Resolves the id to a particle type, remapping the custom namespace into
	 * its registry slot. Null when unknown.
	 */
	public static @Nullable ParticleType<?> resolve(Identifier id) {
		// Custom ids are looked up by path only. A path with no slot gives null, the same as an
		// unknown id.
		if (id.getNamespace().equals("welsaren_custom")) {
			Identifier slot = CustomContent.particleType(id.getPath());
			return slot == null ? null : BuiltInRegistries.PARTICLE_TYPE.getValue(slot);
		}
		return BuiltInRegistries.PARTICLE_TYPE.getValue(id);
	}

	public void spawn(ServerLevel level, Entity at, int amount) {
		ParticleType<?> type = resolve(particle);
		// Unknown ids and particle types that need extra options are skipped silently. The burst
		// is centered at 60% of entity height with a vertical spread of 35%. For a 1.8-tall entity
		// that is y+1.08 with a spread of 0.63.
		if (type instanceof SimpleParticleType simple)
			level.sendParticles(simple, at.getX(), at.getY() + at.getBbHeight() * 0.6,
					at.getZ(), amount, spread, at.getBbHeight() * 0.35, spread, 0.02);
	}

	/**
	 * Uses the configured count; the other overload lets callers choose the amount.
	 */
	public void spawn(ServerLevel level, Entity at) {
		spawn(level, at, count);
	}
}
