package com.welsaren.client;

import com.welsaren.data.Voice;
import com.welsaren.network.DialogueChoicePayload;
import com.welsaren.network.NpcNetworking;
import com.welsaren.network.OpenDialoguePayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The selectable dialogue panel: a dialogue box pinned to the bottom of the
 * screen. The whole page types out character by character with a voice blip using
 * the NPC's voice settings, pages end with a blinking marker, and on the last page
 * selectable reply buttons appear above the box. The menu is non-pausing while it
 * is open, the camera eases toward the speaking NPC every frame, and the menu closes
 * once the NPC is dead or gone.
 */
public class DialogueScreen extends Screen {
	private static final int BOX_HEIGHT = 84;
	private static final int PADDING = 10;
	private static final int REPLY_HEIGHT = 14;
	private static final int REPLY_GAP = 2;
	private static final int REPLY_PADDING = 6;
	// fraction of the NPC's height below its eyes that the camera aims at
	private static final float FRAME_DROP = 0.28f;
	/** characters revealed per tick (20 ticks/s): a quick but readable typing speed */
	private static final float CHARS_PER_TICK = 1.5f;
	/** a voice blip every N revealed characters */
	private static final int BLIP_EVERY = 3;

	private static final int COLOR_BOX = NpcUiTheme.PANEL;
	private static final int COLOR_BORDER = NpcUiTheme.BORDER;
	private static final int COLOR_TEXT = NpcUiTheme.TEXT;
	private static final int COLOR_HINT = NpcUiTheme.ACCENT;
	private static final int COLOR_REPLY = NpcUiTheme.PANEL_LIGHT;
	private static final int COLOR_REPLY_BORDER = NpcUiTheme.BORDER_DIM;
	private static final int COLOR_REPLY_HOVER_TEXT = NpcUiTheme.TEXT_HOVER;

	private OpenDialoguePayload content;
	private int page;
	/** characters revealed on the current page (typing effect) */
	private float revealed;
	/** the revealed count at the last voice blip */
	private int lastBlipAt;
	/** set after sending a choice: the next dialogue (or the close) is inbound, don't advance */
	private boolean waitingForServer;
	private long lastFrameMillis = Util.getMillis();
	private final List<ReplyRow> replyRows = new ArrayList<>();

	private DialogueScreen(OpenDialoguePayload content) {
		super(content.name());
		this.content = content;
	}

	/** Opens the dialogue, or swaps the page content when it targets the NPC already open. */
	public static void open(OpenDialoguePayload payload) {
		Minecraft mc = Minecraft.getInstance();
		// The same NPC keeps this screen and swaps content through show(), which resets the page,
		// the typing and waitingForServer. A different NPC gets a new screen.
		if (mc.gui.screen() instanceof DialogueScreen screen
				&& screen.content.entityId() == payload.entityId()) {
			screen.show(payload);
		} else {
			mc.gui.setScreen(new DialogueScreen(payload));
		}
	}

	/** Closes the dialogue on the server's request. */
	public static void closeFromServer() {
		Minecraft mc = Minecraft.getInstance();
		// This clears the screen through setScreen rather than this class's onClose, so it does
		// not send the -1 choice.
		if (mc.gui.screen() instanceof DialogueScreen) {
			mc.gui.setScreen(null);
		}
	}

	private void show(OpenDialoguePayload payload) {
		this.content = payload;
		this.page = 0;
		this.revealed = 0f;
		this.lastBlipAt = 0;
		// Only a new payload clears the wait set by choose().
		this.waitingForServer = false;
		// Reply rows depend on the new payload's replies, so they are rebuilt here.
		rebuildWidgets();
	}

	private int boxWidth() {
		return Math.min(this.width - 40, 460);
	}

	private int boxX() {
		return (this.width - boxWidth()) / 2;
	}

	private int boxY() {
		return this.height - BOX_HEIGHT - 14;
	}

