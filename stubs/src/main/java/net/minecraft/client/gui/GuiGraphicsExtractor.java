// Stand-in (plain host) for GUI drawing: fills, outlines and fixed-width text into an image; items left blank.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Draws each call straight into an opaque RGB image, where every GUI pixel becomes a square of
 * image pixels the size of the window's GUI scale, and uses AWT monospaced fonts instead of the
 * game's glyphs.
 */
public class GuiGraphicsExtractor {
    private static final int TOOLTIP_WIDTH = 240;

    private final Minecraft minecraft;
    private final int width;
    private final int height;
    private final int scale;
    private final BufferedImage image;
    private final Graphics2D g;
    private final java.awt.Font[] fonts = new java.awt.Font[4];
    private @Nullable List<FormattedCharSequence> tooltip;
    private int tooltipX;
    private int tooltipY;

    public GuiGraphicsExtractor(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
        this.scale = minecraft.getWindow().getGuiScale();
        this.image = new BufferedImage(width * scale, height * scale, BufferedImage.TYPE_INT_RGB);
        this.g = image.createGraphics();
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        for (int i = 0; i < fonts.length; i++) fonts[i] = new java.awt.Font(java.awt.Font.MONOSPACED, i, 9 * scale);
    }

    /** The frame drawn so far, at GUI scale. */
    public BufferedImage image() {
        return image;
    }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }

    /** Layers are drawn in call order here, so a new stratum needs nothing. */
    public void nextStratum() {}

    public void fill(int x1, int y1, int x2, int y2, int color) {
        if ((color >>> 24) == 0) return;
        int left = Math.min(x1, x2), top = Math.min(y1, y2);
        g.setColor(new Color(color, true));
        g.fillRect(left * scale, top * scale, Math.abs(x2 - x1) * scale, Math.abs(y2 - y1) * scale);
    }

    /** A one-pixel frame just inside the rectangle. */
    public void outline(int x, int y, int w, int h, int color) {
        fill(x, y, x + w, y + 1, color);
        fill(x, y + h - 1, x + w, y + h, color);
        fill(x, y + 1, x + 1, y + h - 1, color);
        fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        Font.Styled s = Font.Styled.of(text);
        draw(s.part(0, s.length()), x, y, color, shadow);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        Font.Styled s = Font.Styled.of(text);
        draw(s.part(0, s.length()), x, y, color, shadow);
    }

    /**
     * The font argument of every text method goes unused: glyphs always come from the AWT fonts
     * made in the constructor, whereas the game draws with the font passed in.
     */
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        draw(text, x, y, color, shadow);
    }

    /** Text centred on x, with a shadow. */
    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    /** Item icons are not drawn; a faint frame marks the slot's 16x16 icon. */
    public void item(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) outline(x, y, 16, 16, 0x60FFFFFF);
    }

    /** The stack's count, when it is not one. */
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        // Only the count is drawn, while the game's decorations also include the durability bar
        // and the cooldown overlay.
        if (stack.isEmpty() || stack.getCount() == 1) return;
        String count = String.valueOf(stack.getCount());
        text(font, count, x + 17 - font.width(count), y + 9, 0xFFFFFFFF, true);
    }

    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        // An item tooltip shows only the hover name here, while the game shows the stack's full
        // tooltip lines.
        setTooltipForNextFrame(font, stack.getHoverName(), x, y);
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        // The text is wrapped at 240 GUI pixels here, whereas the game shows a single-component
        // tooltip as one unwrapped line.
        tooltip = font.split(text, TOOLTIP_WIDTH);
        tooltipX = x;
        tooltipY = y;
    }

    /** Draws the tooltip set for this frame, if any, on top of everything; the host calls it last. */
    public void extractTooltip(Font font) {
        if (tooltip == null || tooltip.isEmpty()) return;
        int w = 0;
        for (FormattedCharSequence line : tooltip) w = Math.max(w, font.width(line));
        int h = tooltip.size() * 10 - 2;
        int x = tooltipX + 12;
        int y = tooltipY - 12;
        if (x + w + 4 > width) x = Math.max(4, tooltipX - 16 - w);
        y = Math.max(4, Math.min(y, height - h - 4));
        fill(x - 3, y - 3, x + w + 3, y + h + 3, 0xF0100010);
        outline(x - 3, y - 3, w + 6, h + 6, 0xFF5028A0);
        for (int i = 0; i < tooltip.size(); i++) {
            draw(tooltip.get(i), x, y + i * 10, 0xFFFFFFFF, true);
        }
        tooltip = null;
    }

    private void draw(FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        int alpha = color >>> 24;
        if (alpha == 0) return;
        if (shadow) glyphs(text, x + 1, y + 1, alpha, color, true);
        glyphs(text, x, y, alpha, color, false);
    }

    private void glyphs(FormattedCharSequence text, int x, int y, int alpha, int color, boolean shadow) {
        int cell = Font.CHAR_WIDTH * scale;
        int baseline = y * scale + Math.round(7.5F * scale);
        text.accept((i, style, cp) -> {
            int rgb = style.getColor() != null ? style.getColor().getValue() : color & 0xFFFFFF;
            if (shadow) rgb = (rgb >> 2) & 0x3F3F3F;
            int px = (x + i * Font.CHAR_WIDTH) * scale;
            g.setColor(new Color((alpha << 24) | rgb, true));
            if (!Character.isWhitespace(cp)) {
                java.awt.Font f = fonts[(style.isBold() ? java.awt.Font.BOLD : 0) | (style.isItalic() ? java.awt.Font.ITALIC : 0)];
                g.setFont(f);
                String glyph = Character.toString(cp);
                int advance = g.getFontMetrics().stringWidth(glyph);
                g.drawString(glyph, px + (cell - advance) / 2, baseline);
            }
            if (style.isUnderlined()) g.fillRect(px, baseline + scale, cell, scale);
            if (style.isStrikethrough()) g.fillRect(px, baseline - 3 * scale, cell, scale);
            return true;
        });
    }
}
