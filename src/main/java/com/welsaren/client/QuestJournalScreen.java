/*
 * Shows the client's synced quest data as a two-pane journal: a scrollable list of active quests,
 * then a finished section, beside a detail pane for the selected quest with track and abandon
 * buttons. Every position is recomputed from the current screen size through small geometry
 * helpers, so click tests and drawing agree after a resize. The selection is kept only as a quest
 * id and is looked up in ClientQuests on each use, so a quest dropped by a sync just reads as no
 * selection. Buttons send QuestActionPayload messages to the server instead of changing local
 * state, and abandoning takes two clicks within CONFIRM_MS.
 */
package com.welsaren.client;

import com.welsaren.network.NpcNetworking;
import com.welsaren.network.QuestActionPayload;
import com.welsaren.network.QuestSyncPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/** The quest journal: quests on the left, details and actions on the right. */
public class QuestJournalScreen extends Screen {
	/**
	 * Size caps for the panel; on smaller screens panelWidth and panelHeight shrink it to leave 10
	 * pixels on each side once it is centred.
	 */
	private static final int MAX_WIDTH = 400;
	private static final int MAX_HEIGHT = 250;
	/**
	 * Pixel width of the left list column; the detail pane starts one PAD past it.
	 */
	private static final int LIST_WIDTH = 132;
	/**
	 * Height of one list row; clicks find their row by dividing the y offset by this, so drawing
	 * and hit-testing must use the same value.
	 */
	private static final int ROW = 14;
	private static final int PAD = 10;
	/**
	 * Height of one detail text line; each wheel notch scrolls the details by two of these.
	 */
	private static final int LINE = 10;
	private static final int BUTTON_HEIGHT = 16;
	/** Window for a second click to confirm abandoning a quest. */
	private static final long CONFIRM_MS = 3000L;

	/**
	 * Id of the selected quest, or empty for none; only active quest rows can set it from a click.
	 */
	private String selected = "";
	/**
	 * Index of the first visible list row.
	 */
	private int listScroll;
	/**
	 * Pixel offset of the detail pane, clamped after each draw once the content height is known.
	 */
	private int detailScroll;
	/** When the abandon button was first clicked; -1 when not armed. */
	private long abandonArmedAt = -1L;

	private QuestJournalScreen() {
		super(Component.literal("Quest Journal"));
	}

	public static void open() {
		Minecraft.getInstance().gui.setScreen(new QuestJournalScreen());
	}

	@Override
	protected void init() {
		// Keep the selection if it still exists; otherwise fall back to the tracked
		// quest, or the first active one.
		if (selectedQuest().isEmpty()) {
			// With nothing tracked and no active quest this leaves an empty id, and the detail
			// pane shows the no-quests prompt.
			selected = ClientQuests.tracked()
					.or(() -> ClientQuests.get().active().stream().findFirst())
					.map(QuestSyncPayload.Quest::id)
					.orElse("");
		}
	}

	/** Drops a selection that no longer exists and disarms the abandon button. */
	void refresh() {
		// Unlike init, this fallback skips the tracked quest and takes the first active one; the
		// detail scroll resets because it belonged to the dropped quest.
		if (selectedQuest().isEmpty()) {
			selected = ClientQuests.get().active().stream().findFirst()
					.map(QuestSyncPayload.Quest::id).orElse("");
			detailScroll = 0;
		}
		// Disarms every time so a pending abandon confirmation never survives a refresh.
		abandonArmedAt = -1L;
	}

	private Optional<QuestSyncPayload.Quest> selectedQuest() {
		return ClientQuests.find(selected);
	}

	private int panelWidth() {
		// On a 300-pixel-wide screen this gives 280, which panelX centres with 10 pixels spare on
		// each side.
		return Math.min(MAX_WIDTH, width - 20);
	}

	private int panelHeight() {
		return Math.min(MAX_HEIGHT, height - 20);
	}

	private int panelX() {
		return (width - panelWidth()) / 2;
	}

	private int panelY() {
		return (height - panelHeight()) / 2;
	}

	private int listTop() {
		// The 28-pixel offset leaves room for the title row drawn at panelY + PAD.
		return panelY() + 28;
	}

	private int listBottom() {
		return panelY() + panelHeight() - PAD;
	}

	private int detailX() {
		return panelX() + PAD + LIST_WIDTH + PAD;
	}

