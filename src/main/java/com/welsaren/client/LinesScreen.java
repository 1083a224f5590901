/*
 * Edits a working copy of dialogue lines as one text box per row and hands the trimmed, non-empty
 * lines to onDone when Done is clicked; Cancel and Escape return to the parent without calling it.
 * Rows are limited to maxLines, which depends on window height, and lines that do not fit are
 * parked in hidden so they survive resizing and are still saved. Every change to the row count
 * calls rebuildWidgets, whose init reruns the split between shown and hidden lines and recreates
 * the boxes. Clicks are tested against the same rectangles that extractRenderState draws.
 */
package com.welsaren.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Edits a list of lines of dialogue: add lines up to what fits on screen
 * (at most 12), remove any of them, and each can use the styled-text tags.
 * One is picked at random when the NPC speaks.
 */
public class LinesScreen extends Screen {
    private static final int PAD = 8;
    private static final int ROW = 18;
    private static final int BUTTON_H = 14;

    private final Screen parent;
    /**
     * Receives the result list; called only from Done.
     */
    private final Consumer<List<String>> onDone;
    /**
     * Working copy, so the caller's list is untouched until Done.
     */
    private final List<String> lines;
    /** Lines past the rows that fit on this window, kept and saved with the rest. */
    private final List<String> hidden = new ArrayList<>();
    private final HelpLayer help = new HelpLayer();

    public LinesScreen(Screen parent, String title, List<String> lines, Consumer<List<String>> onDone) {
        super(Component.literal(title));
        this.parent = parent;
        this.onDone = onDone;
        // Copied from the caller's list.
        this.lines = new ArrayList<>(lines);
    }

    private int maxLines() {
        // Row count from the window height, kept between 1 and 12, e.g. a height of 240 gives (240
        // - 16 - 70) / 18 = 8.
        return Math.max(1, Math.min(12, (height - PAD * 2 - 70) / ROW));
    }

    private int panelW() {
        return Math.min(340, width - PAD * 2);
    }

    private int panelH() {
        // Header, rows, a gap, the add button, a gap, the tip line and padding; the height depends
        // only on maxLines, not on how many lines exist.
        return 26 + maxLines() * ROW + 4 + BUTTON_H + 12 + 14 + PAD;
    }

    private int panelX() {
        return (width - panelW()) / 2;
    }

    private int panelY() {
        return (height - panelH()) / 2;
    }

    private int lineY(int i) {
        return panelY() + 26 + i * ROW;
    }

    private int addY() {
        // The add button sits just below the last shown line, so it moves as lines are added or
        // removed.
        return lineY(lines.size()) + 2;
    }

    private int buttonsY() {
        return panelY() + panelH() - PAD - BUTTON_H;
    }

