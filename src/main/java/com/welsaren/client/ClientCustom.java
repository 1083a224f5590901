/*
 * Keeps client custom content in step with the server's manifest and turns it into a resource
 * pack. onManifest stores the manifest and requests every file whose sha1 is not yet in the
 * game-directory cache. onFilePart assembles chunks per file, checks the hash and writes the file
 * under its sha1. Once nothing is waiting, build reloads CustomModels and, when the manifest
 * signature or the pack directory calls for it, rewrites the pack folder and reloads resource
 * packs. SOURCE offers that folder to the pack repository. The manifest, INCOMING, WAITING and
 * builtFrom are static state shared by all of these steps.
 */
package com.welsaren.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;
import com.welsaren.Constants;
import com.welsaren.custom.CustomContent;
import com.welsaren.network.CustomPayloads;
import com.welsaren.network.NpcNetworking;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.world.flag.FeatureFlagSet;

/** Client-side custom content: the synced manifest, custom files downloaded
 *  from the server, and the resource pack generated from them. */
public final class ClientCustom {

    /**
     * Starts empty so names and build work before the first sync arrives.
     */
    private static CustomPayloads.Manifest manifest = new CustomPayloads.Manifest(List.of(), List.of());

    /** Chunk buffers of files still arriving, keyed by sha1. */
    private static final Map<String, byte[][]> INCOMING = new HashMap<>();
    /** Files requested but not downloaded yet. */
    private static final Set<String> WAITING = new LinkedHashSet<>();
    /** Signature of the last pack build, so nothing is rebuilt for no reason. */
    private static String builtFrom = "";

    private ClientCustom() {}

    public static CustomPayloads.Manifest manifest() {
        return manifest;
    }

