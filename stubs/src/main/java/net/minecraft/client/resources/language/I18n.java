// Stand-in (plain host) for the client's translation lookup.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public final class I18n {
    private I18n() {}

    public static String get(String key, Object... args) {
        String pattern = Language.getInstance().getOrDefault(key);
        try {
            return String.format(pattern, args);
        } catch (RuntimeException e) {
            // The game returns this prefixed with "Format error: ".
            return pattern;
        }
    }
}
