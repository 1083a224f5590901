package com.welsaren.text;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * Parses a tiny markup into a styled component. Tags wrap a span of text:
 * <pre>
 * &lt;red&gt;Angry guard&lt;/red&gt;            // named color
 * &lt;#FF5500&gt;Fiery&lt;/#FF5500&gt;        // hex color
 * &lt;blue&gt;&lt;bold&gt;Strong&lt;/bold&gt;&lt;/blue&gt;      // nesting
 * \&lt;Literal angle bracket           // escaped
 * </pre>
 * Recognised tags: the 16 legacy colors plus hex, {@code b/bold}, {@code i/italic},
 * {@code u/underline}, {@code s/strikethrough}, {@code obf/obfuscated}. An unknown tag
 * is kept as literal text, so a stray {@code <foo>} never breaks display.
 */
public final class TextTags {
    private TextTags() {}

    public static MutableComponent parse(String text) {
        MutableComponent out = Component.empty();
        Deque<Style> stack = new ArrayDeque<>();
        stack.push(Style.EMPTY);
        StringBuilder run = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // Only a backslash before '<' is an escape; any other backslash is kept.
            if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == '<') {
                run.append('<');
                i += 2;
                continue;
            }
            if (c == '<') {
                int close = text.indexOf('>', i);
                // A '<' with no later '>' gives -1 here and stays literal text.
                if (close > i) {
                    String tag = text.substring(i + 1, close).trim().toLowerCase(Locale.ROOT);
                    if (tag.startsWith("/")) {                 // close tag
                        flush(out, run, stack.peek());
                        // Any close tag pops the innermost style whatever its name, so mismatched
                        // closers just end the latest span. The base style is never popped, so a
                        // stray close tag does nothing.
                        if (stack.size() > 1) stack.pop();
                        i = close + 1;
                        continue;
                    }
                    UnaryOperator<Style> change = styleFor(tag);
                    if (change != null) {                      // open tag
                        // Pending text is flushed first so it keeps the style in force when it was
                        // written.
                        flush(out, run, stack.peek());
                        // The new style builds on the current one, so nested tags add up, such as
                        // blue plus bold.
                        stack.push(change.apply(stack.peek()));
                        i = close + 1;
                        continue;
                    }
                }
            }
            // An unrecognised tag lands here: only its '<' is appended and scanning carries on, so
            // the rest of the tag text stays literal.
            run.append(c);
            i++;
        }
        // Tags left unclosed simply style the text up to the end.
        flush(out, run, stack.peek());
        return out;
    }

    private static void flush(MutableComponent out, StringBuilder run, Style style) {
        if (!run.isEmpty()) {
            out.append(Component.literal(run.toString()).setStyle(style));
            run.setLength(0);
        }
    }

    /** The style-transform for an open tag, or {@code null} if the tag is unrecognised. */
    private static UnaryOperator<Style> styleFor(String tag) {
        switch (tag) {
            case "b", "bold" -> { return s -> s.withBold(true); }
            case "i", "italic" -> { return s -> s.withItalic(true); }
            case "u", "underline" -> { return s -> s.withUnderlined(true); }
            case "s", "strikethrough" -> { return s -> s.withStrikethrough(true); }
            case "obf", "obfuscated" -> { return s -> s.withObfuscated(true); }
            default -> { }
        }
        // Legacy color aliases TextColor.parseColor doesn't know.
        switch (tag) {
            case "purple" -> tag = "light_purple";
            case "grey" -> tag = "gray";
            case "dark_grey" -> tag = "dark_gray";
            default -> { }
        }
        return TextColor.parseColor(tag).result()
                .map(color -> (UnaryOperator<Style>) s -> s.withColor(color))
                .orElse(null);
    }
}