	private int textX() {
		return boxX() + PADDING;
	}

	private int textWidth() {
		return boxWidth() - PADDING * 2;
	}

	/** A clickable reply button: its click rectangle and its pre-wrapped label line. */
	private record ReplyRow(int x, int y, int width, FormattedCharSequence label) {
		boolean contains(double mx, double my) {
			return mx >= x && mx < x + width && my >= y && my < y + REPLY_HEIGHT;
		}
	}

	@Override
	protected void init() {
		// reply buttons stack right-aligned above the box
		this.replyRows.clear();
		List<Component> replies = this.content.replies();
		if (replies.isEmpty()) {
			return;
		}
		List<Component> plainLabels = new ArrayList<>();
		int width = 0;
		for (int i = 0; i < replies.size(); i++) {
			Component label = Component.literal((i + 1) + ". ").withColor(0xE8C46A).append(replies.get(i));
			plainLabels.add(label);
			width = Math.max(width, this.font.width(label) + REPLY_PADDING * 2);
		}
		// Buttons are capped at half the box width. Longer labels keep only their first wrapped
		// line.
		width = Math.min(width, boxWidth() / 2);
		int x = boxX() + boxWidth() - width;
		for (int i = 0; i < plainLabels.size(); i++) {
			// Rows stack upward so the last one ends REPLY_GAP + 2 px above the box. Example with
			// 3 replies: row 0 sits at boxY - 52 and row 2 at boxY - 20.
			int y = boxY() - (plainLabels.size() - i) * (REPLY_HEIGHT + REPLY_GAP) - REPLY_GAP - 2;
			List<FormattedCharSequence> lines = this.font.split(plainLabels.get(i), width - REPLY_PADDING * 2);
			this.replyRows.add(new ReplyRow(x, y, width,
					lines.isEmpty() ? FormattedCharSequence.EMPTY : lines.get(0)));
		}
	}

	/** The reply buttons show once the last page is fully revealed and not waiting for the server. */
	private boolean repliesShown() {
		return !this.replyRows.isEmpty() && onLastPage() && pageDone() && !this.waitingForServer;
	}

	/** The current page as formatted text (styles survive the typing effect). */
	private Component currentPageText() {
		// Empty pages give an empty page. onLastPage is then true (0 >= -1) and pageDone is true
		// at length 0.
		return this.content.pages().isEmpty() ? Component.empty() : this.content.pages().get(this.page);
	}

	/** The current page's plain text - the length the typing effect counts up to. */
	private String currentPage() {
		return currentPageText().getString();
	}

	/** The first {@code count} visible characters, keeping the original styling spans. */
	private Component revealedText(int count) {
		// The int[] holder lets the lambda count down across parts. Returning Optional.of(true)
		// stops the visit early. Example: count 5 over parts "Hel" and "lo world" gives "Hel" +
		// "lo", each part with its own style.
		MutableComponent out = Component.empty();
		int[] remaining = {count};
		currentPageText().visit((style, part) -> {
			if (remaining[0] <= 0) {
				return Optional.of(true);
			}
			String piece = part.length() > remaining[0] ? part.substring(0, remaining[0]) : part;
			out.append(Component.literal(piece).setStyle(style));
			remaining[0] -= piece.length();
			return Optional.empty();
		}, Style.EMPTY);
		return out;
	}

	/** Whole page on screen (typing finished). */
	private boolean pageDone() {
		return this.revealed >= currentPage().length();
	}

	private boolean onLastPage() {
		return this.page >= this.content.pages().size() - 1;
	}

