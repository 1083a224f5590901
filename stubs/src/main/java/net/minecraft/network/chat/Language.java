// Stand-in (plain host) for the game's language table: en_us.json files read from the class path.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static Language instance;
    private final Map<String, String> table = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
            try {
                for (URL url : Collections.list(Language.class.getClassLoader().getResources("assets"))) {
                    java.nio.file.Path root = java.nio.file.Path.of(url.toURI());
                    try (var dirs = java.nio.file.Files.list(root)) {
                        dirs.forEach(dir -> instance.load(dir.resolve("lang/en_us.json")));
                    }
                }
            } catch (Exception ignored) {
                // A jar on the class path holds no lang file of the mod's own.
            }
        }
        return instance;
    }

    private void load(java.nio.file.Path file) {
        if (!java.nio.file.Files.isRegularFile(file)) return;
        try (var reader = new InputStreamReader(java.nio.file.Files.newInputStream(file), StandardCharsets.UTF_8)) {
            JsonObject o = JsonParser.parseReader(reader).getAsJsonObject();
            o.entrySet().forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
        } catch (Exception ignored) {
            // A broken lang file leaves its keys untranslated.
        }
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }

    public String getOrDefault(String key) {
        return table.getOrDefault(key, key);
    }
}
