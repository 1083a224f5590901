// Stand-in (plain host) for a one-line text field: typing, editing keys, max length, responder, hint, focus.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private int displayPos;
    private boolean bordered = true;
    private int textColor = 0xFFE0E0E0;
    private @Nullable Component hint;
    private @Nullable Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height);
        this.font = font;
    }

    public String getValue() { return value; }
    public void setResponder(@Nullable Consumer<String> responder) { this.responder = responder; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setTextColor(int color) { this.textColor = color; }
    public void setHint(Component hint) { this.hint = hint; }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) change(value.substring(0, maxLength), maxLength);
    }

    /** Replaces the text (cut to the maximum length) and puts the cursor at its end. */
    public void setValue(String text) {
        String v = text.length() > maxLength ? text.substring(0, maxLength) : text;
        change(v, v.length());
    }

    private void change(String next, int cursorAt) {
        boolean changed = !next.equals(value);
        value = next;
        cursor = Math.max(0, Math.min(cursorAt, value.length()));
        if (changed && responder != null) responder.accept(value);
    }

    /** Inserts at the cursor whatever still fits the maximum length. */
    public void insertText(String text) {
        int room = maxLength - value.length();
        if (room <= 0 || text.isEmpty()) return;
        String add = text.length() > room ? text.substring(0, room) : text;
        change(value.substring(0, cursor) + add + value.substring(cursor), cursor + add.length());
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        int cp = event.codepoint();
        if (!visible || !isFocused() || cp < 32 || cp == 127 || cp == '\u00a7') return false;
        insertText(Character.toString(cp));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!visible || !isFocused()) return false;
        // Only these six keys are handled and modifiers are ignored, while the game's field also
        // handles Shift selection, Ctrl word jumps and the clipboard shortcuts.
        switch (event.key()) {
            case InputConstants.KEY_BACKSPACE -> {
                if (cursor > 0) change(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1);
            }
            case InputConstants.KEY_DELETE -> {
                if (cursor < value.length()) change(value.substring(0, cursor) + value.substring(cursor + 1), cursor);
            }
            case InputConstants.KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case InputConstants.KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case InputConstants.KEY_HOME -> cursor = 0;
            case InputConstants.KEY_END -> cursor = value.length();
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!isMouseOver(event.x(), event.y())) return false;
        // The column assumes a fixed character width, while the game's field measures the shown
        // text with the font.
        int column = (int) ((event.x() - innerX()) / Font.CHAR_WIDTH + 0.5);
        cursor = Math.max(0, Math.min(value.length(), displayPos + column));
        return true;
    }

    private int innerX() { return bordered ? x + 4 : x; }
    private int innerWidth() { return bordered ? width - 8 : width; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        if (bordered) {
            graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(x, y, x + width, y + height, 0xFF000000);
        }
        int tx = innerX();
        int ty = bordered ? y + (height - 8) / 2 : y;
        int chars = Math.max(1, innerWidth() / Font.CHAR_WIDTH);
        if (cursor < displayPos) displayPos = cursor;
        if (cursor - displayPos > chars) displayPos = cursor - chars;
        displayPos = Math.max(0, Math.min(displayPos, value.length()));
        if (value.isEmpty() && hint != null) {
            graphics.text(font, Component.literal(font.plainSubstrByWidth(hint.getString(), innerWidth())).setStyle(hint.getStyle()),
                    tx, ty, textColor, false);
        } else {
            String shown = font.plainSubstrByWidth(value.substring(displayPos), innerWidth());
            graphics.text(font, shown, tx, ty, textColor, false);
        }
        if (isFocused()) {
            // The cursor is drawn steadily at a fixed-width column, while the game's field blinks
            // it and places it by the measured text width.
            int cx = tx + (cursor - displayPos) * Font.CHAR_WIDTH;
            graphics.fill(cx, ty - 1, cx + 1, ty + 9, textColor);
        }
    }
}
