// Stand-in (plain host) for the game's chat component.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.List;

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
