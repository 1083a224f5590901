/*
 * Builds a quest offer card once in init as a flat list of rows, which are wrapped text lines,
 * item rows and gaps, and sizes the panel from their summed heights. Drawing walks the same list
 * top to bottom and advances by the same heightOf values, so the layout and the measured height
 * stay in step. The card sits at the left edge of the screen with no background, so the world
 * stays visible. At most one answer is sent per screen: accept through its button, or decline
 * through the decline button or any other close, with the answered flag blocking a second send.
 */
package com.welsaren.client;

import com.welsaren.network.NpcNetworking;
import com.welsaren.network.QuestActionPayload;
import com.welsaren.network.QuestOfferPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * A card offering a quest, with Accept and Decline buttons.
 *
 * Declining — or closing the screen any other way — sends a decline.
 */
public class QuestOfferScreen extends Screen {
	/**
	 * Fixed card width; text wraps to WIDTH - 2 * PAD = 174 pixels.
	 */
	private static final int WIDTH = 190;
	private static final int MARGIN = 10;
	private static final int PAD = 8;
	private static final int LINE = 9;
	/**
	 * Item slot size; an item row takes SLOT + 2 pixels of height and its slots sit SLOT + 3
	 * pixels apart.
	 */
	private static final int SLOT = 18;
	private static final int BUTTON_W = 76;
	private static final int BUTTON_H = 14;

	private final QuestOfferPayload offer;
	/**
	 * Set by the first answer so a later close cannot send a second one.
	 */
	private boolean answered;

	/** One row of the card: a wrapped text line, a row of items, or a gap. */
	private sealed interface Element permits TextLine, ItemRow, Gap {
	}

	private record TextLine(FormattedCharSequence text, int color, boolean centered) implements Element {
	}

	private record ItemRow(List<ItemStack> items) implements Element {
	}

	private record Gap(int height) implements Element {
	}

	/**
	 * Rebuilt by init and read by both heightOf and drawing.
	 */
	private final List<Element> elements = new ArrayList<>();
	private int panelHeight;

	private QuestOfferScreen(QuestOfferPayload offer) {
		super(Component.literal("Quest Offered"));
		this.offer = offer;
	}

	public static void open(QuestOfferPayload offer) {
		Minecraft.getInstance().gui.setScreen(new QuestOfferScreen(offer));
	}

	@Override
	protected void init() {
		// Screen init runs again on a resize, so old rows are cleared first to avoid duplicates.
		elements.clear();
		int w = WIDTH - PAD * 2;

		add(title, NpcUiTheme.ACCENT, true, w);
		elements.add(new Gap(2));
		add(offer.title(), 0xFFFFFFFF, true, w);
		if (!offer.giver().getString().isEmpty()) {
			add(Component.literal("From ").append(offer.giver()), 0xFFBFB3A0, true, w);
		}
		elements.add(new Gap(4));
		if (!offer.description().getString().isEmpty()) {
			add(offer.description(), NpcUiTheme.TEXT, false, w);
			elements.add(new Gap(4));
		}
		// A multi-stage quest lists only the first step's objectives.
		add(Component.literal(offer.stages() > 1 ? "First of " + offer.stages() + " steps" : "Objectives"),
				NpcUiTheme.ACCENT, false, w);
		if (!offer.stepText().getString().isEmpty()) {
			add(offer.stepText(), 0xFFBFB3A0, false, w);
		}
		for (Component objective : offer.objectives()) {
			add(Component.literal("• ").append(objective), NpcUiTheme.TEXT, false, w);
		}
		if (!offer.rewardItems().isEmpty() || !offer.rewardLines().isEmpty()) {
			elements.add(new Gap(4));
			add(Component.literal("Rewards"), NpcUiTheme.ACCENT, false, w);
			if (!offer.rewardItems().isEmpty()) {
				// All reward items share a single row of slots.
				elements.add(new ItemRow(offer.rewardItems()));
			}
			for (Component line : offer.rewardLines()) {
				add(line, NpcUiTheme.TEXT, false, w);
			}
		}
		if (!offer.chooseOne().isEmpty()) {
			elements.add(new Gap(4));
			add(Component.literal("Choose one of"), NpcUiTheme.ACCENT, false, w);
			elements.add(new ItemRow(offer.chooseOne()));
		}

		// Ten text lines, gaps of 2 and 4 and one item row give 8 + 90 + 6 + 20 + 6 + 14 + 8 =
		// 152.
		panelHeight = PAD + elements.stream().mapToInt(QuestOfferScreen::heightOf).sum()
				+ 6 + BUTTON_H + PAD;
	}