	private int detailWidth() {
		// Whatever is left after the list column and three paddings; at full width that is 400 -
		// 10 - 132 - 10 - 10 = 238.
		return panelX() + panelWidth() - PAD - detailX();
	}

	private int buttonY() {
		// Both buttons share this row at the bottom of the panel; drawDetails stops text 6 pixels
		// above it.
		return panelY() + panelHeight() - PAD - BUTTON_HEIGHT;
	}

	/** Quests plus any "finished" heading/rows shown after them in the list. */
	private List<Object> listRows() {
		QuestSyncPayload data = ClientQuests.get();
		// Rows are a mixed list of Quest objects, one String heading and the completed entries,
		// which drawList draws as Components; drawList and mouseClicked tell them apart with
		// instanceof.
		List<Object> rows = new ArrayList<>(data.active());
		if (!data.completed().isEmpty()) {
			rows.add("Finished (" + data.completed().size() + ")");
			rows.addAll(data.completed());
		}
		return rows;
	}

	private int visibleListRows() {
		// Counts whole rows and at least one, so scroll bounds never go negative; at full height
		// (250 - 10 - 28) / 14 gives 15 rows.
		return Math.max(1, (listBottom() - listTop()) / ROW);
	}

	/**
	 * Screen rectangle of a detail-pane button; contains uses half-open bounds, so a point on the
	 * right or bottom edge is outside.
	 */
	private record Button(int x, int y, int w, Component label) {
		boolean contains(double mx, double my) {
			return mx >= x && mx < x + w && my >= y && my < y + BUTTON_HEIGHT;
		}
	}

	private Optional<Button> trackButton(QuestSyncPayload.Quest quest) {
		// The label follows whether this quest's id equals the synced tracked id, so the button
		// width changes as the label toggles.
		boolean tracked = quest.id().equals(ClientQuests.get().tracked());
		Component label = Component.literal(tracked ? "Untrack" : "Track on screen");
		return Optional.of(new Button(detailX(), buttonY(), font.width(label) + 16, label));
	}

	private Optional<Button> abandonButton(QuestSyncPayload.Quest quest) {
		if (!quest.abandonable()) {
			return Optional.empty();
		}
		// Right-aligned in the detail pane with a width taken from the label, so the button widens
		// while armed.
		Component label = Component.literal(abandonArmed() ? "Click again to abandon" : "Abandon");
		int w = font.width(label) + 16;
		return Optional.of(new Button(detailX() + detailWidth() - w, buttonY(), w, label));
	}

