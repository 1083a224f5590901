package com.welsaren.content;

import com.welsaren.Constants;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.server.MinecraftServer;

/**
 * Custom worlds' skins (within "skins" folder), kept as ready-to-serve PNG files.
 */
public final class SkinLibrary {

    /** Biggest accepted skin file, in bytes. */
    public static final int MAX_BYTES = 30_000;

    /**
     * This caps the cleaned base name only; a collision suffix such as "_2" is added after the
     * cut, so a saved name can be longer.
     */
    private static final int MAX_NAME = 32;

    private static Path dir;

    private SkinLibrary() {}

    /** Caches the folder and creates it up front. */
    public static void init(MinecraftServer server) {
        dir = NpcContent.root(server).resolve("skins");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            Constants.LOG.error("Could not create skin folder {}", dir, e);
        }
    }

    public static List<String> names() {
        // Before init, or when the folder is missing, the library is simply empty.
        if (dir == null || !Files.isDirectory(dir)) return List.of();
        try (var files = Files.list(dir)) {
            return files
                .map(p -> p.getFileName().toString())
                .filter(name -> name.endsWith(".png"))
                .map(name -> name.substring(0, name.length() - 4))
                .filter(ContentFolder::isValidId)
                .sorted().toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    public static Optional<byte[]> read(String name) {
        // The name must pass isValidId before it is joined to the folder path.
        if (dir == null || !ContentFolder.isValidId(name)) return Optional.empty();
        var file = dir.resolve(name + ".png");
        try {
            return Files.exists(file) ? Optional.of(Files.readAllBytes(file)) : Optional.empty();
        } catch (IOException e) {
            Constants.LOG.error("Could not read skin {}", file, e);
            return Optional.empty();
        }
    }

    /**
     * Validates and saves a PNG, returning its library name (which may differ from
     * the one asked for on a collision). The file is stored byte-for-byte as uploaded.
     *
     * @throws IOException with the player-facing reason when the file is rejected
     */
    public static String save(String wanted, byte[] png) throws IOException {
        if (dir == null) throw new IOException("The skin library isn't ready yet.");
        // The size is checked before decoding, so data over MAX_BYTES never reaches ImageIO.
        if (png.length == 0 || png.length > MAX_BYTES) {
            throw new IOException("Skin files must be PNGs under 30 KB.");
        }

        BufferedImage image = null;
        int width = 0;
        int height = 0;
        try {
            // Only the PNG reader is asked, so another format is refused rather than stored as a
            // .png. The size comes from the header, and the pixels are decoded only at a skin's
            // size, since a small file can claim a huge image. A thrown exception counts as data
            // it can't decode.
            var reader = ImageIO.getImageReadersByFormatName("png").next();
            reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(png)));
            width = reader.getWidth(0);
            height = reader.getHeight(0);
            // Width must be 64, and height must be 64 or 32.
            if (width == 64 && (height == 64 || height == 32)) image = reader.read(0);
        } catch (Exception e) {
            image = null;
        }

        if (width > 0 && (width != 64 || (height != 64 && height != 32))) {
            throw new IOException("Skins must be 64×64 (or old-style 64×32) pixels; this one is "
                + width + "×" + height + ".");
        }
        if (image == null) throw new IOException("That file isn't a PNG image.");

        var base = sanitise(wanted);
        var name = base;
        // Walks "hero", "hero_2", "hero_3" and so on until a free name turns up. If one of them
        // already holds identical bytes, that name is returned and nothing is written.
        for (var n = 2;; n++) {
            var existing = read(name);
            if (existing.isEmpty()) break;
            if (Arrays.equals(existing.get(), png)) return name;
            name = base + "_" + n;
        }

        // The write happens only after a free name has been found, so an existing skin is never
        // overwritten.
        Files.write(dir.resolve(name + ".png"), png);
        Constants.LOG.info("Added skin '{}' to the library", name);
        return name;
    }

    private static String sanitise(String wanted) {
        var s = wanted.toLowerCase(Locale.ROOT);
        if (s.endsWith(".png")) s = s.substring(0, s.length() - 4);
        // For example, "My Cool Skin!.PNG" becomes "my cool skin!", then "my_cool_skin_", and
        // finally "my_cool_skin".
        s = s.replaceAll("[^a-z0-9_-]+", "_").replaceAll("^_+|_+$", "");
        if (s.length() > MAX_NAME) s = s.substring(0, MAX_NAME);
        // Input with nothing usable left, such as "!!!.png", falls back to "skin".
        return s.isEmpty() ? "skin" : s;
    }
}