	private void add(Component text, int color, boolean centered, int width) {
		// Each wrapped line becomes its own element so heightOf counts it.
		for (FormattedCharSequence line : this.font.split(text, width)) {
			this.elements.add(new TextLine(line, color, centered));
		}
	}

	private static int heightOf(Element element) {
		// Element is sealed, so this switch needs no default, and a new row kind won't compile
		// until it is given a height.
		return switch (element) {
			case TextLine t -> LINE;
			case ItemRow r -> SLOT + 2;
			case Gap g -> g.height();
		};
	}

	/** Kept at the left edge of the screen. */
	private int panelX() {
		return MARGIN;
	}

	private int panelY() {
		// Centred vertically but never less than 4 pixels from the top, so a tall card extends
		// downward.
		return Math.max(4, (this.height - this.panelHeight) / 2);
	}

	private int buttonY() {
		return panelY() + panelHeight - PAD - BUTTON_H;
	}

	private int acceptX() {
		return panelX() + PAD;
	}

	private int declineX() {
		return panelX() + WIDTH - PAD - BUTTON_W;
	}

	private static boolean inside(double mx, double my, int x, int y, int w, int h) {
		return mx >= x && mx < x + w && my >= y && my < y + h;
	}

	private void answer(boolean accept) {
		if (!answered) {
			answered = true;
			// Action 3 accepts, 4 declines.
			NpcNetworking.sendToServer(new QuestActionPayload(offer.quest(), accept ? 3 : 4));
		}
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Accept calls the superclass close directly, bypassing this class's onClose, which would
		// otherwise attempt a decline.
		if (inside(event.x(), event.y(), acceptX(), buttonY(), BUTTON_W, BUTTON_H)) {
			answer(true);
			super.onClose();
			return true;
		}
		if (inside(event.x(), event.y(), declineX(), buttonY(), BUTTON_W, BUTTON_H)) {
			// Decline goes through onClose and shares the decline sent by every other close path.
			onClose();
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	/**
	 * Escape and closing this any other way declines the offer.
	 */
	@Override
	public void onClose() {
		// Does nothing after an accept, because answered is already set.
		answer(false);
		super.onClose();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// No background, so the world stays visible around the card.
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		int x = panelX();
		int y = panelY();
		graphics.fill(x, y, x + WIDTH, y + panelHeight, NpcUiTheme.PANEL);
		graphics.outline(x, y, WIDTH, panelHeight, NpcUiTheme.BORDER);

		int ty = y + PAD;
		// Stays null unless the mouse is over a slot; a later hovered slot replaces an earlier
		// one.
		ItemStack hovered = null;
		for (Element element : this.elements) {
			switch (element) {
				// Centred lines use the card width: a 100-pixel line starts at x + 45.
				case TextLine t -> {
					// Centred lines are centred within the card.
					int tx = t.centered() ? x + (WIDTH - this.font.width(t.text())) / 2 : x + PAD;
					graphics.text(this.font, t.text(), tx, ty, t.color(), false);
				}
				case ItemRow r -> {
					for (int i = 0; i < r.items().size(); i++) {
						// Slots step SLOT + 3 = 21 pixels to the right.
						int sx = x + PAD + i * (SLOT + 3);
						ItemStack stack = r.items().get(i);
						graphics.fill(sx, ty, sx + SLOT, ty + SLOT, NpcUiTheme.PANEL_INSET);
						graphics.outline(sx, ty, SLOT, SLOT, NpcUiTheme.BORDER_DIM);
						graphics.item(stack, sx + 1, ty + 1);
						graphics.itemDecorations(this.font, stack, sx + 1, ty + 1);
						if (inside(mouseX, mouseY, sx, ty, SLOT, SLOT)) {
							hovered = stack;
						}
					}
				}
				case Gap g -> {
				}
			}
			// Advances for every element, gaps included, matching the sum used for panelHeight.
			ty += heightOf(element);
		}

		drawButton(graphics, acceptX(), "Accept", mouseX, mouseY);
		drawButton(graphics, declineX(), "Decline", mouseX, mouseY);

		if (hovered != null) {
			graphics.setTooltipForNextFrame(this.font, hovered, mouseX, mouseY);
		}
	}

	private void drawButton(GuiGraphicsExtractor graphics, int bx, String label, int mouseX, int mouseY) {
		boolean hover = inside(mouseX, mouseY, bx, buttonY(), BUTTON_W, BUTTON_H);
		graphics.fill(bx, buttonY(), bx + BUTTON_W, buttonY() + BUTTON_H, NpcUiTheme.PANEL_LIGHT);
		graphics.outline(bx, buttonY(), BUTTON_W, BUTTON_H,
				hover ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM);
		graphics.centeredText(this.font, Component.literal(label),
				bx + BUTTON_W / 2, buttonY() + 3, hover ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.TEXT);
	}
}
