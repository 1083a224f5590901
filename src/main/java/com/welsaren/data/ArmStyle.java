/*
 * Enumerates the arm shape choices and maps each one to the lowercase string that saved data and
 * the appearance codec read and write.
 */
package com.welsaren.data;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/** Player-model arm shape picker. */
public enum ArmStyle implements StringRepresentable {
	AUTO("auto"),
	WIDE("wide"),
	SLIM("slim");

	public static final Codec<ArmStyle> CODEC = StringRepresentable.fromEnum(ArmStyle::values);

	private final String name;

	ArmStyle(String name) {
		this.name = name;
	}

	@Override
	public String getSerializedName() {
		return name;
	}
}
