// Stand-in (plain host) for the game's mutable chat component: text or a translation key, a style
// and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final boolean translatable;
    private final List<Object> args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, boolean translatable, List<Object> args) {
        this.text = text;
        this.translatable = translatable;
        this.args = args;
    }

    @Override public Style getStyle() { return style; }
    @Override public String contentText() { return text; }
    @Override public List<Object> args() { return args; }
    @Override public boolean isTranslatable() { return translatable; }
    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(Style s) {
        this.style = s.applyTo(this.style);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        this.style = this.style.applyFormats(formats);
        return this;
    }

    public MutableComponent withColor(int rgb) {
        this.style = this.style.withColor(rgb);
        return this;
    }

    @Override
    public MutableComponent plainCopy() {
        return new MutableComponent(text, translatable, args);
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = plainCopy().setStyle(style);
        siblings.forEach(s -> c.append(s.copy()));
        return c;
    }

    /** This component's own text, translation resolved. */
    private String ownText() {
        if (!translatable) return text;
        // Arguments are flattened to plain strings, so a component argument loses its own style,
        // unlike the game, which keeps the styled parts of its arguments.
        Object[] resolved = args.stream().map(a -> a instanceof Component c ? c.getString() : String.valueOf(a)).toArray();
        String pattern = Language.getInstance().getOrDefault(text);
        try {
            return String.format(pattern, resolved);
        } catch (RuntimeException e) {
            return pattern;
        }
    }

    @Override
    public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style own = style.applyTo(parent);
        String t = ownText();
        if (!t.isEmpty()) {
            Optional<T> r = consumer.accept(own, t);
            if (r.isPresent()) return r;
        }
        for (Component s : siblings) {
            Optional<T> r = s.visit(consumer, own);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder();
        visit((s, t) -> { sb.append(t); return Optional.empty(); }, Style.EMPTY);
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && m.text.equals(text) && m.translatable == translatable
                && m.args.equals(args) && m.style.equals(style) && m.siblings.equals(siblings);
    }

    @Override
    public int hashCode() {
        return text.hashCode() * 31 + siblings.hashCode();
    }

    @Override
    public String toString() {
        // The game's toString gives a debug form listing contents, siblings and style; this one
        // returns only the plain text.
        return getString();
    }
}
