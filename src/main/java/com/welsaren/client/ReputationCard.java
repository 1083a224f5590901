package com.welsaren.client;

import com.welsaren.network.ReputationNoticePayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/**
 * "Reputation" card that slides in from the right edge whenever the player's standing with one or
 * more factions changes. Changes arriving while the card is showing are grouped into it; newer
 * changes are listed first, and each row starts with a +/-delta badge. The card slides away a few
 * seconds after the last change.
 */
public final class ReputationCard {
    /**
     * The card stays for DISPLAY_MS after the last change and then takes SLIDE_OUT_MS to leave, so
     * it is visible for 4300 ms after the final change.
     */
    private static final long SLIDE_IN_MS = 200;
    private static final long DISPLAY_MS = 4000;
    private static final long SLIDE_OUT_MS = 300;

    private static final int MARGIN = 4;
    private static final int TEXT_X = 10;
    private static final int LINE_HEIGHT = 11;
    private static final int MAX_LINES = 5;
    private static final int MIN_WIDTH = 160;

    /** One faction's row; a repeat change to the same faction accumulates into it. */
    private static final class Line {
        final Component faction;
        int delta;
        int now;
        Component standing;

        Line(ReputationNoticePayload.Entry entry) {
            this.faction = entry.faction();
            this.delta = entry.delta();
            this.now = entry.now();
            this.standing = entry.standing();
        }

        Component text() {
            // Only a positive delta gets a "+" and green. Zero and negative deltas show red, for
            // example "0" or "-3".
            MutableComponent out = Component.literal((delta > 0 ? "+" : "") + delta + " ")
                    .withStyle(delta > 0 ? ChatFormatting.GREEN : ChatFormatting.RED);
            out.append(faction.copy());
            out.append("  ");
            out.append(standing.copy());
            out.append(Component.literal(" " + now).withStyle(ChatFormatting.GRAY));
            return out;
        }
    }

    private static final List<Line> LINES = new ArrayList<>();
    private static long appearedAt;
    /** Time of the last reputation change; -1 = hidden. */
    private static long lastChangedAt = -1;

    private ReputationCard() {
    }

    /** Adds a change, accumulating into this group's row for its faction. */
    public static void show(ReputationNoticePayload payload) {
        long now = Util.getMillis();
        // A change that arrives after the card has fully slid out starts a new group. The group
        // begins with no rows, restarts the slide-in and plays the sound once. Changes that arrive
        // while the card is visible skip this block.
        if (!isShowing(now)) {
            LINES.clear();
            appearedAt = now;
            Minecraft.getInstance().getSoundManager()
                    .play(SimpleSoundInstance.forUI(SoundEvents.UI_TOAST_IN, 1.0F, 0.6F));
        }
        // Fold each change into its faction's row so the list reads as a summary, and move the
        // row to the top (newer shown first).
        for (ReputationNoticePayload.Entry entry : payload.entries()) {
            // Rows are matched on the faction's plain text, not on its style. Two factions with
            // the same display name share one row.
            Line match = LINES.stream()
                    .filter(l -> l.faction.getString().equals(entry.faction().getString()))
                    .findFirst().orElse(null);
            if (match != null) {
                // The delta sums across the group while now and standing take the latest values.
                // For example, +5 followed by -2 shows "+3".
                match.delta += entry.delta();
                match.now = entry.now();
                match.standing = entry.standing();
                LINES.remove(match);
                LINES.add(0, match);
            } else {
                LINES.add(0, new Line(entry));
            }
        }
        // The oldest rows fall off the bottom. If a dropped faction changes again, it comes back
        // with only its new delta.
        while (LINES.size() > MAX_LINES) {
            LINES.remove(LINES.size() - 1);
        }
        // Every change restarts the display timer, so the card stays up while changes keep
        // arriving.
        lastChangedAt = now;
    }

    /** Y just below the card, or 0 when hidden. */
    public static int bottom() {
        long now = Util.getMillis();
        // This is the title row plus one row per line, with header and margins. For example, 2
        // lines give 4 + 8 + 11*3 + 4 = 49.
        return !isShowing(now) || LINES.isEmpty()
                ? 0 : MARGIN + 8 + LINE_HEIGHT * (LINES.size() + 1) + MARGIN;
    }

    private static boolean isShowing(long now) {
        // A value of -1 means nothing has been shown yet, so the card stays hidden.
        return lastChangedAt >= 0 && now - lastChangedAt < DISPLAY_MS + SLIDE_OUT_MS;
    }

    public static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        long now = Util.getMillis();
        if (!isShowing(now) || LINES.isEmpty()) {
            return;
        }
        // in rises from 0 to 1 over the first 200 ms. out rises from 0 to 1 over the 300 ms after
        // 4000 ms without a change. Taking the min uses whichever of the two is further from fully
        // shown.
        float in = Mth.clamp((now - appearedAt) / (float) SLIDE_IN_MS, 0.0F, 1.0F);
        float out = Mth.clamp((now - lastChangedAt - DISPLAY_MS) / (float) SLIDE_OUT_MS, 0.0F, 1.0F);
        // The cubic ease-out starts fast and settles. For example, t = 0.5 gives 1 - 0.125 =
        // 0.875.
        float shown = easeOut(Math.min(in, 1.0F - out));
        if (shown <= 0.0F) {
            return;
        }

        Font font = Minecraft.getInstance().font;
        int width = MIN_WIDTH;
        width = Math.max(width, font.width("Reputation") + TEXT_X * 2);
        for (Line line : LINES) {
            width = Math.max(width, font.width(line.text()) + TEXT_X * 2);
        }
        int height = 8 + LINE_HEIGHT * (LINES.size() + 1) + MARGIN;

        // The card slides in from past the right edge. At shown = 1 it sits MARGIN pixels from
        // that edge.
        int x = graphics.guiWidth() - Math.round((width + MARGIN) * shown);
        int y = MARGIN;
        graphics.fill(x, y, x + width, y + height, NpcUiTheme.PANEL);
        graphics.outline(x, y, width, height, NpcUiTheme.BORDER);
        graphics.text(font, Component.literal("Reputation"), x + TEXT_X, y + 7, NpcUiTheme.ACCENT, false);
        int ty = y + 7 + LINE_HEIGHT;
        for (Line line : LINES) {
            graphics.text(font, line.text(), x + TEXT_X, ty, 0xFFFFFFFF, false);
            ty += LINE_HEIGHT;
        }
    }

    private static float easeOut(float t) {
        float inv = 1.0F - t;
        return 1.0F - inv * inv * inv;
    }
}
