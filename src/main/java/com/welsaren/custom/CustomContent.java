/*
 * Keeps an in-memory index of the uploaded files under the content root's custom folder. The index
 * is keyed by relative path and by SHA-1, and also holds the parsed animation clips and the
 * particle slot numbers. init rebuilds all of it from disk. Players receive a manifest of paths,
 * hashes, sizes and slots, then ask for file bodies by hash, which sendFiles streams in chunks.
 * Editors upload in numbered parts that receivePart reassembles per player; store then validates,
 * writes, re-indexes and broadcasts the new manifest, and delete undoes this. init must run first,
 * since dir is null until then and the index helpers resolve against it.
 */
package com.welsaren.custom;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welsaren.Constants;
import com.welsaren.NpcPermissions;
import com.welsaren.content.NpcContent;
import com.welsaren.network.CustomPayloads;
import com.welsaren.network.EditorResultPayload;
import com.welsaren.network.NpcNetworking;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * The server's custom models, animations, sounds and particles. Files live in the
 * {@code custom/} folder of the NPC content root and the manifest is sent to every player
 * whenever they change. Each custom particle is mapped to one of a fixed set of particle
 * type slots.
 */
public final class CustomContent {
    public static final String NAMESPACE = "welsaren_custom";
    /**
     * animation() strips this prefix, so "custom:wave" looks up the clip named "wave".
     */
    public static final String ANIMATION_PREFIX = "custom:";
    /**
     * assignSlot hands out 0..31, and store refuses a new particle once every slot is taken.
     */
    public static final int PARTICLE_SLOTS = 32;

    /**
     * Per-file upload caps in bytes, checked by store; MAX_TOTAL caps the sum of all indexed file
     * sizes.
     */
    private static final int MAX_SOUND = 4 * 1024 * 1024;
    private static final int MAX_PNG = 1024 * 1024;
    private static final int MAX_JSON = 2 * 1024 * 1024;
    private static final long MAX_TOTAL = 96L * 1024 * 1024;
    private static final Gson GSON = new Gson();

    /**
     * receivePart and delete do nothing while this is null.
     */
    private static @Nullable Path dir;
    /**
     * Keys are relative paths with forward slashes; the TreeMap keeps manifest and slot assignment
     * in path order.
     */
    private static final Map<String, CustomPayloads.FileEntry> FILES = new TreeMap<>();
    /**
     * Used by sendFiles; when two paths share content, the last one indexed wins until forget
     * repoints the entry.
     */
    private static final Map<String, Path> BY_SHA = new HashMap<>();
    // particle name -> slot (0..31)
    private static final Map<String, Integer> PARTICLE_SLOT = new TreeMap<>();
    /**
     * Clips from all animation files share one name space; a later file's clip of the same name
     * replaces an earlier one.
     */
    private static final Map<String, AnimationClip> ANIMATIONS = new HashMap<>();

    private CustomContent() {
    }

    // -------------------------------------------------------------- loading

    public static void init(MinecraftServer server) {
        // Set first because index and loadSlots resolve paths against it.
        dir = NpcContent.root(server).resolve("custom");
        // Clearing everything makes a repeated init reflect only what is on disk now.
        FILES.clear();
        BY_SHA.clear();
        PARTICLE_SLOT.clear();
        ANIMATIONS.clear();
        try {
            // Creates the category folders so they exist for the walk below and for later writes.
            for (String sub : List.of("sounds", "particles", "models", "animations")) {
                Files.createDirectories(dir.resolve(sub));
            }
            try (Stream<Path> walk = Files.walk(dir)) {
                for (Path file : walk.filter(Files::isRegularFile).toList()) {
                    // Backslashes become slashes so keys match on every OS, e.g. "sounds\door.ogg"
                    // becomes "sounds/door.ogg".
                    String path = dir.relativize(file).toString().replace('\\', '/');
                    // slots.json is bookkeeping, not content; paths kindOf rejects, such as
                    // "sounds/x.wav", are skipped.
                    if (path.equals("particles/slots.json") || kindOf(path) == null) continue;
                    index(path, Files.readAllBytes(file));
                }
            }
            // Runs after the walk so pruning and assignment see the complete FILES map.
            loadSlots();
        } catch (IOException e) {
            Constants.LOG.error("Could not read custom content in {}", dir, e);
        }
        Constants.LOG.info("Loaded {} custom content file(s)", FILES.size());
    }