    /**
     * Holds files/<sha1> for downloads and pack/ for the generated resource pack.
     */
    private static Path cache() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("welsaren_cache");
    }

    private static Path packDir() {
        return cache().resolve("pack");
    }

    /**
     * Files are stored by content hash, so two paths with identical bytes share one cached file,
     * and an existing file counts as downloaded.
     */
    static Path cached(String sha1) {
        return cache().resolve("files").resolve(sha1);
    }

    /**
     * Base names in manifest order; a path whose kindOf is null never matches, since
     * kind.equals(null) is false.
     */
    public static List<String> names(String kind) {
        List<String> list = new ArrayList<>();
        for (CustomPayloads.FileEntry f : manifest.files()) {
            if (kind.equals(CustomContent.kindOf(f.path()))) {
                list.add(CustomContent.baseName(f.path()));
            }
        }
        return list;
    }

    /** Re-syncs: download anything missing from the cache, then rebuild. */
    public static void onManifest(CustomPayloads.Manifest payload) {
        // Clearing INCOMING drops partial chunks from the previous sync; chunks for hashes not
        // waiting under the new manifest are ignored by onFilePart.
        manifest = payload;
        WAITING.clear();
        INCOMING.clear();
        for (CustomPayloads.FileEntry f : payload.files()) {
            if (!Files.exists(cached(f.sha1()))) {
                WAITING.add(f.sha1());
            }
        }
        // With nothing missing the pack builds now; otherwise onFilePart builds after the last
        // file lands.
        if (WAITING.isEmpty()) {
            build();
        } else {
            NpcNetworking.sendToServer(new CustomPayloads.RequestFiles(List.copyOf(WAITING)));
        }
        LibraryScreen.refresh();
    }

    /** One chunk of a requested file; the file lands once all pieces do. */
    public static void onFilePart(CustomPayloads.FilePart part) {
        // Ignores chunks for files not awaited, a parts count of zero or less, or an index past
        // the end.
        if (!WAITING.contains(part.sha1()) || part.parts() <= 0 || part.part() >= part.parts()) {
            return;
        }
        // The first chunk to arrive fixes the buffer size for that file.
        byte[][] parts = INCOMING.computeIfAbsent(part.sha1(), k -> new byte[part.parts()][]);
        if (parts.length != part.parts()) {
            return; // inconsistent parts count; the next manifest re-requests
        }
        parts[part.part()] = part.data();
        // Any empty slot means the file is incomplete, so the method waits for more chunks.
        for (byte[] p : parts) {
            if (p == null) {
                return;
            }
        }
        INCOMING.remove(part.sha1());
        // Chunks join in index order: chunks of 100, 100 and 40 bytes become one 240-byte array.
        int total = 0;
        for (byte[] p : parts) {
            total += p.length;
        }
        byte[] data = new byte[total];
        int at = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, data, at, p.length);
            at += p.length;
        }
        if (!CustomContent.sha1(data).equals(part.sha1())) {
            // A corrupted download must never land in the cache; the next
            // manifest will count the file as missing and ask again.
            Constants.LOG.warn("Custom file {} arrived damaged; skipping it", part.sha1());
        } else {
            try {
                Files.createDirectories(cached(part.sha1()).getParent());
                Files.write(cached(part.sha1()), data);
                // A pack built while this file was missing lacks it, so the next build writes it anew.
                builtFrom = "";
            } catch (IOException e) {
                Constants.LOG.error("Could not cache custom file {}", part.sha1(), e);
            }
        }
        // Removed whether it was stored, damaged or failed to write, so one bad file cannot hold
        // up the build; writePack then skips it.
        WAITING.remove(part.sha1());
        if (WAITING.isEmpty()) {
            build();
        }
    }

    /** Files still downloading. */
    public static int downloading() {
        return WAITING.size();
    }

    /** Regenerates the resource pack from the cache when something changed. */
    private static void build() {
        StringBuilder key = new StringBuilder();
        // Each file adds path=sha1; and each particle adds name@slot;, so any change of path,
        // content or slot changes the signature.
        manifest.files().forEach(f -> key.append(f.path()).append('=').append(f.sha1()).append(';'));
        manifest.particles().forEach(s -> key.append(s.name()).append('@').append(s.slot()).append(';'));
        // Models can arrive (manifest changed) without files being missing,
        // so the renderer always rebuilds from the current manifest.
        CustomModels.reload(manifest);
        // Skips only when the signature matches and the pack is either unneeded or still on disk;
        // a pack folder deleted outside this code gets rebuilt.
        if (key.toString().equals(builtFrom) && (manifest.files().isEmpty() || Files.exists(packDir()))) {
            return;
        }
        // A reload is still needed when an old pack is removed and nothing replaces it, so its
        // assets leave the game.
        boolean hadPack = Files.exists(packDir());
        try {
            // Deleting first clears leftovers from removed entries and leaves the targets of
            // Files.copy empty.
            deleteTree(packDir());
            if (!manifest.files().isEmpty()) {
                writePack();
            }
        } catch (IOException e) {
            Constants.LOG.error("Could not build the custom content pack", e);
            // builtFrom stays unchanged so the next call tries again.
            return;
        }
        builtFrom = key.toString();
        if (hadPack || !manifest.files().isEmpty()) {
            Minecraft.getInstance().reloadResourcePacks();
        }
    }

    private static void writePack() throws IOException {
        Path root = packDir();
        Path assets = root.resolve("assets").resolve("welsaren_custom");
        Files.createDirectories(assets);
        // The pack icon is optional; without it only pack.png is absent.
        try (InputStream icon = ClientCustom.class.getResourceAsStream("/assets/welsaren/icon.png")) {
            if (icon != null) {
                Files.copy(icon, root.resolve("pack.png"));
            }
        }
        JsonObject sounds = new JsonObject();
        Map<String, Integer> slots = new HashMap<>();
        // Particle files are matched to slots by base name; a particle with no slot entry is not
        // written.
        manifest.particles().forEach(s -> slots.put(s.name(), s.slot()));
        for (CustomPayloads.FileEntry f : manifest.files()) {
            Path source = cached(f.sha1());
            // Files that never made it into the cache, whether damaged or unwritten, are left out
            // of the pack.
            if (!Files.exists(source)) {
                continue;
            }
            String kind = CustomContent.kindOf(f.path());
            String name = CustomContent.baseName(f.path());
            if (kind == null) {
                continue;
            }
            switch (kind) {
                case "sound" -> {
                    // Each sound gets an event of its own name listing the single sound
                    // welsaren_custom:<name>.
                    copy(source, assets.resolve("sounds").resolve(name + ".ogg"));
                    JsonObject event = new JsonObject();
                    JsonArray list = new JsonArray();
                    list.add("welsaren_custom:" + name);
                    event.add("sounds", list);
                    sounds.add(name, event);
                }
                case "texture" -> copy(source, assets.resolve("textures/entity").resolve(name + ".png"));
                case "model" -> copy(source, assets.resolve("geo").resolve(name + ".geo.json"));
                case "animation" -> copy(source, assets.resolve("animations").resolve(name + ".animation.json"));
                case "particle" -> {
                    Integer slot = slots.get(name);
                    if (slot != null) {
                        writeParticle(root, assets, name, slot, Files.readAllBytes(source));
                    }
                }
                default -> {
                }
            }
        }
        if (!sounds.isEmpty()) {
            // sounds.json is written only when at least one sound was copied.
            Files.writeString(assets.resolve("sounds.json"), new GsonBuilder().setPrettyPrinting().create().toJson(sounds));
        }
    }

    /** Splits a vertical sprite strip into frames (at most 64) and writes the
     *  particle description listing them under the given slot. */
    private static void writeParticle(Path root, Path assets, String name, int slot, byte[] png) throws IOException {
        Path textures = assets.resolve("textures/particle");
        Files.createDirectories(textures);
        JsonArray frames = new JsonArray();
        try (NativeImage image = NativeImage.read(png)) {
            int w = image.getWidth();
            int h = image.getHeight();
            // A 16x64 strip gives 4 frames of 16x16, and 16x1600 is capped at 64 frames. A 16x40
            // image is not a whole number of squares, so it becomes one frame holding the full
            // image.
            int count = h > w && h % w == 0 ? Math.min(64, h / w) : 1;
            int size = count > 1 ? w : h;
            for (int k = 0; k < count; k++) {
                try (NativeImage frame = new NativeImage(w, size, true)) {
                    for (int y = 0; y < size; y++) {
                        for (int x = 0; x < w; x++) {
                            // Frame k copies rows k*size through k*size+size-1 of the strip.
                            frame.setPixel(x, y, image.getPixel(x, k * size + y));
                        }
                    }
                    frame.writeToFile(textures.resolve(name + "_" + k + ".png"));
                }
                // Sprite ids are name_k in the welsaren_custom namespace, matching the files
                // written above.
                frames.add("welsaren_custom:" + name + "_" + k);
            }
        }
        JsonObject description = new JsonObject();
        description.add("textures", frames);
        // The description goes under the welsaren namespace as custom_<slot>.json, while its
        // textures live under welsaren_custom.
        Path particles = root.resolve("assets").resolve("welsaren").resolve("particles");
        Files.createDirectories(particles);
        Files.writeString(particles.resolve("custom_" + slot + ".json"), description.toString());
    }

    private static void copy(Path from, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(from, to);
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse path order puts children before their directories, so each delete meets an
            // empty directory.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
    }

    /** A cached file's text; "" when unavailable. */
    static String readText(String sha1) {
        try {
            // A missing file also yields "", the same as a read error.
            return Files.readString(cached(sha1), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** The source that feeds the generated pack into the resource manager. */
    public static final RepositorySource SOURCE = new RepositorySource() {
        @Override
        public void loadPacks(Consumer<Pack> onLoad) {
            Path dir = packDir();
            // No assets folder means no pack is offered, as after a build whose manifest had no
            // files.
            if (!Files.isDirectory(dir.resolve("assets"))) {
                return;
            }
            PackLocationInfo info = new PackLocationInfo("welsaren_custom", Component.literal("NPC Maker custom content"),
                    PackSource.SERVER, Optional.empty());
            Pack.Metadata meta = new Pack.Metadata(Component.literal("Sounds, particles and models from the server"),
                    PackCompatibility.COMPATIBLE, FeatureFlagSet.of(), List.of());
            // The pack is marked required and placed at the top, so its assets sit above packs
            // lower in the stack.
            onLoad.accept(new Pack(info, new PathPackResources.PathResourcesSupplier(dir), meta,
                    new PackSelectionConfig(true, Pack.Position.TOP, false)));
        }
    };
}
