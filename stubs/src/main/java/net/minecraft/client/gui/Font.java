// Stand-in (plain host) for the game's font: every character 6 GUI pixels wide, lines 9 high, wrap at spaces.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Every measurement is the count of code points times six, with no per-glyph widths.
 * GuiGraphicsExtractor draws text through the Styled view.
 */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    /** How text drawn in the world shows through what stands before it. */
    public enum DisplayMode { NORMAL }

    public int width(String text) {
        // Section-sign formatting codes are counted as ordinary characters, so "§cHi" measures 24
        // here, while the game's font skips the codes and measures only "Hi".
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return Styled.of(text).length() * CHAR_WIDTH;
    }

    public int width(FormattedCharSequence text) {
        int[] count = {0};
        text.accept((i, style, cp) -> { count[0]++; return true; });
        return count[0] * CHAR_WIDTH;
    }

    /** The longest start of the text that fits the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        if (text.codePointCount(0, text.length()) <= chars) return text;
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** Wraps the text into lines no wider than the width: at line breaks, then at spaces. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        Styled all = Styled.of(text);
        int max = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        for (int i = 0; i <= all.length(); i++) {
            if (i < all.length() && all.codePoints[i] != '\n') continue;
            int pos = start;
            if (pos == i) lines.add(FormattedCharSequence.EMPTY);
            while (pos < i) {
                if (i - pos <= max) {
                    lines.add(all.part(pos, i));
                    break;
                }
                int brk = -1;
                for (int j = pos + max; j > pos; j--) {
                    if (all.codePoints[j] == ' ') { brk = j; break; }
                }
                if (brk < 0) {
                    lines.add(all.part(pos, pos + max));
                    pos += max;
                } else {
                    int end = brk;
                    while (end > pos && all.codePoints[end - 1] == ' ') end--;
                    lines.add(all.part(pos, end));
                    pos = brk;
                    while (pos < i && all.codePoints[pos] == ' ') pos++;
                }
            }
            start = i + 1;
        }
        return lines;
    }

    /** Text flattened to one style per character. */
    record Styled(Style[] styles, int[] codePoints) {
        static Styled of(FormattedText text) {
            List<Style> styles = new ArrayList<>();
            StringBuilder chars = new StringBuilder();
            text.visit((style, part) -> {
                part.codePoints().forEach(cp -> { styles.add(style); chars.appendCodePoint(cp); });
                return Optional.empty();
            }, Style.EMPTY);
            return new Styled(styles.toArray(Style[]::new), chars.codePoints().toArray());
        }

        static Styled of(String text) {
            int[] cps = text.codePoints().toArray();
            Style[] styles = new Style[cps.length];
            java.util.Arrays.fill(styles, Style.EMPTY);
            return new Styled(styles, cps);
        }

        int length() {
            return codePoints.length;
        }

        FormattedCharSequence part(int from, int to) {
            return sink -> {
                for (int i = from; i < to; i++) {
                    if (!sink.accept(i - from, styles[i], codePoints[i])) return false;
                }
                return true;
            };
        }
    }
}
