/*
 * Draws two HUD layers from the static render entry each frame: a quest tracker at the right edge
 * and a centred notice banner. The tracker is skipped while any of the listed quest, dialogue or
 * faction screens is open, and the banner is processed regardless. notice() only enqueues.
 * drawBanner takes one notice at a time from the queue, using the shared banner and bannerStart
 * fields and wall-clock milliseconds to time the fade in, hold and fade out.
 */
package com.welsaren.client;

import com.welsaren.network.QuestNoticePayload;
import com.welsaren.network.QuestSyncPayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/**
 * Quest HUD - two surfaces, both drawn client side:
 * <ul>
 *   <li><b>Tracker</b> - the tracked quest at the right edge of the screen, with live objective counts.
 *       Hidden while one of the mod's dialogue, quest or faction screens is open.</li>
 *   <li><b>Banner</b> - the "Quest Started" card that slides down into place and fades out.
 *       Queued FIFO so two notices landing in the same tick never collide.</li>
 * </ul>
 */
public final class QuestHud {
  private QuestHud() {}

  // ---- tracker geometry ----
  private static final int TRACKER_MAX_TEXT = 110;
  /**
   * Indent of objective text after its bullet, inner padding, and line height in pixels.
   */
  private static final int INDENT = 8;
  private static final int PAD = 3;
  private static final int LINE = 9;

  // ---- banner timing (real time) ----
  private static final int BANNER_MAX_TEXT = 150;
  /**
   * The fade-in lasts 250 ms and the fade-out starts 4500 ms after the start, lasting 400 ms.
   */
  private static final long BANNER_IN_MS = 250;
  private static final long BANNER_MS = 4500;
  private static final long BANNER_OUT_MS = 400;

  /**
   * Pending notices, not deduplicated; the banner being shown has already been removed.
   */
  private static final ArrayDeque<QuestNoticePayload> QUEUE = new ArrayDeque<>();
  private static QuestNoticePayload banner;
  /**
   * Util.getMillis() value when the current banner was taken from the queue.
   */
  private static long bannerStart;

  /** Queues a notice; drained by the render pass below. */
  public static void notice(QuestNoticePayload notice) {
    QUEUE.add(notice);
  }

  /** The HUD render entry. */
  public static void render(GuiGraphicsExtractor graphics, DeltaTracker dt) {
    Minecraft mc = Minecraft.getInstance();
    // With no player nothing is drawn and the banner queue is not advanced, so notices wait.
    if (mc.player == null) {
      return;
    }
    if (!welsaRenScreenOpen(mc)) {
      ClientQuests.tracked().ifPresent(quest -> drawTracker(graphics, mc.font, quest));
    }
    drawBanner(graphics, mc.font);
  }

  private static boolean welsaRenScreenOpen(Minecraft mc) {
    Screen screen = mc.gui.screen();
    return screen instanceof DialogueScreen
        || screen instanceof QuestOfferScreen
        || screen instanceof QuestJournalScreen
        || screen instanceof RewardChoiceScreen
        || screen instanceof FactionsScreen;
  }

  // ---- tracker ----

  private static void drawTracker(GuiGraphicsExtractor graphics, Font font, QuestSyncPayload.Quest quest) {
    // The title wraps 8 px wider than the objective lines.
    List<FormattedCharSequence> title = font.split(quest.title(), TRACKER_MAX_TEXT + 8);
    List<Row> rows = new ArrayList<>();
    int width = 0;
    for (FormattedCharSequence line : title) {
      width = Math.max(width, font.width(line));
    }
    for (QuestSyncPayload.Objective objective : quest.objectives()) {
      List<FormattedCharSequence> lines = font.split(objectiveText(objective), TRACKER_MAX_TEXT);
      rows.add(new Row(objective, lines));
      for (FormattedCharSequence line : lines) {
        // Objective width includes INDENT because the text is drawn after the bullet column.
        width = Math.max(width, INDENT + font.width(line));
      }
    }
    width += PAD * 2;
    // The header is the title lines plus 2 px plus PAD, then every objective line, then bottom
    // PAD; one title line and two one-line objectives give 9+2+3+18+3 = 35.
    int height = title.size() * LINE + 2 + PAD;
    for (Row row : rows) {
      height += row.lines.size() * LINE;
    }
    height += PAD;

    int x = graphics.guiWidth() - width - 2;
    // The tracker starts a quarter of the way down the screen, or 4 px below the reputation card
    // if that is lower.
    int y = Math.max(graphics.guiHeight() / 4, ReputationCard.bottom() + 4);
    graphics.fill(x, y, x + width, y + height, NpcUiTheme.PANEL_LIGHT);
    graphics.fill(x, y, x + width, y + title.size() * LINE + 2 + 1, NpcUiTheme.PANEL);
    graphics.outline(x, y, width, height, NpcUiTheme.BORDER_DIM);

    int ty = y + 2;
    for (FormattedCharSequence line : title) {
      graphics.text(font, line, x + (width - font.width(line)) / 2, ty, NpcUiTheme.ACCENT, false);
      ty += LINE;
    }
    ty = y + title.size() * LINE + 2 + PAD;
    for (Row row : rows) {
      boolean done = row.objective.done();
      // One bullet or check per objective, level with its first wrapped line.
      graphics.text(font, done ? "✔" : "•", x + PAD, ty, done ? 0xFF7FD36A : NpcUiTheme.ACCENT, false);
      for (FormattedCharSequence line : row.lines) {
        graphics.text(font, line, x + PAD + INDENT, ty, done ? 0xFF8F8A80 : NpcUiTheme.TEXT, false);
        ty += LINE;
      }
    }
  }

