package com.welsaren.client;

import net.minecraft.client.gui.Font;

/**
 * Colors and text helpers for the NPC manager screens.
 */
public final class NpcUiTheme {
	/** Panel fill + light/inset variants. */
	public static final int PANEL = 0xE8180D24;
	/**
	 * Colors are ARGB. The top byte is alpha, so these panels are slightly translucent.
	 */
	public static final int PANEL_LIGHT = 0xD81E102C;
	public static final int PANEL_INSET = 0xF0100818;
	/** Box frame and quieter separators. */
	public static final int BORDER = 0xFFD4AF37;
	public static final int BORDER_DIM = 0x99D4AF37;
	/** Primary and selected-row text. */
	public static final int TEXT = 0xFFF5ECD7;
	/** Warm hover/selection accent. */
	public static final int TEXT_HOVER = 0xFFFFE08A;
	/** Accent for small labels. */
	public static final int ACCENT = 0xFFE8C46A;

	private NpcUiTheme() {}

	/** Returns the first candidate that fits the width, truncating only as a final fallback. */
	public static String fitting(Font font, int width, String... candidates) {
		// Candidates are tried in the given order, so callers list the preferred one first.
		for (String candidate : candidates) {
			if (font.width(candidate) <= width) return candidate;
		}
		// With no candidates, this index is -1 and throws.
		return font.plainSubstrByWidth(candidates[candidates.length - 1], width);
	}
}
