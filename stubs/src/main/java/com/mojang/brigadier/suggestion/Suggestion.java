// Replacement for Brigadier (outside library), written for this project: one completion, replacing a span of input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public class Suggestion {
    private final StringRange range;
    private final String text;

    public Suggestion(StringRange range, String text) {
        this.range = range;
        this.text = text;
    }

    public StringRange getRange() { return range; }
    public String getText() { return text; }

    /** The input with this suggestion put in place of its range. */
    public String apply(String input) {
        return input.substring(0, range.getStart()) + text + input.substring(Math.min(range.getEnd(), input.length()));
    }

    /** The same completion stretched to cover {@code wider}, padded with the input around it. */
    public Suggestion expand(String input, StringRange wider) {
        if (wider.equals(range)) return this;
        String before = input.substring(wider.getStart(), range.getStart());
        String after = input.substring(range.getEnd(), wider.getEnd());
        return new Suggestion(wider, before + text + after);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Suggestion s && s.range.equals(range) && s.text.equals(text);
    }

    @Override
    public int hashCode() { return 31 * range.hashCode() + text.hashCode(); }

    @Override
    public String toString() { return text + range; }
}