    /**
     * Hashes the bytes, records the manifest entry and the hash-to-file mapping, and for animation
     * paths parses the clips. A parse failure only logs, and the file stays in the manifest.
     */
    private static void index(String path, byte[] data) {
        String sha = sha1(data);
        FILES.put(path, new CustomPayloads.FileEntry(path, sha, data.length));
        BY_SHA.put(sha, dir.resolve(path));
        if (path.startsWith("animations/")) {
            try {
                JsonElement json = JsonParser.parseString(new String(data, StandardCharsets.UTF_8));
                if (json.isJsonObject()) {
                    for (AnimationClip clip : AnimationClip.readFile(json.getAsJsonObject())) {
                        ANIMATIONS.put(clip.name(), clip);
                    }
                }
            } catch (Exception e) {
                Constants.LOG.warn("Custom animation file {} couldn't be read: {}", path, e.getMessage());
            }
        }
    }

    /**
     * Reads the saved name-to-slot map so particles keep their slot numbers across restarts,
     * prunes names whose png is gone, gives free slots to new particles and writes the result
     * back.
     */
    private static void loadSlots() throws IOException {
        Path slots = dir.resolve("particles/slots.json");
        if (Files.exists(slots)) {
            try (Reader r = Files.newBufferedReader(slots)) {
                JsonElement json = JsonParser.parseReader(r);
                if (json.isJsonObject()) {
                    json.getAsJsonObject().entrySet().forEach(e -> PARTICLE_SLOT.put(e.getKey(), e.getValue().getAsInt()));
                }
            }
        }
        // Drop slots for particles that no longer exist, then assign free ones to new files.
        PARTICLE_SLOT.keySet().removeIf(p -> !FILES.containsKey("particles/" + p + ".png"));
        // Iterates in path order, so new particles fill the lowest free slots alphabetically.
        for (String path : FILES.keySet()) {
            if (path.startsWith("particles/")) assignSlot(baseName(path));
        }
        saveSlots();
    }

    /**
     * An existing mapping is kept; otherwise the lowest unused slot is taken. For example, with
     * {a:0, b:2}, a new "c" gets 1. Returns false when all 32 are in use.
     */
    private static boolean assignSlot(String particle) {
        if (PARTICLE_SLOT.containsKey(particle)) return true;
        for (int slot = 0; slot < PARTICLE_SLOTS; slot++) {
            if (!PARTICLE_SLOT.containsValue(slot)) {
                PARTICLE_SLOT.put(particle, slot);
                return true;
            }
        }
        return false;
    }

    /**
     * Rewrites slots.json with the whole current map as a JSON object of name to slot number.
     */
    private static void saveSlots() throws IOException {
        JsonObject json = new JsonObject();
        PARTICLE_SLOT.forEach(json::addProperty);
        Files.writeString(dir.resolve("particles/slots.json"), GSON.toJson(json));
    }

    // -------------------------------------------------------------- lookups

    public static @Nullable Identifier particleType(String particle) {
        Integer slot = PARTICLE_SLOT.get(particle);
        // Builds the same "custom_<slot>" id form that NpcParticles.id uses; an unknown particle
        // gives null.
        return slot == null ? null : Constants.id("custom_" + slot);
    }

    public static @Nullable AnimationClip animation(String id) {
        // Returns null for ids without the prefix and for unknown clip names.
        return id.startsWith(ANIMATION_PREFIX) ? ANIMATIONS.get(id.substring(ANIMATION_PREFIX.length())) : null;
    }

    /**
     * Bundles every file entry with the particle slot table; List.copyOf takes a snapshot of the
     * values.
     */
    public static CustomPayloads.Manifest manifest() {
        List<CustomPayloads.Slot> slots = new ArrayList<>();
        PARTICLE_SLOT.forEach((particle, slot) -> slots.add(new CustomPayloads.Slot(particle, slot)));
        return new CustomPayloads.Manifest(List.copyOf(FILES.values()), slots);
    }

    public static void sendManifest(ServerPlayer player) {
        NpcNetworking.sendToPlayer(player, manifest());
    }

