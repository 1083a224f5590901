// Stand-in (plain host) for the language table: each namespace's en_us.json on the class path, folder or jar.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;

public final class Language {
    private static Language instance;
    private final Map<String, String> table = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
            instance.loadAll(Language.class.getClassLoader());
        }
        return instance;
    }

    private void loadAll(ClassLoader loader) {
        Set<String> namespaces = new TreeSet<>();
        try {
            for (URL url : Collections.list(loader.getResources("assets"))) {
                if (url.openConnection() instanceof JarURLConnection jar) {
                    jar.setUseCaches(false);
                    try (JarFile file = jar.getJarFile()) {
                        file.stream().map(e -> e.getName())
                                .filter(n -> n.matches("assets/[^/]+/lang/en_us\\.json"))
                                .forEach(n -> namespaces.add(n.split("/")[1]));
                    }
                } else {
                    try (var dirs = Files.list(Path.of(url.toURI()))) {
                        dirs.filter(Files::isDirectory).forEach(d -> namespaces.add(d.getFileName().toString()));
                    }
                }
            }
            for (String ns : namespaces) {
                for (URL url : Collections.list(loader.getResources("assets/" + ns + "/lang/en_us.json"))) {
                    load(url);
                }
            }
        } catch (Exception ignored) {
            // What could be read is kept; the rest stays untranslated.
        }
    }

    private void load(URL url) {
        try (InputStream in = url.openStream(); var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject o = JsonParser.parseReader(reader).getAsJsonObject();
            o.entrySet().forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
        } catch (Exception ignored) {
            // A broken lang file leaves its keys untranslated.
        }
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }

    /** The text for a key; the game's own item, block and entity names read as their ids in words. */
    public String getOrDefault(String key) {
        String text = table.get(key);
        if (text != null) return text;
        // A key missing from the table is turned into words here, while the game's getOrDefault
        // returns the key unchanged. For example, item.minecraft.golden_apple splits into three
        // parts with namespace minecraft and kind item, so it gives Golden Apple. Keys of any
        // other shape, or of other namespaces, still come back as they are.
        String[] parts = key.split("\\.");
        if (parts.length != 3 || !parts[1].equals("minecraft") || !List.of("item", "block", "entity").contains(parts[0])) return key;
        StringBuilder name = new StringBuilder();
        for (String word : parts[2].split("_")) name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        return name.toString();
    }
}
