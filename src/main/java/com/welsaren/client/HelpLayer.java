package com.welsaren.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Click-what's-this help. The "?" toggle stays on; while it is on, clicking
 * any registered part of the current screen opens a card for that part
 * instead of activating the widget, and clicking "?" or Esc leaves. Parts
 * are registered during each extract pass (the registry is cleared by
 * {@link #begin()}), and text lives in the lang file under
 * {@code welsaren.help.<key>} (optional {@code .more} body). Hovering without
 * click mode behaves like a tooltip: after a delay a compact line appears,
 * clicks still operate the widget.
 */
public final class HelpLayer {
    private static final int BUTTON = 12;
    private static final long HOVER_DELAY_MS = 350;
    private static final int TIP_W = 200;
    private static final int CARD_W = 240;

    private record Spot(int x, int y, int w, int h, String key, @Nullable String valueKey) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private final List<Spot> spots = new ArrayList<>();
    private boolean active;
    private @Nullable Spot card;
    private @Nullable Spot hovered;
    private long hoverSince;
    /**
     * The off-screen default keeps onButton false for every on-screen point until button() has
     * been called.
     */
    private int buttonX = -100;
    private int buttonY = -100;
    // Suppresses passive hover tips until the next begin().
    private boolean quiet;

    /** Call at the top of every screen's extract pass. */
    public void begin() {
        // Quiet lasts one frame, so a screen wanting silence must call quiet() on every extract
        // pass.
        spots.clear();
        quiet = false;
    }

    public void quiet() {
        quiet = true;
    }

    /**
     * For screens that only draw the (?) button through this layer: draws it
     * on a new stratum so it stays on top. Call this at the very end of such
     * an extract.
     */
    public void renderButtonOnly(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY) {
        // The new stratum puts the button above everything drawn earlier in the pass.
        graphics.nextStratum();
        drawButton(graphics, font, mouseX, mouseY);
    }

    public void spot(int x, int y, int w, int h, String key) {
        spot(x, y, w, h, key, null);
    }

    /** Registers help text; skipped unless the base translation exists. */
    public void spot(int x, int y, int w, int h, String key, @Nullable String valueKey) {
        // Empty or negative areas and keys without a base translation are never registered, so a
        // shown tip always has its heading text.
        if (w > 0 && h > 0 && has("welsaren.help." + key)) {
            spots.add(new Spot(x, y, w, h, key, valueKey));
        }
    }

    /** The (?) button position; screens call this from their layout pass. */
    public void button(int x, int y) {
        buttonX = x;
        buttonY = y;
    }

    /** Whether help click mode is on. */
    public boolean active() {
        return active;
    }

    private boolean onButton(double mx, double my) {
        return mx >= buttonX && mx < buttonX + BUTTON && my >= buttonY && my < buttonY + BUTTON;
    }

    private @Nullable Spot spotAt(double mx, double my) {
        // The smallest matching area wins.
        Spot best = null;
        for (Spot s : spots) {
            // Strict less-than means that among areas of equal size, the one registered first is
            // kept.
            if (s.contains(mx, my) && (best == null || s.w() * s.h() < best.w() * best.h())) {
                best = s;
            }
        }
        return best;
    }

    /** Returns true if help handled the click (the screen must not act on it). */
    public boolean click(double mx, double my) {
        if (onButton(mx, my)) {
            // Toggling the mode in either direction drops any open card.
            active = !active;
            card = null;
            return true;
        }
        if (!active) {
            return false;
        }
        Spot s = spotAt(mx, my);
        // Clicking the same part closes its card; anything else just dismisses.
        card = (s != null && !s.equals(card)) ? s : null;
        // While click mode is on, every click is consumed, even one on an empty area, so no widget
        // activates.
        return true;
    }

    /** Returns true if help consumed Esc (card first, then click mode). */
    public boolean escape() {
        // Esc closes an open card first and leaves click mode only on a second press.
        if (card != null) {
            card = null;
            return true;
        }
        if (active) {
            active = false;
            return true;
        }
        return false;
    }

    private static boolean has(String key) {
        return Language.getInstance().has(key);
    }

    /** Draw outlines, (?) button and tooltip/card for this frame. */
    public void render(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY, int screenW, int screenH) {
        graphics.nextStratum();
        drawButton(graphics, font, mouseX, mouseY);
        Spot under = spotAt(mouseX, mouseY);

        if (active) {
            for (Spot s : spots) {
                // Record equality lets the open card match the fresh copy of its part registered
                // this frame.
                int color = s.equals(card) ? NpcUiTheme.TEXT_HOVER : s.equals(under) ? NpcUiTheme.BORDER : 0x80D4AF37;
                graphics.outline(s.x() - 1, s.y() - 1, s.w() + 2, s.h() + 2, color);
            }
            if (card != null) {
                drawCard(graphics, font, card, screenW, screenH);
            } else if (onButton(mouseX, mouseY)) {
                drawTip(
                        graphics,
                        font,
                        List.of(
                                Component.literal("Help mode is on: click any outlined part to learn about it."),
                                Component.literal("Click (?) or press Esc to leave.")
                                        .withColor(0xFF6E6578)),
                        mouseX,
                        mouseY,
                        screenW,
                        screenH);
            } else if (under != null) {
                drawTip(
                        graphics,
                        font,
                        List.of(
                                Component.translatable("welsaren.help." + under.key()),
                                Component.literal("Click for the full explanation")
                                        .withColor(0xFF6E6578)),
                        mouseX,
                        mouseY,
                        screenW,
                        screenH);
            }
            // In click mode the passive tip is never drawn, and hovered is left as it was until
            // click mode ends.
            return;
        }

        // Passive hover tooltip.
        if (!Objects.equals(under, hovered)) {
            hovered = under;
            hoverSince = Util.getMillis();
        }
        // Hover tracking above still runs while quiet. A tip can therefore appear at once after
        // quiet lifts if the pointer has already rested long enough.
        if (quiet) {
            return;
        }
        if (onButton(mouseX, mouseY)) {
            drawTip(
                    graphics,
                    font,
                    List.of(Component.literal(
                            "Help: click, then click any part of this screen to learn what it does.")),
                    mouseX,
                    mouseY,
                    screenW,
                    screenH);
        } else if (hovered != null && Util.getMillis() - hoverSince >= HOVER_DELAY_MS) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.translatable("welsaren.help." + hovered.key()));
            // Only the base key is guaranteed by spot(). The value line appears only if its own
            // translation exists.
            if (hovered.valueKey() != null && has("welsaren.help." + hovered.valueKey())) {
                lines.add(Component.translatable("welsaren.help." + hovered.valueKey())
                        .withColor(NpcUiTheme.ACCENT));
            }
            if (has("welsaren.help." + hovered.key() + ".more")) {
                lines.add(Component.literal("(?) for more").withColor(0xFF6E6578));
            }
            drawTip(graphics, font, lines, mouseX, mouseY, screenW, screenH);
        }
    }

    private void drawButton(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY) {
        boolean hover = onButton(mouseX, mouseY);
        int x = buttonX;
        int y = buttonY;
        int fill = active ? 0xFF3A2A12 : NpcUiTheme.PANEL_LIGHT;
        int edge = active || hover ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.BORDER;
        // Chamfered badge: the corners stay open.
        graphics.fill(x + 3, y, x + BUTTON - 3, y + BUTTON, edge);
        // The three edge rectangles overlap into an octagon. The fill rectangles below are the
        // same shapes inset by one pixel, leaving a 1 px border.
        graphics.fill(x + 1, y + 1, x + BUTTON - 1, y + BUTTON - 1, edge);
        graphics.fill(x, y + 3, x + BUTTON, y + BUTTON - 3, edge);
        graphics.fill(x + 3, y + 1, x + BUTTON - 3, y + BUTTON - 1, fill);
        graphics.fill(x + 2, y + 2, x + BUTTON - 2, y + BUTTON - 2, fill);
        graphics.fill(x + 1, y + 3, x + BUTTON - 1, y + BUTTON - 3, fill);
        graphics.text(font, "?", x + (BUTTON - font.width("?")) / 2 + 1, y + 2, edge, false);
    }

    private static void drawTip(
            GuiGraphicsExtractor graphics,
            Font font,
            List<Component> lines,
            int mouseX,
            int mouseY,
            int screenW,
            int screenH) {
        List<FormattedCharSequence> wrapped = new ArrayList<>();
        for (Component line : lines) {
            wrapped.addAll(font.split(line, TIP_W));
        }
        int w = 0;
        for (FormattedCharSequence s : wrapped) {
            w = Math.max(w, font.width(s));
        }
        // Each wrapped line takes 10 px, so three lines give h = 30 and a panel 36 px tall.
        int h = wrapped.size() * 10;
        int x = mouseX + 10;
        int y = mouseY + 10;
        // The tip flips to the left of the pointer when it would overflow the right edge. For
        // example, mouseX 300, w 120 and screenW 400 give 310 + 128 > 400, so x = 300 - 120 - 14 =
        // 166.
        if (x + w + 8 > screenW) {
            x = Math.max(2, mouseX - w - 14);
        }
        if (y + h + 8 > screenH) {
            y = Math.max(2, mouseY - h - 12);
        }
        panel(graphics, x, y, w + 8, h + 6, NpcUiTheme.BORDER);
        for (int i = 0; i < wrapped.size(); i++) {
            graphics.text(font, wrapped.get(i), x + 4, y + 4 + i * 10, NpcUiTheme.TEXT, false);
        }
    }

    private static void drawCard(GuiGraphicsExtractor graphics, Font font, Spot spot, int screenW, int screenH) {
        List<FormattedCharSequence> heading = font.split(Component.translatable("welsaren.help." + spot.key()), CARD_W);
        // `.more` is split on \n first and each paragraph wrapped on its own, so
        // a blank line between paragraphs survives as a real gap.
        List<FormattedCharSequence> body = new ArrayList<>();
        String moreKey = "welsaren.help." + spot.key() + ".more";
        if (has(moreKey)) {
            // String.split drops trailing empty strings, so blank lines at the end of the text add
            // no gap.
            for (String para : I18n.get(moreKey).split("\n")) {
                body.addAll(para.isEmpty()
                        ? List.of(FormattedCharSequence.EMPTY)
                        : font.split(Component.literal(para), CARD_W));
            }
        }
        List<FormattedCharSequence> value = spot.valueKey() != null && has("welsaren.help." + spot.valueKey())
                ? font.split(
                        Component.literal("Now: ").append(Component.translatable("welsaren.help." + spot.valueKey())),
                        CARD_W)
                : List.of();
        // Each non-empty value or body section adds one extra line to the budget for its
        // separating gap. For example, a 1-line heading, 1-line value and 3-line body give
        // 1+1+3+1+1 = 7 lines, so h = 80.
        int lines = heading.size() + body.size() + value.size() + (body.isEmpty() ? 0 : 1) + (value.isEmpty() ? 0 : 1);
        int w = CARD_W + 12;
        int h = lines * 10 + 10;
        // This keeps the card at least 4 px inside both edges. On a screen narrower than w + 8 the
        // min wins and x drops below 4.
        int x = Math.min(Math.max(4, spot.x()), screenW - w - 4);
        int y = spot.y() + spot.h() + 4;
        // The card goes below the part when it fits, otherwise above it, but never above y = 4.
        if (y + h > screenH - 4) {
            y = Math.max(4, spot.y() - h - 4);
        }
        panel(graphics, x, y, w, h, NpcUiTheme.TEXT_HOVER);
        int ty = y + 6;
        for (FormattedCharSequence s : heading) {
            graphics.text(font, s, x + 6, ty, NpcUiTheme.ACCENT, false);
            ty += 10;
        }
        if (!value.isEmpty()) {
            ty += 4;
            for (FormattedCharSequence s : value) {
                graphics.text(font, s, x + 6, ty, NpcUiTheme.ACCENT, false);
                ty += 10;
            }
        }
        if (!body.isEmpty()) {
            ty += 4;
            for (FormattedCharSequence s : body) {
                graphics.text(font, s, x + 6, ty, NpcUiTheme.TEXT, false);
                ty += 10;
            }
        }
    }

    private static void panel(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int border) {
        graphics.fill(x, y, x + w, y + h, 0xF8140A1E);
        graphics.outline(x, y, w, h, border);
    }
}