  private record Row(QuestSyncPayload.Objective objective, List<FormattedCharSequence> lines) {}

  /**
   * The tracker label for one objective: its text, with "progress/needed" appended when it needs more
   * than one.
   */
  static Component objectiveText(QuestSyncPayload.Objective objective) {
    Component label = objective.label();
    // Objectives needing one or fewer show only their label.
    if (objective.needed() <= 1) {
      return label;
    }
    // The progress shown never exceeds needed, so progress 7 of 5 reads "5/5"; copy() leaves the
    // payload's label untouched.
    return label.copy()
        .append(Component.literal("  " + Math.min(objective.progress(), objective.needed()) + "/" + objective.needed()));
  }

  // ---- banner ----

  private static void drawBanner(GuiGraphicsExtractor graphics, Font font) {
    long now = Util.getMillis();
    // Clears the banner 5000 ms after it started, 100 ms after the fade-out ends, so the next one
    // can take over.
    if (banner != null && now - bannerStart > BANNER_MS + BANNER_OUT_MS + 100) {
      banner = null;
    }
    if (banner == null) {
      banner = QUEUE.poll();
      if (banner == null) {
        return;
      }
      bannerStart = now;
      // The sound plays once, when the banner is taken from the queue, not on each frame.
      Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(soundFor(banner.kind()), 1.0F, 0.9F));
    }
    float in = Mth.clamp((now - bannerStart) / (float) BANNER_IN_MS, 0.0F, 1.0F);
    float out = Mth.clamp((now - bannerStart - BANNER_MS) / (float) BANNER_OUT_MS, 0.0F, 1.0F);
    // Ramps 0 to 1 over the first 250 ms and back down after 4500 ms; at 4700 ms out is 200/400 =
    // 0.5, so shown is 0.5.
    float shown = Math.min(in, 1.0F - out);
    if (shown <= 0.0F) {
      return;
    }

    // Kinds 0 to 2 have their own headings; any other value shows as abandoned, as in soundFor.
    String kindLabel = switch (banner.kind()) {
      case 0 -> "Quest Started";
      case 1 -> "Quest Updated";
      case 2 -> "Quest Complete";
      default -> "Quest Abandoned";
    };
    Component heading = Component.literal(kindLabel);
    // Wrap width is 150 px, or 40 px less than the screen if that is narrower.
    int maxText = Math.min(BANNER_MAX_TEXT, graphics.guiWidth() - 40);
    List<FormattedCharSequence> title = font.split(banner.title(), maxText);
    List<FormattedCharSequence> body = new ArrayList<>();
    for (Component line : banner.lines()) {
      body.addAll(font.split(line, maxText));
    }

    int width = font.width(heading);
    for (FormattedCharSequence line : title) {
      width = Math.max(width, font.width(line));
    }
    for (FormattedCharSequence line : body) {
      width = Math.max(width, font.width(line));
    }
    width += 30;
    // 8 px top plus 11 px heading make 19, then the title lines, an optional 4 px gap with the
    // body lines, then 7 px at the bottom.
    int height = 19 + title.size() * LINE + (body.isEmpty() ? 0 : 4 + body.size() * LINE) + 7;
    int x = (graphics.guiWidth() - width) / 2;
    // Slides down 12px into place as it fades in.
    int y = Math.round(graphics.guiHeight() * 0.16F) - Math.round((1.0F - shown) * 12);
    int alpha = Math.round(shown * 255);
    // Frames where the banner is almost invisible are skipped entirely.
    if (alpha < 8) {
      return;
    }
    graphics.fill(x, y, x + width, y + height, withAlpha(NpcUiTheme.PANEL, shown));
    graphics.outline(x, y, width, height, withAlpha(NpcUiTheme.BORDER, shown));
    int ty = y + 8;
    // The faded alpha goes into the top byte of each text colour.
    graphics.centeredText(font, heading, x + width / 2, ty, (alpha << 24) | 0xE8C46A);
    ty += 11;
    for (FormattedCharSequence line : title) {
      graphics.text(font, line, x + (width - font.width(line)) / 2, ty, (alpha << 24) | 0xFFFFFF, true);
      ty += LINE;
    }
    if (!body.isEmpty()) {
      ty += 4;
      for (FormattedCharSequence line : body) {
        graphics.text(font, line, x + (width - font.width(line)) / 2, ty, (alpha << 24) | 0xF5ECD7, true);
        ty += LINE;
      }
    }
  }

  /** Scales an ARGB colour's alpha channel by {@code factor} (0-1). */
  private static int withAlpha(int argb, float factor) {
    // Multiplies the existing alpha rather than replacing it; 0xFF at factor 0.5 gives 128.
    int alpha = Math.round(((argb >>> 24) & 0xFF) * factor);
    return (alpha << 24) | (argb & 0x00FFFFFF);
  }

  private static SoundEvent soundFor(int kind) {
    return switch (kind) {
      case 0 -> SoundEvents.BOOK_PAGE_TURN;
      case 1 -> SoundEvents.PLAYER_LEVELUP;
      case 2 -> SoundEvents.UI_TOAST_CHALLENGE_COMPLETE;
      default -> SoundEvents.UI_TOAST_OUT;
    };
  }
}
