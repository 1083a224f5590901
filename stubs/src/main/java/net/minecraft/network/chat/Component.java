// Stand-in (plain host) for the game's chat component.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.List;
import java.util.Optional;

import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message, FormattedText {
    Style getStyle();

    /** The literal text, or the translation key; its own part only. */
    String contentText();

    /** Translation arguments, empty for literal text. */
    List<Object> args();

    boolean isTranslatable();

    List<Component> getSiblings();

    MutableComponent copy();

    MutableComponent plainCopy();

    @Override
    String getString();

    /** The text as one line of styled characters, for drawing. */
    default FormattedCharSequence getVisualOrderText() {
        return sink -> {
            int[] index = {0};
            return visit((style, text) -> {
                for (int cp : text.codePoints().toArray()) {
                    if (!sink.accept(index[0]++, style, cp)) return Optional.of(false);
                }
                return Optional.empty();
            }, Style.EMPTY).isEmpty();
        };
    }

    static MutableComponent empty() {
        return new MutableComponent("", false, List.of());
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, false, List.of());
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, true, List.of(args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return Language.getInstance().has(key) ? translatable(key) : literal(fallback);
    }
}