    @Override
    protected void init() {
        // Hidden lines are merged back first so each init, including one after a resize, splits
        // the full list again.
        lines.addAll(hidden);
        hidden.clear();
        while (lines.size() > maxLines()) hidden.add(0, lines.remove(lines.size() - 1));
        int x = panelX() + PAD;
        int w = panelW() - PAD * 2 - 16;
        for (int i = 0; i < lines.size(); i++) {
            // Effectively final copy for the responder, which writes edits straight into lines at
            // this index.
            int index = i;
            EditBox box = new EditBox(font, x + 3, lineY(i) + 4, w - 6, 10, Component.empty());
            box.setBordered(false);
            box.setMaxLength(256);
            box.setTextColor(NpcUiTheme.TEXT);
            box.setHint(Component.literal("Something the NPC says\u2026").withColor(0xFF6E6578));
            box.setValue(lines.get(i));
            box.setResponder(s -> lines.set(index, s));
            addRenderableWidget(box);
        }
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private int doneW() {
        return font.width("Done") + 18;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        if (help.click(mx, my)) return true;
        int x = panelX() + PAD;
        int w = panelW() - PAD * 2;
        // Delete buttons
        for (int i = 0; i < lines.size(); i++) {
            // Removing a line rebuilds the boxes, which may bring the first hidden line back into
            // view.
            if (inside(mx, my, x + w - 12, lineY(i) + 2, 12, 14)) {
                lines.remove(i);
                rebuildWidgets();
                return true;
            }
        }
        // Adding is allowed only while free rows remain; the button is still drawn when full, only
        // greyed.
        if (lines.size() < maxLines() && inside(mx, my, x, addY(), w, 14)) {
            lines.add("");
            rebuildWidgets();
            return true;
        }
        if (inside(mx, my, x, buttonsY(), doneW(), BUTTON_H)) {
            // Hidden lines go after the shown ones, then everything is trimmed and blank entries
            // dropped.
            lines.addAll(hidden);
            List<String> kept = lines.stream().map(String::trim).filter(s -> !s.isEmpty()).toList();
            // The parent screen is set before onDone runs, so the callback runs with the parent
            // already showing.
            minecraft.gui.setScreen(parent);
            onDone.accept(kept);
            return true;
        }
        int cancelX = x + doneW() + 5;
        // Hit area matches the Cancel button drawn by extractRenderState.
        if (inside(mx, my, cancelX, buttonsY(), font.width("Cancel") + 14, BUTTON_H)) {
            onClose();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape closes the help overlay first if open; a further Escape cancels the screen.
        if (event.isEscape() && help.escape()) return true;
        if (event.isEscape()) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = panelX();
        int y = panelY();
        int w = panelW();
        graphics.fill(x, y, x + w, y + panelH(), NpcUiTheme.PANEL);
        graphics.outline(x, y, w, panelH(), NpcUiTheme.BORDER);
        // Help spots are collected fresh each frame after begin and drawn over everything by
        // help.render at the end.
        help.begin();
        help.button(x + w - PAD - 12, y + 7);
        graphics.text(font, font.plainSubstrByWidth(title.getString(), w - PAD * 2 - 16), x + PAD, y + 9, NpcUiTheme.ACCENT, false);

        int lx = x + PAD;
        int lw = w - PAD * 2;
        help.spot(lx, addY(), lw, 14, "lines.add");
        for (int i = 0; i < lines.size(); i++) {
            // Each shown line registers spots for its text area and its delete icon.
            help.spot(lx, lineY(i), lw - 16, ROW - 2, "lines.line");
            help.spot(lx + lw - 12, lineY(i) + 2, 12, 14, "lines.delete");
            graphics.fill(lx, lineY(i), lx + lw - 16, lineY(i) + ROW - 2, NpcUiTheme.PANEL_INSET);
            graphics.outline(lx, lineY(i), lw - 16, ROW - 2, NpcUiTheme.BORDER_DIM);
            boolean overX = inside(mouseX, mouseY, lx + lw - 12, lineY(i) + 2, 12, 14);
            graphics.text(font, "\u2716", lx + lw - 10, lineY(i) + 4, overX ? 0xFFE04848 : 0xFF8F8A80, false);
        }
        boolean canAdd = lines.size() < maxLines();
        boolean hoverAdd = canAdd && inside(mouseX, mouseY, lx, addY(), lw, 14);
        graphics.fill(lx, addY(), lx + lw, addY() + 14, NpcUiTheme.PANEL_LIGHT);
        graphics.outline(lx, addY(), lw, 14, hoverAdd ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM);
        graphics.centeredText(font, Component.literal("+ Add a line"), lx + lw / 2, addY() + 3,
            canAdd ? (hoverAdd ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.TEXT) : 0xFF6E6578);

        String tip = "One is picked at random. <i>italic</i> and other tags work.";
        graphics.text(font, font.plainSubstrByWidth(tip, lw), lx, addY() + 14 + 3, 0xFF6E6578, false);

        drawButton(graphics, lx, doneW(), "Done", mouseX, mouseY);
        drawButton(graphics, lx + doneW() + 5, font.width("Cancel") + 14, "Cancel", mouseX, mouseY);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        help.render(graphics, font, mouseX, mouseY, width, height);
    }

    private void drawButton(GuiGraphicsExtractor graphics, int bx, int bw, String label, int mouseX, int mouseY) {
        boolean hover = inside(mouseX, mouseY, bx, buttonsY(), bw, BUTTON_H);
        graphics.fill(bx, buttonsY(), bx + bw, buttonsY() + BUTTON_H, NpcUiTheme.PANEL_LIGHT);
        graphics.outline(bx, buttonsY(), bw, BUTTON_H, hover ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM);
        graphics.centeredText(font, Component.literal(label), bx + bw / 2, buttonsY() + 3, hover ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.TEXT);
    }
}
