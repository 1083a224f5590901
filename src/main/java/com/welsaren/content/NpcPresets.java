package com.welsaren.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welsaren.Constants;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The AI templates that ship inside the mod — bundled JSON files selected with an
 * NPC file's {@code "ai_template"} field.
 *
 * <p>{@link #applyTemplate} merges the template under the NPC file, so every value
 * the file sets still wins.
 */
public final class NpcPresets {

    /** The resource folder these live in; each is {@code <name>.json}. */
    private static final String FOLDER = "welsaren_presets/";

    /** The bundled template names. */
    public static final List<String> NAMES = List.of("guard", "townsfolk", "bandit", "companion");

    /**
     * Misses are cached too, as empty, so an unknown or unreadable template is looked up and
     * logged only once.
     */
    private static final Map<String, Optional<JsonObject>> CACHE = new HashMap<>();

    private NpcPresets() {}

    /** The template's JSON, or empty when the name isn't bundled. */
    public static Optional<JsonObject> get(String name) {
        // Every caller gets its own deep copy, so changing the returned object never alters the
        // cached template.
        return CACHE.computeIfAbsent(name, NpcPresets::load).map(JsonObject::deepCopy);
    }

    private static Optional<JsonObject> load(String name) {
        try (var stream = NpcPresets.class.getResourceAsStream(
            "/" + FOLDER + name + ".json")) {
            // A template name with no bundled resource gives a null stream, and so an empty
            // result.
            if (stream == null) return Optional.empty();
            return Optional.of(JsonParser.parseReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (Exception e) {
            Constants.LOG.error("Could not read AI template '{}'", name, e);
            return Optional.empty();
        }
    }

    /** The file with its template's fields filled underneath anything the file set
     * itself, or the file untouched when there's no template to apply. */
    public static JsonElement applyTemplate(JsonElement file) {
        if (!file.isJsonObject() || !file.getAsJsonObject().has("ai_template")) return file;
        var name = file.getAsJsonObject().get("ai_template").getAsString();
        var preset = get(name);
        if (preset.isEmpty()) {
            Constants.LOG.warn("Unknown ai_template '{}'. Known: {}", name, NAMES);
            return file;
        }

        // The file's own "ai_template" field is carried into the merged result.
        return merge(preset.get(), file.getAsJsonObject());
    }

    /** Fills {@code override}'s fields into {@code base}, objects merging field by
     * field so a file may override a single nested tunable without restating the
     * rest. */
    private static JsonObject merge(JsonObject base, JsonObject override) {
        var result = base.deepCopy();
        for (var entry : override.entrySet()) {
            var existing = result.get(entry.getKey());
            // Only object-on-object merges recurse; arrays and primitives replace whole. For
            // example, template {"combat":{"range":8,"speed":1}} under file {"combat":{"speed":2}}
            // gives {"combat":{"range":8,"speed":2}}.
            if (existing != null && existing.isJsonObject() && entry.getValue().isJsonObject()) {
                result.add(entry.getKey(), merge(existing.getAsJsonObject(),
                    entry.getValue().getAsJsonObject()));
            } else {
                result.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }

        return result;
    }
}
