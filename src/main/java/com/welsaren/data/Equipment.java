/*
 * Holds an NPC's six worn or held stacks plus one drop chance. The codec writes each slot under
 * its own key, and get together with SLOTS lets callers walk the gear slot by slot.
 */
package com.welsaren.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Equipped gear, saved with the definition.
 */
public record Equipment(ItemStack mainHand, ItemStack offHand, ItemStack head, ItemStack chest,
		ItemStack legs, ItemStack feet, float dropChance) {

	/**
	 * Empty in every slot with a drop chance of 0, the same values the codec uses for absent keys.
	 */
	public static final Equipment NONE = new Equipment(ItemStack.EMPTY, ItemStack.EMPTY,
			ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, 0.0f);

	/**
	 * OPTIONAL_CODEC lets an empty stack be written and read back. The drop_chance value must lie
	 * between 0 and 1.
	 */
	public static final Codec<Equipment> CODEC = RecordCodecBuilder.create(i -> i.group(
			ItemStack.OPTIONAL_CODEC.optionalFieldOf("main_hand", ItemStack.EMPTY).forGetter(Equipment::mainHand),
			ItemStack.OPTIONAL_CODEC.optionalFieldOf("off_hand", ItemStack.EMPTY).forGetter(Equipment::offHand),
			ItemStack.OPTIONAL_CODEC.optionalFieldOf("head", ItemStack.EMPTY).forGetter(Equipment::head),
			ItemStack.OPTIONAL_CODEC.optionalFieldOf("chest", ItemStack.EMPTY).forGetter(Equipment::chest),
			ItemStack.OPTIONAL_CODEC.optionalFieldOf("legs", ItemStack.EMPTY).forGetter(Equipment::legs),
			ItemStack.OPTIONAL_CODEC.optionalFieldOf("feet", ItemStack.EMPTY).forGetter(Equipment::feet),
			Codec.floatRange(0f, 1f).optionalFieldOf("drop_chance", 0.0f).forGetter(Equipment::dropChance)
	).apply(i, Equipment::new));

	public ItemStack get(EquipmentSlot slot) {
		return switch (slot) {
			case MAINHAND -> mainHand;
			case OFFHAND -> offHand;
			case HEAD -> head;
			case CHEST -> chest;
			case LEGS -> legs;
			case FEET -> feet;
			// Any slot outside the six stored ones yields an empty stack.
			default -> ItemStack.EMPTY;
		};
	}

	/**
	 * Lists exactly the six slots that get answers for, in record order. A slot added to the
	 * record needs adding both here and in get.
	 */
	public static final EquipmentSlot[] SLOTS = {
			EquipmentSlot.MAINHAND,
			EquipmentSlot.OFFHAND,
			EquipmentSlot.HEAD,
			EquipmentSlot.CHEST,
			EquipmentSlot.LEGS,
			EquipmentSlot.FEET
	};
}
