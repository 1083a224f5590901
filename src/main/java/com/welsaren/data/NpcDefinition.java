/*
 * Bundles every part of an NPC into one record: appearance, stats, behavior, gear, a 27-slot
 * inventory, sounds, factions, dialogue, greeting, speech, AI rules and effects. The codec nests
 * each part's own codec. Only "name" is required; every other key falls back to a default. The
 * basic method builds the same all-default value directly in code.
 */
package com.welsaren.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.welsaren.ai.AiRule;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;

/**
 * The complete, portable description of an NPC: everything needed to spawn an
 * equivalent NPC anywhere.
 */
public record NpcDefinition(
		String displayName,
		/** Default AI template id. */
		Optional<String> aiTemplate,
		Appearance appearance,
		Stats stats,
		Behavior behavior,
		Equipment equipment,
		/** Up to {@link #INVENTORY_SIZE} stacks. */
		List<ItemStack> inventory,
		Sounds sounds,
		/** Faction tags. */
		List<String> factions,
		/** Dialogue id, if any. */
		Optional<String> dialogue,
		/** Greeting lines. */
		List<String> greeting,
		/** Open-world speech bubbles: approach barks, idle chatter, hit warnings. */
		Speech speech,
		List<AiRule> aiRules,
		Effects effects) {

	/**
	 * Upper bound on inventory entries, enforced by the codec's listOf(0, INVENTORY_SIZE); a
	 * longer list does not decode.
	 */
	public static final int INVENTORY_SIZE = 27;

	/**
	 * The display name is stored under "name", not "displayName". The ai_rules key holds a list
	 * decoded entry by entry with AiRule's codec.
	 */
	public static final Codec<NpcDefinition> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.STRING.fieldOf("name").forGetter(NpcDefinition::displayName),
			Codec.STRING.optionalFieldOf("ai_template").forGetter(NpcDefinition::aiTemplate),
			Appearance.CODEC.optionalFieldOf("appearance", Appearance.DEFAULT).forGetter(NpcDefinition::appearance),
			Stats.CODEC.optionalFieldOf("stats", Stats.DEFAULT).forGetter(NpcDefinition::stats),
			Behavior.CODEC.optionalFieldOf("behavior", Behavior.DEFAULT).forGetter(NpcDefinition::behavior),
			Equipment.CODEC.optionalFieldOf("equipment", Equipment.NONE).forGetter(NpcDefinition::equipment),
			ItemStack.CODEC.listOf(0, INVENTORY_SIZE).optionalFieldOf("inventory", List.of()).forGetter(NpcDefinition::inventory),
			Sounds.CODEC.optionalFieldOf("sounds", Sounds.NONE).forGetter(NpcDefinition::sounds),
			Codec.STRING.listOf().optionalFieldOf("factions", List.of()).forGetter(NpcDefinition::factions),
			Codec.STRING.optionalFieldOf("dialogue").forGetter(NpcDefinition::dialogue),
			Codec.STRING.listOf().optionalFieldOf("greeting", List.of()).forGetter(NpcDefinition::greeting),
			Speech.CODEC.optionalFieldOf("speech", Speech.DEFAULT).forGetter(NpcDefinition::speech),
			AiRule.CODEC.listOf().optionalFieldOf("ai_rules", List.of()).forGetter(NpcDefinition::aiRules),
			Effects.CODEC.optionalFieldOf("effects", Effects.NONE).forGetter(NpcDefinition::effects)
	).apply(i, NpcDefinition::new));

	/** A fresh NPC with every default. */
	public static NpcDefinition basic(String name) {
		// Each argument matches the codec's default for its key, so basic(n) holds the same
		// top-level values the codec fills in for a definition that contains only the name n.
		return new NpcDefinition(name, Optional.empty(), Appearance.DEFAULT, Stats.DEFAULT,
				Behavior.DEFAULT, Equipment.NONE, List.of(), Sounds.NONE, List.of(),
				Optional.empty(), List.of(), Speech.DEFAULT, List.of(), Effects.NONE);
	}
}
