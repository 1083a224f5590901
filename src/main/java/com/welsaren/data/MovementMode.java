/*
 * Names the four ways an NPC can move and maps each to the lowercase string stored under
 * Behavior's "movement" key.
 */
package com.welsaren.data;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

public enum MovementMode implements StringRepresentable {
	STATIONARY("stationary"),
	WANDER("wander"),
	PATROL("patrol"),
	FOLLOW("follow");

	public static final Codec<MovementMode> CODEC = StringRepresentable.fromEnum(MovementMode::values);

	private final String name;

	MovementMode(String name) {
		this.name = name;
	}

	@Override
	public String getSerializedName() {
		return name;
	}
}
