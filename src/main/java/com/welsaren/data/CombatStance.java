/*
 * Lists the four stances an NPC can hold and ties each to the lowercase name that saved data uses.
 */
package com.welsaren.data;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * Who the NPC fights on its own.
 */
public enum CombatStance implements StringRepresentable {
	PASSIVE("passive"),
	DEFENSIVE("defensive"),
	GUARD("guard"),
	AGGRESSIVE("aggressive");

	/**
	 * Saved data holds the lowercase strings, not the Java constant names, so renaming a string
	 * stops existing files from decoding that value.
	 */
	public static final Codec<CombatStance> CODEC = StringRepresentable.fromEnum(CombatStance::values);

	private final String name;

	CombatStance(String name) {
		this.name = name;
	}

	@Override
	public String getSerializedName() {
		return name;
	}
}
