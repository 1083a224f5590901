/*
 * Shows the player's standing with each faction from a FactionStandingsPayload: one row per
 * faction with name, standing text and reputation, a bar centred on zero, and a relation badge.
 * open() either swaps new rows into the screen already shown, keeping scroll clamped, or opens a
 * fresh one, unless a ClientContent.Listener screen is up. How many rows fit, the panel size and
 * the scroll range are all recomputed from the screen height on each use. Nothing on this screen
 * is editable.
 */
package com.welsaren.client;

import com.welsaren.network.FactionStandingsPayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The player's "who I stand with" screen. Every faction the player knows,
 * with their standing, reputation bar and relation badge.
 */
public class FactionsScreen extends Screen {
    private static final int PANEL_WIDTH = 300;
    private static final int ROW_HEIGHT = 32;
    private static final int ROW_GAP = 4;
    private static final int HEADER = 30;
    private static final int FOOTER = 18;
    private static final int PADDING = 10;
    private static final int BAR_HEIGHT = 5;
    private static final int BADGE_WIDTH = 56;

    /**
     * Not final because open() replaces the rows in place.
     */
    private List<FactionStandingsPayload.Row> rows;
    private int scroll;

    private FactionsScreen(List<FactionStandingsPayload.Row> rows) {
        super(Component.literal("Factions"));
        this.rows = rows;
    }

    /** Opens the screen, or refreshes it in place if it's already up. */
    public static void open(FactionStandingsPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.screen() instanceof FactionsScreen screen) {
            screen.rows = payload.rows();
            // The new list may be shorter, so the old scroll offset is clamped to it.
            screen.clampScroll();
        } else if (!(mc.gui.screen() instanceof ClientContent.Listener)) {
            // The standings resent after a faction save leave the content editor up.
            mc.gui.setScreen(new FactionsScreen(payload.rows()));
        }
    }

    private int visibleRows() {
        // Height left after a 40-pixel margin, the header and the footer. At least one row is kept
        // even with no rows, to hold the empty message. For a height of 240: (240 - 40 - 30 - 18)
        // / 36 = 4 rows.
        int space = height - 40 - HEADER - FOOTER;
        return Math.max(1, Math.min(Math.max(rows.size(), 1), space / (ROW_HEIGHT + ROW_GAP)));
    }

    private int panelHeight() {
        return HEADER + visibleRows() * (ROW_HEIGHT + ROW_GAP) + FOOTER;
    }

    private int panelX() {
        return (width - PANEL_WIDTH) / 2;
    }

    private int panelY() {
        return (height - panelHeight()) / 2;
    }

    private void clampScroll() {
        // Scroll stays within 0..rows - visible, so the last page is always full.
        scroll = Mth.clamp(scroll, 0, Math.max(0, rows.size() - visibleRows()));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // One row per wheel notch regardless of scroll magnitude.
        scroll -= (int) Math.signum(scrollY);
        clampScroll();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Pressing the factions key while this screen is up closes it.
        if (NpcKeys.FACTIONS.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // The default rendering runs first, so the panel is drawn over it.
        super.extractRenderState(graphics, mouseX, mouseY, a);
        int x = panelX();
        int y = panelY();
        int h = panelHeight();

        graphics.fill(x, y, x + PANEL_WIDTH, y + h, NpcUiTheme.PANEL);
        graphics.outline(x, y, PANEL_WIDTH, h, NpcUiTheme.BORDER);
        graphics.centeredText(font, title, x + PANEL_WIDTH / 2, y + 10, NpcUiTheme.ACCENT);

        int rowY = y + HEADER;
        if (rows.isEmpty()) {
            // Drawn in the single row that visibleRows reserves when the list is empty.
            graphics.centeredText(font, Component.literal("You don't know any factions yet."), x + PANEL_WIDTH / 2, rowY + ROW_HEIGHT / 2 - 4, NpcUiTheme.TEXT);
        }
        int end = Math.min(rows.size(), scroll + visibleRows());
        for (int i = scroll; i < end; i++) {
            drawRow(graphics, rows.get(i), x + PADDING, rowY, PANEL_WIDTH - PADDING * 2);
            rowY += ROW_HEIGHT + ROW_GAP;
        }

        String hint = rows.size() > visibleRows() ? "Scroll for more  \u00b7  J or Esc to close" : "J or Esc to close";
        graphics.centeredText(font, Component.literal(hint), x + PANEL_WIDTH / 2, y + h - 13, NpcUiTheme.BORDER_DIM);
    }

    private void drawRow(GuiGraphicsExtractor graphics, FactionStandingsPayload.Row row, int x, int y, int w) {
        graphics.fill(x, y, x + w, y + ROW_HEIGHT, NpcUiTheme.PANEL_INSET);
        graphics.outline(x, y, w, ROW_HEIGHT, row.member() ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM);

        graphics.text(font, row.name(), x + 6, y + 5, 0xFFFFFFFF, true);
        // The standing text followed by the raw reputation in grey, right-aligned on the name's
        // line.
        Component standing = row.standing().copy().append(Component.literal("  " + row.reputation()).withColor(0xAAAAAA));
        graphics.text(font, standing, x + w - 6 - font.width(standing), y + 5, 0xFFFFFFFF, false);

        // The bar grows from the middle, to the right for rep, to the left for bad rep.
        int barX = x + 6;
        int barW = w - 12 - BADGE_WIDTH - 6;
        int barY = y + 19;
        int mid = barX + barW / 2;
        graphics.fill(barX, barY, barX + barW, barY + BAR_HEIGHT, 0xFF2A2236);
        // Half the bar width scaled by the clamped reputation. With a 280-wide row the bar is 206
        // wide, so a reputation of 50 fills round(103 × 0.5) = 52 pixels to the right, and -100
        // fills 103 to the left.
        int filled = Math.round((barW / 2f) * Mth.clamp(row.reputation(), -100, 100) / 100f);
        // The tier colour gets full alpha added.
        int barColor = 0xFF000000 | row.tierColor();
        if (filled > 0) graphics.fill(mid, barY, mid + filled, barY + BAR_HEIGHT, barColor);
        else if (filled < 0) graphics.fill(mid + filled, barY, mid, barY + BAR_HEIGHT, barColor);
        // A one-pixel tick marks zero, slightly taller than the bar.
        graphics.fill(mid, barY - 1, mid + 1, barY + BAR_HEIGHT + 1, NpcUiTheme.BORDER);

        Component badge;
        int badgeColor;
        // Membership overrides the relation badge. Any relation other than allied or hostile shows
        // as Neutral.
        if (row.member()) {
            badge = Component.literal("Member");
            badgeColor = NpcUiTheme.ACCENT;
        } else {
            switch (row.relation()) {
                case "allied" -> { badge = Component.literal("Ally"); badgeColor = 0xFF7FD36A; }
                case "hostile" -> { badge = Component.literal("Enemy"); badgeColor = 0xFFE04848; }
                default -> { badge = Component.literal("Neutral"); badgeColor = 0xFFBBBBBB; }
            }
        }
        int badgeX = x + w - 6 - BADGE_WIDTH;
        graphics.centeredText(font, badge, badgeX + BADGE_WIDTH / 2, y + 18, badgeColor);
    }
}