    /**
     * The manifest is built once and the same object goes to every online player.
     */
    private static void broadcast(MinecraftServer server) {
        CustomPayloads.Manifest manifest = manifest();
        server.getPlayerList().getPlayers().forEach(p -> NpcNetworking.sendToPlayer(p, manifest));
    }

    // ---------------------------------------------------------- file delivery

    public static void sendFiles(ServerPlayer player, List<String> sha1s) {
        // Hashes that aren't indexed are skipped silently.
        for (String sha : sha1s) {
            Path file = BY_SHA.get(sha);
            if (file == null) continue;
            try {
                byte[] data = Files.readAllBytes(file);
                // Ceiling division, with at least one part so an empty file still sends one empty
                // part. With a 1000-byte chunk, 2500 bytes give (2500 + 999) / 1000 = 3 parts.
                int parts = Math.max(1, (data.length + CustomPayloads.DOWN_CHUNK - 1) / CustomPayloads.DOWN_CHUNK);
                for (int part = 0; part < parts; part++) {
                    int from = part * CustomPayloads.DOWN_CHUNK;
                    // Math.min keeps the final part short: with the example above, part 2 covers
                    // bytes 2000..2500.
                    byte[] piece = Arrays.copyOfRange(data, from, Math.min(data.length, from + CustomPayloads.DOWN_CHUNK));
                    NpcNetworking.sendToPlayer(player, new CustomPayloads.FilePart(sha, part, parts, piece));
                }
            } catch (IOException e) {
                Constants.LOG.error("Could not send custom file {}", file, e);
            }
        }
    }

    // ----------------------------------------------------------------- upload

    private record Upload(String fileName, byte[][] parts) {
    }

    /**
     * One upload in progress per player; a part with another file name or part count discards the
     * partial one.
     */
    private static final Map<UUID, Upload> UPLOADS = new HashMap<>();

    public static void receivePart(ServerPlayer player, CustomPayloads.UploadPart part) {
        // Ignored for players without edit permission, or before init.
        if (!NpcPermissions.canEdit(player) || dir == null) return;
        // Accepts part counts from 1 to 200 and only indices inside that count.
        if (part.parts() <= 0 || part.parts() > 200 || part.part() < 0 || part.part() >= part.parts()) return;

        Upload upload = UPLOADS.get(player.getUUID());
        if (upload == null || !upload.fileName().equals(part.fileName()) || upload.parts().length != part.parts()) {
            upload = new Upload(part.fileName(), new byte[part.parts()][]);
            UPLOADS.put(player.getUUID(), upload);
        }
        // A duplicate part overwrites the earlier copy, and parts may arrive in any order.
        upload.parts()[part.part()] = part.data();
        // The file counts as complete only once every slot is filled.
        for (byte[] piece : upload.parts()) {
            if (piece == null) return; // still waiting for parts
        }
        // Removed before store so a rejected or failing store leaves no stale upload behind.
        UPLOADS.remove(player.getUUID());

        int total = 0;
        for (byte[] piece : upload.parts()) total += piece.length;
        byte[] data = new byte[total];
        int at = 0;
        for (byte[] piece : upload.parts()) {
            System.arraycopy(piece, 0, data, at, piece.length);
            at += piece.length;
        }
        store(player, upload.fileName(), data);
    }

