package com.welsaren.content;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.welsaren.Constants;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * One asset type living as a directory of hand-editable JSON files (dialogues/, quests/,
 * factions/, npcs/). Files are named {@code <id>.json}; the id is the file name.
 *
 * <p>{@link #encode} gives the parsed definition back in file form.
 */
public final class ContentFolder<T> {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Lowercase letters, digits, "_" and "-" cannot form "/" or "..". Because of that, resolve(id
     * + ".json") always stays inside the folder.
     */
    private static final Pattern VALID_ID = Pattern.compile("[a-z0-9_\\-]+");

    private final String kind;
    private final Codec<T> codec;
    /**
     * Insertion-ordered. After a load this is sorted file-name order. A new id saved later goes to
     * the end.
     */
    private final Map<String, T> entries = new LinkedHashMap<>();
    /** JSON munging applied to a file's contents before decoding — the NPC's template hook. */
    private final UnaryOperator<JsonElement> preprocess;
    private Path dir;
    private DynamicOps<JsonElement> ops = JsonOps.INSTANCE;

    public ContentFolder(String kind, Codec<T> codec) {
        this(kind, codec, UnaryOperator.identity());
    }

    public ContentFolder(String kind, Codec<T> codec, UnaryOperator<JsonElement> preprocess) {
        this.kind = kind;
        this.codec = codec;
        this.preprocess = preprocess;
    }

    /** Ids become file names, so they're limited to a filesystem- and quoting-safe charset. */
    public static boolean isValidId(String id) {
        return VALID_ID.matcher(id).matches();
    }

    /** Scans the directory, replacing everything loaded so far. Bad files are skipped with a log. */
    public void load(Path dir, DynamicOps<JsonElement> ops) {
        // dir and ops are kept even if creating the folder fails below. Later saves still target
        // dir.
        this.dir = dir;
        this.ops = ops;
        // Clearing first makes a reload drop definitions whose files were deleted.
        entries.clear();

        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            Constants.LOG.error("Could not create {} folder {}", kind, dir, e);
            return;
        }

        try (Stream<Path> files = Files.list(dir)) {
            files.filter(p -> p.getFileName().toString().endsWith(".json"))
                    .sorted() // deterministic load order regardless of directory enumeration
                    .forEach(this::loadFile);
        } catch (IOException e) {
            Constants.LOG.error("Could not list {} folder {}", kind, dir, e);
        }

        Constants.LOG.info("Loaded {} {} definition(s)", entries.size(), kind);
    }

    private void loadFile(Path file) {
        String name = file.getFileName().toString();
        // The id is the file name without ".json". "Foo.json" fails on the uppercase letter, and a
        // bare ".json" leaves an empty id, which the pattern rejects.
        String id = name.substring(0, name.length() - ".json".length());
        if (!isValidId(id)) {
            Constants.LOG.warn("Skipping {} '{}': file names may only use a-z, 0-9, _ and -", kind, name);
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement json = preprocess.apply(JsonParser.parseReader(reader));
            codec.parse(ops, json)
                    .resultOrPartial(err -> Constants.LOG.error("Invalid {} '{}': {}", kind, name, err))
                    .ifPresent(value -> entries.put(id, value));
        } catch (Exception e) {
            Constants.LOG.error("Could not read {} '{}'", kind, name, e);
        }
    }

    /** Writes (or overwrites) a definition to its file, pretty-printed for hand editing. */
    public void save(String id, T value) throws IOException {
        if (dir == null) {
            throw new IOException("Content not loaded yet");
        }
        if (!isValidId(id)) {
            throw new IOException("Invalid id '" + id + "'");
        }
        // Encoding happens before the disk is touched, so an encode error leaves both the file and
        // the map unchanged.
        JsonElement json = codec.encodeStart(ops, value).getOrThrow(IOException::new);
        Files.createDirectories(dir);
        try (Writer writer = Files.newBufferedWriter(dir.resolve(id + ".json"), StandardCharsets.UTF_8)) {
            GSON.toJson(json, writer);
        }
        // The map is updated only after the write succeeds.
        entries.put(id, value);
    }

    /**
     * Writes a definition as raw file-shaped JSON, exactly as given. Validated first (after
     * preprocessing); returns the decoded value.
     */
    public T saveRaw(String id, JsonElement raw) throws IOException {
        if (dir == null) {
            throw new IOException("Content not loaded yet");
        }
        if (!isValidId(id)) {
            throw new IOException("Invalid id '" + id + "'");
        }
        // The preprocessed form is validated but the raw form is written. The file keeps its
        // unexpanded shape, while the returned and stored value comes from the expanded one.
        T value = codec.parse(ops, preprocess.apply(raw)).getOrThrow(IOException::new);
        Files.createDirectories(dir);
        try (Writer writer = Files.newBufferedWriter(dir.resolve(id + ".json"), StandardCharsets.UTF_8)) {
            GSON.toJson(raw, writer);
        }
        entries.put(id, value);
        return value;
    }

    /** File-shaped JSON as written on disk (preprocessing not applied), or empty if missing or unreadable. */
    public Optional<JsonElement> readRaw(String id) {
        if (dir == null || !isValidId(id)) {
            return Optional.empty();
        }
        Path file = dir.resolve(id + ".json");
        if (!Files.exists(file)) {
            return Optional.empty();
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return Optional.of(JsonParser.parseReader(reader));
        } catch (Exception e) {
            Constants.LOG.error("Could not read {} '{}'", kind, id, e);
            return Optional.empty();
        }
    }

    /** File-shaped JSON of an in-memory definition. */
    public Optional<JsonElement> encode(T value) {
        return codec.encodeStart(ops, value).result();
    }

    public boolean exists(String id) {
        // This is also true for a file that failed to load or appeared after the last scan. In
        // that case exists is true while get is empty.
        return entries.containsKey(id) || dir != null && isValidId(id) && Files.exists(dir.resolve(id + ".json"));
    }

    public Optional<T> get(String id) {
        return Optional.ofNullable(entries.get(id));
    }

    public Map<String, T> all() {
        // A read-only but live view. Later loads and saves show through it.
        return Collections.unmodifiableMap(entries);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }
}