	@Override
	public void tick() {
		super.tick();
		if (!pageDone()) {
			// Clamped so revealed never overshoots the page length and pageDone becomes exactly
			// true.
			this.revealed = Math.min(currentPage().length(), this.revealed + CHARS_PER_TICK);
			int shown = (int) this.revealed;
			// With 1.5 characters per tick, shown runs 1, 3, 4, 6, so a blip plays about every
			// second tick. A whitespace character skips the blip but leaves lastBlipAt alone, so
			// the next visible character plays it.
			if (shown - this.lastBlipAt >= BLIP_EVERY && shown > 0
					&& !Character.isWhitespace(currentPage().charAt(shown - 1))) {
				this.lastBlipAt = shown;
				playBlip();
			}
		}
		Entity npc = npc();
		if (npc == null || !npc.isAlive()) {
			// the NPC is dead or no longer known to the client
			onClose();
		}
	}

	/**
	 * One client-side voice blip using the NPC's own voice settings, played as a UI
	 * sound with a little random pitch wobble per blip.
	 */
	private void playBlip() {
		Voice voice = this.content.voice();
		if (!voice.enabled() || voice.volume() <= 0f) {
			return;
		}
		SoundEvent sound = BuiltInRegistries.SOUND_EVENT.getOptional(voice.sound())
				.orElseGet(() -> SoundEvent.createVariableRangeEvent(voice.sound()));
		float wobble = this.minecraft.player != null
				? 0.92f + this.minecraft.player.getRandom().nextFloat() * 0.16f
				: 1f;
		this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, voice.pitch() * wobble, voice.volume()));
	}

	/** Space/enter/click: skip the typing, turn the page, or close on the final page. */
	private void advance() {
		if (this.waitingForServer) {
			return;
		}
		if (!pageDone()) {
			this.revealed = currentPage().length();
		} else if (!onLastPage()) {
			this.page++;
			this.revealed = 0;
			this.lastBlipAt = 0;
		} else if (this.content.replies().isEmpty()) {
			onClose();
		}
	}

	/** Sends the chosen reply. The dialogue stays open while the server runs the follow-up. */
	private void choose(int index) {
		// Index 8 from key '9' is dropped when there are fewer replies. A second pick is ignored
		// until the server answers.
		if (this.waitingForServer || index >= this.content.replies().size()) {
			return;
		}
		this.waitingForServer = true;
		NpcNetworking.sendToServer(new DialogueChoicePayload(this.content.entityId(), index));
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		int key = event.key();
		// space (44) or enter (40)
		if (key == 44 || key == 40) {
			advance();
			return true;
		}
		// number keys 1-9 (30-38) pick a reply on the finished last page
		if (key >= 30 && key <= 38 && onLastPage() && pageDone()) {
			// Key '1' (30) maps to reply index 0.
			choose(key - 30);
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// a click on a reply button picks it; anywhere else advances the text
		if (repliesShown()) {
			for (int i = 0; i < this.replyRows.size(); i++) {
				if (this.replyRows.get(i).contains(event.x(), event.y())) {
					choose(i);
					return true;
				}
			}
		}
		// Every click is consumed, even one outside the box.
		advance();
		return true;
	}

	@Override
	public void onClose() {
		// -1 = dialogue closed without a reply
		NpcNetworking.sendToServer(new DialogueChoicePayload(this.content.entityId(), -1));
		super.onClose();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/** The NPC this dialogue belongs to, null once it is dead or despawned clientside. */
	private Entity npc() {
		return this.minecraft.level == null ? null : this.minecraft.level.getEntity(this.content.entityId());
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// no background: the menu floats over the game
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		easeCameraToNpc();
		int x = boxX();
		int y = boxY();
		int w = boxWidth();

		graphics.fill(x, y, x + w, y + BOX_HEIGHT, COLOR_BOX);
		graphics.outline(x, y, w, BOX_HEIGHT, COLOR_BORDER);

		// name tag notch above the box, classic dialog style
		Component name = this.content.name();
		int tagWidth = this.font.width(name.getString()) + REPLY_PADDING * 2;
		graphics.fill(x + 8, y - 13, x + 8 + tagWidth, y, COLOR_BOX);
		graphics.outline(x + 8, y - 13, tagWidth, REPLY_HEIGHT, COLOR_BORDER);
		graphics.text(this.font, name, x + 8 + REPLY_PADDING, y - 10, 0xFFFFFFFF, true);

		// the revealed part of the current page, pre-wrapped to the box width
		Component visible = revealedText(Math.min((int) this.revealed, currentPage().length()));
		List<FormattedCharSequence> lines = this.font.split(visible, textWidth());
		int ty = y + PADDING;
		for (FormattedCharSequence line : lines) {
			graphics.text(this.font, line, textX(), ty, COLOR_TEXT, false);
			ty += this.font.lineHeight + 2;
		}

		// blinking advance marker once the page is complete (no waiting on replies)
		if (pageDone() && !(onLastPage() && !this.content.replies().isEmpty())) {
			// The marker is on for 400 ms, then off for 400 ms.
			boolean blink = (Util.getMillis() / 400) % 2 == 0;
			if (blink) {
				graphics.text(this.font, onLastPage() ? "■" : "▼",
						x + w - 14, y + BOX_HEIGHT - 14, COLOR_HINT, false);
			}
		}
		if (this.content.pages().size() > 1) {
			String counter = (this.page + 1) + "/" + this.content.pages().size();
			// Offset 22 px from the right edge, which leaves room for the marker.
			graphics.text(this.font, counter, x + w - this.font.width(counter) - 22,
					y + BOX_HEIGHT - 14, COLOR_HINT, false);
		}

		if (repliesShown()) {
			for (ReplyRow row : this.replyRows) {
				boolean hovered = row.contains(mouseX, mouseY);
				graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + REPLY_HEIGHT, COLOR_REPLY);
				graphics.outline(row.x(), row.y(), row.width(), REPLY_HEIGHT,
						hovered ? COLOR_BORDER : COLOR_REPLY_BORDER);
				graphics.text(this.font, row.label(), row.x() + REPLY_PADDING,
						row.y() + (REPLY_HEIGHT - this.font.lineHeight) / 2 + 1,
						hovered ? COLOR_REPLY_HOVER_TEXT : COLOR_TEXT, false);
			}
		}
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
	}

	/**
	 * Smoothly turns the player toward the NPC from their current heading. The aim
	 * point sits a little below the NPC's eyes.
	 */
	private void easeCameraToNpc() {
		long now = Util.getMillis();
		// Capped at 0.1 s so a stalled frame does not snap the camera all the way.
		float seconds = Math.min(0.1f, (now - this.lastFrameMillis) / 1000f);
		this.lastFrameMillis = now;
		LocalPlayer player = this.minecraft.player;
		Entity npc = npc();
		if (player == null || npc == null) {
			return;
		}
		Vec3 aim = npc.getEyePosition().subtract(0, npc.getBbHeight() * FRAME_DROP, 0);
		Vec3 delta = aim.subtract(player.getEyePosition());
		double horizontal = delta.horizontalDistance();
		// atan2 measures from +X while yaw 0 faces +Z, hence the -90. Pitch is negated because
		// negative pitch looks up.
		float targetYaw = (float) (Mth.atan2(delta.z, delta.x) * Mth.RAD_TO_DEG) - 90f;
		float targetPitch = (float) -(Mth.atan2(delta.y, horizontal) * Mth.RAD_TO_DEG);
		// framerate-independent ease
		float t = 1f - (float) Math.exp(-6f * seconds);
		// wrapDegrees makes the turn take the short way round. Pitch stays within ±90, so it needs
		// no wrapping.
		float yaw = player.getYRot() + Mth.wrapDegrees(targetYaw - player.getYRot()) * t;
		float pitch = player.getXRot() + (targetPitch - player.getXRot()) * t;
		player.setYRot(yaw);
		player.setXRot(pitch);
		// keep the previous rotation in sync so rendering doesn't interpolate back
		player.yRotO = yaw;
		player.xRotO = pitch;
	}
}