    /**
     * Chooses the target path from the extension, checks size and content, checks the total quota,
     * then writes and updates the index. Every rejection only replies to the uploader; success
     * replies and broadcasts.
     */
    private static void store(ServerPlayer player, String fileName, byte[] data) {
        String lower = fileName.toLowerCase(Locale.ROOT);
        String path;
        String problem = null;

        if (lower.endsWith(".ogg")) {
            // slug normalizes the name, e.g. "My Door!.ogg" becomes "sounds/my_door.ogg".
            path = "sounds/" + slug(fileName, ".ogg") + ".ogg";
            if (data.length > MAX_SOUND) problem = "Sounds can be up to 4 MB.";
            else if (!startsWith(data, "OggS")) problem = "That isn't an Ogg Vorbis sound (.ogg).";
        } else if (lower.endsWith(".geo.json")) {
            path = "models/" + slug(fileName, ".geo.json") + ".geo.json";
            if (data.length > MAX_JSON) problem = "Model files can be up to 2 MB.";
            else problem = checkGeometry(data);
        } else if (lower.endsWith(".animation.json")) {
            path = "animations/" + slug(fileName, ".animation.json") + ".animation.json";
            if (data.length > MAX_JSON) problem = "Animation files can be up to 2 MB.";
            else problem = checkAnimations(data);
        } else if (lower.endsWith(".png")) {
            String name = slug(fileName, ".png");
            // A png next to a geometry file of the same name is that model's texture;
            // otherwise it's a particle sprite. Upload the model first to upload its skin.
            path = FILES.containsKey("models/" + name + ".geo.json")
                    ? "models/" + name + ".png"
                    : "particles/" + name + ".png";
            if (data.length > MAX_PNG) problem = "Pictures can be up to 1 MB.";
            else if (data.length <= 8 || (data[0] & 0xFF) != 0x89 || data[1] != 'P' || data[2] != 'N' || data[3] != 'G') {
                problem = "That isn't a PNG picture.";
            } else if (path.startsWith("particles/") && !PARTICLE_SLOT.containsKey(name) && PARTICLE_SLOT.size() >= PARTICLE_SLOTS) {
                problem = "All 32 custom particle slots are used. Delete one first.";
            }
        } else {
            reply(player, false, "NPC Maker takes .ogg sounds, .png pictures, .geo.json models and .animation.json animations.");
            return;
        }

        // The file being replaced is left out, so only its new size counts. With 90 MB used,
        // replacing a 3 MB file with 5 MB gives 87 + 5 = 92 MB, which fits.
        long total = FILES.values().stream().filter(f -> !f.path().equals(path)).mapToLong(CustomPayloads.FileEntry::size).sum();
        // The quota is checked only when no other problem was found, so the message names the
        // first failure.
        if (problem == null && total + data.length > MAX_TOTAL) problem = "The world's custom content is full (96 MB). Delete something first.";
        if (problem != null) {
            reply(player, false, fileName + ": " + problem);
            return;
        }

        try {
            Path target = dir.resolve(path);
            Files.createDirectories(target.getParent());
            // The file is written before the index changes, so a write failure leaves the maps
            // untouched.
            Files.write(target, data);
            // Read before index overwrites this path's entry.
            CustomPayloads.FileEntry old = FILES.get(path);
            // The old hash is dropped before re-indexing, so BY_SHA stops pointing at the replaced
            // content, unless another path holds the same content.
            if (old != null) forget(old.sha1(), path);
            index(path, data);
            // A replaced animation file's clips go with it, as on delete.
            if (old != null && path.startsWith("animations/")) rebuildAnimations();
            if (path.startsWith("particles/")) {
                // For a new particle, the check in the png branch has already ensured a slot is
                // free.
                assignSlot(baseName(path));
                saveSlots();
            }
        } catch (IOException e) {
            reply(player, false, fileName + ": not saved (" + e.getMessage() + ").");
            return;
        }
        reply(player, true, "Added " + describe(path) + ". Everyone's game is loading it.");
        // Everyone, including the uploader, gets the updated manifest and can then request the new
        // hash.
        broadcast(player.level().getServer());
    }

    public static void delete(ServerPlayer player, String path) {
        // Paths not in the index are ignored, so old is never null below.
        if (!NpcPermissions.canEdit(player) || dir == null || !FILES.containsKey(path)) return;
        try {
            // deleteIfExists lets an entry whose disk file is already gone still leave the index.
            Files.deleteIfExists(dir.resolve(path));
            CustomPayloads.FileEntry old = FILES.remove(path);
            forget(old.sha1(), path);
            if (path.startsWith("particles/")) {
                // The freed slot becomes available to the next particle.
                PARTICLE_SLOT.remove(baseName(path));
                saveSlots();
            }
            // Clips aren't tracked per file, so all remaining animation files are parsed again.
            if (path.startsWith("animations/")) rebuildAnimations();
        } catch (IOException e) {
            reply(player, false, "Couldn't delete " + path + ": " + e.getMessage());
            return;
        }
        reply(player, true, "Deleted " + describe(path) + ".");
        broadcast(player.level().getServer());
    }

    /** Drops a hash entry, or points it at another path than this one that holds the same content. */
    private static void forget(String sha, String path) {
        // Removed first, then pointed at the first other path with the same hash. If "a.png" and
        // "b.png" share content and "a.png" goes, the hash then serves "b.png".
        BY_SHA.remove(sha);
        FILES.values().stream().filter(f -> f.sha1().equals(sha) && !f.path().equals(path)).findFirst()
                .ifPresent(f -> BY_SHA.put(sha, dir.resolve(f.path())));
    }

