// Stand-in (plain host) for the game's text colour.
package net.minecraft.network.chat;

import com.mojang.serialization.DataResult;

import java.util.Locale;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb, String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF));
    }

    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return new TextColor(format.getColor(), format.getName());
    }

    public int getValue() {
        return value;
    }

    public String serialize() {
        return name;
    }

    /**
     * A hex value outside 0 to 0xFFFFFF, such as #-1, is masked to 24 bits and accepted here (as
     * 0xFFFFFF), where the game returns an out-of-range error.
     */
    public static DataResult<TextColor> parseColor(String text) {
        if (text.startsWith("#")) {
            try {
                return DataResult.success(fromRgb(Integer.parseInt(text.substring(1), 16)));
            } catch (NumberFormatException e) {
                return DataResult.error(() -> "Invalid color value: " + text);
            }
        }
        ChatFormatting format = ChatFormatting.getByName(text);
        if (format == null || !format.isColor()) return DataResult.error(() -> "Invalid color name: " + text);
        return DataResult.success(fromLegacyFormat(format));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor c && c.value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
