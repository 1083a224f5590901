package com.welsaren.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

/**
 * How the NPC looks: skin source, model, arm style, name tag and scale.
 *
 * <p>Every field has a default, so data missing a field still loads.
 */
public record Appearance(Optional<String> skinUsername, Optional<String> skinFile,
		Optional<String> model, ArmStyle arms, String nameColor, boolean showName, float scale) {

	public static final Appearance DEFAULT =
			new Appearance(Optional.empty(), Optional.empty(), Optional.empty(),
					ArmStyle.AUTO, "#FFFFFF", true, 1.0f);

	/**
	 * Missing fields fall back to the same values as DEFAULT, so partial data loads. A scale
	 * outside 0.25–4.0 fails the decode instead of being clamped.
	 */
	public static final Codec<Appearance> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.STRING.optionalFieldOf("skin_username").forGetter(Appearance::skinUsername),
			Codec.STRING.optionalFieldOf("skin_file").forGetter(Appearance::skinFile),
			Codec.STRING.optionalFieldOf("model").forGetter(Appearance::model),
			ArmStyle.CODEC.optionalFieldOf("arms", ArmStyle.AUTO).forGetter(Appearance::arms),
			Codec.STRING.optionalFieldOf("name_color", "#FFFFFF").forGetter(Appearance::nameColor),
			Codec.BOOL.optionalFieldOf("show_name", true).forGetter(Appearance::showName),
			Codec.floatRange(0.25f, 4.0f).optionalFieldOf("scale", 1.0f).forGetter(Appearance::scale)
	).apply(i, Appearance::new));

	/** The name tag color as an RGB int (white on a bad value). */
	public int nameColorRgb() {
		try {
			// The leading '#' is optional. The mask keeps the low 24 bits, so "7F00FF00" gives
			// 0x00FF00. Eight digits starting 8–F overflow int and end up white.
			return Integer.parseInt(nameColor.startsWith("#") ? nameColor.substring(1) : nameColor, 16) & 0xFFFFFF;
		} catch (NumberFormatException e) {
			return 0xFFFFFF;
		}
	}
}
