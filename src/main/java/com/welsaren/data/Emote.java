/*
 * Defines a fixed set of gestures and poses, each with an id for lookups, a display label, a pose
 * flag and a play time. Static helpers find one by id or split the set into gestures and poses.
 */
package com.welsaren.data;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * The emote vocabulary: one-shot gestures and body poses.
 */
public enum Emote {
	WAVE("wave", "Wave", false, 40),
	BOW("bow", "Bow", false, 40),
	CHEER("cheer", "Cheer", false, 40),
	POINT("point", "Point", false, 40),
	SALUTE("salute", "Salute", false, 40),
	SIT("sit", "Sit", true, 0),
	SLEEP("sleep", "Sleep", true, 0),
	READ("read", "Read", true, 0),
	WORK("work", "Work (hammer)", true, 0);

	private final String id;
	private final String label;
	private final boolean pose;
	/**
	 * Stored length in ticks: 40 for each gesture and 0 for each pose. For poses, ticks() reports
	 * 100 in place of the stored value.
	 */
	private final int ticks;

	Emote(String id, String label, boolean pose, int ticks) {
		this.id = id;
		this.label = label;
		this.pose = pose;
		this.ticks = ticks;
	}

	public String id() {
		return id;
	}

	public String label() {
		return label;
	}

	/** Whether this is a body pose rather than a one-shot gesture. */
	public boolean isPose() {
		return pose;
	}

	/** Play time in ticks; poses always report 100. */
	public int ticks() {
		return pose ? 100 : ticks;
	}

	public static @Nullable Emote byId(String id) {
		// Case and surrounding spaces are ignored, so " Wave " becomes "wave" and finds WAVE. If
		// no id matches, the method returns null.
		String key = id.toLowerCase(Locale.ROOT).trim();
		for (Emote e : values()) {
			if (e.id.equals(key))
				return e;
		}
		return null;
	}

	public static List<Emote> oneShots() {
		return Arrays.stream(values()).filter(e -> !e.pose).toList();
	}

	public static List<Emote> poses() {
		return Arrays.stream(values()).filter(e -> e.pose).toList();
	}
}