    /**
     * Re-reads every remaining animation file from disk; index also re-puts their FILES and BY_SHA
     * entries with the same values.
     */
    private static void rebuildAnimations() throws IOException {
        ANIMATIONS.clear();
        for (String path : FILES.keySet()) {
            if (path.startsWith("animations/")) index(path, Files.readAllBytes(dir.resolve(path)));
        }
    }

    /**
     * Returns null when the JSON is an object with a non-empty "minecraft:geometry" array, and
     * otherwise a message for the player.
     */
    private static @Nullable String checkGeometry(byte[] data) {
        try {
            JsonElement json = JsonParser.parseString(new String(data, StandardCharsets.UTF_8));
            if (!json.isJsonObject() || !json.getAsJsonObject().has("minecraft:geometry")
                    || !json.getAsJsonObject().get("minecraft:geometry").isJsonArray()
                    || json.getAsJsonObject().getAsJsonArray("minecraft:geometry").isEmpty()) {
                return "That isn't a Bedrock entity model. In Blockbench use File → Export → Export Bedrock Geometry.";
            }
            return null;
        } catch (Exception e) {
            return "The model file isn't valid JSON (" + e.getMessage() + ").";
        }
    }

    /**
     * Valid when AnimationClip.readFile finds at least one clip; the clips themselves are
     * discarded here.
     */
    private static @Nullable String checkAnimations(byte[] data) {
        try {
            JsonElement json = JsonParser.parseString(new String(data, StandardCharsets.UTF_8));
            if (!json.isJsonObject() || AnimationClip.readFile(json.getAsJsonObject()).isEmpty()) {
                return "No animations found. In Blockbench use Animation → Export Animations (Bedrock).";
            }
            return null;
        } catch (Exception e) {
            return "The animation file isn't valid JSON (" + e.getMessage() + ").";
        }
    }

    // ------------------------------------------------------------------ names

    /** "kind" of a category file, or null if the path isn't custom content. */
    public static @Nullable String kindOf(String path) {
        if (path.startsWith("sounds/") && path.endsWith(".ogg")) return "sound";
        if (path.startsWith("particles/") && path.endsWith(".png")) return "particle";
        if (path.startsWith("models/") && path.endsWith(".geo.json")) return "model";
        // A png under models/ is a model texture, while one under particles/ is a sprite.
        if (path.startsWith("models/") && path.endsWith(".png")) return "texture";
        if (path.startsWith("animations/") && path.endsWith(".animation.json")) return "animation";
        return null;
    }

    /** The in-game name of a file: "particles/ember.png" -> "ember". */
    public static String baseName(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        // Cuts at the first dot, so "models/bob.geo.json" gives "bob".
        int dot = name.indexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * For example, "sounds/door.ogg" gives "sound 'door'".
     */
    private static String describe(String path) {
        String kind = kindOf(path);
        return (kind == null ? "file" : kind) + " '" + baseName(path) + "'";
    }

    private static String slug(String fileName, String suffix) {
        // Cuts by suffix length, so mixed-case endings like ".PNG" are removed too.
        String base = fileName.substring(0, fileName.length() - suffix.length());
        String s = base.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "_").replaceAll("^_+|_+$", "");
        // Runs of other characters become one underscore and edge underscores are trimmed; an
        // empty result becomes "file", and long names are cut to 40 characters.
        return s.isEmpty() ? "file" : s.length() > 40 ? s.substring(0, 40) : s;
    }

    private static boolean startsWith(byte[] data, String magic) {
        if (data.length < magic.length()) return false;
        for (int i = 0; i < magic.length(); i++) {
            // Compares each byte to a char, so it suits ASCII magic only.
            if (data[i] != magic.charAt(i)) return false;
        }
        return true;
    }

    public static String sha1(byte[] data) {
        try {
            // Gives 40 lowercase hex digits; the manifest and download requests match on this
            // exact form.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(ServerPlayer player, boolean ok, String message) {
        NpcNetworking.sendToPlayer(player, new EditorResultPayload(ok, message));
    }
}
