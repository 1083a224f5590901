/*
 * Groups an NPC's movement, combat, respawn, flee and item-use settings into one record that
 * NpcDefinition nests under its "behavior" key. The codec fills each absent key from DEFAULT, and
 * the nested item-use switches are decoded by ItemUse's own codec.
 */
package com.welsaren.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Movement, combat, respawn and item-use behavior.
 */
public record Behavior(
		MovementMode movement,
		int wanderRadius,
		/** Who the NPC fights on its own. */
		CombatStance combat,
		boolean invulnerable,
		boolean lookAtPlayers,
		/** Whether killed NPCs respawn after {@code respawnSeconds}. */
		boolean respawn,
		int respawnSeconds,
		ItemUse itemUse,
		/** Whether the NPC may flee. */
		boolean flee) {

	/**
	 * Built with the plain constructor, so the codec's ranges are not checked here. Keep it above
	 * CODEC, because the codec's default values read DEFAULT's fields while the class initializes.
	 */
	public static final Behavior DEFAULT =
			new Behavior(MovementMode.STATIONARY, 8, CombatStance.PASSIVE,
					true, true, true, 60, ItemUse.DEFAULT, true);

	/**
	 * Only wander radii of 1 to 128 and respawn times of 1 to 86400 seconds decode. For example,
	 * input with no "respawn_seconds" key gets 60, taken from DEFAULT.
	 */
	public static final Codec<Behavior> CODEC = RecordCodecBuilder.create(i -> i.group(
			MovementMode.CODEC.optionalFieldOf("movement", DEFAULT.movement).forGetter(Behavior::movement),
			Codec.intRange(1, 128).optionalFieldOf("wander_radius", DEFAULT.wanderRadius).forGetter(Behavior::wanderRadius),
			CombatStance.CODEC.optionalFieldOf("combat", DEFAULT.combat).forGetter(Behavior::combat),
			Codec.BOOL.optionalFieldOf("invulnerable", DEFAULT.invulnerable).forGetter(Behavior::invulnerable),
			Codec.BOOL.optionalFieldOf("look_at_players", DEFAULT.lookAtPlayers).forGetter(Behavior::lookAtPlayers),
			Codec.BOOL.optionalFieldOf("respawn", DEFAULT.respawn).forGetter(Behavior::respawn),
			Codec.intRange(1, 86400).optionalFieldOf("respawn_seconds", DEFAULT.respawnSeconds).forGetter(Behavior::respawnSeconds),
			ItemUse.CODEC.optionalFieldOf("item_use", ItemUse.DEFAULT).forGetter(Behavior::itemUse),
			Codec.BOOL.optionalFieldOf("flee", DEFAULT.flee).forGetter(Behavior::flee)
	).apply(i, Behavior::new));
}
