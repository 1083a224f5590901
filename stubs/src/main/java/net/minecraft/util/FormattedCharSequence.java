// Stand-in (plain host) for a line of styled characters, as the font splits text.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    /** Feeds each character in order; stops early and returns false when the sink does. */
    boolean accept(Sink sink);

    @FunctionalInterface
    interface Sink {
        boolean accept(int index, Style style, int codePoint);
    }
}
