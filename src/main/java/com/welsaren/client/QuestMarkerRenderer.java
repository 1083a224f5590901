package com.welsaren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Draws a quest marker as billboarded text above an entity's name tag.
 */
public final class QuestMarkerRenderer {
	/** Text scale, the same as name tags. */
	private static final float SCALE = 1.0F / 16.0F;

	/** Height of one name tag line in blocks. */
	private static final float NAME_LINE = 0.25875F;

	/** Space between the name and the marker above it. */
	private static final float GAP = 0.08F;

	/** How far the marker bobs up and down. */
	private static final float BOB = 0.05F;

	/** Full-bright packed light. */
	private static final int FULL_BRIGHT = 0xF000F0;

	private QuestMarkerRenderer() {
	}

	/** Markers for render states that are not NPC avatars; weak so stale states can be collected. */
	private static final Map<EntityRenderState, Component> STAND_IN_MARKERS = new WeakHashMap<>();

	/** Sets the render state's marker, or clears it when {@code marker} is {@code null}. */
	public static void setMarker(EntityRenderState state, @Nullable Component marker) {
		if (marker == null) {
			STAND_IN_MARKERS.remove(state);
		} else {
			STAND_IN_MARKERS.put(state, marker);
		}
	}

	public static void submit(EntityRenderState state, CameraRenderState camera, double x, double y, double z,
			PoseStack poseStack, SubmitNodeCollector collector) {
		// NPC avatar states carry their own marker field. The map is read only for other states,
		// so setMarker does not change what an avatar shows.
		Component marker = state instanceof NpcRenderer.NpcAvatarState npc
				? npc.questMarker : STAND_IN_MARKERS.get(state);
		// Nothing to draw without a marker or a name tag position to place it above.
		if (marker == null || state.nameTagAttachment == null) {
			return;
		}

		Font font = Minecraft.getInstance().font;
		FormattedCharSequence text = marker.getVisualOrderText();
		Vec3 attach = state.nameTagAttachment;

		// Bobs by ±0.05 blocks with a period of about 2.5 s (2π × 400 ms).
		float bob = (float) Math.sin(Util.getMillis() / 400.0) * BOB;

		poseStack.pushPose();
		poseStack.translate(x + attach.x, y + attach.y + 0.5 + NAME_LINE + GAP + bob, z + attach.z);
		// Turning with the camera keeps the text facing the viewer.
		poseStack.rotate(camera.orientation);
		// The negative Y flips text, which is laid out downward, so it reads upright in the world.
		poseStack.scale(SCALE, -SCALE, SCALE);
		// Centres the text horizontally and puts its bottom edge on the anchor point.
		collector.submitText(poseStack, -font.width(text) / 2.0F, -font.lineHeight, text, true,
				Font.DisplayMode.NORMAL, FULL_BRIGHT, -1, 0, 0);
		poseStack.popPose();
	}

}