	private boolean abandonArmed() {
		// Armed at t = 1000, a second click still confirms at t = 3999 and lapses at t = 4000; no
		// timer is needed because this is checked on every draw and click.
		return abandonArmedAt >= 0L && Util.getMillis() - abandonArmedAt < CONFIRM_MS;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		double mx = event.x();
		double my = event.y();
		Optional<QuestSyncPayload.Quest> quest = selectedQuest();
		if (quest.isPresent()) {
			// Buttons are tested before the list and exist only while a quest is selected.
			Optional<Button> track = trackButton(quest.get());
			if (track.isPresent() && track.get().contains(mx, my)) {
				// Tracked state is read again at click time so the action sent matches the label
				// being shown.
				boolean tracked = quest.get().id().equals(ClientQuests.get().tracked());
				// Action 0 tracks, 1 untracks.
				NpcNetworking.sendToServer(new QuestActionPayload(quest.get().id(), tracked ? 1 : 0));
				return true;
			}

			Optional<Button> abandon = abandonButton(quest.get());
			if (abandon.isPresent() && abandon.get().contains(mx, my)) {
				if (abandonArmed()) {
					// Action 2 abandons.
					NpcNetworking.sendToServer(new QuestActionPayload(quest.get().id(), 2));
					abandonArmedAt = -1L;
				} else {
					// The first click only arms; the label switches to the confirm text on the
					// next draw.
					abandonArmedAt = Util.getMillis();
				}
				return true;
			}
		}

		// Selecting a quest in the list.
		int listX = panelX() + PAD;
		if (mx >= listX && mx < listX + LIST_WIDTH && my >= listTop() && my < listBottom()) {
			// With listScroll 3 and a click 30 pixels below listTop, (int) (30 / 14) = 2, so the
			// row index is 5.
			int index = listScroll + (int) ((my - listTop()) / ROW);
			List<Object> rows = listRows();
			if (index < rows.size()) {
				// Only quest rows can be selected; headings and finished entries cannot.
				if (rows.get(index) instanceof QuestSyncPayload.Quest q) {
					selected = q.id();
					detailScroll = 0;
					abandonArmedAt = -1L;
				}
			}
			// Clicks anywhere in the list area are consumed, including empty space past the last
			// row.
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
		if (x < detailX()) {
			// Left of the details the list moves one row per notch whatever the wheel delta, and
			// the upper bound stops the last row at the bottom of the column.
			listScroll = Mth.clamp(listScroll - (int) Math.signum(scrollY), 0,
					Math.max(0, listRows().size() - visibleListRows()));
		} else {
			// Only the lower bound applies here; drawDetails applies the upper one, since it alone
			// measures the content height.
			detailScroll = Math.max(0, detailScroll - (int) Math.signum(scrollY) * LINE * 2);
		}
		return true;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// The QUESTS key closes the journal; Escape is left to the superclass.
		if (NpcKeys.QUESTS.matches(event)) {
			onClose();
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public boolean isPauseScreen() {
		// The game keeps running while the journal is open.
		return false;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		int x = panelX();
		int y = panelY();
		int w = panelWidth();
		int h = panelHeight();
		graphics.fill(x, y, x + w, y + h, NpcUiTheme.PANEL);
		graphics.outline(x, y, w, h, NpcUiTheme.BORDER);
		graphics.centeredText(font, title, x + w / 2, y + PAD, NpcUiTheme.ACCENT);

		// Divider between the list and the details.
		graphics.fill(detailX() - PAD / 2 - 1, listTop(), detailX() - PAD / 2, listBottom(), NpcUiTheme.BORDER_DIM);

		drawList(graphics, mouseX, mouseY);
		Optional<QuestSyncPayload.Quest> quest = selectedQuest();
		if (quest.isPresent()) {
			drawDetails(graphics, quest.get(), mouseX, mouseY);
		} else {
			graphics.centeredText(font, Component.literal("No active quests."),
					detailX() + detailWidth() / 2, listTop() + 30, NpcUiTheme.TEXT);
			graphics.centeredText(font, Component.literal("Talk to people to find work."),
					detailX() + detailWidth() / 2, listTop() + 44, NpcUiTheme.BORDER_DIM);
		}

		// Right-aligned on the title row by subtracting the hint's own width.
		graphics.text(font, "K or Esc to close",
				x + w - PAD - font.width("K or Esc to close"), y + PAD, NpcUiTheme.BORDER_DIM, false);
	}

	private void drawList(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		List<Object> rows = listRows();
		int x = panelX() + PAD;
		int ry = listTop();
		String tracked = ClientQuests.get().tracked();
		// Stops at the row count or one page past listScroll, whichever is smaller.
		int end = Math.min(rows.size(), listScroll + visibleListRows());
		for (int i = listScroll; i < end; i++) {
			Object row = rows.get(i);
			if (row instanceof QuestSyncPayload.Quest quest) {
				boolean isSelected = quest.id().equals(selected);
				// Hover uses the same row bounds as the click test in mouseClicked.
				boolean hover = mouseX >= x && mouseX < x + LIST_WIDTH && mouseY >= ry && mouseY < ry + ROW;
				if (isSelected || hover) {
					graphics.fill(x, ry, x + LIST_WIDTH, ry + ROW - 1, NpcUiTheme.PANEL_INSET);
					graphics.outline(x, ry, LIST_WIDTH, ROW - 1,
							isSelected ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM);
				}
				// Names are drawn at a fixed x + 13, so the marker's width never shifts them.
				String marker = quest.id().equals(tracked) ? "◆ " : "  ";
				graphics.text(font, marker, x + 3, ry + 3, NpcUiTheme.ACCENT, false);
				// 16 pixels are held back for the marker column.
				FormattedCharSequence name = fit(quest.title(), LIST_WIDTH - 16);
				graphics.text(font, name, x + 13, ry + 3,
						isSelected ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.TEXT, false);
			} else if (row instanceof String heading) {
				graphics.text(font, heading, x + 3, ry + 4, NpcUiTheme.ACCENT, false);
			} else if (row instanceof Component finished) {
				// Finished entries get a check mark and a muted colour.
				graphics.text(font, fit(Component.literal("✔ ").append(finished.getString()),
						LIST_WIDTH - 6), x + 3, ry + 3, 0xFF8F8A80, false);
			}
			ry += ROW;
		}
		// ry still equals listTop here, because the loop ran no rows.
		if (rows.isEmpty()) {
			graphics.text(font, "Nothing yet.", x + 3, ry + 3, NpcUiTheme.BORDER_DIM, false);
		}
	}

	/** Truncates a component to a single width-limited line. */
	private FormattedCharSequence fit(Component text, int width) {
		// Keeps only the first wrapped line and adds no ellipsis; an empty split returns EMPTY
		// instead of reading index 0.
		List<FormattedCharSequence> lines = font.split(text, width);
		return lines.isEmpty() ? FormattedCharSequence.EMPTY : lines.get(0);
	}

	private void drawDetails(GuiGraphicsExtractor graphics, QuestSyncPayload.Quest quest, int mouseX, int mouseY) {
		int x = detailX();
		int w = detailWidth();
		int top = listTop();
		int bottom = buttonY() - 6;
		// Text starts detailScroll pixels above top; lines() draws only lines inside top to
		// bottom, which is how scrolled content is clipped.
		int ty = top - detailScroll;

		ty = lines(graphics, font.split(quest.title(), w), x, ty, top, bottom, NpcUiTheme.ACCENT);
		if (!quest.giver().getString().isEmpty()) {
			ty = lines(graphics, font.split(Component.literal("From ").append(quest.giver()), w), x, ty, top, bottom, 0xFFBFB3A0);
		}
		ty += 4;

		if (!quest.description().getString().isEmpty()) {
			ty = lines(graphics, font.split(quest.description(), w), x, ty, top, bottom, NpcUiTheme.TEXT);
			ty += 6;
		}

		// Stages are shown one-based: stage 0 of 3 reads Step 1 of 3.
		String step = quest.stages() > 1
				? "Step " + (quest.stage() + 1) + " of " + quest.stages()
				: "Objectives";
		ty = lines(graphics, font.split(Component.literal(step), w), x, ty, top, bottom, NpcUiTheme.ACCENT);
		if (!quest.stageText().getString().isEmpty()) {
			ty = lines(graphics, font.split(quest.stageText(), w), x, ty, top, bottom, 0xFFBFB3A0);
		}
		// A 2-pixel gap before the objectives.
		ty += LINE / 5;
		for (QuestSyncPayload.Objective objective : quest.objectives()) {
			boolean done = objective.done();
			// Same visibility test as lines(), so the bullet hides together with the objective's
			// first line.
			if (ty >= top && ty + LINE <= bottom) {
				graphics.text(font, done ? "✔" : "•", x, ty,
						done ? 0xFF7FD36A : NpcUiTheme.ACCENT, false);
			}
			// Objective text sits 10 pixels right of the bullet and wraps to the narrower width.
			ty = lines(graphics, font.split(QuestHud.objectiveText(objective), w - 10), x + 10, ty, top, bottom,
					done ? 0xFF8F8A80 : NpcUiTheme.TEXT);
		}

		// Clamp scrolling to the content we just measured.
		int contentHeight = ty + detailScroll - top;
		// ty was offset by -detailScroll, so adding it back gives the full content height; 300
		// pixels of content in a 200-pixel pane caps the scroll at 100.
		detailScroll = Mth.clamp(detailScroll, 0, Math.max(0, contentHeight - (bottom - top)));

		trackButton(quest).ifPresent(b -> drawButton(graphics, b, mouseX, mouseY));
		abandonButton(quest).ifPresent(b -> drawButton(graphics, b, mouseX, mouseY));
	}

	private int lines(GuiGraphicsExtractor graphics, List<FormattedCharSequence> lines, int x, int ty,
			int top, int bottom, int color) {
		for (FormattedCharSequence line : lines) {
			// Only lines that fit completely are drawn, but ty advances for every line so hidden
			// lines still count toward the content height.
			if (ty >= top && ty + LINE <= bottom) {
				graphics.text(font, line, x, ty, color, false);
			}
			ty += LINE;
		}
		return ty;
	}

	private void drawButton(GuiGraphicsExtractor graphics, Button b, int mouseX, int mouseY) {
		boolean hover = b.contains(mouseX, mouseY);
		graphics.fill(b.x, b.y, b.x + b.w, b.y + BUTTON_HEIGHT, NpcUiTheme.PANEL_LIGHT);
		graphics.outline(b.x, b.y, b.w, BUTTON_HEIGHT, hover ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM);
		graphics.centeredText(font, b.label, b.x + b.w / 2, b.y + 4,
				hover ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.TEXT);
	}
}
