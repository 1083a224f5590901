// Stand-in (plain host) for a key mapping: presses counted until the mod consumes them.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class KeyMapping {
    private static final Map<String, KeyMapping> REGISTERED = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Type type;
    private final int key;
    private final Category category;
    private int clicks;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.type = type;
        this.key = key;
        this.category = category;
    }

    public String getName() { return name; }
    public Category getCategory() { return category; }

    /** True once for each press not yet consumed. */
    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    /** The key code it is bound to (the host's keyboard sends it to an open screen). */
    public int keyCode() { return key; }

    public boolean matches(KeyEvent event) {
        return type == InputConstants.Type.KEYBOARD && event.key() == key;
    }

    /** The loaders call this for each mapping the mod registers. */
    public static void register(KeyMapping mapping) {
        REGISTERED.put(mapping.name, mapping);
    }

    /** A registered mapping by its translation key. */
    public static @Nullable KeyMapping byName(String name) {
        return REGISTERED.get(name);
    }

    /** One press, seen by the next {@link #consumeClick()}. */
    public void click() {
        clicks++;
    }

    public record Category(Identifier id) {
        public static final Category MISC = new Category(Identifier.withDefaultNamespace("misc"));
    }
}
