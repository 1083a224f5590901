/*
 * Keeps the client's speech-bubble preference in a static field, backed by a JSON file in the
 * platform config directory. Both public methods call load first, so the file is read lazily and
 * at most once per session. A missing file or key leaves the default of true.
 */
package com.welsaren.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welsaren.Constants;
import com.welsaren.platform.Services;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** Client-side, saved-to-disk preferences. */
public final class NpcClientSettings {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static boolean showSpeechBubbles = true;

    private static boolean loaded;

    private NpcClientSettings() {}

    private static Path file() {
        return Services.PLATFORM.getConfigDir().resolve("welsaren-client.json");
    }

    /** Whether NPCs display their speech bubbles. */
    public static boolean showSpeechBubbles() {
        load();
        return showSpeechBubbles;
    }

    /** Sets the preference, or flips it when {@code value} is null, and persists it. */
    public static Component setSpeechBubbles(Boolean value) {
        // Loading first means a null value flips the saved setting, not the default; for example,
        // a saved false becomes true.
        load();
        showSpeechBubbles = value != null ? value : !showSpeechBubbles;
        save();
        return showSpeechBubbles
                ? Component.literal("NPC speech bubbles are now shown.").withStyle(ChatFormatting.GREEN)
                : Component.literal("NPC speech bubbles are now hidden. Use /npcbubbles on to show them again.")
                        .withStyle(ChatFormatting.GRAY);
    }

    private static void load() {
        if (loaded) {
            return;
        }
        // This is set before reading, so a missing or unreadable file is not retried on each call.
        loaded = true;
        Path file = file();
        if (!Files.exists(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // A non-object file or a non-boolean value throws here and is caught below, so the
            // current value is kept.
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            if (json.has("show_speech_bubbles")) {
                showSpeechBubbles = json.get("show_speech_bubbles").getAsBoolean();
            }
        } catch (Exception e) {
            Constants.LOG.warn("Could not read {}, using defaults", file, e);
        }
    }

    private static void save() {
        JsonObject json = new JsonObject();
        json.addProperty("show_speech_bubbles", showSpeechBubbles);
        try {
            // Creating the directory lets the first save work on a fresh install; a failed write
            // is only logged, and the in-memory value still applies.
            Files.createDirectories(file().getParent());
            try (Writer writer = Files.newBufferedWriter(file(), StandardCharsets.UTF_8)) {
                GSON.toJson(json, writer);
            }
        } catch (IOException e) {
            Constants.LOG.error("Could not save {}", file(), e);
        }
    }
}
