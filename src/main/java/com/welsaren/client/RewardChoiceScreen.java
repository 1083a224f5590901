/*
 * Lets the player pick one of a reward payload's item stacks and claim it. The payload is read for
 * layout, previews and the quest id, while the only mutable state is the selected index, set by
 * slot clicks. A claim click is accepted once something is selected: it sends the quest id and the
 * index to the server, plays a pickup sound and closes the screen. Every layout helper recomputes
 * its position from the current screen size and item count, so clicks and rendering always agree
 * on where slots and the button sit.
 */
package com.welsaren.client;

import com.welsaren.network.NpcNetworking;
import com.welsaren.network.QuestActionPayload;
import com.welsaren.network.RewardChoicePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/**
 * The chooser shown by a "choose 1 of …" grant reward — a slot row of look-don't-touch previews,
 * click to select, then claim. The panel widens with the number of options and the title, and it
 * never closes on Escape.
 */
public class RewardChoiceScreen extends Screen {
    private static final int SLOT = 24;
    private static final int GAP = 6;
    private static final int PAD = 12;
    private static final int BUTTON_W = 80;
    private static final int BUTTON_H = 16;

    private final RewardChoicePayload choice;
    /** Index picked by the player, or -1 while undecided. */
    private int selected = -1;

    private RewardChoiceScreen(RewardChoicePayload choice) {
        super(Component.literal("Choose Your Reward"));
        this.choice = choice;
    }

    /**
     * Replaces whatever screen is open; the payload is kept as given and read on every layout
     * call.
     */
    public static void open(RewardChoicePayload choice) {
        Minecraft.getInstance().gui.setScreen(new RewardChoiceScreen(choice));
    }

    // --- layout ---

    private int panelWidth() {
        // Row width is n slots plus n-1 gaps, e.g. 3 items give 3*30-6 = 84; the panel takes the
        // widest of 220, that row plus padding (108) or the payload title plus padding. With no
        // items this is -6, so the 220 minimum applies.
        int slots = choice.items().size() * (SLOT + GAP) - GAP;
        return Math.max(Math.max(220, slots + PAD * 2), font.width(choice.title()) + PAD * 2);
    }

    private int panelHeight() {
        // Fixed height that fits the stack: the button ends 98 pixels below the panel top (46 to
        // the slots, 24 slot, 12 gap, 16 button), leaving 12 of bottom padding.
        return 110;
    }

    private int panelX() {
        return (width - panelWidth()) / 2;
    }

    private int panelY() {
        return (height - panelHeight()) / 2;
    }

    private int slotsY() {
        // Clears the screen title at PAD and the payload title at 26, giving panelY + 46.
        return panelY() + PAD + PAD + PAD + 10;
    }

    private int slotX(int index) {
        int slots = choice.items().size() * (SLOT + GAP) - GAP;
        // Centres the slot row on the screen rather than on the panel; since the panel is also
        // screen-centred, the row lands in the middle of the panel whatever its width.
        return (width - slots) / 2 + index * (SLOT + GAP);
    }

    private int buttonX() {
        return (width - BUTTON_W) / 2;
    }

    private int buttonY() {
        return slotsY() + SLOT + PAD;
    }

    /** Index of the slot under a point, or -1. */
    private int slotAt(double mx, double my) {
        for (int i = 0; i < choice.items().size(); i++) {
            // Half-open bounds, so a point on a shared edge belongs to only one slot and the
            // 6-pixel gaps hit nothing.
            if (mx >= slotX(i) && mx < slotX(i) + SLOT && my >= slotsY() && my < slotsY() + SLOT) {
                return i;
            }
        }
        return -1;
    }

    private boolean overButton(double mx, double my) {
        return mx >= buttonX() && mx < buttonX() + BUTTON_W
                && my >= buttonY() && my < buttonY() + BUTTON_H;
    }

    /** Escape doesn't close it. */
    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    /** A decision, not a pause — the game underneath keeps running. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Slots are tested before the button; they never overlap, so the order only means a slot
        // click never reaches the claim check.
        int slot = slotAt(event.x(), event.y());
        if (slot >= 0) {
            // Clicking another slot moves the selection and clicking the same one keeps it;
            // nothing deselects.
            selected = slot;
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
            return true;
        }
        // With nothing selected the button is inert and the click falls through to the default
        // handling.
        if (selected >= 0 && overButton(event.x(), event.y())) {
            NpcNetworking.sendToServer(new QuestActionPayload(choice.quest(), 5, selected));
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.ITEM_PICKUP, 1.0F));
            // Closes through the base class because Escape handling is disabled here.
            super.onClose();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The base pass draws first so the panel and slots paint over it.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int x = panelX();
        int y = panelY();
        int w = panelWidth();
        int h = panelHeight();
        graphics.fill(x, y, x + w, y + h, NpcUiTheme.PANEL);
        graphics.outline(x, y, w, h, NpcUiTheme.BORDER);

        graphics.centeredText(font, this.title, x + w / 2, y + PAD, NpcUiTheme.ACCENT);
        graphics.centeredText(font, choice.title(), x + w / 2, y + 26,
                0xFFFFFFFF);

        // Slots: a preview of each option, the chosen one outlined; hovering one also gets its
        // tooltip through the normal item-hover routine.
        int hovered = slotAt(mouseX, mouseY);
        for (int i = 0; i < choice.items().size(); i++) {
            int sx = slotX(i);
            int sy = slotsY();
            ItemStack stack = choice.items().get(i);
            graphics.fill(sx, sy, sx + SLOT, sy + SLOT, NpcUiTheme.PANEL_INSET);
            // Selection takes priority over hover for the inner outline; the selected slot also
            // gets a second outline one pixel outside.
            int border = i == selected ? NpcUiTheme.BORDER : i == hovered ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.BORDER_DIM;
            graphics.outline(sx, sy, SLOT, SLOT, border);
            if (i == selected) {
                graphics.outline(sx - 1, sy - 1, SLOT + 2, SLOT + 2, NpcUiTheme.BORDER);
            }
            graphics.item(stack, sx + 4, sy + 4);
            graphics.itemDecorations(font, stack, sx + 4, sy + 4);
        }
        if (hovered >= 0) {
            // Requested after the loop so it belongs to the slot found by the same hit test used
            // for clicks.
            graphics.setTooltipForNextFrame(font, choice.items().get(hovered), mouseX, mouseY);
        }

        boolean ready = selected >= 0;
        boolean hover = ready && overButton(mouseX, mouseY);
        graphics.fill(buttonX(), buttonY(), buttonX() + BUTTON_W, buttonY() + BUTTON_H, NpcUiTheme.PANEL_LIGHT);
        graphics.outline(buttonX(), buttonY(), BUTTON_W, BUTTON_H, hover ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM);
        // The label and text colour mirror mouseClicked: dimmed "Pick one" until a slot is chosen,
        // then "Claim", which lights up on hover.
        graphics.centeredText(font, Component.literal(ready ? "Claim" : "Pick one"),
                buttonX() + BUTTON_W / 2, buttonY() + 4,
                !ready ? NpcUiTheme.BORDER_DIM : hover ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.TEXT);
    }
}
