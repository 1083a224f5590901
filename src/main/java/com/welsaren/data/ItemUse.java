/*
 * Six on/off switches for the item systems an NPC runs by itself. Each absent key in saved data
 * decodes as true, matching DEFAULT.
 */
package com.welsaren.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Which item systems an NPC engages on its own. All on by default.
 */
public record ItemUse(boolean heal, boolean cure, boolean eat, boolean switchWeapons,
		boolean useAmmo, boolean lightUp) {

	public static final ItemUse DEFAULT = new ItemUse(true, true, true, true, true, true);

	/**
	 * Keys are the snake_case forms of the component names, for example "switch_weapons" for
	 * switchWeapons and "light_up" for lightUp.
	 */
	public static final Codec<ItemUse> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.BOOL.optionalFieldOf("heal", true).forGetter(ItemUse::heal),
			Codec.BOOL.optionalFieldOf("cure", true).forGetter(ItemUse::cure),
			Codec.BOOL.optionalFieldOf("eat", true).forGetter(ItemUse::eat),
			Codec.BOOL.optionalFieldOf("switch_weapons", true).forGetter(ItemUse::switchWeapons),
			Codec.BOOL.optionalFieldOf("use_ammo", true).forGetter(ItemUse::useAmmo),
			Codec.BOOL.optionalFieldOf("light_up", true).forGetter(ItemUse::lightUp)
	).apply(i, ItemUse::new));
}
